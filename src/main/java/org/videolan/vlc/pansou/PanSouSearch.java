/*
 * Builds the netdisk search screen in code and drives each search: the 搜索 button starts a
 * SearchTask on its own thread, which queries the backend through searchSource and hands each item
 * to a SearchSink. The sink posts everything to the main-thread handler UI, where items are
 * deduplicated, the filter bar is kept in step with them and list renders are throttled.
 * KIND_QUARK items are also checked in the background for whether the share still exists, and
 * those results relabel and re-sort the list. All per-search state lives in one-element arrays and
 * concurrent collections made by startSearch, while currentSeq and currentSource let every late
 * callback tell whether its search is still the current one.
 */
package org.videolan.vlc.pansou;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.maccms.LexiaVodApi;
import org.videolan.vlc.maccms.MacCmsApi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * 网盘搜索：全屏弹窗（关键词、数据源、筛选栏、结果列表），每次搜索由 SearchTask 在工作线程里执行。
 */
public final class PanSouSearch {

    /**
     * Main-thread handler; all view work and every read or write of the per-search holders is
     * posted through it.
     */
    static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Values stored in checkStates per url; a url with no entry was never queued for a check.
     */
    static final String CHECK_RUNNING = "checking";
    static final String CHECK_ALIVE = "alive";
    static final String CHECK_DEAD = "dead";
    static final String CHECK_FAIL = "fail";
    /**
     * Filter value meaning no filtering, for both kind and source; also the label of the first
     * kind chip.
     */
    static final String FILTER_ALL = "全部";
    /** Minimum spacing of two throttled list renders. */
    static final long LIST_RENDER_INTERVAL_MS = 300L;

    /**
     * Raised by every new search and by closing the dialog; with currentSource it marks which
     * search's callbacks still apply.
     */
    private static volatile int currentSeq;
    private static volatile String currentSource = "";

    private PanSouSearch() {
    }

    /** 一条分享链接。 */
    static final class Item {
        final String title;
        final String url;
        /**
         * The extraction code shown in the row and passed to the preview screen; may be empty.
         */
        final String pwd;
        /**
         * source is the search source that produced the item, used by the source chips; kind
         * drives the kind chips, the row label and whether a live check runs.
         */
        final String source;
        final String kind;

        Item(String title, String url, String pwd, String source, String kind) {
            this.title = title;
            this.url = url;
            this.pwd = pwd;
            this.source = source;
            this.kind = kind;
        }
    }

    /**
     * Called on the search thread, so implementations hand their work to UI.
     */
    interface SearchSink {
        void onItem(Item item);

        void onProgress(String msg);
    }

    /**
     * Example: while the current search is seq 5 on source A, a callback from seq 4, or from seq 5
     * with another source, gets false.
     */
    static boolean isSearchCurrent(String source, int seq) {
        return seq == currentSeq && currentSource.equals(source);
    }

    // ---------------------------------------------------------------- screen

