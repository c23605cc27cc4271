/*
 * Starts one StubBackend per test process, on first use, and stores the subscription settings that
 * point the app at it. Reading backend also sets the lexia.api.base system property, so any test
 * that changes that property must restore it. launchHome stores the sites before it builds the
 * activity. idleUntil runs the main looper while background threads post results to it. texts and
 * find walk a view tree depth first, in child order.
 */
package org.videolan.vlc

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import lexia.stub.StubBackend
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.videolan.vlc.gui.maccms.LexiaHomeActivity

/** Shared test setup: the stand-in backend on 127.0.0.1 and the settings that point at it. */
object TestEnv {
    /**
     * Port 0 lets the system pick a free port, and lazy means the server starts only once and is
     * shared by every test in the process.
     */
    private val server by lazy { StubBackend.start(0) }

    /**
     * The property is written again on every read.
     */
    val backend: StubBackend get() = server.also { System.setProperty("lexia.api.base", it.apiBase()) }

    val jar: String get() = backend.base() + "/jar/spider.jar"

    /** Stores subscription settings on the stand-in: CMS sites, one disabled, a spider and a hidden one. */
    fun storeSites(ctx: Context, jarSpec: String = jar) {
        val b = backend.base()
        val sites = JSONArray()
            .put(JSONObject().put("key", "cms1").put("name", "测试采集").put("type", 1).put("api", "$b/api.php/provide/vod/"))
            .put(JSONObject().put("key", "cms_off").put("name", "停用采集").put("type", 1)
                .put("api", "$b/api.php/provide/vod/").put("enabled", false))
            .put(JSONObject().put("key", "fish1").put("name", "测试蜘蛛").put("type", 3).put("api", "csp_Demo").put("ext", b))
            .put(JSONObject().put("key", "fish_hidden").put("name", "隐藏蜘蛛").put("type", 3).put("api", "csp_Demo")
                .put("ext", b).put("hide", true))
        // commit() writes at once rather than in the background, so the settings are in place
        // before launchHome builds the activity that reads them.
        ctx.getSharedPreferences("maccms_prefs", Context.MODE_PRIVATE).edit()
            .putString("config", JSONObject().put("jar", jarSpec).put("sites", sites).toString()).commit()
    }

    /** The launcher, with settings on the stand-in stored first so that its prewarm stays on this machine. */
    fun launchHome(jarSpec: String = jar): LexiaHomeActivity {
        storeSites(RuntimeEnvironment.getApplication(), jarSpec)
        return Robolectric.buildActivity(LexiaHomeActivity::class.java).setup().get()
    }

    /** Runs the main looper until cond holds (background threads post to it), at most timeoutMs. */
    fun idleUntil(timeoutMs: Long = 10000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * A Button is a TextView, so its label is included. Views that are neither a TextView nor a
     * ViewGroup add nothing.
     */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first exact match in depth-first order, or null. Callers use !!, so a missing
     * label fails the test at that line.
     */
    fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }
}
