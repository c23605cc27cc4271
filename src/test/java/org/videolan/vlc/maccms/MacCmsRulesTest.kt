/*
 * Checks MacCms play-string parsing, the direct-play and share-page URL rules, share page
 * resolution against the local backend, and LexiaVlcGate's begin/end counter.
 */
package org.videolan.vlc.maccms

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.videolan.vlc.TestEnv
import org.videolan.vlc.maccms.MacCmsParser.Episode
import org.videolan.vlc.maccms.tvbox.LexiaVlcGate

@RunWith(RobolectricTestRunner::class)
class MacCmsRulesTest {

    @Test
    fun parsePlayGroupsSplitsLinesAndEpisodes() {
        // Lines are split on $$$ and episodes on #. The 空线 line holds only a blank episode, and 网盘
        // holds a non-http id. With true, both drop out and only m3u8 remains, and its unnamed
        // second episode gets the name 第2集.
        val groups = MacCmsParser.parsePlayGroups(
            "m3u8\$\$\$空线\$\$\$网盘", "第1集\$https://a/1.m3u8#https://a/2.m3u8\$\$\$ # \$\$\$正片\$pan:abc", true)
        assertEquals(1, groups.size)
        assertEquals("m3u8", groups[0].source)
        assertEquals(listOf(Episode("第1集", "https://a/1.m3u8"), Episode("第2集", "https://a/2.m3u8")), groups[0].episodes)
        // Spiders keep non-http play ids; a line with no name gets a numbered one.
        val spider = MacCmsParser.parsePlayGroups("", "正片\$pan:abc", false)
        assertEquals("线路1" to listOf(Episode("正片", "pan:abc")), spider[0].source to spider[0].episodes)
    }

    @Test
    fun directPlayableAndSharePageRules() {
        // The extension check ignores case, a query and a fragment. An mp4 that appears only in a
        // query parameter, or an ftp scheme, does not count.
        assertTrue(MacCmsParser.isDirectPlayableUrl("https://a/v/index.M3U8?token=1"))
        assertTrue(MacCmsParser.isDirectPlayableUrl("http://a/v.mp4#t=3"))
        assertFalse(MacCmsParser.isDirectPlayableUrl("https://a/play?url=v.mp4"))
        assertFalse(MacCmsParser.isDirectPlayableUrl("ftp://a/v.mp4"))
        // Share paths and .html pages, even with a query, need an HTML fetch; an m3u8 URL does
        // not.
        assertTrue(MacCmsShareResolver.needsHtmlResolve("https://a/share/abc"))
        assertTrue(MacCmsShareResolver.needsHtmlResolve("https://a/vod/1.html?x=1"))
        assertFalse(MacCmsShareResolver.needsHtmlResolve("https://a/v/index.m3u8"))
    }

    @Test
    fun resolveFindsRelativeEscapedAddressOrThrows() {
        val base = TestEnv.backend.base()
        // The 5.html page holds a relative, escaped address, which resolves against the backend
        // base.
        assertEquals("$base/hls/5/index.m3u8", MacCmsShareResolver.resolve("$base/share/5.html"))
        // A page with no m3u8 or mp4 address makes resolve throw with this message.
        val e = runCatching { MacCmsShareResolver.resolve("$base/s/qk1") }.exceptionOrNull()
        assertEquals("页面中未找到 m3u8/mp4", e?.message)
    }

    @Test
    fun vlcGateCountsPairsAndNeverGoesNegative() {
        // end() is called first on an idle gate, and the gate still reads not busy.
        LexiaVlcGate.end()
        assertFalse(LexiaVlcGate.isBusy())
        LexiaVlcGate.begin()
        // withBusy releases its own hold even when its block throws, so only begin's hold remains
        // and one end() clears it.
        runCatching { LexiaVlcGate.withBusy { error("boom") } }
        assertTrue(LexiaVlcGate.isBusy())
        LexiaVlcGate.end()
        assertFalse(LexiaVlcGate.isBusy())
    }
}