    public static void show(final Activity activity) {
        final float density = activity.getResources().getDisplayMetrics().density;
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(density, 12);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        final EditText input = new EditText(activity);
        input.setHint("输入片名搜索网盘资源");
        input.setSingleLine(true);
        // Width 0 with weight 1 gives the input all the width the spinner and button leave.
        top.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final Spinner sourceSpinner = new Spinner(activity);
        final List<String> sources = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Spinner positions match sources by index: the single sources in order, then SOURCE_ALL
        // last, with labels added in the same order.
        for (String s : PanSouPrefs.singleSources()) {
            sources.add(s);
            labels.add(PanSouPrefs.label(s));
        }
        sources.add(PanSouPrefs.SOURCE_ALL);
        labels.add(PanSouPrefs.label(PanSouPrefs.SOURCE_ALL));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sourceSpinner.setAdapter(adapter);
        // indexOf gives -1 for a saved source not in the list, which max turns into the first
        // entry.
        sourceSpinner.setSelection(Math.max(0, sources.indexOf(PanSouPrefs.getSource(activity))));
        top.addView(sourceSpinner);
        Button go = new Button(activity);
        go.setText("搜索");
        top.addView(go);
        root.addView(top);

        // Indeterminate bar, shown only while a search runs.
        final ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setVisibility(View.GONE);
        root.addView(bar);
        final TextView statusTv = new TextView(activity);
        statusTv.setTextColor(Color.parseColor("#666666"));
        statusTv.setPadding(0, dp(density, 4), 0, dp(density, 4));
        root.addView(statusTv);
        final HorizontalScrollView filterScroll = new HorizontalScrollView(activity);
        final LinearLayout filterBar = new LinearLayout(activity);
        filterBar.setOrientation(LinearLayout.HORIZONTAL);
        filterScroll.addView(filterBar);
        // Hidden until buildFilterBar shows it for a non-empty result list.
        filterScroll.setVisibility(View.GONE);
        root.addView(filterScroll);
        ScrollView listScroll = new ScrollView(activity);
        final LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        listScroll.addView(list);
        // Height 0 with weight 1 gives the result list all remaining height.
        root.addView(listScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // One-element holder, so the click and dismiss lambdas share the current pool.
        final ExecutorService[] pool = new ExecutorService[1];
        go.setOnClickListener(v -> {
            String query = input.getText().toString().trim();
            if (query.isEmpty()) {
                Toast.makeText(activity, "请输入关键词", Toast.LENGTH_SHORT).show();
                return;
            }
            // A selected position of -1 falls back to the first source.
            String source = sources.get(Math.max(0, sourceSpinner.getSelectedItemPosition()));
            PanSouPrefs.setSource(activity, source);
            // The previous search's check pool is stopped, which also interrupts running checks,
            // and a fresh pool of three threads is made, so old checks never take this search's
            // threads.
            if (pool[0] != null) pool[0].shutdownNow();
            pool[0] = Executors.newFixedThreadPool(3);
            startSearch(activity, density, source, query, pool[0], statusTv, bar, filterBar, filterScroll, list);
        });
        dialog.setOnDismissListener(d -> {
            // Results of a search still running are dropped once the screen is gone.
            currentSeq++;
            if (pool[0] != null) pool[0].shutdownNow();
        });
        dialog.setContentView(root);
        dialog.show();
    }

    private static void startSearch(Activity activity, float density, String source, String query,
                                    ExecutorService liveCheckPool, TextView statusTv, ProgressBar bar,
                                    LinearLayout filterBar, HorizontalScrollView filterScroll, LinearLayout list) {
        // Pre-increment, so from here on every callback of an older search fails isSearchCurrent.
        final int seq = ++currentSeq;
        currentSource = source;
        // Starts null; SearchTask's first post puts an empty list in it.
        final List[] allHolder = new List[1];
        final String[] filterHolder = {FILTER_ALL};
        final String[] dataSourceFilter = {FILTER_ALL};
        final int[] liveDone = {0};
        final int[] liveOk = {0};
        final int[] liveDead = {0};
        final int[] liveFail = {0};
        final boolean[] detecting = {false};
        final boolean[] listRenderQueued = {false};
        final long[] lastListRenderMs = {0L};
        final Set<String> liveCheckQueued = ConcurrentHashMap.newKeySet();
        final Map<String, String> checkStates = new ConcurrentHashMap<>();
        // The queued flag is cleared first so the next scheduleListRender can queue again, and the
        // run time is recorded for the throttle to measure from.
        Runnable listRenderTask = () -> {
            listRenderQueued[0] = false;
            lastListRenderMs[0] = SystemClock.uptimeMillis();
            @SuppressWarnings("unchecked") List<Item> all = allHolder[0];
            if (all == null || !isSearchCurrent(source, seq)) return;
            // Once the search has finished, re-renders caused by live checks keep the final order.
            if (statusTv.getTag() == null) sortAllByCheck(all, checkStates);
            // Draws with the chips selected when it runs, not when it was queued.
            renderFiltered(activity, density, list, all, filterHolder[0], dataSourceFilter[0], statusTv, checkStates);
        };
        // Replaces the status line with item and check counts; does nothing before the list
        // exists.
        Runnable refreshLiveStatus = () -> {
            @SuppressWarnings("unchecked") List<Item> all = allHolder[0];
            if (all != null) statusTv.setText(statusLine(all, checkStates));
        };
        // Clears the old rows and chips and nulls the filter bar tag, so needsFilterRebuild cannot
        // match the previous search's chips.
        list.removeAllViews();
        filterBar.removeAllViews();
        filterBar.setTag(null);
        filterScroll.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
        statusTv.setText(PanSouPrefs.label(source) + " 搜索中…");
        // A plain thread runs the blocking search; the pool passed along is used only for live
        // checks.
        new Thread(new SearchTask(allHolder, filterHolder, statusTv, activity, source, seq, liveDone,
                liveCheckQueued, refreshLiveStatus, filterBar, density, filterScroll, dataSourceFilter, list,
                checkStates, listRenderTask, listRenderQueued, lastListRenderMs, detecting, liveCheckPool,
                liveOk, liveDead, liveFail, query, bar), "pansou-search").start();
    }

    /**
     * Runs one search for `source` and feeds its results into shared UI state. The one-element arrays
     * are mutable holders shared with the caller, and this class reads and writes them only inside
     * tasks posted to PanSouSearch.UI.
     */
    private static final class SearchTask implements Runnable {
        final List[] allHolder;
        final String[] filterHolder;
        final TextView statusTv;
        final Activity activity;
        final String source;
        final int searchSeq;
        /**
         * Count of finished live checks for this search, raised on UI by enqueueLiveQuarkCheck.
         */
        final int[] liveDone;
        final Set liveCheckQueued;
        final Runnable refreshLiveStatus;
        final LinearLayout filterBar;
        final float density;
        final HorizontalScrollView filterScroll;
        final String[] dataSourceFilter;
        final LinearLayout list;
        final Map checkStates;
        final Runnable listRenderTask;
        final boolean[] listRenderQueued;
        final long[] lastListRenderMs;
        /**
         * True while any live check of this search is queued.
         */
        final boolean[] detecting;
        /**
         * The pool made in show for this search; the final post shuts it down.
         */
        final ExecutorService liveCheckPool;
        final int[] liveOk;
        final int[] liveDead;
        final int[] liveFail;
        final String query;
        final ProgressBar bar;

        /**
         * Only stores references; every array and collection is the same object the runnables
         * built in startSearch use.
         */
        public SearchTask(final List[] allHolder, final String[] filterHolder, final TextView statusTv, final Activity activity, final String source, final int searchSeq, final int[] liveDone, final Set liveCheckQueued, final Runnable refreshLiveStatus, final LinearLayout filterBar, final float density, final HorizontalScrollView filterScroll, final String[] dataSourceFilter, final LinearLayout list, final Map checkStates, final Runnable listRenderTask, final boolean[] listRenderQueued, final long[] lastListRenderMs, final boolean[] detecting, final ExecutorService liveCheckPool, final int[] liveOk, final int[] liveDead, final int[] liveFail, final String query, final ProgressBar bar) {
            this.allHolder = allHolder;
            this.filterHolder = filterHolder;
            this.statusTv = statusTv;
            this.activity = activity;
            this.source = source;
            this.searchSeq = searchSeq;
            this.liveDone = liveDone;
            this.liveCheckQueued = liveCheckQueued;
            this.refreshLiveStatus = refreshLiveStatus;
            this.filterBar = filterBar;
            this.density = density;
            this.filterScroll = filterScroll;
            this.dataSourceFilter = dataSourceFilter;
            this.list = list;
            this.checkStates = checkStates;
            this.listRenderTask = listRenderTask;
            this.listRenderQueued = listRenderQueued;
            this.lastListRenderMs = lastListRenderMs;
            this.detecting = detecting;
            this.liveCheckPool = liveCheckPool;
            this.liveOk = liveOk;
            this.liveDead = liveDead;
            this.liveFail = liveFail;
            this.query = query;
            this.bar = bar;
        }

        public void run() {
            // Stays null on success; otherwise holds the text later passed through safeUserError.
            String error;
            try {
                // This reset is posted before the search starts, so it is queued ahead of every item
                // and the final post made below.
                PanSouSearch.UI.post(new Runnable() {
                    public void run() {
                        allHolder[0] = new ArrayList<Item>();
                        filterHolder[0] = FILTER_ALL;
                        // While the tag is "busy", renderFiltered leaves the status line alone and
                        // listRenderTask does not sort, so rows keep arrival order during the
                        // search.
                        statusTv.setTag("busy");
                    }
                });
                // The first accepted item always builds the filter bar. After that, the bar is rebuilt
                // only when needsFilterRebuild says so.
                final boolean[] rebuilt = new boolean[]{false};
                PanSouSearch.SearchSink sink = new PanSouSearch.SearchSink() {
                    public void onItem(final Item item) {
                        // Items with a null or empty url are dropped here and never reach the list.
                        if (item != null && item.url != null && item.url.length() != 0) {
                            PanSouSearch.UI.post(new Runnable() {
                                public void run() {
                                    // Results from a superseded search, or arriving after the activity
                                    // starts finishing, are ignored.
                                    if (!activity.isFinishing() && PanSouSearch.isSearchCurrent(source, searchSeq)) {
                                        // Creates the list if the reset post has not supplied one.
                                        if (allHolder[0] == null) {
                                            allHolder[0] = new ArrayList();
                                        }
                                        // Items are deduplicated by url with a linear scan, so the
                                        // first copy wins and the total cost grows quadratically with
                                        // the result count.
                                        for (int i = 0; i < allHolder[0].size(); i++) {
                                            if (item.url.equals(((Item) allHolder[0].get(i)).url)) {
                                                return;
                                            }
                                        }
                                        allHolder[0].add(item);
                                        if (!rebuilt[0] || PanSouSearch.needsFilterRebuild(filterBar, allHolder[0])) {
                                            PanSouSearch.buildFilterBar(activity, density, filterBar, filterScroll, allHolder[0], filterHolder, dataSourceFilter, statusTv, list, allHolder, checkStates);
                                            rebuilt[0] = true;
                                        }
                                        // The list is not redrawn per item. The render is scheduled
                                        // through scheduleListRender with the shared queued flag and
                                        // last render time.
                                        PanSouSearch.scheduleListRender(listRenderTask, listRenderQueued, lastListRenderMs, false);
                                        // Returns at once for items that are not KIND_QUARK or
                                        // whose url is already in checkStates.
                                        PanSouSearch.enqueueLiveQuarkCheck(activity, source, searchSeq, item, detecting, checkStates, liveCheckQueued, liveCheckPool, liveOk, liveDead, liveFail, liveDone, listRenderTask, listRenderQueued, lastListRenderMs, refreshLiveStatus);
                                    }
                                }
                            });
                        }
                    }

                    public void onProgress(final String msg) {
                        PanSouSearch.UI.post(new Runnable() {
                            public void run() {
                                if (!activity.isFinishing() && PanSouSearch.isSearchCurrent(source, searchSeq)) {
                                    // The raw progress text is shown only until live checks have
                                    // started or finished. After that, refreshLiveStatus owns the
                                    // status line.
                                    if (liveDone[0] <= 0 && liveCheckQueued.size() <= 0) {
                                        statusTv.setText(msg);
                                    } else {
                                        refreshLiveStatus.run();
                                    }
                                }
                            }
                        });
                    }
                };
                // Any source not listed here, including null, falls back to searchKuakeku.
                if (PanSouPrefs.SOURCE_ALL.equals(source)) {
                    PanSouSearch.searchAllSources(query, sink);
                } else if (PanSouPrefs.SOURCE_WANGPANSOU.equals(source)) {
                    PanSouSearch.searchWangpansou(query, sink);
                } else if (PanSouPrefs.SOURCE_WPAN.equals(source)) {
                    PanSouSearch.searchWpan(query, sink);
                } else if (PanSouPrefs.SOURCE_ZHISOU.equals(source)) {
                    PanSouSearch.searchZhisou(query, sink);
                } else if (PanSouPrefs.SOURCE_SOSOP.equals(source)) {
                    PanSouSearch.searchSosop(query, sink);
                } else {
                    PanSouSearch.searchKuakeku(query, sink);
                }
                error = null;
            } catch (Exception e) {
                // Falls back to String.valueOf(e) when the exception has no message.
                if (e.getMessage() != null) {
                    error = e.getMessage();
                } else {
                    error = String.valueOf(e);
                }
            }
            // Effectively final copy so the posted inner class can read it.
            final String finalError = error;
            // This is always posted, on both success and failure, and finishes the search for the UI.
            PanSouSearch.UI.post(new Runnable() {
                public void run() {
                    if (!activity.isFinishing() && PanSouSearch.isSearchCurrent(source, searchSeq)) {
                        bar.setVisibility(View.GONE);
                        // A pending throttled render is cancelled and its flag cleared, because the
                        // final render below replaces it.
                        PanSouSearch.UI.removeCallbacks(listRenderTask);
                        listRenderQueued[0] = false;
                        // Clears the "busy" tag set at the start.
                        statusTv.setTag(null);
                        if (finalError != null) {
                            // On failure or an empty result, shutdownNow abandons live checks that are
                            // still queued.
                            liveCheckPool.shutdownNow();
                            statusTv.setText("搜索失败");
                            filterScroll.setVisibility(View.GONE);
                            list.removeAllViews();
                            // The raw error goes through safeUserError, so only a short readable
                            // message reaches the screen.
                            list.addView(PanSouSearch.emptyLine(activity, density, PanSouSearch.safeUserError(finalError)));
                        } else {
                            List<Item> all = allHolder[0];
                            if (all == null || all.isEmpty()) {
                                liveCheckPool.shutdownNow();
                                // Zero items, including when every item had an empty url.
                                statusTv.setText("0 条");
                                filterScroll.setVisibility(View.GONE);
                                list.removeAllViews();
                                list.addView(PanSouSearch.emptyLine(activity, density, "暂未搜到此资源"));
                            } else {
                                // Rebuilt once more from the final list, so the chips match the
                                // full result set and the current selections.
                                PanSouSearch.buildFilterBar(activity, density, filterBar, filterScroll, all, filterHolder, dataSourceFilter, statusTv, list, allHolder, checkStates);
                                // Sorting runs after the final filter bar build and before rendering,
                                // so the list reflects the check states known at this point.
                                PanSouSearch.sortAllByCheck(all, checkStates);
                                PanSouSearch.renderFiltered(activity, density, list, all, filterHolder[0], dataSourceFilter[0], statusTv, checkStates);
                                // Checks still queued keep running; this line reports how many,
                                // until refreshLiveStatus replaces it as each one finishes.
                                if (liveCheckQueued.size() > 0) {
                                    statusTv.setText("共 " + all.size() + " 条 · 后台继续检测 " + liveCheckQueued.size() + "…");
                                }
                                // With shutdown, checks already queued still run, but the pool accepts
                                // no new ones.
                                liveCheckPool.shutdown();
                            }
                        }
                    }
                }
            });
        }
    }

    // ---------------------------------------------------------------- filter bar and list

    /** Each chip as {group, value, label}: 全部, one per netdisk kind present, then, with several sources, one per source. */
    private static List<String[]> chips(List<Item> all) {
        // LinkedHashSets keep first-seen order, so chips appear in the order kinds and sources
        // first arrived.
        Set<String> kinds = new LinkedHashSet<>();
        Set<String> sources = new LinkedHashSet<>();
        for (Item it : all) {
            kinds.add(it.kind);
            sources.add(it.source);
        }
        List<String[]> chips = new ArrayList<>();
        chips.add(new String[]{"kind", FILTER_ALL, FILTER_ALL});
        for (String k : kinds) chips.add(new String[]{"kind", k, kindLabel(k)});
        // A single-source search gives every item the same source, so it never shows source chips.
        if (sources.size() > 1) {
            chips.add(new String[]{"source", FILTER_ALL, "全部来源"});
            for (String s : sources) chips.add(new String[]{"source", s, PanSouPrefs.label(s)});
        }
        return chips;
    }

    /**
     * Example: the all chip plus a kind k gives "kind:全部|kind:k|"; labels and selection are not in
     * the key, so changing the selection alone never calls for a rebuild.
     */
    private static String filterKey(List<String[]> chips) {
        StringBuilder sb = new StringBuilder();
        for (String[] chip : chips) sb.append(chip[0]).append(':').append(chip[1]).append('|');
        return sb.toString();
    }

    /** True when the kinds (or, with several, the sources) present differ from the chips shown. */
    static boolean needsFilterRebuild(LinearLayout filterBar, List<Item> all) {
        // Compared against the key buildFilterBar stored as the bar's tag; a null tag after a
        // reset never matches.
        return !filterKey(chips(all)).equals(filterBar.getTag());
    }

    static void buildFilterBar(Activity activity, float density, LinearLayout filterBar, HorizontalScrollView filterScroll,
                               List<Item> all, String[] filterHolder, String[] dataSourceFilter, TextView statusTv,
                               LinearLayout list, List[] allHolder, Map checkStates) {
        List<String[]> chips = chips(all);
        filterBar.removeAllViews();
        // The tag is set together with the views, keeping needsFilterRebuild in step with what is
        // drawn.
        filterBar.setTag(filterKey(chips));
        for (String[] chip : chips) {
            final boolean isKind = chip[0].equals("kind");
            final String value = chip[1];
            // A kind chip is selected when it equals filterHolder, a source chip when it equals
            // dataSourceFilter; example: with filterHolder at 全部 only the first kind chip is
            // highlighted.
            boolean selected = value.equals(isKind ? filterHolder[0] : dataSourceFilter[0]);
            TextView tv = new TextView(activity);
            tv.setText(chip[2]);
            tv.setTextColor(selected ? Color.WHITE : Color.parseColor("#333333"));
            tv.setBackgroundColor(selected ? Color.parseColor("#1E88E5") : Color.parseColor("#EEEEEE"));
            tv.setPadding(dp(density, 12), dp(density, 6), dp(density, 12), dp(density, 6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(density, 8));
            // A click stores its value, rebuilds the whole bar so the highlight moves, and
            // re-renders from allHolder as it is at click time.
            tv.setOnClickListener(v -> {
                if (isKind) filterHolder[0] = value;
                else dataSourceFilter[0] = value;
                @SuppressWarnings("unchecked") List<Item> current = allHolder[0];
                buildFilterBar(activity, density, filterBar, filterScroll, current, filterHolder, dataSourceFilter,
                        statusTv, list, allHolder, checkStates);
                renderFiltered(activity, density, list, current, filterHolder[0], dataSourceFilter[0], statusTv, checkStates);
            });
            filterBar.addView(tv, lp);
        }
        filterScroll.setVisibility(all.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** At most one render queued; it runs no sooner than LIST_RENDER_INTERVAL_MS after the last one. */
    static void scheduleListRender(Runnable listRenderTask, boolean[] listRenderQueued, long[] lastListRenderMs, boolean now) {
        // now renders on the next main-loop turn, dropping any delayed render already queued.
        if (now) {
            UI.removeCallbacks(listRenderTask);
            listRenderQueued[0] = true;
            UI.post(listRenderTask);
            return;
        }
        // Calls while a render is queued are absorbed, so a burst of items costs one render.
        if (listRenderQueued[0]) return;
        listRenderQueued[0] = true;
        // Example: last render at 1000 ms and now 1100 ms give a 200 ms delay; once 300 ms have
        // passed the delay is 0.
        long wait = lastListRenderMs[0] + LIST_RENDER_INTERVAL_MS - SystemClock.uptimeMillis();
        UI.postDelayed(listRenderTask, Math.max(0L, wait));
    }

    /** Each quark link is checked once on the pool: alive, dead, or failed when it can't be asked. */
    static void enqueueLiveQuarkCheck(Activity activity, String source, int searchSeq, Item item, boolean[] detecting,
                                      Map checkStates, Set liveCheckQueued, ExecutorService liveCheckPool,
                                      int[] liveOk, int[] liveDead, int[] liveFail, int[] liveDone,
                                      Runnable listRenderTask, boolean[] listRenderQueued, long[] lastListRenderMs,
                                      Runnable refreshLiveStatus) {
        // The url is the key, so within one search a url is checked at most once even if several
        // sources return it.
        if (!PanSouPrefs.KIND_QUARK.equals(item.kind) || checkStates.containsKey(item.url)) return;
        @SuppressWarnings("unchecked") Map<String, String> states = checkStates;
        @SuppressWarnings("unchecked") Set<String> queued = liveCheckQueued;
        // Marked running and queued before submission, so statusLine counts it under 检测中 at once.
        states.put(item.url, CHECK_RUNNING);
        queued.add(item.url);
        detecting[0] = true;
        try {
            liveCheckPool.execute(() -> {
                // Runs on the pool thread and touches no views; the result is handed back through
                // UI.
                String state = checkShareAlive(item.url);
                UI.post(() -> {
                    // Removed from the queue even when the result is then dropped, so the queue
                    // still empties.
                    queued.remove(item.url);
                    // A result for a closed screen or an older search is dropped, and its url
                    // stays CHECK_RUNNING in that search's map.
                    if (activity.isFinishing() || !isSearchCurrent(source, searchSeq)) return;
                    states.put(item.url, state);
                    liveDone[0]++;
                    if (CHECK_ALIVE.equals(state)) liveOk[0]++;
                    else if (CHECK_DEAD.equals(state)) liveDead[0]++;
                    else liveFail[0]++;
                    // detecting stays true while other checks are still queued.
                    detecting[0] = !queued.isEmpty();
                    refreshLiveStatus.run();
                    // The re-render is throttled like item arrivals, so new labels and order show
                    // without a render per result.
                    scheduleListRender(listRenderTask, listRenderQueued, lastListRenderMs, false);
                });
            });
        } catch (RejectedExecutionException e) {
            // A pool already shut down, by a new search, the dismiss or the end of this search,
            // rejects the task; the url is then forgotten and shows no check state.
            queued.remove(item.url);
            states.remove(item.url);
        }
    }

    /** Requests the share link: 4xx or a page that says the share is gone is dead. */
    static String checkShareAlive(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            int code = conn.getResponseCode();
            // Example: 404 is dead, 503 counts as failed, and anything below 400 goes on to the
            // body check.
            if (code >= 400 && code < 500) return CHECK_DEAD;
            if (code >= 500) return CHECK_FAIL;
            // The body is decoded as UTF-8 whatever the page declares, then searched for the gone
            // markers.
            byte[] body = readAll(conn.getInputStream());
            String html = new String(body, "UTF-8");
            for (String mark : new String[]{"分享已失效", "已取消分享", "分享不存在", "文件已删除"}) {
                if (html.contains(mark)) return CHECK_DEAD;
            }
            return CHECK_ALIVE;
        } catch (Exception e) {
            // Any exception, timeouts included, counts as failed rather than dead.
            return CHECK_FAIL;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        // try-with-resources closes the stream; the loop ends at end of stream.
        try (java.io.InputStream is = in) {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        }
    }

    /**
     * Alive ranks 0, dead 2, and running, failed or unchecked 1.
     */
    private static int checkRank(Map checkStates, Item item) {
        Object s = checkStates.get(item.url);
        if (CHECK_ALIVE.equals(s)) return 0;
        if (CHECK_DEAD.equals(s)) return 2;
        return 1;
    }

    /** Alive first, dead last; the order is otherwise kept (the sort is stable). */
    static void sortAllByCheck(List<Item> all, Map checkStates) {
        // Sorts in place the same list allHolder holds, so later renders and chip clicks see the
        // new order.
        Collections.sort(all, (a, b) -> Integer.compare(checkRank(checkStates, a), checkRank(checkStates, b)));
    }

    static void renderFiltered(Activity activity, float density, LinearLayout list, List<Item> all, String kindFilter,
                               String sourceFilter, TextView statusTv, Map checkStates) {
        // Every call rebuilds all rows from scratch.
        list.removeAllViews();
        int shown = 0;
        for (Item item : all) {
            // An item must pass both filters; 全部 passes everything.
            if (!FILTER_ALL.equals(kindFilter) && !kindFilter.equals(item.kind)) continue;
            if (!FILTER_ALL.equals(sourceFilter) && !sourceFilter.equals(item.source)) continue;
            shown++;
            list.addView(row(activity, density, item, checkStates.get(item.url)));
        }
        // The no-match line appears only when there are results but none pass the filters.
        if (shown == 0 && !all.isEmpty()) list.addView(emptyLine(activity, density, "当前筛选下没有结果"));
        // While a search is busy the status line belongs to the progress and live-check texts, so
        // it is not replaced here.
        if (!"busy".equals(statusTv.getTag())) statusTv.setText(statusLine(all, checkStates));
    }

    /** 共 N 条, then the live-check counts once any quark link has been checked. */
    static String statusLine(List<Item> all, Map checkStates) {
        // Slots count alive, dead, failed and running, in that order.
        int[] n = new int[4];
        for (Item item : all) {
            Object s = checkStates.get(item.url);
            if (CHECK_ALIVE.equals(s)) n[0]++;
            else if (CHECK_DEAD.equals(s)) n[1]++;
            else if (CHECK_FAIL.equals(s)) n[2]++;
            else if (CHECK_RUNNING.equals(s)) n[3]++;
        }
        StringBuilder sb = new StringBuilder("共 ").append(all.size()).append(" 条");
        // Example: 10 items with 3 alive, 1 dead and 2 running give 共 10 条 · 有效 3 · 失效 1 · 检测失败 0
        // · 检测中 2…
        if (n[0] + n[1] + n[2] > 0) {
            sb.append(" · 有效 ").append(n[0]).append(" · 失效 ").append(n[1]).append(" · 检测失败 ").append(n[2]);
        }
        if (n[3] > 0) sb.append(" · 检测中 ").append(n[3]).append("…");
        return sb.toString();
    }

    private static View row(Activity activity, float density, Item item, Object state) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(density, 10), 0, dp(density, 10));
        TextView title = new TextView(activity);
        title.setText(item.title);
        title.setTextSize(15f);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        // Dead shares get a grey title and a red meta line.
        title.setTextColor(CHECK_DEAD.equals(state) ? Color.parseColor("#AAAAAA") : Color.parseColor("#222222"));
        row.addView(title);
        StringBuilder meta = new StringBuilder(kindLabel(item.kind)).append(" · ").append(PanSouPrefs.label(item.source));
        // The extraction code is shown only when non-empty.
        if (item.pwd != null && !item.pwd.isEmpty()) meta.append(" · 提取码 ").append(item.pwd);
        if (CHECK_ALIVE.equals(state)) meta.append(" · 有效");
        else if (CHECK_DEAD.equals(state)) meta.append(" · 已失效");
        else if (CHECK_FAIL.equals(state)) meta.append(" · 检测失败");
        else if (CHECK_RUNNING.equals(state)) meta.append(" · 检测中");
        TextView sub = new TextView(activity);
        sub.setText(meta);
        sub.setTextColor(CHECK_DEAD.equals(state) ? Color.parseColor("#E74C3C") : Color.parseColor("#777777"));
        row.addView(sub);
        // Tapping opens QuarkPreviewActivity with the url, extraction code and kind, whatever the
        // kind or check state.
        row.setOnClickListener(v -> {
            Intent intent = new Intent(activity, QuarkPreviewActivity.class);
            intent.putExtra(QuarkPreviewActivity.EXTRA_URL, item.url);
            intent.putExtra(QuarkPreviewActivity.EXTRA_PASSCODE, item.pwd);
            intent.putExtra(QuarkPreviewActivity.EXTRA_KIND, item.kind);
            activity.startActivity(intent);
        });
        return row;
    }

    static TextView emptyLine(Activity activity, float density, String text) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.parseColor("#999999"));
        tv.setPadding(0, dp(density, 32), 0, dp(density, 32));
        return tv;
    }

