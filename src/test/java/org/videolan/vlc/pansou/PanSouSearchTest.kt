/*
 * Drives the 网盘搜索 dialog from the home screen against the local backend. The tests cover
 * multi-source search, deduping of links, link checks that sort dead links last, type chips that
 * filter rows, and a row opening QuarkPreviewActivity. Screen finds widgets by their position in
 * the dialog's view tree, so it depends on that layout order. The last test calls PanSouSearch
 * helpers directly to pin the filter-bar rebuild, check sort, render throttle and error text
 * rules.
 */
package org.videolan.vlc.pansou

import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.videolan.vlc.TestEnv
import org.videolan.vlc.gui.maccms.LexiaHomeActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PanSouSearchTest {

    private class Screen(val activity: LexiaHomeActivity, decor: View) {
        /**
         * Lists the view and all its descendants, depth first, with the view itself first.
         */
        private fun views(v: View): List<View> =
            listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val spinner = views(decor).filterIsInstance<Spinner>()[0]
        val input = views(decor).filterIsInstance<EditText>()[0]
        /**
         * The result list is the LinearLayout held by the ScrollView, and its grandparent is the
         * dialog's root column.
         */
        val list = views(decor).first { it.parent is ScrollView } as LinearLayout
        val root = list.parent.parent as LinearLayout
        /**
         * Child 2 of the root is the status line, and child 3 is the chip bar.
         */
        val status get() = (root.getChildAt(2) as TextView).text.toString()
        val chips get() = TestEnv.texts(root.getChildAt(3))
        val rows get() = TestEnv.texts(list)
        /**
         * Selects the source by spinner index, types the query and clicks 搜索.
         */
        fun search(sourceIndex: Int, q: String) {
            spinner.setSelection(sourceIndex)
            input.setText(q)
            TestEnv.find(root, "搜索")!!.performClick()
        }
    }

    private fun open(activity: LexiaHomeActivity = TestEnv.launchHome()): Screen {
        TestEnv.find(activity.window.decorView, "网盘搜索")!!.performClick()
        return Screen(activity, (ShadowDialog.getLatestDialog() as Dialog).window!!.decorView)
    }

    @Test
    fun allSourcesDedupesChecksSortsAndFilters() {
        val s = open()
        s.search(5, "流浪地球")
        // Source index 5 returns 3 unique links: 1 checked alive, 1 dead and 1 unchecked, with no
        // failed checks.
        assertTrue(s.status, TestEnv.idleUntil { s.status == "共 3 条 · 有效 1 · 失效 1 · 检测失败 0" })
        // The re-render after the last check is throttled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PanSouSearch.LIST_RENDER_INTERVAL_MS))
        // qk1 comes from two sources, bd1 from two: each link is listed once; the dead quark link sorts last.
        assertEquals(listOf("流浪地球 4K", "流浪地球2 蓝光", "流浪地球 合集"), s.rows.filterIndexed { i, _ -> i % 2 == 0 })
        // Rows 1 and 5 are the status lines of the first and last results.
        assertTrue(s.rows[1].contains("有效") && s.rows[5].contains("已失效"))
        assertEquals(listOf("全部", "夸克", "百度", "全部来源", "夸克库", "网盘搜"), s.chips)
        // Clicking the 百度 chip leaves only the baidu row, with no new search.
        TestEnv.find(s.root, "百度")!!.performClick()
        assertEquals(listOf("流浪地球2 蓝光"), s.rows.filterIndexed { i, _ -> i % 2 == 0 })
        // A row opens the share preview with its link, pass code and kind.
        (s.list.getChildAt(0)).performClick()
        // Robolectric records the activity that the row click started.
        val intent = shadowOf(s.activity).nextStartedActivity
        assertEquals(QuarkPreviewActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf(TestEnv.backend.base() + "/s/bd1", "xy9z", "baidu"),
            listOf("url", "passcode", "kind").map { intent.getStringExtra(it) })
    }

    @Test
    fun noHitsFailureAndRememberedSource() {
        val s = open()
        s.search(1, "不存在的片")
        // A query with no hits shows the single 暂未搜到此资源 row, and the status reads 0 条.
        assertTrue(TestEnv.idleUntil { s.rows == listOf("暂未搜到此资源") })
        assertEquals("0 条", s.status)
        val saved = System.getProperty("lexia.api.base")
        // Port 1 on loopback refuses connections. The finally block restores the property for
        // later tests.
        System.setProperty("lexia.api.base", "http://127.0.0.1:1/api/vod")
        try {
            s.search(1, "流浪地球")
            assertTrue(TestEnv.idleUntil { s.rows == listOf("无法连接搜索服务，请检查网络") })
            assertEquals("搜索失败", s.status)
        } finally {
            System.setProperty("lexia.api.base", saved)
        }
        // Opening the dialog again preselects index 1, the source of the last search.
        assertEquals(1, open(s.activity).spinner.selectedItemPosition)
    }

    @Test
    fun rulesOfFilterRebuildThrottleSortAndErrors() {
        val a = TestEnv.launchHome()
        val q1 = PanSouSearch.Item("A", "u1", "", "kuakeku", "quark")
        val b1 = PanSouSearch.Item("B", "u2", "", "kuakeku", "baidu")
        val q2 = PanSouSearch.Item("C", "u3", "", "kuakeku", "quark")
        val bar = LinearLayout(a)
        val all = mutableListOf(q1)
        // Builds chips from a list holding only a quark item. The arrays and the map are the state
        // the bar reads and updates.
        PanSouSearch.buildFilterBar(a, 1f, bar, android.widget.HorizontalScrollView(a), all, arrayOf("全部"), arrayOf("全部"),
            TextView(a), LinearLayout(a), arrayOf<List<*>>(all), HashMap<String, String>())
        // Another quark item adds no new kind, so no rebuild is needed; a baidu item adds one, so
        // a rebuild is.
        assertFalse(PanSouSearch.needsFilterRebuild(bar, all + q2))
        assertTrue(PanSouSearch.needsFilterRebuild(bar, all + b1))

        val sorted = mutableListOf(q1, b1, q2)
        // Alive u3 sorts first, unchecked u2 stays in the middle, and dead u1 goes last.
        PanSouSearch.sortAllByCheck(sorted, mapOf("u1" to "dead", "u3" to "alive"))
        assertEquals(listOf(q2, b1, q1), sorted)

        var runs = 0
        val queued = booleanArrayOf(false)
        // last is set one full interval back, so the first schedule may run on the next idle.
        val last = longArrayOf(SystemClock.uptimeMillis() - PanSouSearch.LIST_RENDER_INTERVAL_MS)
        val task = Runnable { runs++; queued[0] = false; last[0] = SystemClock.uptimeMillis() }
        // While one run is queued, further calls add nothing: three calls give one run.
        repeat(3) { PanSouSearch.scheduleListRender(task, queued, last, false) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, runs)
        // Right after a run the interval has not passed, so this run waits on a delayed post and
        // happens only after the looper advances by LIST_RENDER_INTERVAL_MS.
        PanSouSearch.scheduleListRender(task, queued, last, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, runs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PanSouSearch.LIST_RENDER_INTERVAL_MS))
        assertEquals(2, runs)

        // Exception class names, timeouts and HTTP codes are replaced with fixed messages, while
        // 关键词过短 passes through unchanged.
        assertEquals("搜索出错，请稍后再试", PanSouSearch.safeUserError("java.io.IOException"))
        assertEquals("连接超时，请稍后再试", PanSouSearch.safeUserError("connect timed out"))
        assertEquals("搜索服务暂时不可用", PanSouSearch.safeUserError("HTTP 502"))
        assertEquals("关键词过短", PanSouSearch.safeUserError("关键词过短"))
    }
}
