package org.videolan.vlc.maccms

/** 一部影片；playFrom 各线路以 $$$ 分隔，playUrl 与之对应。 */
data class MacCmsVod(
    val id: Long,
    val name: String,
    val pic: String,
    val remarks: String,
    val typeName: String,
    val playFrom: String,
    val playUrl: String,
)
