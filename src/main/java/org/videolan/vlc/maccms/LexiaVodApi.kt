/*
 * Resolves the backend base address shared by every network caller and reads the user's API key
 * from its own preferences file. A system property of only blanks or slashes counts as unset, so
 * "/" trims to empty and QuarkApi.API_BASE is used.
 */
package org.videolan.vlc.maccms

import android.content.Context
import org.videolan.vlc.pansou.QuarkApi

/**
 * 乐匣后端：接口根地址与 API Key。
 */
object LexiaVodApi {
    private const val PREF = "lexia_vod"

    /**
     * The one place that decides the backend base: QuarkApi.API_BASE, unless the JVM system
     * property lexia.api.base names another (some callers have no Context).
     */
    @JvmStatic
    fun apiBase(): String =
        System.getProperty("lexia.api.base")?.trim()?.trimEnd('/')?.ifEmpty { null } ?: QuarkApi.API_BASE

    /** 用户保存的 API Key，未设置时为 null。 */
    @JvmStatic
    fun apiKey(c: Context): String? =
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("api_key", null)
}
