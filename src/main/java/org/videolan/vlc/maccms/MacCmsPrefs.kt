/*
 * Keeps the whole subscription config as one JSON string in SharedPreferences, and every getter
 * re-parses it on each call, so a change to the stored string shows up at the next call.
 * ensureDefaults seeds it from the raw resource only when the key is absent, so a stored config,
 * even an empty string, is never replaced.
 */
package org.videolan.vlc.maccms

import android.content.Context
import org.json.JSONObject
import org.videolan.vlc.R

/**
 * 订阅设置：jar 与站点列表以一份 JSON 存在 SharedPreferences，首次使用时写入内置默认值（res/raw/maccms_defaults.json）。
 */
object MacCmsPrefs {
    private const val PREF = "maccms_prefs"
    private const val KEY_CONFIG = "config"

    fun ensureDefaults(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (sp.contains(KEY_CONFIG)) return
        // Stored as raw text; its JSON is only parsed when a getter reads it.
        val text = ctx.resources.openRawResource(R.raw.maccms_defaults).bufferedReader().use { it.readText() }
        sp.edit().putString(KEY_CONFIG, text).apply()
    }

    /**
     * A missing key reads as an empty object, so before ensureDefaults the jar is blank and there
     * are no sites.
     */
    private fun config(ctx: Context): JSONObject = JSONObject(
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_CONFIG, null) ?: "{}"
    )

    fun getFishJarSpec(ctx: Context): String = config(ctx).optString("jar").trim()

    fun getCatalogSites(ctx: Context): List<MacCmsSite> {
        val arr = config(ctx).optJSONArray("sites") ?: return emptyList()
        // Non-object entries are dropped; enabled defaults to true and hide to false when absent.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            MacCmsSite(
                key = it.optString("key"),
                name = it.optString("name"),
                type = it.optInt("type"),
                api = it.optString("api"),
                ext = it.optString("ext"),
                enabled = it.optBoolean("enabled", true),
                hide = it.optBoolean("hide", false),
            )
        }
    }

    /**
     * Sites stored with enabled false stay in the catalog list but are left out here.
     */
    fun getActiveSites(ctx: Context): List<MacCmsSite> = getCatalogSites(ctx).filter { it.enabled }

    /**
     * Decided by the site's hide flag alone; ctx is not read.
     */
    fun isSpiderShown(ctx: Context, site: MacCmsSite): Boolean = !site.hide
}
