package org.videolan.vlc.maccms

/**
 * 播放线路解析：线路以 $$$ 分隔，选集以 # 分隔，每集为「名称$地址」。
 */
object MacCmsParser {

    data class Episode(val name: String, val url: String)

    data class PlayGroup(val source: String, val episodes: List<Episode>)

    private val MEDIA_EXT = listOf(".m3u8", ".mp4", ".mkv", ".flv", ".webm", ".mov", ".ts", ".avi")

    /** httpOnly 为 true（采集站）时丢弃不是 http(s) 地址的选集；没有选集的线路不返回。 */
    fun parsePlayGroups(playFrom: String, playUrl: String, httpOnly: Boolean): List<PlayGroup> {
        val froms = playFrom.split("$$$")
        val groups = ArrayList<PlayGroup>()
        playUrl.split("$$$").forEachIndexed { i, line ->
            val parts = line.split('#').map { it.trim() }.filter { it.isNotEmpty() }
            val episodes = parts.mapIndexedNotNull { j, part ->
                val cut = part.indexOf('$')
                val name = if (cut >= 0) part.substring(0, cut).trim() else ""
                val url = if (cut >= 0) part.substring(cut + 1).trim() else part
                if (url.isEmpty() || (httpOnly && !isHttp(url))) null
                else Episode(name.ifEmpty { "第${j + 1}集" }, url)
            }
            if (episodes.isNotEmpty()) {
                groups.add(PlayGroup(froms.getOrNull(i)?.trim().orEmpty().ifEmpty { "线路${i + 1}" }, episodes))
            }
        }
        return groups
    }

    /** http(s) 地址，且路径以媒体文件或播放列表扩展名结尾。 */
    fun isDirectPlayableUrl(url: String): Boolean {
        if (!isHttp(url)) return false
        val path = url.substringBefore('#').substringBefore('?').lowercase()
        return MEDIA_EXT.any { path.endsWith(it) }
    }

    internal fun isHttp(url: String) =
        url.startsWith("http://", true) || url.startsWith("https://", true)
}
