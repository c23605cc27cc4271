/*
 * Opens an account dialog that comes from a loaded jar, and allows only one open attempt at a time
 * through the opening flag. If the fish config is already ready, open() tries on the main thread
 * at once and retries there every 120 ms. A daemon thread meanwhile finishes warming the jar core.
 * Otherwise a worker thread waits for warmup, prewarms the config and posts up to 8 dialog
 * attempts to the main thread. Each path clears the flag after a short delay, whether it succeeds
 * or gives up. prewarmIfNeeded does the same warming ahead of time and shows nothing.
 */
package org.videolan.vlc.gui.maccms

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.videolan.vlc.maccms.MacCmsPrefs
import org.videolan.vlc.maccms.tvbox.LexiaJarLoader
import org.videolan.vlc.maccms.tvbox.LexiaJarWarmup
import org.videolan.vlc.maccms.tvbox.LexiaSpiderApi

/**
 * 乐匣配置中心：在主线程打开 jar 提供的账户弹窗，未就绪时后台预热并重试。
 */
internal object LexiaFishConfigUi {

    private const val TAG = "LexiaFishConfigUi"
    /**
     * Won by open() through compareAndSet and cleared only by resetOpening or the early exits;
     * while it is true, further open() calls only show a toast.
     */
    private val opening = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs on a daemon thread and skips all work when the jar spec is blank or the config is
     * ready. The awaitReady result is ignored, so prewarming goes ahead even if the 3 s wait runs
     * out. Every error is only logged.
     */
    fun prewarmIfNeeded(context: Context) {
        Thread(
            {
                try {
                    MacCmsPrefs.ensureDefaults(context)
                    val jar = MacCmsPrefs.getFishJarSpec(context)
                    if (jar.isBlank()) return@Thread
                    if (LexiaJarLoader.isFishConfigReady(jar)) return@Thread
                    LexiaSpiderApi.setDefaultJar(jar)
                    if (!LexiaJarLoader.isJarCoreReady(jar)) {
                        LexiaJarWarmup.awaitReady(3000L)
                    }
                    LexiaJarLoader.prewarmFishConfig(context, jar)
                } catch (e: Throwable) {
                    Log.w(TAG, "prewarmIfNeeded: ${e.message}")
                }
            },
            "lexia-fish-config-prewarm"
        ).apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Must be called on the main thread, because it shows toasts and may open the dialog directly
     * through openFastOnMain.
     */
    fun open(activity: Activity) {
        if (activity.isFinishing) return
        if (!opening.compareAndSet(false, true)) {
            Toast.makeText(activity, "配置中心正在打开…", Toast.LENGTH_SHORT).show()
            return
        }
        MacCmsPrefs.ensureDefaults(activity)
        val jar = MacCmsPrefs.getFishJarSpec(activity)
        if (jar.isBlank()) {
            // No later step would clear the flag on this path, so it is released here right away.
            opening.set(false)
            Toast.makeText(activity, "未找到订阅 jar，请稍后再试", Toast.LENGTH_LONG).show()
            return
        }
        LexiaSpiderApi.setDefaultJar(jar)
        // Ready config: the dialog is tried immediately, and the jar core is warmed afterwards
        // without holding up the UI.
        if (LexiaJarLoader.isFishConfigReady(jar)) {
            openFastOnMain(activity, jar, 0)
            Thread(
                { warmJarCoreAfterOpen(activity, jar) },
                "lexia-fish-config-warm"
            ).apply {
                isDaemon = true
                start()
            }
            return
        }
        Toast.makeText(activity, "正在打开乐匣配置中心…", Toast.LENGTH_SHORT).show()
        Thread({ openWithRetry(activity, jar) }, "lexia-fish-config").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Runs on a worker thread, so it can block on warmup (up to 2.5 s) and on the per-attempt
     * latches. Results reach the user only through posted toasts.
     */
    private fun openWithRetry(activity: Activity, jar: String) {
        var opened = false
        try {
            if (!LexiaJarLoader.isJarCoreReady(jar)) {
                LexiaJarWarmup.awaitReady(2500L)
            }
            LexiaJarLoader.prewarmFishConfig(activity, jar)
            opened = showDialogWithRetry(activity, jar, 8)
            if (!opened) {
                toast(activity, "配置中心暂时打不开，请再点一次")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "open fail: ${e.message}", e)
            toast(activity, "配置中心：${e.message}")
        } finally {
            // The flag stays set briefly after the flow ends (900 ms after success, 400 ms after
            // failure or an exception), so a quick second tap cannot start a duplicate open.
            mainHandler.postDelayed({ resetOpening() }, if (opened) 900L else 400L)
        }
    }

    /**
     * Each attempt blocks the worker until the posted call finishes or is skipped. On failure it
     * sleeps 200 ms and recurses with one attempt fewer. Starting from 8 attempts that fail fast,
     * that makes 8 posts and 8 sleeps (about 1.6 s). If every post is skipped it takes about 8 ×
     * 2.2 s. An interrupt ends the chain with false.
     */
    private fun showDialogWithRetry(activity: Activity, jar: String, attemptsLeft: Int): Boolean {
        if (attemptsLeft <= 0 || activity.isFinishing) return false
        val ok = AtomicBoolean(false)
        // Claimed once: by the post before it opens the dialog, or by the worker when it gives up.
        val claimed = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        mainHandler.post {
            try {
                if (activity.isFinishing || !claimed.compareAndSet(false, true)) {
                    return@post
                }
                ok.set(LexiaJarLoader.openFishConfigAccountDialog(activity, jar))
            } catch (e: Throwable) {
                Log.w(TAG, "show dialog: ${e.message}")
                ok.set(false)
            } finally {
                latch.countDown()
            }
        }
        try {
            // A post not started within 2 s is skipped and counts as a failed attempt, leading to a
            // retry. A post already opening the dialog is waited for, so a retry never doubles it.
            if (!latch.await(2L, TimeUnit.SECONDS) && !claimed.compareAndSet(false, true)) {
                latch.await()
            }
        } catch (_: InterruptedException) {
            return false
        }
        if (ok.get()) return true
        try {
            Thread.sleep(200L)
        } catch (_: InterruptedException) {
            return false
        }
        return showDialogWithRetry(activity, jar, attemptsLeft - 1)
    }

    /**
     * attempt 0 is the direct call from open(). Each failure reschedules after 120 ms, and the
     * flow gives up once attempt reaches 10. That is at most 11 tries over roughly 1.2 s, all on
     * the main thread.
     */
    private fun openFastOnMain(activity: Activity, jar: String, attempt: Int) {
        // A finishing activity cannot host the dialog, so the flag is released at once instead of
        // after a delay.
        if (activity.isFinishing) {
            opening.set(false)
            return
        }
        try {
            if (LexiaJarLoader.openFishConfigAccountDialog(activity, jar)) {
                Log.i(TAG, "fast open ok attempt=$attempt")
                mainHandler.postDelayed({ resetOpening() }, 800L)
                return
            }
        } catch (e: Throwable) {
            Log.w(TAG, "fast open: ${e.message}")
        }
        if (attempt >= 10) {
            resetOpening()
            Toast.makeText(activity, "配置中心暂时打不开，请再点一次", Toast.LENGTH_LONG).show()
            return
        }
        // Only the first failure shows the progress toast, so later retries do not stack toasts.
        if (attempt == 0) {
            Toast.makeText(activity, "正在打开乐匣配置中心…", Toast.LENGTH_SHORT).show()
        }
        mainHandler.postDelayed(
            { retryOpenFastOnMain(activity, jar, attempt + 1) },
            120L
        )
    }

    private fun retryOpenFastOnMain(activity: Activity, jar: String, attempt: Int) {
        openFastOnMain(activity, jar, attempt)
    }

    /**
     * Waits up to 8 s for warmup, then makes sure the jar core is loaded. It never touches the
     * opening flag, which stays owned by the dialog path.
     */
    private fun warmJarCoreAfterOpen(activity: Activity, jar: String) {
        try {
            if (!LexiaJarWarmup.ready) {
                LexiaJarWarmup.awaitReady(8000L)
            }
            LexiaJarLoader.ensureJarCore(activity, jar)
        } catch (e: Throwable) {
            Log.w(TAG, "post-open warm: ${e.message}")
        }
    }

    private fun resetOpening() {
        opening.set(false)
    }

    /**
     * Used from worker threads, so the toast is posted to the main thread and dropped if the
     * activity is finishing by then.
     */
    private fun toast(activity: Activity, msg: String) {
        mainHandler.post {
            if (!activity.isFinishing) {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }
}