    /** A short line for the user: no exception class names, stack traces or long raw text. */
    static String safeUserError(String error) {
        String e = error == null ? "" : error.trim();
        String low = e.toLowerCase();
        // Checked in order, so a message containing both timeout and refused gives the timeout
        // text.
        if (low.contains("timeout") || low.contains("timed out")) return "连接超时，请稍后再试";
        if (low.contains("refused") || low.contains("failed to connect") || low.contains("unknownhost")
                || low.contains("unable to resolve")) {
            return "无法连接搜索服务，请检查网络";
        }
        // Matches the "HTTP 5xx" message MacCmsApi.getBytes throws, after lowercasing.
        if (low.startsWith("http 5")) return "搜索服务暂时不可用";
        // A bare exception class name ("java.io.IOException") or a trace says nothing to a user.
        if (e.isEmpty() || e.length() > 60 || e.contains("\n") || e.matches("^[\\w.$]+(Exception|Error)(:.*)?$")) {
            return "搜索出错，请稍后再试";
        }
        // Anything else short and single-line is shown as it is; example: "HTTP 404" stays "HTTP
        // 404".
        return e;
    }

    static String kindLabel(String kind) {
        if (PanSouPrefs.KIND_QUARK.equals(kind)) return "夸克";
        if (PanSouPrefs.KIND_BAIDU.equals(kind)) return "百度";
        if (PanSouPrefs.KIND_GUANGYA.equals(kind)) return "光鸭";
        // Unknown kinds show their raw value; null or empty shows 其他.
        return kind == null || kind.isEmpty() ? "其他" : kind;
    }

