package org.videolan.vlc.maccms

import android.content.Context
import android.net.wifi.WifiManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import org.videolan.vlc.TestEnv
import org.videolan.vlc.maccms.tvbox.LexiaJarLoader
import org.videolan.vlc.maccms.tvbox.LexiaSafeHttpBridge
import org.videolan.vlc.maccms.tvbox.LexiaSpiderApi
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LexiaVodCastSourcesTest {
    private lateinit var ctx: Context
    private val base get() = TestEnv.backend.base()

    @Before
    fun setUp() {
        ctx = RuntimeEnvironment.getApplication()
        TestEnv.storeSites(ctx)
        // The TV reaches this device on its Wi-Fi address; here that is 127.0.0.2, still this machine.
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"))
        shadowOf(ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
    }

    /**
     * Returns the status code and the body. For codes of 400 and above, the body is read from
     * errorStream, and a null stream gives an empty string.
     */
    private fun get(url: String, headers: Map<String, String> = emptyMap()): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        val code = c.responseCode
        return code to ((if (code >= 400) c.errorStream else c.inputStream)?.use { String(it.readBytes()) } ?: "")
    }

    /**
     * The key of each object in the items array, in order.
     */
    private fun keys(json: String) = JSONObject(json).getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("key") } }

    @Test
    fun sitesListCatalogCmsAndShownSpiders() {
        // The cms list includes the disabled cms_off site. The fish list leaves out fish_hidden,
        // which has its hide flag set.
        assertEquals(listOf("cms1", "cms_off"), keys(LexiaVodCastSources.sitesJson(ctx, "cms")))
        assertEquals(listOf("fish1"), keys(LexiaVodCastSources.sitesJson(ctx, "fish")))
    }

    @Test
    fun cmsSearchDetailAndErrors() {
        // The query has spaces around it, and still two items come back, the first with id 1.
        val found = JSONObject(LexiaVodCastSources.searchJson(ctx, "cms", "cms1", " 流浪地球 "))
        assertEquals(2, found.getJSONArray("items").length())
        assertEquals("1", found.getJSONArray("items").getJSONObject(0).getString("id"))
        // An unknown site with a blank query returns an empty items list, while the same site with
        // a real query returns the 未找到源 error.
        assertEquals(0, JSONObject(LexiaVodCastSources.searchJson(ctx, "cms", "nope", "  ")).getJSONArray("items").length())
        assertEquals("未找到源: nope", JSONObject(LexiaVodCastSources.searchJson(ctx, "cms", "nope", "x")).getString("error"))

        val detail = JSONObject(LexiaVodCastSources.detailJson(ctx, "cms", "cms1", "3"))
        assertEquals("三体", detail.getString("name"))
        val groups = detail.getJSONArray("groups")
        // Groups keep their source order: mp4, then share.
        assertEquals(listOf("mp4", "share"), (0 until groups.length()).map { groups.getJSONObject(it).getString("source") })
        // A non-numeric id on a CMS site is reported as 无效 id.
        assertEquals("无效 id", JSONObject(LexiaVodCastSources.detailJson(ctx, "cms", "cms1", "abc")).getString("error"))
    }

    @Test
    fun cmsPlayDirectFileAndSharePageThroughBridge() {
        val direct = LexiaVodCastSources.resolvePlay(ctx, "cms", "cms1", "mp4", "$base/media/1.mp4", "")
        // A .mp4 file URL comes back unchanged, with mime video/mp4 and no local proxy.
        assertFalse(direct.localProxy)
        assertEquals("$base/media/1.mp4" to "video/mp4", direct.url to direct.mime)

        // A share page resolves to its playlist, which needs the Referer: it plays through the bridge.
        val t = LexiaVodCastSources.resolvePlay(ctx, "cms", "cms1", "share", "$base/share/2.html", "流浪地球2")
        assertTrue(t.localProxy && t.headers.isEmpty())
        // The bridge listens on the Wi-Fi address, and the ticket carries no headers of its own.
        assertTrue(t.url, t.url.startsWith("http://127.0.0.2:"))
        val (code, playlist) = get(t.url)
        assertEquals(200, code)
        // Media lines are the non-blank lines that don't start with #. Both segment lines must
        // have been rewritten to bridge URLs.
        val lines = playlist.lines().filter { it.isNotBlank() && !it.startsWith("#") }
        assertEquals(2, lines.size)
        assertTrue(lines.all { it.startsWith("http://127.0.0.2:") && LexiaSafeHttpBridge.isBridgeUrl(it) })
        // A quoted URI attribute inside a tag is rewritten to the bridge as well.
        assertTrue(playlist.contains("URI=\"http://127.0.0.2:"))
        // Fetched directly, without the bridge, the segment is refused with 403.
        assertEquals(403, get("$base/hls/2/seg0.ts").first)
        // Through the bridge, the backend serves the second segment, and its body echoes the path
        // that was requested.
        assertEquals(200 to "SEGMENT /hls/2/seg1.ts\n", get(lines[1]))
    }

    @Test
    fun fishSearchDetailAndPlayRoundTripIds() {
        val items = JSONObject(LexiaVodCastSources.searchJson(ctx, "fish", "fish1", "流浪地球")).getJSONArray("items")
        assertEquals(1, items.length())
        val id = items.getJSONObject(0).getString("id")
        // The spider id comes back in raw form as demo/1001, and detail takes it unchanged.
        assertEquals("demo/1001", id)
        val detail = JSONObject(LexiaVodCastSources.detailJson(ctx, "fish", "fish1", id))
        // Group index 1 is the 加密 line, whose first episode is resolved below.
        val hls = detail.getJSONArray("groups").getJSONObject(1)
        assertEquals("加密", hls.getString("source"))
        val ticket = LexiaVodCastSources.resolvePlay(ctx, "fish", "fish1", "加密",
            hls.getJSONArray("episodes").getJSONObject(0).getString("url"), "")
        assertTrue(ticket.localProxy && LexiaSafeHttpBridge.isBridgeUrl(ticket.url))
        // Picks the first http line in the bridged playlist that names seg0. Fetching it must
        // succeed.
        val seg = get(ticket.url).second.lines().first { it.startsWith("http") && it.contains("seg0") }
        assertEquals(200, get(seg).first)
    }

    @Test
    fun spiderIdsAndJarRules() {
        val vod = LexiaSpiderApi.searchForCast(ctx, MacCmsPrefs.getActiveSites(ctx).first { it.key == "fish1" }, "三体")[0]
        // searchForCast gives the vod an id that resolveRawId maps back to the spider's demo/1002.
        assertEquals("demo/1002", LexiaSpiderApi.resolveRawId("fish1", vod.id))
        assertEquals("777", LexiaSpiderApi.resolveRawId("fish1", 777L, "777"))
        // A loopback http URL counts as a local proxy URL; a public https host does not.
        assertTrue(LexiaSpiderApi.isLocalProxyUrl("http://127.0.0.1:9/x") && !LexiaSpiderApi.isLocalProxyUrl("https://vod.example/x"))
        // A jar whose bytes don't match the spec's md5 is not loaded; a matching one is cached and reused.
        assertEquals(null, LexiaJarLoader.jarClassLoader(ctx, TestEnv.jar + ";md5;00000000000000000000000000000000"))
        // A lexia-bridge path on the backend's own port is not accepted as a bridge URL.
        assertFalse(LexiaSafeHttpBridge.isBridgeUrl("$base/lexia-bridge?u=x"))
    }

    @Test
    fun bridgePassesRangeThrough() {
        // wrap with no headers gives a bridge URL for the 4096-byte media file.
        val url = LexiaSafeHttpBridge.wrap("$base/media/7.mp4", emptyMap())
        val c = URL(url).openConnection() as HttpURLConnection
        c.setRequestProperty("Range", "bytes=10-19")
        // The byte range 10-19 is inclusive, so 10 bytes come back under a 206 with the full
        // length 4096.
        assertEquals(206, c.responseCode)
        assertEquals("bytes 10-19/4096", c.getHeaderField("Content-Range"))
        assertEquals(10, c.inputStream.use { it.readBytes() }.size)
    }
}
