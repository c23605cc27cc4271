/*
 * Drives the home screen's 配置中心 button against the local backend to check how the spider jar's
 * configuration dialog opens. With no jar spec the tap toasts. Once the jar is prewarmed, the
 * overview appears at once. On a cold start, a toast shows first and the dialog follows. Refresh
 * and login flows end with the jar marked trusted. Every test launches through launch(), which
 * runs the jar's Init again with the new activity. releaseOpening lets the delayed reset of the
 * open guard run, so the next test can open the dialog again.
 */
package org.videolan.vlc.gui.maccms

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import com.github.catvod.spider.FishClient
import com.github.catvod.spider.FishConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.videolan.vlc.TestEnv
import org.videolan.vlc.maccms.tvbox.LexiaJarLoader
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LexiaFishConfigTest {

    private fun launch(jarSpec: String = TestEnv.jar): LexiaHomeActivity {
        return TestEnv.launchHome(jarSpec).also {
            // Each test has a new Application; the jar, loaded once per process, may have met an earlier one.
            com.github.catvod.spider.Init.init(it)
        }
    }

    /**
     * Clicks the first TextView whose text equals the label, anywhere in the activity window. A
     * missing label fails with a NullPointerException.
     */
    private fun tap(activity: LexiaHomeActivity, label: String) {
        TestEnv.find(activity.window.decorView, label)!!.performClick()
    }

    /**
     * Two seconds of looper time lets the delayed reset run, so the guard is not still held when a
     * later test taps.
     */
    @After
    fun releaseOpening() {
        // open() holds its in-flight guard until a delayed reset on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun blankJarShowsToast() {
        val activity = launch(jarSpec = "")
        tap(activity, "配置中心")
        assertEquals("未找到订阅 jar，请稍后再试", ShadowToast.getTextOfLatestToast())
        // The tap must not open any dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null)
    }

    @Test
    fun prewarmedOpenShowsOverviewAtOnceAndSecondTapToasts() {
        val activity = launch()
        // Waits, in real time, for the prewarm that launch started to make the fish config ready
        // for this jar spec.
        assertTrue(TestEnv.idleUntil { LexiaJarLoader.isFishConfigReady(TestEnv.jar) })
        tap(activity, "配置中心")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val texts = TestEnv.texts(dialog.window!!.decorView)
        assertTrue(texts.containsAll(listOf("夸克网盘", "光鸭网盘", "115网盘")))
        // Ten rows show a login state, each starting with 未登录 or 已登录.
        assertEquals(10, texts.count { it.startsWith("未登录") || it.startsWith("已登录") })
        // This tap comes while the guard from the first open is still held, so it only toasts.
        tap(activity, "配置中心")
        assertEquals("配置中心正在打开…", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun coldOpenWarmsTheJarThenShowsOverview() {
        // A spec not loaded before (its own md5 part) takes the slow path.
        val bytes = java.net.URL(TestEnv.jar).readBytes()
        // Hex digest, two lower-case digits per byte. Adding it after ;md5; makes a spec that
        // differs from the plain jar URL.
        val md5 = java.security.MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        val spec = TestEnv.jar + ";md5;" + md5
        val activity = launch("")
        // The md5 spec is stored only after launch, so the launch prewarm never received it and
        // the tap meets a jar that is not ready.
        TestEnv.storeSites(activity, spec)
        assertFalse(LexiaJarLoader.isFishConfigReady(spec))
        tap(activity, "配置中心")
        assertEquals("正在打开乐匣配置中心…", ShadowToast.getTextOfLatestToast())
        assertTrue(TestEnv.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        // The cold path leaves the jar core loaded for this exact spec.
        assertTrue(LexiaJarLoader.isJarCoreReady(spec))
    }

    @Test
    fun overviewRefreshRereadsAndLoginEndsInTrust() {
        val activity = launch()
        assertTrue(TestEnv.idleUntil { LexiaJarLoader.isFishConfigReady(TestEnv.jar) })
        tap(activity, "配置中心")
        shadowOf(Looper.getMainLooper()).idle()
        val overview = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // 刷新状态 asks the jar to refresh and rereads 600 ms later, the overview staying open.
        FishConfig.login("uc")
        overview.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // 700 ms of looper time passes the 600 ms reread delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertTrue(overview.isShowing)
        assertTrue(TestEnv.texts(overview.window!!.decorView).any { it.startsWith("已登录 · uc_user") })

        // A row opens the jar's login panel; after login the scheduled refresh marks the jar trusted.
        TestEnv.find(overview.window!!.decorView, "天翼云盘")!!.let { (it.parent as View).performClick() }
        assertFalse(overview.isShowing)
        val panel = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        panel.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Three seconds of looper time lets the refresh scheduled by the panel's positive button
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(FishClient.isTrusted(TestEnv.jar))
        // Opening again builds a fresh overview that reflects the login made in the panel.
        tap(activity, "配置中心")
        val again = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(TestEnv.texts(again.window!!.decorView).contains("已登录 · tianyi_user"))
    }
}
