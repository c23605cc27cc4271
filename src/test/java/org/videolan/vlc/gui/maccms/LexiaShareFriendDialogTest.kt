/*
 * Checks the 分享给好友 dialog on the home screen. It shows the cached share text at once, then
 * replaces it with text fetched from the local backend. It copies that text to the clipboard and
 * caches it. It stays a single instance when shown twice, and it keeps the cached text when the
 * fetch cannot connect. composeShareCopy is also tested on its own, to show how the text, the
 * download URL and the default combine.
 */
package org.videolan.vlc.gui.maccms

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.videolan.vlc.R
import org.videolan.vlc.TestEnv
import org.videolan.vlc.maccms.LexiaAppUpdate

@RunWith(RobolectricTestRunner::class)
class LexiaShareFriendDialogTest {
    private val cached = "推荐你用乐匣影视看片，资源多、更新快。打开应用商店或官网搜索「乐匣影视」即可安装。"

    /**
     * Runs the pending fragment transaction before the tag lookup; without it, findFragmentByTag
     * would not yet find the dialog.
     */
    private fun open(activity: LexiaHomeActivity = TestEnv.launchHome()): Pair<LexiaHomeActivity, TextView> {
        TestEnv.find(activity.window.decorView, "分享给好友")!!.performClick()
        activity.supportFragmentManager.executePendingTransactions()
        val dialog = activity.supportFragmentManager.findFragmentByTag("lexia_share") as LexiaShareFriendDialog
        return activity to dialog.requireView().findViewById(R.id.share_body)
    }

    @Test
    fun showsCachedThenFetchedCopyCopiesAndCloses() {
        val apk = TestEnv.backend.base() + "/download/lexia-2.1.0.apk"
        val (activity, body) = open()
        assertEquals(cached, body.text.toString())
        // The fetched text is recognised by its 下载地址 line, which carries the apk URL served by the
        // backend.
        assertTrue(TestEnv.idleUntil { body.text.contains("下载地址") })
        val fetched = "乐匣影视 2.1.0 上线啦，片源多、更新快。\n下载地址：$apk"
        assertEquals(fetched, body.text.toString())
        val root = body.rootView
        root.findViewById<android.view.View>(R.id.share_copy).performClick()
        val clip = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(fetched, clip.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast())
        // After the fetch, the cache holds the fetched text, so the fallback argument x is not
        // returned.
        assertEquals(fetched, LexiaAppUpdate.cachedShareCopy(activity, "x"))

        LexiaShareFriendDialog.show(activity)
        activity.supportFragmentManager.executePendingTransactions()
        // Calling show while the dialog is open still leaves exactly one LexiaShareFriendDialog.
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is LexiaShareFriendDialog })
        root.findViewById<android.view.View>(R.id.share_close).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertNull(activity.supportFragmentManager.findFragmentByTag("lexia_share"))
    }

    @Test
    fun failedFetchKeepsCachedCopy() {
        val activity = TestEnv.launchHome()
        val saved = System.getProperty("lexia.api.base")
        System.setProperty("lexia.api.base", "http://127.0.0.1:1/api/vod")
        try {
            val (_, body) = open(activity)
            // The condition is never true, so this just lets the failing fetch run for the full
            // 1.5 s.
            TestEnv.idleUntil(1500) { false }
            assertEquals(cached, body.text.toString())
        } finally {
            System.setProperty("lexia.api.base", saved)
        }
    }

    @Test
    fun composeShareCopyBranches() {
        // A blank text or URL counts as absent. The text wins over the default; for example, 新文案
        // with a blank URL gives 新文案.
        assertEquals("默认", LexiaAppUpdate.composeShareCopy("  ", "", "默认"))
        assertEquals("新文案", LexiaAppUpdate.composeShareCopy("新文案", " ", "默认"))
        // A URL is appended on its own 下载地址 line after the default. With neither text nor default,
        // the result is the bare URL.
        assertEquals("默认\n下载地址：http://a/b.apk", LexiaAppUpdate.composeShareCopy("", "http://a/b.apk", "默认"))
        assertEquals("http://a/b.apk", LexiaAppUpdate.composeShareCopy("", "http://a/b.apk", ""))
    }
}
