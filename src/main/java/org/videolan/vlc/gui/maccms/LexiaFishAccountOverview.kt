/*
 * Builds and shows a dialog listing a fixed set of cloud-drive entries, each with a status text
 * read by reflection from classes in a jar loaded through LexiaJarLoader. show checks the jar's
 * Init.getActivity and then calls showDialog, which builds one row per DRIVES entry and fills the
 * status column through refreshStatuses, pairing the i-th returned string with the i-th drive.
 * Tapping a row dismisses the dialog, invokes a reflected method with the drive key, and schedules
 * repeated follow-up calls on the main-thread handler. The positive button re-queries the jar and
 * redraws the statuses while keeping the dialog open.
 */
package org.videolan.vlc.gui.maccms

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.videolan.vlc.maccms.tvbox.LexiaJarLoader

/**
 * Fish 网盘账号总览弹窗，通过 [show] 打开。
 *
 * 原理：jar 内 `com.github.catvod.spider.merge.y.b.z(key)` 打开网盘登录面板，
 * `FishConfig.getAccountStatuses()` 返回各网盘渲染后的状态文字。
 * 全部通过反射调用。
 */
object LexiaFishAccountOverview {

    private const val TAG = "LexiaFishAccount"
    /**
     * Bound to the main looper, so the delayed follow-ups in scheduleAfterPanLogin run on the UI
     * thread; no posted task is ever removed here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns true only when the dialog was built and shown. It returns false for a finishing
     * Activity, a null class loader, a getActivity result that is null or finishing, or any
     * exception. If Init or getActivity cannot be reached reflectively, the failure is only logged
     * and the dialog still opens.
     */
    fun show(activity: Activity, jarSpec: String): Boolean {
        if (activity.isFinishing) return false
        return try {
            val loader = LexiaJarLoader.jarClassLoader(activity, jarSpec) ?: return false
            // Init 尚未持有可用的 Activity 时不显示
            try {
                val initCls = loader.loadClass("com.github.catvod.spider.Init")
                val act = initCls.getMethod("getActivity").invoke(null) as? Activity
                if (act == null || act.isFinishing) {
                    Log.w(TAG, "Init.getActivity() null")
                    return false
                }
            } catch (e: Throwable) {
                Log.w(TAG, "getActivity: ${e.message}")
            }
            // Loads FishConfig up front and ignores any failure; each later reflective call
            // handles a missing class on its own, by logging or falling back.
            try { loader.loadClass("com.github.catvod.spider.FishConfig") } catch (_: Throwable) {}
            showDialog(activity, loader, jarSpec)
            true
        } catch (e: Throwable) {
            Log.e(TAG, "show failed: ${e.message}", e)
            false
        }
    }

    /**
     * key is passed to the reflected call when a row is tapped, title labels the row and the error
     * toast, and color fills the row's dot.
     */
    data class Drive(val key: String, val title: String, val color: Int)

    /**
     * Order matters: refreshStatuses pairs the i-th entry with the i-th string from
     * getAccountStatuses and with the i-th status view.
     */
    private val DRIVES = listOf(
        Drive("quark", "夸克网盘", Color.parseColor("#2ECC71")),
        Drive("uc", "UC网盘", Color.parseColor("#E67E22")),
        Drive("tianyi", "天翼云盘", Color.parseColor("#5DADE2")),
        Drive("yidong", "移动云盘", Color.parseColor("#1ABC9C")),
        Drive("baidu", "百度网盘", Color.parseColor("#3498DB")),
        Drive("xl", "迅雷网盘", Color.parseColor("#2980B9")),
        Drive("pan123", "123网盘", Color.parseColor("#9B59B6")),
        Drive("115", "115网盘", Color.parseColor("#E74C3C")),
        Drive("ali", "阿里云盘", Color.parseColor("#16A085")),
        Drive("guangya", "光鸭网盘", Color.parseColor("#F39C12")),
    )

