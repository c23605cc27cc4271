/*
 * Calls spider classes inside the loaded jar through reflection: spider() finds or creates one
 * initialized instance per jar and site, call() invokes a named method and parses its String
 * result as JSON, and the public search, detail and player methods turn that JSON into MacCmsVod
 * and PlayResult values. Because spider ids are strings and MacCmsVod needs a Long, numericId
 * hands out per-site counters that resolveRawId maps back. The instance and id maps live for the
 * process.
 */
package org.videolan.vlc.maccms.tvbox

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.videolan.vlc.maccms.MacCmsApi
import org.videolan.vlc.maccms.MacCmsPrefs
import org.videolan.vlc.maccms.MacCmsSite
import org.videolan.vlc.maccms.MacCmsVod
import java.util.concurrent.ConcurrentHashMap

/**
 * jar 蜘蛛调用：站点 api `csp_<Name>` 对应 jar 中的 com.github.catvod.spider.<Name>，每个站点建一次实例并
 * init(context, ext)。蜘蛛 id 是字符串，这里给每个 id 一个按站点记住的数字 id，[resolveRawId] 再换回来。
 */
object LexiaSpiderApi {

    /**
     * parse is the spider's parse value as given, 0 when absent; localProxy is set when url points
     * at this device's loopback.
     */
    class PlayResult(val parse: Int, val url: String, val headers: Map<String, String>, val localProxy: Boolean)

    private class IdMap {
        val toRaw = HashMap<Long, String>()
        /**
         * Both directions of one site's id mapping, kept in step under the IdMap's own lock.
         */
        val toNum = HashMap<String, Long>()
    }

    @Volatile
    private var defaultJar = ""
    private val spiders = ConcurrentHashMap<String, Any>()
    /**
     * Keyed by site key alone, so the same site under two jars shares one numbering.
     */
    private val ids = ConcurrentHashMap<String, IdMap>()

    fun setDefaultJar(jar: String) {
        defaultJar = jar
    }

    private fun spider(ctx: Context, site: MacCmsSite): Any {
        // A non-blank jar in the stored config wins; defaultJar applies only when it is blank.
        val jar = MacCmsPrefs.getFishJarSpec(ctx).ifBlank { defaultJar }
        // The key holds the jar spec, so a change of jar creates fresh instances instead of
        // reusing ones from the old jar.
        return spiders.getOrPut("$jar|${site.key}") {
            // A failed load throws here and nothing is stored, so the next call tries again.
            val loader = LexiaJarLoader.jarClassLoader(ctx, jar) ?: throw IllegalStateException("jar 加载失败")
            // Example: api csp_Demo loads com.github.catvod.spider.Demo.
            val cls = loader.loadClass("com.github.catvod.spider." + site.api.removePrefix("csp_"))
            cls.getDeclaredConstructor().newInstance().also {
                cls.getMethod("init", Context::class.java, String::class.java).invoke(it, ctx, site.ext)
            }
        }
    }

    private fun call(ctx: Context, site: MacCmsSite, name: String, vararg args: Any): JSONObject {
        val sp = spider(ctx, site)
        // Parameter types come from the runtime arguments: a Boolean maps to primitive boolean and
        // any List to java.util.List, so getMethod finds signatures such as searchContent(String,
        // boolean) and detailContent(List).
        val types = args.map { if (it is Boolean) java.lang.Boolean.TYPE else if (it is List<*>) List::class.java else it.javaClass }
        val text = sp.javaClass.getMethod(name, *types.toTypedArray()).invoke(sp, *args) as? String
        // A null, non-String or blank return reads as an empty object.
        return JSONObject(text?.ifBlank { null } ?: "{}")
    }

    fun searchForCast(ctx: Context, site: MacCmsSite, keyword: String): List<MacCmsVod> =
        vods(site.key, call(ctx, site, "searchContent", keyword, false).optJSONArray("list"))

    /**
     * The raw id is passed in a one-element list, and only the first vod returned is used.
     */
    fun detail(ctx: Context, site: MacCmsSite, id: String): MacCmsVod =
        vods(site.key, call(ctx, site, "detailContent", listOf(id)).optJSONArray("list")).firstOrNull()
            ?: throw IllegalStateException("详情为空")

    fun player(ctx: Context, site: MacCmsSite, flag: String, id: String): PlayResult {
        val json = call(ctx, site, "playerContent", flag, id, emptyList<String>())
        val headers = LinkedHashMap<String, String>()
        // header may arrive as a JSON string or as an object; anything else leaves the headers
        // empty, and their order is kept.
        val h = json.opt("header").let { if (it is String && it.isNotBlank()) JSONObject(it) else it as? JSONObject }
        h?.keys()?.forEach { headers[it] = h.optString(it) }
        val url = json.optString("url")
        return PlayResult(json.optInt("parse"), url, headers, isLocalProxyUrl(url))
    }

    private fun vods(siteKey: String, arr: JSONArray?): List<MacCmsVod> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { MacCmsApi.vodOf(it, numericId(siteKey, it.optString("vod_id"))) }
    }

    private fun numericId(siteKey: String, raw: String): Long {
        val m = ids.getOrPut(siteKey) { IdMap() }
        synchronized(m) {
            // Numbers start at 1 per site and a known raw id keeps its number; example: "a", "b",
            // "a" give 1, 2, 1.
            return m.toNum.getOrPut(raw) { (m.toNum.size + 1L).also { m.toRaw[it] = raw } }
        }
    }

    /**
     * Without a fallback, an id that was never issued comes back as its own decimal text.
     */
    fun resolveRawId(siteKey: String, id: Long): String = resolveRawId(siteKey, id, id.toString())

    fun resolveRawId(siteKey: String, id: Long, fallback: String): String {
        // A site that has no ids issued yet returns the fallback.
        val m = ids[siteKey] ?: return fallback
        synchronized(m) { return m.toRaw[id] ?: fallback }
    }

    /** An address on this device's loopback (a spider's local proxy). */
    fun isLocalProxyUrl(url: String): Boolean {
        // Only the host is checked; a string Uri.parse finds no host in counts as not local, and
        // any 127.x.x.x address counts as loopback.
        val host = Uri.parse(url.trim()).host ?: return false
        return host == "localhost" || host.startsWith("127.") || host == "::1" || host == "[::1]"
    }
}
