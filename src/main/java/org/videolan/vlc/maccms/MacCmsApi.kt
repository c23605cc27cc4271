/*
 * Talks to collection-site JSON endpoints: list and detail build an ac=detail query, fetch it
 * through getBytes, and parseList maps each entry of the "list" array to a MacCmsVod through
 * vodOf, which LexiaSpiderApi also reuses with its own ids. getText and getBytes are the blocking
 * HTTP GET shared across the app.
 */
package org.videolan.vlc.maccms

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 采集站 provide/vod JSON 接口（ac=detail），阻塞调用，须在工作线程。
 */
object MacCmsApi {

    class VodPage(val list: List<MacCmsVod>)

    fun list(api: String, page: Int, typeId: Int?, keyword: String?): VodPage {
        /**
         * Example: page 2, type 5 and keyword "a b" give ac=detail&pg=2&t=5&wd=a+b; a null or
         * blank keyword adds no wd.
         */
        val q = StringBuilder("ac=detail&pg=").append(page)
        if (typeId != null) q.append("&t=").append(typeId)
        if (!keyword.isNullOrBlank()) q.append("&wd=").append(URLEncoder.encode(keyword, "UTF-8"))
        return VodPage(parseList(getText(withQuery(api, q.toString()))))
    }

    /**
     * The server may return other entries, so the one whose vod_id equals the requested id is
     * picked; when none matches, this throws.
     */
    fun detail(api: String, id: Long): MacCmsVod =
        parseList(getText(withQuery(api, "ac=detail&ids=$id"))).firstOrNull { it.id == id }
            ?: throw IllegalStateException("未找到影片：$id")

    /**
     * Joins with & when the api already carries a query, otherwise starts one with ?.
     */
    private fun withQuery(api: String, q: String) = api + (if (api.contains('?')) "&" else "?") + q

    private fun parseList(text: String): List<MacCmsVod> {
        val arr = JSONObject(text).optJSONArray("list") ?: return emptyList()
        // Non-object entries are skipped, and a missing vod_id becomes 0 through optLong.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { vodOf(it, it.optLong("vod_id")) }
    }

    /** The vod_* fields of a list entry; spiders give their own numeric id. */
    internal fun vodOf(o: JSONObject, id: Long) = MacCmsVod(
        id = id,
        name = o.optString("vod_name"),
        pic = o.optString("vod_pic"),
        remarks = o.optString("vod_remarks"),
        typeName = o.optString("type_name"),
        playFrom = o.optString("vod_play_from"),
        playUrl = o.optString("vod_play_url"),
    )

    /** GET，返回 UTF-8 文本；HTTP 状态 ≥ 400 时抛出 IOException。 */
    @JvmStatic
    @JvmOverloads
    fun getText(url: String, headers: Map<String, String> = emptyMap()): String =
        String(getBytes(url, headers), Charsets.UTF_8)

    /** GET，返回响应体；HTTP 状态 ≥ 400 时抛出 IOException。 */
    fun getBytes(url: String, headers: Map<String, String> = emptyMap()): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        for ((k, v) in headers) conn.setRequestProperty(k, v)
        try {
            // Reading responseCode sends the request, so every header has to be set before this
            // line.
            val code = conn.responseCode
            if (code >= 400) throw IOException("HTTP $code")
            return conn.inputStream.use { it.readBytes() }
        } finally {
            // disconnect runs on success and on the thrown HTTP error alike.
            conn.disconnect()
        }
    }
}