    private static int dp(float density, int v) {
        // Adding 0.5 rounds to nearest; example: 12 dp at density 2.625 is 31.5, which becomes 32.
        return (int) (v * density + 0.5f);
    }

    // ---------------------------------------------------------------- searchers

    /** GET {base}/pansou/search?source=&q=, a JSON list of share links; each goes to the sink. */
    static void searchSource(String source, String query, SearchSink sink) throws Exception {
        String label = PanSouPrefs.label(source);
        // Progress goes through the sink, so it reaches the screen only while this search is
        // current.
        sink.onProgress(label + " 搜索中…");
        String url = LexiaVodApi.apiBase() + "/pansou/search?source=" + URLEncoder.encode(source, "UTF-8")
                + "&q=" + URLEncoder.encode(query, "UTF-8");
        // The response must be a JSON array; an object or an HTTP error throws and ends this
        // source.
        JSONArray arr = new JSONArray(MacCmsApi.getText(url));
        for (int i = 0; i < arr.length(); i++) {
            // getJSONObject throws on a non-object entry and ends the source midway; items already
            // handed to the sink stay.
            JSONObject o = arr.getJSONObject(i);
            // Missing fields become empty strings, which onItem drops for the url; kind defaults
            // to KIND_QUARK, so such entries get a live check.
            sink.onItem(new Item(o.optString("title"), o.optString("url"), o.optString("pwd"), source,
                    o.optString("kind", PanSouPrefs.KIND_QUARK)));
        }
        // The count is the raw array length, before the sink drops empty or duplicate urls.
        sink.onProgress(label + " 找到 " + arr.length() + " 条");
    }

