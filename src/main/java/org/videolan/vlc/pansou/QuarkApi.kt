/*
 * Sends share links to a backend as JSON POST requests so the server transfers them into Quark,
 * Baidu or Guangya storage. Each transfer method builds a body with the url and an optional
 * passcode and hands it to postJson. postJson takes the base from LexiaVodApi, adds an API key
 * header and returns the parsed reply or throws. apiKey tries LexiaVodApi first, then a
 * lexia_pansou preference, then a built-in default. Calls block on network I/O for up to 20 s to
 * connect and 120 s to read.
 */
package org.videolan.vlc.pansou

import android.content.Context
import org.json.JSONObject
import org.videolan.vlc.maccms.LexiaVodApi
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

object QuarkApi {
    private const val DEFAULT_KEY = "YOUR_API_KEY"
    private val UTF8: Charset = Charset.forName("UTF-8")

    /**
     * Returns the first non-empty key found; an exception in either lookup is swallowed and the
     * next source is tried, and a null context reaches only the default.
     */
    fun apiKey(c: Context?): String {
        if (c != null) {
            try {
                val fromVod = LexiaVodApi.apiKey(c)
                if (fromVod != null && fromVod.isNotEmpty()) return fromVod
            } catch (_: Throwable) {}
        }
        try {
            val sp = c?.getSharedPreferences("lexia_pansou", Context.MODE_PRIVATE)
            val s2 = sp?.getString("api_key", "") ?: ""
            if (s2.isNotEmpty()) return s2
        } catch (_: Throwable) {}
        return DEFAULT_KEY
    }

    /**
     * Throws on I/O failure, on a missing or non-JSON body, and on any status of 400 or above, so
     * callers get either a parsed success reply or an exception.
     */
    @Throws(Exception::class)
    private fun postJson(path: String, body: JSONObject, c: Context?, connectMs: Int, readMs: Int): JSONObject {
        val url = LexiaVodApi.apiBase() + path
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = connectMs
        conn.readTimeout = readMs
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The X-Api-Key header is sent only when a context is given.
        if (c != null) {
            conn.setRequestProperty("X-Api-Key", apiKey(c))
        }
        try {
            val out: OutputStream = conn.outputStream
            out.write(body.toString().toByteArray(UTF8))
            out.close()
            val code = conn.responseCode
            // Error responses are read from errorStream and must be JSON. The "error" field becomes
            // the exception message, a missing body gives "HTTP <code>", and a non-JSON body throws
            // while parsing.
            val ins: InputStream = if (code >= 400) {
                conn.errorStream ?: throw Exception("HTTP " + code)
            } else {
                conn.inputStream ?: throw Exception("HTTP " + code + " 空响应")
            }
            val bos = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            // Reads until read returns -1 or 0 and buffers the whole body in memory before it is
            // parsed.
            while (true) {
                val n = ins.read(buf)
                if (n <= 0) break
                bos.write(buf, 0, n)
            }
            ins.close()
            val text = String(bos.toByteArray(), UTF8)
            val json = JSONObject(text)
            if (code >= 400) {
                throw Exception(json.optString("error", "HTTP " + code))
            }
            return json
        } finally {
            conn.disconnect()
        }
    }

    const val API_BASE = "https://vod.example/api/vod"

    @Throws(Exception::class)
    fun transfer(c: Context, shareUrl: String, passcode: String?): JSONObject {
        val body = JSONObject()
        body.put("url", shareUrl)
        // A null or empty passcode is left out of the body rather than sent empty.
        if (passcode != null && passcode.isNotEmpty()) {
            body.put("passcode", passcode)
        }
        // The Baidu and Guangya variants below send the same body with the same timeouts and
        // differ only in endpoint.
        return postJson("/quark/transfer", body, c, 20000, 120000)
    }

    @Throws(Exception::class)
    fun transferBaidu(c: Context, shareUrl: String, passcode: String?): JSONObject {
        val body = JSONObject()
        body.put("url", shareUrl)
        if (passcode != null && passcode.isNotEmpty()) {
            body.put("passcode", passcode)
        }
        return postJson("/baidu/transfer", body, c, 20000, 120000)
    }

    @Throws(Exception::class)
    fun transferGuangya(c: Context, shareUrl: String, passcode: String?): JSONObject {
        val body = JSONObject()
        body.put("url", shareUrl)
        if (passcode != null && passcode.isNotEmpty()) {
            body.put("passcode", passcode)
        }
        return postJson("/guangya/transfer", body, c, 20000, 120000)
    }
}
