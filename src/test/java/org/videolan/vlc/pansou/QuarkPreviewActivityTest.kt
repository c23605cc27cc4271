/*
 * Tests QuarkPreviewActivity, which loads a share page into a WebView from the intent's url,
 * passcode and kind extras. The WebView stays invisible behind a loading hint until a delay after
 * the page finishes. Main-frame jumps to app schemes are blocked. A failed jump reloads the share
 * page, and for the quark kind it also offers a server transfer. The server transfer reports
 * success, a wrong pass code and a daily limit per kind. The tests call WebViewClient callbacks by
 * hand and read the activity's state afterwards.
 */
package org.videolan.vlc.pansou

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.videolan.vlc.TestEnv
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QuarkPreviewActivityTest {

    private fun open(id: String, pass: String, kind: String): QuarkPreviewActivity {
        val intent = Intent().putExtra("url", TestEnv.backend.base() + "/s/" + id).putExtra("passcode", pass).putExtra("kind", kind)
        return Robolectric.buildActivity(QuarkPreviewActivity::class.java, intent).setup().get()
    }

    /**
     * A main-frame GET, not a redirect, with no headers, passed to the client's callbacks.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Clicks 服务器转存, waits for the result dialog, and returns its message after dismissing it.
     */
    private fun transfer(a: QuarkPreviewActivity): String {
        TestEnv.find(a.window.decorView, "服务器转存")!!.performClick()
        TestEnv.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString().also {
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
        }
    }

    @Test
    fun sharePageIsHiddenUntilCleanedAndAppJumpsAreBlocked() {
        val a = open("qk1", "ab12", "quark")
        val share = TestEnv.backend.base() + "/s/qk1"
        // The share URL is loaded when the activity is created.
        assertEquals(share, shadowOf(a.webView).lastLoadedUrl)
        val client = shadowOf(a.webView).webViewClient
        client.onPageStarted(a.webView, share, null)
        assertEquals(View.INVISIBLE to View.VISIBLE, a.webView.visibility to a.loadingHint.visibility)
        // Finishing the page does not reveal it at once; 400 ms of looper time lets the delayed
        // reveal run.
        client.onPageFinished(a.webView, share)
        assertFalse(a.pageRevealed)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(a.pageRevealed && a.webView.visibility == View.VISIBLE && a.loadingHint.visibility == View.GONE)
        // An app-scheme main-frame URL is consumed, while an https page is left for the WebView to
        // load.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, mainFrame("quark://share/qk1")))
        assertFalse(client.shouldOverrideUrlLoading(a.webView, mainFrame("https://pan.example/s/qk1")))
        assertTrue(QuarkPreviewActivity.isAppJumpUrl("intent://x#Intent;end") && !QuarkPreviewActivity.isAppJumpUrl("about:blank"))
    }

    @Test
    fun jumpErrorRecoversWithHintForQuarkOnly() {
        val a = open("qk1", "ab12", "quark")
        // An error on the jump URL reloads the share page and shows a hint.
        shadowOf(a.webView).webViewClient.onReceivedError(a.webView, mainFrame("quark://share/qk1"), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TestEnv.backend.base() + "/s/qk1", shadowOf(a.webView).lastLoadedUrl)
        val hint = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(hint.isShowing)
        // The hint's button runs the server transfer.
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The button starts the transfer, and the result names the title the backend gives for
        // qk1.
        assertTrue(TestEnv.idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.toString() == "已转存「流浪地球 4K」到你的网盘" })

        // Clearing the dialog record lets the null check below see only dialogs from the baidu
        // page.
        ShadowAlertDialog.reset()
        val b = open("bd1", "xy9z", "baidu")
        shadowOf(b.webView).webViewClient.onReceivedError(b.webView, mainFrame("baiduyun://s/bd1"), null)
        shadowOf(Looper.getMainLooper()).idle()
        // For the baidu kind, the error reloads the page but shows no hint.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun serverTransferAnswersErrorsAndDailyLimit() {
        assertEquals("已转存「流浪地球2 蓝光」到你的网盘", transfer(open("bd1", "xy9z", "baidu")))
        // When the backend rejects the pass code, the message is 转存失败 followed by its reason.
        assertEquals("转存失败：提取码错误", transfer(open("bd1", "0000", "baidu")))
        val g = open("gy1", "", "guangya")
        assertEquals("已转存「三体 全集」到你的网盘", transfer(g))
        // Three a Beijing day per kind: the fourth baidu transfer is refused without asking the server.
        assertEquals(3, PanSouPrefs.serverTransferUsedToday(g, PanSouPrefs.KIND_BAIDU) + 1)
        assertTrue(transfer(open("bd1", "xy9z", "baidu")).contains("已转存"))
        // The fourth baidu transfer of the day gets the used-up message.
        assertTrue(transfer(open("bd1", "xy9z", "baidu")).startsWith("今日服务器转存次数已用完"))
        // The quark kind has its own count, so it can still take a transfer.
        assertTrue(PanSouPrefs.tryConsumeServerTransfer(g, PanSouPrefs.KIND_QUARK))
    }
}