    private fun showDialog(
        activity: Activity,
        loader: ClassLoader,
        jarSpec: String,
    ) {
        val density = activity.resources.displayMetrics.density
        /**
         * Converts dp to pixels, rounding to the nearest pixel; for example, density 2.75 gives
         * dp(10) = 27.5 + 0.5, truncated to 28.
         */
        fun dp(v: Int) = (v * density + 0.5f).toInt()

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(8))
        }

        root.addView(TextView(activity).apply {
            text = "账号总览"
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#222222"))
        })

        root.addView(TextView(activity).apply {
            text = "当前账号状态"
            textSize = 13f
            setTextColor(Color.parseColor("#888888"))
            setPadding(0, dp(4), 0, dp(12))
        })

        val listWrap = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val statusViews = ArrayList<TextView>()
        // assigned after create(); used by the row click listeners
        lateinit var dialog: AlertDialog

        DRIVES.forEachIndexed { idx, d ->
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(4), dp(12), dp(4), dp(12))
                isClickable = true
                isFocusable = true
                setBackgroundResource(android.R.drawable.list_selector_background)
                // Reads the lateinit dialog only at click time, which can only come after create()
                // has assigned it.
                setOnClickListener {
                    openPanLogin(activity, loader, jarSpec, d, dialog)
                }
            }
            row.addView(View(activity).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(d.color)
                }
                layoutParams = LinearLayout.LayoutParams(dp(10), dp(10)).apply {
                    marginEnd = dp(12)
                }
            })
            row.addView(TextView(activity).apply {
                text = d.title
                textSize = 15f
                setTextColor(Color.parseColor("#222222"))
                maxLines = 1
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = dp(8) }
            })
            // Zero width with weight 1 lets the status take the space left between the title and
            // the arrow, right-aligned and ellipsized.
            val status = TextView(activity).apply {
                text = "点击查看"
                textSize = 13f
                setTextColor(Color.parseColor("#999999"))
                setPadding(0, 0, dp(6), 0)
                maxLines = 1
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            // Views are appended in DRIVES order, so index i in statusViews belongs to DRIVES[i].
            statusViews.add(status)
            row.addView(status)
            row.addView(TextView(activity).apply {
                text = "›"
                textSize = 18f
                setTextColor(Color.parseColor("#BBBBBB"))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            })
            // A divider goes only before rows after the first, so ten rows get nine separators.
            if (idx > 0) {
                listWrap.addView(View(activity).apply {
                    setBackgroundColor(Color.parseColor("#EEEEEE"))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1)
                })
            }
            listWrap.addView(row)
        }
        root.addView(listWrap)
        /**
         * Filled once before the dialog is shown; without this, every status would read the
         * placeholder text.
         */
        refreshStatuses(loader, statusViews)

        val scroll = ScrollView(activity).apply {
            addView(root)
            // Fixed at 62% of the screen height, for example 1240 px on a 2000 px screen, so a
            // long list scrolls instead of growing the dialog.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (activity.resources.displayMetrics.heightPixels * 0.62f).toInt(),
            )
        }

        /**
         * A listener given to the builder would be wrapped so that the click also dismisses the
         * dialog. For that reason, the real refresh handler is attached in the show listener
         * instead.
         */
        dialog = AlertDialog.Builder(activity)
            .setView(scroll)
            .setNegativeButton("关闭", null)
            .setPositiveButton("刷新状态", ::onDialogButtonClick)
            .create()

        dialog.setOnShowListener {
            // Replacing the button's OnClickListener after show bypasses AlertDialog's
            // auto-dismiss, so the overview stays open while it refreshes.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                try {
                    loader.loadClass("com.github.catvod.spider.FishConfig")
                        .getMethod("refreshAllStatus").invoke(null)
                } catch (e: Throwable) { Log.w(TAG, "refreshAllStatus: ${e.message}") }
                // The 600 ms delay gives refreshAllStatus time to work before the statuses are
                // read again; anything that lands later stays hidden until the next press.
                scroll.postDelayed({ refreshStatuses(loader, statusViews) }, 600)
                Toast.makeText(activity, "正在刷新…", Toast.LENGTH_SHORT).show()
            }
        }
        dialog.show()
    }

    private fun shortenStatus(s: String): String {
        val parts = s.split('·', '|', '\n').map { it.trim() }
            .filter { it.isNotEmpty() }
            .filterNot { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)
                || it.contains(".com", ignoreCase = true) || it.contains(".net", ignoreCase = true) }
        val short = parts.take(2).joinToString(" · ")
        return short.ifEmpty { "点击查看" }
    }

    /**
     * Maps each array element to its toString, with null elements becoming empty strings. A
     * non-array result or any reflection failure yields an empty array, which refreshStatuses
     * shows as all placeholders.
     */
    private fun readStatuses(loader: ClassLoader): Array<String> {
        return try {
            val cls = loader.loadClass("com.github.catvod.spider.FishConfig")
            val r = cls.getMethod("getAccountStatuses").invoke(null)
            when (r) {
                is Array<*> -> Array(r.size) { i -> r[i]?.toString().orEmpty() }
                else -> emptyArray<String>()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "getAccountStatuses: ${e.message}")
            emptyArray<String>()
        }
    }

    /** 关闭总览弹窗，打开网盘登录面板，并安排登录后的状态刷新。 */
    private fun openPanLogin(
        activity: Activity,
        loader: ClassLoader,
        jarSpec: String,
        drive: Drive,
        overview: AlertDialog,
    ) {
        // Dismisses first and ignores any error, so the reflected call below still runs.
        try { if (overview.isShowing) overview.dismiss() } catch (_: Throwable) {}
        try {
            val loginPanel = loader.loadClass("com.github.catvod.spider.merge.y.b")
            // Called statically with a null receiver and the drive key, for example "quark". Any
            // exception, including one thrown by the target, ends in the error toast, and no
            // follow-up is scheduled.
            loginPanel.getMethod("z", String::class.java).invoke(null, drive.key)
            Log.i(TAG, "opened login panel key=${drive.key}")
            // 登录后 → flush 系统 cookie → 刷新状态（action 'lexia_pan_login_done'）
            scheduleAfterPanLogin(activity, loader, jarSpec)
        } catch (e: Throwable) {
            Log.e(TAG, "open login ${drive.key}: ${e.message}", e)
            Toast.makeText(activity,
                "打开${drive.title}登录失败：${e.message}",
                Toast.LENGTH_LONG).show()
        }
    }

    private fun scheduleAfterPanLogin(
        activity: Activity,
        loader: ClassLoader,
        jarSpec: String,
    ) {
        // Each run repeats the same four steps, each in its own try so that one failure does not
        // stop the rest. A finishing Activity skips all of them.
        val onDone = {
            if (!activity.isFinishing) {
                // 1) CookieManager 强制 flush 到磁盘
                try {
                    CookieManager.getInstance().flush()
                } catch (_: Throwable) {}
                // 2) 调 FishConfig.refreshAllStatus 重查账号状态
                try {
                    val fc = loader.loadClass("com.github.catvod.spider.FishConfig")
                    fc.getMethod("refreshAllStatus").invoke(null)
                } catch (_: Throwable) {}
                // 3) 新建 FishConfig 实例并发送登录完成 action
                try {
                    val fishCls = loader.loadClass("com.github.catvod.spider.FishConfig")
                    // Needs an accessible no-arg constructor. init receives the application
                    // context and an empty string before action is sent.
                    val fish = fishCls.getDeclaredConstructor().newInstance()
                    fish.javaClass.getMethod("init", Context::class.java, String::class.java)
                        .invoke(fish, activity.applicationContext, "")
                    fish.javaClass.getMethod("action", String::class.java)
                        .invoke(fish, "lexia_pan_login_done")
                } catch (_: Throwable) {}
                // 4) 标记 FishClient 信任此 jar
                try { LexiaJarLoader.markFishClientTrust(activity, loader, jarSpec) } catch (_: Throwable) {}
            }
        }
        // 登录面板打开后分几次延迟执行
        mainHandler.postDelayed(onDone, 2000)
        // The same runnable is posted at 2, 6, 12 and 20 seconds, so the steps run up to four
        // times regardless of what happens in between.
        mainHandler.postDelayed(onDone, 6000)
        mainHandler.postDelayed(onDone, 12000)
        mainHandler.postDelayed(onDone, 20000)
    }

    /** 「刷新状态」按钮的默认回调，不做处理。 */
    private fun onDialogButtonClick(dialog: DialogInterface, which: Int) {
        // 正向按钮的自定义 click listener 在 setOnShowListener 里挂上，这里只占位
    }

    /**
     * Colors come from the raw text, not the shortened one: 已登录 or 已配置 gives green, 未登录 or 需先
     * gives red, and anything else gives grey. A missing or blank entry shows the placeholder in
     * grey.
     */
    private fun refreshStatuses(loader: ClassLoader, views: ArrayList<TextView>) {
        val arr = readStatuses(loader)
        DRIVES.forEachIndexed { i, _ ->
            val tv = views.getOrNull(i) ?: return@forEachIndexed
            val raw = arr.getOrNull(i)?.takeIf { it.isNotBlank() } ?: "点击查看"
            tv.text = shortenStatus(raw)
            tv.setTextColor(
                when {
                    raw.contains("已登录") || raw.contains("已配置") -> Color.parseColor("#2ECC71")
                    raw.contains("未登录") || raw.contains("需先") -> Color.parseColor("#E74C3C")
                    else -> Color.parseColor("#999999")
                }
            )
        }
    }
}
