/*
 * Serves a TV-casting front end: it lists sites, searches titles and loads episode groups as JSON
 * strings, and turns a chosen episode into a PlayTicket the TV can open. Sites come from two
 * pools: CMS catalog sites and spider ("fish") sites. Each entry point looks up the site by key,
 * then takes the spider branch or the CMS branch using the same test on kind, type and api prefix.
 * The JSON replies carry an "ok" flag, and failures become an "error" message built by err.
 * resolvePlay throws instead. The public calls use runBlocking, so they block the calling thread
 * until the network work is done.
 */
package org.videolan.vlc.maccms

import android.content.Context
import android.util.Log
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.videolan.vlc.maccms.tvbox.LexiaJarWarmup
import org.videolan.vlc.maccms.tvbox.LexiaSafeHttpBridge
import org.videolan.vlc.maccms.tvbox.LexiaSpiderApi

/**
 * 电视源数据层：站点、搜索、详情以 JSON 字符串返回，并解析投屏播放地址。
 */
object LexiaVodCastSources {

    private const val TAG = "LexiaVodCastSrc"

    /**
     * CMS pool: catalog sites of type 0 or 1, plus any catalog site whose api contains
     * "provide/vod". For example, a type 3 site with an api ending in "/provide/vod" still appears
     * here.
     */
    private fun cmsSites(ctx: Context): List<MacCmsSite> =
        MacCmsPrefs.getCatalogSites(ctx).filter {
            it.type == 0 || it.type == 1 || it.api.contains("provide/vod")
        }

    /**
     * Spider pool comes from the active sites, not the catalog. A site needs type 3 or a "csp_"
     * api prefix, and it must also pass isSpiderShown.
     */
    private fun fishSites(ctx: Context): List<MacCmsSite> =
        MacCmsPrefs.getActiveSites(ctx).filter { site ->
            (site.type == 3 || site.api.startsWith("csp_")) &&
                MacCmsPrefs.isSpiderShown(ctx, site)
        }

    /**
     * For "fish" only the spider pool is searched. Otherwise CMS sites come first, so a CMS site
     * wins a duplicate key. Keys match ignoring case. The fallback to all active sites means a
     * hidden spider still resolves, and null comes back only when no active site has the key.
     */
    private fun findSite(ctx: Context, kind: String, key: String): MacCmsSite? {
        val all = if (kind == "fish") fishSites(ctx) else cmsSites(ctx) + fishSites(ctx)
        return all.firstOrNull { it.key.equals(key, true) }
            ?: MacCmsPrefs.getActiveSites(ctx).firstOrNull { it.key.equals(key, true) }
    }

    // 蜘蛛搜索：等待 jar 预热，失败时返回空列表
    private suspend fun searchFish(ctx: Context, site: MacCmsSite, keyword: String): List<MacCmsVod> {
        // Waits up to 8 s only when warm-up is not ready. The result of the wait is ignored, so
        // the search runs anyway.
        if (!LexiaJarWarmup.ready) LexiaJarWarmup.awaitReady(8_000L)
        // Any Throwable becomes an empty list, so searchJson then replies ok with zero items
        // rather than an error.
        return try {
            LexiaSpiderApi.searchForCast(ctx, site, keyword)
        } catch (t: Throwable) {
            Log.w(TAG, "fish search: ${t.message}")
            emptyList()
        }
    }

    /**
     * 搜索影视候选（最多 40 条）。
     */
    @JvmStatic
    fun searchJson(
        ctx: Context, kind: String, siteKey: String, q: String
    ): String = runBlocking {
        val app = ctx.applicationContext
        val keyword = q.trim()
        // A blank or whitespace-only query returns ok with no items and skips the site lookup
        // entirely.
        if (keyword.isEmpty()) {
            return@runBlocking JSONObject().put("ok", true).put("items", JSONArray()).toString()
        }
        try {
            val site = findSite(app, kind, siteKey) ?: return@runBlocking err("未找到源: $siteKey")
            // Kind "fish" forces the spider path even when the site was found through the
            // active-site fallback.
            val isSpider = kind == "fish" || site.type == 3 || site.api.startsWith("csp_")
            val vods = if (isSpider) {
                searchFish(app, site, keyword)
            } else {
                // The CMS search only fetches page 1 and passes no category.
                MacCmsApi.list(site.api, 1, null, keyword).list
            }
            val items = JSONArray()
            for (v in vods.take(40)) {
                // "id" and "rawId" carry the same string. For spiders, resolveRawId maps the
                // numeric vod id back through the site key.
                val vid = if (isSpider) LexiaSpiderApi.resolveRawId(site.key, v.id) else v.id.toString()
                items.put(
                    JSONObject()
                        .put("id", vid)
                        .put("rawId", vid)
                        .put("name", v.name)
                        .put("remarks", v.remarks)
                        .put("pic", v.pic)
                        .put("typeName", v.typeName)
                )
            }
            return@runBlocking JSONObject().put("ok", true).put("items", items).toString()
        } catch (t: Throwable) {
            Log.w(TAG, "search: ${t.message}")
            return@runBlocking err(t.message ?: "搜索失败")
        }
    }

