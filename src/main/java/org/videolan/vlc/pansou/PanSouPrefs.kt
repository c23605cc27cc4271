/*
 * Keeps, in one private SharedPreferences file, the chosen search source and a daily count of
 * server transfers for each netdisk kind. The day boundary is taken in Asia/Shanghai time. Source
 * values pass through normalizeSource, and getSource and setSource also fold the all-sources value
 * to kuakeku, so only single sources are stored or returned. Each kind's counter pairs a day
 * string with a count; serverTransferUsedToday reads it and tryConsumeServerTransfer increments
 * it. For Quark, both first copy the legacy keys over when the new ones are absent.
 */
package org.videolan.vlc.pansou

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object PanSouPrefs {
    private const val PREF = "pansou_prefs"
    private const val KEY_SOURCE = "data_source"
    /** 旧版仅夸克服务器转存，保留读出迁移 */
    private const val KEY_XFER_DAY_LEGACY = "xfer_bj_day"
    private const val KEY_XFER_COUNT_LEGACY = "xfer_bj_count"
    private const val KEY_XFER_QUARK_DAY = "xfer_quark_bj_day"
    private const val KEY_XFER_QUARK_COUNT = "xfer_quark_bj_count"
    private const val KEY_XFER_BAIDU_DAY = "xfer_baidu_bj_day"
    private const val KEY_XFER_BAIDU_COUNT = "xfer_baidu_bj_count"
    private const val KEY_XFER_GUANGYA_DAY = "xfer_guangya_bj_day"
    private const val KEY_XFER_GUANGYA_COUNT = "xfer_guangya_bj_count"

    /** 每日服务器转存次数上限（北京时间自然日） */
    const val DAILY_SERVER_TRANSFER_LIMIT = 3

    const val KIND_QUARK = "quark"
    const val KIND_BAIDU = "baidu"
    const val KIND_GUANGYA = "guangya"

    const val SOURCE_KUAKEKU = "kuakeku"
    const val SOURCE_WANGPANSOU = "wangpansou"
    const val SOURCE_WPAN = "wpan"
    const val SOURCE_SOSOP = "sosop"
    /** 直搜 */
    const val SOURCE_ZHISOU = "zhisou"
    const val SOURCE_ALL = "all"

    @JvmStatic
    fun getSource(ctx: Context): String {
        val s = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_SOURCE, SOURCE_KUAKEKU) ?: SOURCE_KUAKEKU
        val n = normalizeSource(s)
        // A stored all value comes back as kuakeku, as does any unknown value, which
        // normalizeSource already maps to kuakeku.
        if (n == SOURCE_ALL) return SOURCE_KUAKEKU
        return n
    }

    @JvmStatic
    fun setSource(ctx: Context, source: String) {
        val n = normalizeSource(source)
        val v = if (n == SOURCE_ALL) SOURCE_KUAKEKU else n
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY_SOURCE, v).apply()
    }

    @JvmStatic
    fun normalizeSource(source: String?): String = when (source) {
        SOURCE_KUAKEKU -> SOURCE_KUAKEKU
        SOURCE_WANGPANSOU -> SOURCE_WANGPANSOU
        SOURCE_WPAN -> SOURCE_WPAN
        SOURCE_SOSOP -> SOURCE_SOSOP
        SOURCE_ZHISOU -> SOURCE_ZHISOU
        SOURCE_ALL -> SOURCE_ALL
        else -> SOURCE_KUAKEKU
    }

    @JvmStatic
    fun label(source: String): String = when (normalizeSource(source)) {
        SOURCE_KUAKEKU -> "夸克库"
        SOURCE_WANGPANSOU -> "网盘搜"
        SOURCE_WPAN -> "W盘搜"
        SOURCE_SOSOP -> "搜搜盘"
        SOURCE_ZHISOU -> "直搜"
        SOURCE_ALL -> "全源"
        else -> "夸克库"
    }

    @JvmStatic
    fun singleSources(): Array<String> =
        arrayOf(SOURCE_KUAKEKU, SOURCE_WANGPANSOU, SOURCE_WPAN, SOURCE_ZHISOU, SOURCE_SOSOP)

    @JvmStatic
    fun beijingDay(): String {
        // A new formatter is built on each call, so concurrent callers never share a
        // SimpleDateFormat, which is not thread-safe; the yyyy-MM-dd result is compared by
        // equality with stored day strings.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return fmt.format(Date())
    }

    /**
     * Any kind other than baidu or guangya, unknown strings included, maps to the Quark keys, here
     * and in countKey.
     */
    private fun dayKey(kind: String): String = when (kind) {
        KIND_BAIDU -> KEY_XFER_BAIDU_DAY
        KIND_GUANGYA -> KEY_XFER_GUANGYA_DAY
        else -> KEY_XFER_QUARK_DAY
    }

    private fun countKey(kind: String): String = when (kind) {
        KIND_BAIDU -> KEY_XFER_BAIDU_COUNT
        KIND_GUANGYA -> KEY_XFER_GUANGYA_COUNT
        else -> KEY_XFER_QUARK_COUNT
    }

    private fun migrateLegacyQuark(sp: SharedPreferences) {
        // Copies only while neither new Quark key exists, so it runs at most once and never
        // overwrites later writes; the legacy keys are left in place, and without a legacy day
        // there is nothing to copy.
        if (sp.contains(KEY_XFER_QUARK_DAY) || sp.contains(KEY_XFER_QUARK_COUNT)) return
        val legacyDay = sp.getString(KEY_XFER_DAY_LEGACY, null) ?: return
        val legacyCount = sp.getInt(KEY_XFER_COUNT_LEGACY, 0)
        sp.edit()
            .putString(KEY_XFER_QUARK_DAY, legacyDay)
            .putInt(KEY_XFER_QUARK_COUNT, legacyCount)
            .apply()
    }

    @JvmStatic
    @JvmOverloads
    fun serverTransferUsedToday(ctx: Context, kind: String = KIND_QUARK): Int {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (kind == KIND_QUARK) migrateLegacyQuark(sp)
        val today = beijingDay()
        // A count stamped with any other day reads as zero, so usage resets at Beijing midnight
        // without any write.
        if (sp.getString(dayKey(kind), "") != today) return 0
        // Clamped to the limit, so a stored 5 reads as 3 and a stored -1 reads as 0.
        return sp.getInt(countKey(kind), 0).coerceIn(0, DAILY_SERVER_TRANSFER_LIMIT)
    }

    @JvmStatic
    @JvmOverloads
    fun tryConsumeServerTransfer(ctx: Context, kind: String = KIND_QUARK): Boolean {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (kind == KIND_QUARK) migrateLegacyQuark(sp)
        val today = beijingDay()
        val dayPref = dayKey(kind)
        val countPref = countKey(kind)
        // The lock on the object stops two threads in this process from both reading the same
        // count; apply() updates the in-memory preferences at once, so the next caller sees the
        // new count.
        synchronized(this) {
            var c = 0
            if (sp.getString(dayPref, "") == today) {
                c = sp.getInt(countPref, 0)
            }
            // Example: with today's count at 2, 2 < 3, so 3 is written and true returned, and the
            // next call sees 3 and returns false; on a new day c starts at 0 and the day stamp is
            // rewritten.
            if (c >= DAILY_SERVER_TRANSFER_LIMIT) return false
            sp.edit()
                .putString(dayPref, today)
                .putInt(countPref, c + 1)
                .apply()
            return true
        }
    }
}
