/*
 * Shows a netdisk share page in a WebView under a "server transfer" button, and gives its
 * WebViewClient public hooks to hide and strip open-in-app prompts, block app-scheme jumps, reload
 * after a jump error, and reveal the page. The intent extras set the share URL, passcode and
 * netdisk kind, and the kind picks both the cleaning rule and the transfer call. A server transfer
 * first takes a slot from the daily quota in PanSouPrefs. It then runs on a background thread, and
 * the reply comes back to the UI thread as a dialog.
 */
package org.videolan.vlc.pansou

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

/**
 * 网盘分享页预览（夸克/百度/光鸭），可一键服务器转存。
 */
class QuarkPreviewActivity : Activity() {

    /**
     * Assigned only in onCreate, so a hook called before onCreate would throw on these lateinit
     * fields.
     */
    lateinit var webView: WebView
    lateinit var loadingHint: TextView

    /** False while a page that needs cleaning is hidden behind the loading hint. */
    @Volatile
    var pageRevealed = true
    /**
     * Falls back to quark when the extra is missing. The setter is private, so only onCreate
     * changes it.
     */
    var netdiskKind: String = PanSouPrefs.KIND_QUARK
        private set
    private var shareUrl = ""
    private var passcode = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing URL or passcode becomes an empty string rather than null.
        shareUrl = intent.getStringExtra(EXTRA_URL).orEmpty()
        passcode = intent.getStringExtra(EXTRA_PASSCODE).orEmpty()
        netdiskKind = intent.getStringExtra(EXTRA_KIND) ?: PanSouPrefs.KIND_QUARK
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(Button(this).apply {
            text = "服务器转存"
            setOnClickListener { startServerTransfer() }
        })
        val frame = FrameLayout(this)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = QuarkPreviewWebViewClient(this@QuarkPreviewActivity)
        }
        // The WebView goes into the frame first, so the hint added next draws on top of it and
        // covers it whenever the hint is visible.
        frame.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        loadingHint = TextView(this).apply {
            text = "正在加载分享页…"
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            visibility = View.GONE
        }
        frame.addView(loadingHint, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Height 0 with weight 1 lets the frame fill all the space below the button.
        root.addView(frame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        webView.loadUrl(shareUrl)
    }

    /** Share pages (path /s/…) of the three netdisks carry open-in-app prompts to clean. */
    fun needsPageClean(): Boolean =
        netdiskKind in CLEAN_KINDS && Uri.parse(shareUrl).path.orEmpty().startsWith("/s/")

    /**
     * The style tag carries a fixed id and the script returns early if it exists, so repeated
     * calls add only one rule.
     */
    fun injectEarlyHide() {
        webView.evaluateJavascript(EARLY_HIDE_JS, null)
    }

    /**
     * Removes the prompt elements and any link or button whose text matches an open-in-app or
     * download-app phrase.
     */
    fun injectClean() {
        webView.evaluateJavascript(CLEAN_JS, null)
    }

    /**
     * Runs on the WebView's message queue after REVEAL_DELAY_MS (300 ms). pageRevealed turns true
     * only once both views have switched.
     */
    fun scheduleReveal() {
        webView.postDelayed({
            webView.visibility = View.VISIBLE
            loadingHint.visibility = View.GONE
            pageRevealed = true
        }, REVEAL_DELAY_MS)
    }

    /** True (handled, not loaded) for app-scheme links; http(s) pages load in the WebView. */
    fun handleAppJump(url: String): Boolean {
        if (!isAppJumpUrl(url)) return false
        Toast.makeText(this, "已拦截跳转 App", Toast.LENGTH_SHORT).show()
        return true
    }

    /**
     * Reloads the original share URL, not the link that failed.
     */
    fun recoverFromJumpError() {
        webView.stopLoading()
        webView.loadUrl(shareUrl)
    }

    fun showTransferHintDialog() {
        AlertDialog.Builder(this)
            .setTitle("需要在 App 中打开")
            .setMessage("该分享需在网盘 App 中查看，可用服务器转存到你的网盘（每日 ${PanSouPrefs.DAILY_SERVER_TRANSFER_LIMIT} 次）。")
            .setPositiveButton("服务器转存") { _, _ -> startServerTransfer() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun startServerTransfer() {
        // The quota check comes before any network work. When it fails, only the limit dialog is
        // shown.
        if (!PanSouPrefs.tryConsumeServerTransfer(this, netdiskKind)) {
            showResult("今日服务器转存次数已用完（每日 ${PanSouPrefs.DAILY_SERVER_TRANSFER_LIMIT} 次），明天再试")
            return
        }
        Toast.makeText(this, "正在转存…", Toast.LENGTH_SHORT).show()
        // Runs off the UI thread, and any Exception becomes a failure message instead of a crash.
        Thread({
            val msg = try {
                val r: JSONObject = when (netdiskKind) {
                    PanSouPrefs.KIND_BAIDU -> QuarkApi.transferBaidu(this, shareUrl, passcode)
                    PanSouPrefs.KIND_GUANGYA -> QuarkApi.transferGuangya(this, shareUrl, passcode)
                    else -> QuarkApi.transfer(this, shareUrl, passcode)
                }
                // Uses the reply's "message" field, or the whole JSON text if that field is empty
                // or absent.
                r.optString("message").ifEmpty { r.toString() }
            } catch (e: Exception) {
                "转存失败：${e.message}"
            }
            // No dialog is shown if the activity is already finishing when the reply arrives.
            runOnUiThread { if (!isFinishing) showResult(msg) }
        }, "pansou-transfer").start()
    }

    private fun showResult(msg: String) {
        AlertDialog.Builder(this).setTitle("服务器转存").setMessage(msg).setPositiveButton("好", null).show()
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_PASSCODE = "passcode"
        const val EXTRA_KIND = "kind"
        private const val REVEAL_DELAY_MS = 300L
        private val CLEAN_KINDS = setOf(PanSouPrefs.KIND_QUARK, PanSouPrefs.KIND_BAIDU, PanSouPrefs.KIND_GUANGYA)
        private val WEB_SCHEMES = setOf("http", "https", "about", "data", "blob", "javascript")
        /**
         * Matches elements whose class contains any of these fragments, and both scripts use it.
         */
        private const val APP_PROMPTS =
            "[class*=open-app],[class*=openApp],[class*=app-download],[class*=download-app],[class*=app-banner],[class*=launch-app]"
        private const val EARLY_HIDE_JS = "(function(){if(document.getElementById('lexia-hide'))return;" +
            "var s=document.createElement('style');s.id='lexia-hide';" +
            "s.textContent='$APP_PROMPTS{display:none!important}';" +
            "(document.head||document.documentElement).appendChild(s);})();"
        private const val CLEAN_JS = "(function(){document.querySelectorAll('$APP_PROMPTS').forEach(function(e){e.remove();});" +
            "document.querySelectorAll('a,button').forEach(function(e){var t=(e.textContent||'').trim();" +
            "if(/打开\\s*App|APP\\s*内打开|下载\\s*App/i.test(t))e.remove();});})();"

        /** A link with a scheme other than a web one (quark://, baiduyun://, intent:, …). */
        @JvmStatic
        fun isAppJumpUrl(url: String): Boolean {
            val scheme = url.trim().substringBefore(':', "").lowercase()
            return scheme.isNotEmpty() && scheme !in WEB_SCHEMES
        }
    }
}
