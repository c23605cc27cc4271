/*
 * Downloads a spider jar, loads it with DexClassLoader and runs its Init.init once, keeping one
 * class loader per jar spec string for the life of the process. ensureJarCore is the single
 * loading path; jarClassLoader wraps it for callers that want null instead of an exception, and
 * prewarmFishConfig builds on it to initialize the FishConfig class. Each load attempt reports to
 * LexiaJarWarmup so other threads can wait on it. Loaders are keyed by the full spec, so one URL
 * with and without an md5 part gets two loaders.
 */
package org.videolan.vlc.maccms.tvbox

import android.app.Activity
import android.content.Context
import android.util.Log
import dalvik.system.DexClassLoader
import org.videolan.vlc.gui.maccms.LexiaFishAccountOverview
import org.videolan.vlc.maccms.MacCmsApi
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * 订阅 jar：规格为 `url` 或 `url;md5;<hash>`。下载到缓存目录（哈希相符时复用），用 DexClassLoader 加载，
 * 并调用一次 jar 的 Init.init(context)。
 */
object LexiaJarLoader {
    private const val TAG = "LexiaJarLoader"
    private const val SPIDER = "com.github.catvod.spider"
    /**
     * An entry is written only after Init.init returns, so a present key means a fully initialized
     * jar.
     */
    private val loaders = ConcurrentHashMap<String, ClassLoader>()
    /**
     * Specs whose FishConfig class was initialized through prewarmFishConfig.
     */
    private val fishReady = ConcurrentHashMap.newKeySet<String>()

    fun isJarCoreReady(jar: String): Boolean = loaders.containsKey(jar)

    fun isFishConfigReady(jar: String): Boolean = fishReady.contains(jar)

    /**
     * Synchronized on the object, so concurrent callers for any jar wait here, and a second caller
     * for the same jar gets the loader the first stored instead of downloading again.
     */
    @Synchronized
    fun ensureJarCore(context: Context, jar: String): ClassLoader {
        loaders[jar]?.let { return it }
        // begin and finish bracket every attempt, failures included, so the warmup count always
        // comes back down; ok stays false on any exception.
        LexiaJarWarmup.begin()
        var ok = false
        try {
            val file = fetchJar(context, jar)
            val opt = File(context.cacheDir, "lexia_jar_opt").apply { mkdirs() }
            // The parent is the app's class loader, so classes such as Context resolve through it.
            val loader = DexClassLoader(file.absolutePath, opt.absolutePath, null, context.classLoader)
            loader.loadClass("$SPIDER.Init").getMethod("init", Context::class.java).invoke(null, context)
            loaders[jar] = loader
            ok = true
            return loader
        } finally {
            LexiaJarWarmup.finish(ok)
        }
    }

    /** null when the jar can't be had. */
    fun jarClassLoader(context: Context, jar: String): ClassLoader? = try {
        ensureJarCore(context, jar)
    } catch (e: Throwable) {
        // Throwable is caught, so Errors from dex loading or reflection also become null; the
        // cause is only logged.
        Log.w(TAG, "jar $jar: ${e.message}")
        null
    }

    fun prewarmFishConfig(context: Context, jar: String) {
        // Class.forName with initialize true runs FishConfig's static initializers inside the
        // jar's loader; the spec is marked ready only if that returns.
        Class.forName("$SPIDER.FishConfig", true, ensureJarCore(context, jar))
        fishReady.add(jar)
    }

    fun openFishConfigAccountDialog(activity: Activity, jar: String): Boolean =
        LexiaFishAccountOverview.show(activity, jar)

    fun markFishClientTrust(activity: Activity, loader: ClassLoader, jar: String) {
        // Reflective call of the jar's static FishClient.trust(Context, String) with the
        // application context and the jar spec.
        loader.loadClass("$SPIDER.FishClient")
            .getMethod("trust", Context::class.java, String::class.java)
            .invoke(null, activity.applicationContext, jar)
    }

    private fun fetchJar(context: Context, jar: String): File {
        val parts = jar.split(';')
        val url = parts[0].trim()
        val md5 = if (parts.size >= 3 && parts[1].equals("md5", true)) parts[2].trim().lowercase() else ""
        // The file name is the MD5 of the URL, so one URL always maps to the same file whatever
        // hash its spec carries.
        val file = File(File(context.cacheDir, "lexia_jar").apply { mkdirs() }, md5Hex(url.toByteArray()) + ".jar")
        // A cached file is reused only when a hash is given and matches; without a hash the jar is
        // downloaded again on every load.
        if (md5.isNotEmpty() && file.isFile && md5Hex(file.readBytes()) == md5) return file
        val bytes = MacCmsApi.getBytes(url)
        // A mismatch throws before writing, so the cached file keeps its previous contents.
        if (md5.isNotEmpty() && md5Hex(bytes) != md5) throw IOException("jar md5 不符")
        file.writeBytes(bytes)
        return file
    }

    /**
     * Two lowercase hex digits per byte, the same form the expected hash is lowercased to.
     */
    private fun md5Hex(data: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }
}
