/*
 * Handles page events for a WebView owned by QuarkPreviewActivity and hands nearly all of the work
 * to that activity. When the activity needs page cleaning, each page starts hidden behind a
 * loading hint. It gets the early-hide script at start and again at finish, plus the clean script,
 * and is shown by the activity's scheduled reveal. Every navigation goes through handleAppJump.
 */
package org.videolan.vlc.pansou

import android.graphics.Bitmap
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 夸克/百度/光鸭预览页 WebViewClient。
 */
class QuarkPreviewWebViewClient(private val activity: QuarkPreviewActivity) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (!activity.needsPageClean()) return
        // Reset on each page, so a page already revealed stays hidden until the next
        // scheduleReveal.
        activity.pageRevealed = false
        activity.webView.visibility = View.INVISIBLE
        activity.loadingHint.visibility = View.VISIBLE
        activity.injectEarlyHide()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (!activity.needsPageClean()) return
        activity.injectEarlyHide()
        activity.injectClean()
        activity.scheduleReveal()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request without a URL is left to the WebView; otherwise handleAppJump's result decides
        // whether the WebView loads it.
        val url = request?.url?.toString() ?: return false
        return activity.handleAppJump(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        return activity.handleAppJump(url)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Every SSL error cancels the load, and any exception from the handler is ignored.
        try { handler?.cancel() } catch (_: Throwable) {}
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Errors from subresources are ignored; only a main-frame failure can trigger recovery.
        if (request == null || !request.isForMainFrame) return
        val url = request.url?.toString() ?: ""
        val desc = error?.description?.toString() ?: ""
        if (QuarkPreviewActivity.isAppJumpUrl(url) ||
                desc.contains("ERR_UNKNOWN_URL_SCHEME", ignoreCase = true) ||
                desc.contains("UNKNOWN_URL_SCHEME", ignoreCase = true)) {
            // Recovery works on views, so it is posted to the UI thread.
            activity.runOnUiThread { handleJumpError(activity) }
        }
    }

    companion object {
        /**
         * 主框架 app jump 失败后的恢复。夸克走提示转存弹窗，百度/光鸭不弹。
         */
        fun handleJumpError(activity: QuarkPreviewActivity) {
            activity.recoverFromJumpError()
            // Baidu and Guangya only recover; Quark and any other kind also get the transfer hint
            // dialog.
            if (activity.netdiskKind != PanSouPrefs.KIND_GUANGYA &&
                activity.netdiskKind != PanSouPrefs.KIND_BAIDU) {
                activity.showTransferHintDialog()
            }
        }
    }
}
