/*
 * Decides whether a URL is a web page rather than a media file, and for such a page downloads the
 * HTML and returns the first m3u8 or mp4 address in it, made absolute against the page URL.
 */
package org.videolan.vlc.maccms

import java.net.URL

/**
 * 分享页/播放页解析：抓取页面，取出其中第一个 m3u8/mp4 地址。
 */
object MacCmsShareResolver {

    private val PAGE_EXT = listOf(".html", ".htm", ".shtml", ".php")
    /**
     * The address must follow a quote, equals sign, parenthesis or whitespace and end before one
     * of those or at the end of the text; a query string after the extension is kept in the match.
     */
    private val MEDIA = Regex("""["'=(\s]([^"'\s<>()]+?\.(?:m3u8|mp4)(?:\?[^"'\s<>()]*)?)(?=["'\s<>()]|$)""", RegexOption.IGNORE_CASE)

    /** 网页地址（.html 等结尾或 /share/、/play/ 路径），而不是媒体文件。 */
    fun needsHtmlResolve(url: String): Boolean {
        if (!MacCmsParser.isHttp(url)) return false
        // A URL that java.net.URL cannot parse counts as not needing resolution.
        val path = try { URL(url).path.lowercase() } catch (_: Exception) { return false }
        return PAGE_EXT.any { path.endsWith(it) } || path.contains("/share/") || path.contains("/play/")
    }

    /** 阻塞；相对地址按页面地址补全，页面里没有时抛出异常。 */
    fun resolve(url: String): String {
        val html = MacCmsApi.getText(url)
        val found = MEDIA.find(html)?.groupValues?.get(1)
            ?: throw IllegalStateException("页面中未找到 m3u8/mp4")
        return URL(URL(url), found.replace("\\/", "/")).toString()
    }
}
