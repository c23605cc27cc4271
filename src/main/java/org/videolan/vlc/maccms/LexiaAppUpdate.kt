/*
 * Fetches version data from the backend's /app/version endpoint and keeps a share text built from
 * it in SharedPreferences, so cachedShareCopy can answer without a network call. fetchVersion is
 * the only writer of that cache, and composeShareCopy does the joining both for it and for callers
 * that pass their own default.
 */
package org.videolan.vlc.maccms

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 版本信息与分享文案：从后端 {base}/app/version 拉取，拼好的分享文案缓存在本地。
 */
object LexiaAppUpdate {
    private const val PREF = "lexia_update"
    private const val KEY_SHARE = "share_copy"

    class VersionInfo(val shareText: String, val apkUrl: String)

    fun cachedShareCopy(ctx: Context, default: String): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_SHARE, null)
            ?.takeIf { it.isNotBlank() } ?: default

    /**
     * Runs on the IO dispatcher because MacCmsApi.getText blocks; a network or JSON error
     * propagates to the caller and leaves the cache untouched.
     */
    suspend fun fetchVersion(ctx: Context): VersionInfo = withContext(Dispatchers.IO) {
        val json = JSONObject(MacCmsApi.getText(LexiaVodApi.apiBase() + "/app/version"))
        val info = VersionInfo(json.optString("share_text").trim(), json.optString("apk_url").trim())
        // With an empty default, a response with neither text nor url gives a blank copy, which is
        // not stored, so an older cached copy survives.
        val copy = composeShareCopy(info.shareText, info.apkUrl, "")
        if (copy.isNotBlank()) {
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_SHARE, copy).apply()
        }
        info
    }

    /** 分享文案（为空时用 default），有下载地址时另起一行附上。 */
    fun composeShareCopy(shareText: String, apkUrl: String, default: String): String {
        val text = shareText.trim().ifEmpty { default }
        val url = apkUrl.trim()
        if (url.isEmpty()) return text
        // Example: text "hi" and url "u" give "hi", a newline, then "下载地址：u"; with no text only
        // the bare url is returned.
        return if (text.isEmpty()) url else "$text\n下载地址：$url"
    }
}
