package org.videolan.vlc.maccms

/**
 * 一个订阅源。type 0/1 为采集站（api 是 provide/vod 地址），3 为 jar 蜘蛛（api 形如 csp_Name，ext 交给蜘蛛）。
 * enabled 为 false 的源只在目录里，不算启用；hide 为 true 的蜘蛛不在电视端显示。
 */
data class MacCmsSite(
    val key: String,
    val name: String,
    val type: Int,
    val api: String,
    val ext: String = "",
    val enabled: Boolean = true,
    val hide: Boolean = false,
)