    /**
     * Unlike findSite, any kind other than "fish" lists CMS sites only, and this call does no
     * blocking network work.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun sitesJson(ctx: Context, kind: String): String {
        val arr = JSONArray()
        for (s in (if (kind == "fish") fishSites(ctx) else cmsSites(ctx))) {
            arr.put(JSONObject().put("key", s.key).put("name", s.name).put("type", s.type))
        }
        return JSONObject().put("ok", true).put("items", arr).toString()
    }

    @JvmStatic
    fun detailJson(
        ctx: Context, kind: String, siteKey: String, vodId: String
    ): String = runBlocking {
        val app = ctx.applicationContext
        try {
            val site = findSite(app, kind, siteKey) ?: return@runBlocking err("未找到源")
            val isSpider = kind == "fish" || site.type == 3 || site.api.startsWith("csp_")
            // 蜘蛛详情 id 须用接口原始 id（字符串），优先把数字 id 解析回原始 id。
            val resolvedId = if (isSpider) {
                // A non-numeric id is used as is. A numeric one is resolved, and the original
                // string is passed along too.
                val n = vodId.toLongOrNull()
                if (n != null) LexiaSpiderApi.resolveRawId(site.key, n, vodId) else vodId
            } else vodId
            val vod = if (isSpider) {
                LexiaSpiderApi.detail(app, site, resolvedId)
            } else {
                // CMS detail needs a numeric id: "abc" throws here and is returned as err("无效
                // id").
                val idNum = vodId.toLongOrNull() ?: throw IllegalStateException("无效 id")
                MacCmsApi.detail(site.api, idNum)
            }
            // The final flag is true only for CMS sites.
            val groups = MacCmsParser.parsePlayGroups(vod.playFrom, vod.playUrl, !isSpider)
            val gArr = JSONArray()
            for (g in groups) {
                val eArr = JSONArray()
                for (e in g.episodes) {
                    eArr.put(JSONObject().put("name", e.name).put("url", e.url))
                }
                gArr.put(JSONObject().put("source", g.source).put("episodes", eArr))
            }
            // A detail that loads but yields no groups is still reported as a failure.
            if (gArr.length() == 0) {
                return@runBlocking err("无播放线路（可能不是直链/需登录网盘）")
            }
            return@runBlocking JSONObject()
                .put("ok", true)
                .put("id", resolvedId)
                .put("name", vod.name)
                .put("pic", vod.pic)
                .put("remarks", vod.remarks)
                .put("groups", gArr)
                .toString()
        } catch (t: Throwable) {
            Log.w(TAG, "detail: ${t.message}")
            return@runBlocking err(t.message ?: "详情失败")
        }
    }

    /** 投屏播放票据 */
    data class PlayTicket(
        @JvmField val url: String,
        @JvmField val headers: Map<String, String>,
        @JvmField val mime: String,
        @JvmField val name: String,
        /** true：地址已包成本机代理；false：电视直连 */
        @JvmField val localProxy: Boolean
    )