    static void searchKuakeku(String query, SearchSink sink) throws Exception {
        // Each single-source searcher only fixes the source constant passed to searchSource.
        searchSource(PanSouPrefs.SOURCE_KUAKEKU, query, sink);
    }

    static void searchWangpansou(String query, SearchSink sink) throws Exception {
        searchSource(PanSouPrefs.SOURCE_WANGPANSOU, query, sink);
    }

    static void searchWpan(String query, SearchSink sink) throws Exception {
        searchSource(PanSouPrefs.SOURCE_WPAN, query, sink);
    }

    static void searchZhisou(String query, SearchSink sink) throws Exception {
        searchSource(PanSouPrefs.SOURCE_ZHISOU, query, sink);
    }

    static void searchSosop(String query, SearchSink sink) throws Exception {
        searchSource(PanSouPrefs.SOURCE_SOSOP, query, sink);
    }

    /** Every single source in turn; fails only when all of them failed. */
    static void searchAllSources(String query, SearchSink sink) throws Exception {
        // Sources run one after another on the search thread, so the total time is their sum; each
        // failure is remembered and the rest still run.
        Exception last = null;
        int ok = 0;
        String[] all = PanSouPrefs.singleSources();
        for (String s : all) {
            try {
                searchSource(s, query, sink);
                ok++;
            } catch (Exception e) {
                last = e;
            }
        }
        // Only the last failure is rethrown, and only when no source succeeded; with no sources at
        // all nothing is thrown.
        if (ok == 0 && last != null) throw last;
        // Example: five sources with two failures report 全源 3/5 个源完成.
        sink.onProgress("全源 " + ok + "/" + all.length + " 个源完成");
    }
}
