package org.videolan.vlc.pansou;

import android.app.Activity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.videolan.vlc.pansou.PanSouSearch.Item;

/**
 * Runs one search for `source` and feeds its results into shared UI state. The one-element arrays
 * are mutable holders shared with the caller, and this class reads and writes them only inside
 * tasks posted to PanSouSearch.UI.
 */
class PanSouSearch$3 implements Runnable {
    final List[] allHolder;
    final String[] filterHolder;
    final TextView statusTv;
    final Activity activity;
    final String source;
    final int searchSeq;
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
    final boolean[] detecting;
    final ExecutorService liveCheckPool;
    final int[] liveOk;
    final int[] liveDead;
    final int[] liveFail;
    final String query;
    final ProgressBar bar;

    public PanSouSearch$3(final List[] allHolder, final String[] filterHolder, final TextView statusTv, final Activity activity, final String source, final int searchSeq, final int[] liveDone, final Set liveCheckQueued, final Runnable refreshLiveStatus, final LinearLayout filterBar, final float density, final HorizontalScrollView filterScroll, final String[] dataSourceFilter, final LinearLayout list, final Map checkStates, final Runnable listRenderTask, final boolean[] listRenderQueued, final long[] lastListRenderMs, final boolean[] detecting, final ExecutorService liveCheckPool, final int[] liveOk, final int[] liveDead, final int[] liveFail, final String query, final ProgressBar bar) {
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
        Throwable e;
        String error;
        try {
            // This reset is posted before the search starts, so it is queued ahead of every item
            // and the final post made below.
            PanSouSearch.UI.post(new Runnable() {
                public void run() {
                    allHolder[0] = new ArrayList<Item>();
                    filterHolder[0] = "全部";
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
                                    int i;
                                    if (allHolder[0] == null) {
                                        allHolder[0] = new ArrayList();
                                    }
                                    // Items are deduplicated by url with a linear scan, so the
                                    // first copy wins and the total cost grows quadratically with
                                    // the result count.
                                    for (i = 0; i < ((List) allHolder[0]).size(); i++) {
                                        if (item.url.equals(((Item) ((List) allHolder[0]).get(i)).url)) {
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
            if ("all".equals(source)) {
                PanSouSearch.searchAllSources(query, sink);
            } else if ("wangpansou".equals(source)) {
                PanSouSearch.searchWangpansou(query, sink);
            } else if ("wpan".equals(source)) {
                PanSouSearch.searchWpan(query, sink);
            } else if ("zhisou".equals(source)) {
                PanSouSearch.searchZhisou(query, sink);
            } else if ("sosop".equals(source)) {
                PanSouSearch.searchSosop(query, sink);
            } else {
                PanSouSearch.searchKuakeku(query, sink);
            }
            error = null;
        } catch (Exception e2) {
            e = e2;
            // Falls back to String.valueOf(e) when the exception has no message.
            if (e.getMessage() != null) {
                error = e.getMessage();
            } else {
                error = String.valueOf(e);
            }
        }
        final String finalError = error;
        // This is always posted, on both success and failure, and finishes the search for the UI.
        PanSouSearch.UI.post(new Runnable() {
            public void run() {
                if (!activity.isFinishing() && PanSouSearch.isSearchCurrent(source, searchSeq)) {
                    bar.setVisibility(8);
                    // A pending throttled render is cancelled and its flag cleared, because the
                    // final render below replaces it.
                    PanSouSearch.UI.removeCallbacks(listRenderTask);
                    listRenderQueued[0] = false;
                    // Clears the "busy" tag set at the start.
                    statusTv.setTag(null);
                    List<Item> all;
                    if (finalError != null) {
                        // On failure or an empty result, shutdownNow abandons live checks that are
                        // still queued.
                        liveCheckPool.shutdownNow();
                        statusTv.setText("搜索失败");
                        filterScroll.setVisibility(8);
                        list.removeAllViews();
                        list.addView(PanSouSearch.emptyLine(activity, density, PanSouSearch.safeUserError(finalError)));
                    } else {
                        all = allHolder[0];
                        if (all == null || all.isEmpty()) {
                            liveCheckPool.shutdownNow();
                            statusTv.setText("0 条");
                            filterScroll.setVisibility(8);
                            list.removeAllViews();
                            list.addView(PanSouSearch.emptyLine(activity, density, "暂未搜到此资源"));
                        } else {
                            PanSouSearch.buildFilterBar(activity, density, filterBar, filterScroll, all, filterHolder, dataSourceFilter, statusTv, list, allHolder, checkStates);
                            // Sorting runs after the final filter bar build and before rendering,
                            // so the list reflects the check states known at this point.
                            PanSouSearch.sortAllByCheck(all, checkStates);
                            PanSouSearch.renderFiltered(activity, density, list, all, filterHolder[0], dataSourceFilter[0], statusTv, checkStates);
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