    /**
     * 解析投屏播放地址。
     * 蜘蛛线：player 换真实 url。
     * 采集线：直链；若选集 URL 是分享页则先解析出真实 m3u8/mp4。
     * 需要请求头或是 m3u8 时包成本机代理，否则电视直连。
     */
    @JvmStatic
    fun resolvePlay(
        ctx: Context, kind: String, siteKey: String,
        flag: String, playId: String, title: String
    ): PlayTicket = runBlocking {
        val app = ctx.applicationContext
        val site = findSite(app, kind, siteKey)
        if (site == null) {
            // error() throws IllegalStateException. resolvePlay has no catch, so the caller must
            // handle every failure.
            error("未找到源")
        }
        val isSpider = kind == "fish" || site.type == 3 || site.api.startsWith("csp_")

        if (isSpider) {
            // Playback waits longer (12 s) than search, and again proceeds whether or not warm-up
            // finished.
            if (!LexiaJarWarmup.ready) LexiaJarWarmup.awaitReady(12_000L)
            val res = LexiaSpiderApi.player(app, site, flag, playId)
            // parse != 0 is rejected only when the URL is neither http, a local proxy URL nor a
            // bridge URL.
            if (res.parse != 0 &&
                !res.url.startsWith("http", true) &&
                !LexiaSpiderApi.isLocalProxyUrl(res.url) &&
                !LexiaSafeHttpBridge.isBridgeUrl(res.url)
            ) {
                error("该线路需网页嗅探，暂不支持投屏（可选直链/网盘线）")
            }
            val rawUrl = res.url.trim()
            if (rawUrl.isBlank()) {
                throw IllegalArgumentException("无播放地址")
            }
            // 蜘蛛线：有请求头、本机代理地址或 m3u8 时经本机代理中转。
            var vUrl = rawUrl
            // Copies the headers so the later clear() does not touch res.headers.
            val vHeaders = LinkedHashMap<String, String>(res.headers)
            val needProxy =
                res.localProxy ||
                    vHeaders.isNotEmpty() ||
                    LexiaSpiderApi.isLocalProxyUrl(vUrl) ||
                    LexiaSafeHttpBridge.isBridgeUrl(vUrl) ||
                    vUrl.contains("m3u8", true) ||
                    vUrl.contains("/hls/", true)
            if (needProxy) {
                LexiaSafeHttpBridge.enableLanAccess(true, app)
                // A URL that is already a bridge URL is not wrapped a second time.
                if (!LexiaSafeHttpBridge.isBridgeUrl(vUrl)) {
                    vUrl = LexiaSafeHttpBridge.wrap(vUrl, vHeaders)
                }
                vUrl = LexiaSafeHttpBridge.rewriteToLanHost(vUrl, app)
                // The headers were handed to wrap, so the ticket carries none. They are cleared
                // even when a bridge URL skipped wrapping.
                vHeaders.clear()
            } else if (!vUrl.startsWith("http", true)) {
                error("该线路不是可投屏的 http 地址")
            }
            val mime = guessMime(vUrl)
            val name = if (title.isBlank()) "fish" else title
            // A bridge URL counts as proxied even though needProxy already covers it.
            val localProxy = needProxy || LexiaSafeHttpBridge.isBridgeUrl(vUrl)
            return@runBlocking PlayTicket(vUrl, vHeaders, mime, name, localProxy)
        }

        // 采集线：直链或分享页 → 解析出真实 m3u8/mp4
        val pageUrl = playId.trim()
        if (pageUrl.isEmpty()) {
            error("无播放地址")
        }
        var vUrl = pageUrl
        val vHeaders = LinkedHashMap<String, String>()
        /**
         * Resolution runs when the URL is not directly playable, or when it is flagged for HTML
         * resolution even if it looks direct.
         */
        if (!MacCmsParser.isDirectPlayableUrl(pageUrl) || MacCmsShareResolver.needsHtmlResolve(pageUrl)) {
            try {
                val resolved = MacCmsShareResolver.resolve(pageUrl)
                // Referer and User-Agent are set only when resolution changed the URL. An
                // unchanged URL keeps an empty header map.
                if (resolved != pageUrl) {
                    vUrl = resolved
                    vHeaders["Referer"] = pageUrl
                    vHeaders["User-Agent"] =
                        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36"
                }
            } catch (t: Throwable) {
                Log.w(TAG, "share resolve: ${t.message}")
                // Every resolver failure is rethrown as IllegalStateException with the original
                // message.
                error("分享页解析失败：" +
                    (t.message ?: "无直链") +
                    "（量子等需能解析出 m3u8）")
            }
        }
        if (!vUrl.startsWith("http", true)) {
            error("该集不是直链/m3u8，暂无法投屏")
        }
        /**
         * A result that is still not directly playable and still needs HTML resolution is
         * rejected.
         */
        if (!MacCmsParser.isDirectPlayableUrl(vUrl) && MacCmsShareResolver.needsHtmlResolve(vUrl)) {
            error("仍是分享页，未能解析出可播地址")
        }
        // 默认直连电视；有请求头或 m3u8 时走本机代理。
        val needProxy =
            vHeaders.isNotEmpty() ||
                vUrl.contains("m3u8", true) ||
                vUrl.contains("/hls/", true)
        if (needProxy) {
            LexiaSafeHttpBridge.enableLanAccess(true, app)
            vUrl = LexiaSafeHttpBridge.wrap(vUrl, vHeaders)
            vUrl = LexiaSafeHttpBridge.rewriteToLanHost(vUrl, app)
            vHeaders.clear()
        }
        val mime = guessMime(vUrl)
        val name = if (title.isBlank()) "cms" else title
        /**
         * On this path localProxy equals needProxy exactly.
         */
        return@runBlocking PlayTicket(vUrl, vHeaders, mime, name, needProxy)
    }

    /**
     * Substring checks run in order, so "a.mp4/index.m3u8" yields the HLS type. The URL checked is
     * the final one, after any wrapping and rewriting.
     */
    private fun guessMime(url: String): String {
        val low = url.lowercase()
        return when {
            low.contains("m3u8") -> "application/vnd.apple.mpegurl"
            low.contains(".mp4") -> "video/mp4"
            low.contains(".webm") -> "video/webm"
            low.contains(".mkv") -> "video/x-matroska"
            else -> "application/octet-stream"
        }
    }

    /**
     * Error reply shape, shared by searchJson and detailJson: ok false plus the message.
     */
    private fun err(msg: String): String =
        JSONObject().put("ok", false).put("error", msg).toString()
}
