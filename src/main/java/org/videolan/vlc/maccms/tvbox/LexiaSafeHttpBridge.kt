/*
 * Runs a small HTTP/1.1 relay on a lazily bound port: wrap encodes an upstream URL and its header
 * map into a query on /lexia-bridge, and each incoming connection is served on its own daemon
 * thread by serve, which repeats the request upstream with those headers and streams the answer
 * back. Playlists go through rewritePlaylist so every nested request also comes back through the
 * relay, using the Host the client connected to. The server socket is process-wide state created
 * once by port(), and lanAccess only decides which clients serve answers.
 */
package org.videolan.vlc.maccms.tvbox

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * 本机 HTTP 中转：电视请求 [wrap] 给出的地址，这里带上请求头去取原地址，把状态、类型、长度和内容原样传回；
 * Range 透传；HLS 播放列表里的分片、密钥和子列表地址也改写成中转地址，带同样的请求头。
 */
object LexiaSafeHttpBridge {
    private const val TAG = "LexiaSafeHttpBridge"
    private const val PATH = "/lexia-bridge"
    /**
     * Captures the quoted value of URI attributes in HLS tag lines, such as EXT-X-KEY or
     * EXT-X-MEDIA.
     */
    private val URI_ATTR = Regex("URI=\"([^\"]+)\"")

    /**
     * Not closed anywhere in this object, so the port stays fixed for the process and URLs wrapped
     * earlier keep working.
     */
    @Volatile
    private var server: ServerSocket? = null

    /** Off: only loopback clients are served. */
    @Volatile
    private var lanAccess = false

    @Suppress("UNUSED_PARAMETER")
    fun enableLanAccess(enable: Boolean, ctx: Context) {
        // Only the flag is stored; ctx is not used.
        lanAccess = enable
    }

    @Synchronized
    private fun port(): Int {
        // Synchronized, so two first callers cannot bind two sockets; later calls just return the
        // bound port.
        server?.let { return it.localPort }
        // Bound on every interface; serve() turns away other hosts until LAN access is enabled.
        val s = ServerSocket(0)
        server = s
        // The accept loop runs on a daemon thread, so it does not keep the process alive.
        Thread({ acceptLoop(s) }, "lexia-bridge").apply {
            isDaemon = true
            start()
        }
        return s.localPort
    }

    fun wrap(url: String, headers: Map<String, String>): String = bridgeUrl("127.0.0.1:${port()}", url, headers)

    private fun bridgeUrl(hostPort: String, url: String, headers: Map<String, String>): String =
        "http://$hostPort$PATH?u=" + URLEncoder.encode(url, "UTF-8") +
            "&h=" + URLEncoder.encode(JSONObject(headers).toString(), "UTF-8")

    fun isBridgeUrl(url: String): Boolean {
        val s = server ?: return false
        return try {
            val u = URI(url.trim())
            // Matches scheme, port and path only, so a URL moved to the LAN host by
            // rewriteToLanHost also counts; false before the server exists or on an unparsable
            // URL.
            u.scheme.equals("http", true) && u.port == s.localPort && u.path == PATH
        } catch (_: Exception) {
            false
        }
    }

    /** The loopback host replaced by this device's Wi-Fi IPv4 address, so the TV can reach it. */
    fun rewriteToLanHost(url: String, ctx: Context): String {
        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return url
        @Suppress("DEPRECATION")
        val ip = wifi.connectionInfo?.ipAddress ?: 0
        // An address of 0 means there is no Wi-Fi IPv4 address, and the URL is returned unchanged.
        if (ip == 0) return url
        // The int holds the first octet in its low byte, hence the shifts from low to high;
        // example: 0x0101A8C0 gives 192.168.1.1.
        val host = "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip shr 24 and 0xff}"
        return url.replaceFirst("://127.0.0.1:", "://$host:")
    }

    private fun acceptLoop(s: ServerSocket) {
        while (!s.isClosed) {
            // An IOException from accept, as after the socket is closed, ends the loop.
            val c = try { s.accept() } catch (_: IOException) { break }
            Thread({
                try {
                    // use closes the socket when serve returns, which ends each one-request
                    // connection.
                    c.use { serve(it) }
                } catch (e: Exception) {
                    Log.w(TAG, "serve: ${e.message}")
                }
            }, "lexia-bridge-conn").apply {
                isDaemon = true
                start()
            }
        }
    }

    private fun serve(c: Socket) {
        // A refused client gets no response at all; the socket is closed by the caller.
        if (!lanAccess && !c.inetAddress.isLoopbackAddress) return
        // Reads from the client give up after 30 s of silence.
        c.soTimeout = 30000
        val input = BufferedInputStream(c.getInputStream())
        val out = c.getOutputStream()
        // The request line splits into method, target and version; an empty stream ends the
        // connection.
        val request = readLine(input)?.split(' ') ?: return
        // Only HEAD is told apart; every other method goes upstream as the connection's default
        // GET.
        val head = request[0] == "HEAD"
        val target = request.getOrNull(1) ?: return
        val reqHeaders = HashMap<String, String>()
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            val i = line.indexOf(':')
            // Header names are lowercased so range and host can be looked up below; lines without
            // a colon are ignored.
            if (i > 0) reqHeaders[line.substring(0, i).trim().lowercase()] = line.substring(i + 1).trim()
        }
        // Parameters without = are dropped, and a repeated name keeps its last value.
        val query = target.substringAfter('?', "").split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val upstream = query["u"]
        // Any other path, or a request without u, gets a 404 with no body.
        if (target.substringBefore('?') != PATH || upstream == null) {
            writeHead(out, 404, "text/plain", 0, null)
            return
        }
        val json = JSONObject(query["h"] ?: "{}")
        // Header values are read with optString, so non-string JSON values become their text form.
        val headers = json.keys().asSequence().associateWith { json.optString(it) }
        val conn = URL(upstream).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            if (head) conn.requestMethod = "HEAD"
            for ((k, v) in headers) conn.setRequestProperty(k, v)
            // The client's Range is set after the stored headers, so it replaces a Range given in
            // h.
            reqHeaders["range"]?.let { conn.setRequestProperty("Range", it) }
            // No status at all, as on a connect or read failure, becomes a 502 to the client.
            val code = try { conn.responseCode } catch (e: IOException) {
                writeHead(out, 502, "text/plain", 0, null)
                return
            }
            val type = conn.contentType ?: "application/octet-stream"
            // For error statuses the upstream error body is passed on with the upstream code.
            val body: InputStream? = if (code >= 400) conn.errorStream else conn.inputStream
            // A playlist is recognized by its content type or by an .m3u8 path; only answers below
            // 400 are rewritten.
            if (code < 400 && (type.contains("mpegurl", true) || upstream.substringBefore('?').endsWith(".m3u8", true))) {
                val text = body?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
                val hostPort = reqHeaders["host"] ?: "127.0.0.1:${c.localPort}"
                // conn.url is the URL after any redirects, so relative entries resolve against
                // where the playlist actually came from.
                val bytes = rewritePlaylist(text, conn.url, hostPort, headers).toByteArray(Charsets.UTF_8)
                // The length is that of the rewritten bytes, since rewriting changes the size.
                writeHead(out, code, type, bytes.size.toLong(), null)
                if (!head) out.write(bytes)
            } else {
                // contentLengthLong is -1 when unknown, and writeHead then leaves out
                // Content-Length; Content-Range is passed on for partial answers.
                writeHead(out, code, type, conn.contentLengthLong, conn.getHeaderField("Content-Range"))
                if (!head) body?.use { it.copyTo(out) }
            }
            out.flush()
        } finally {
            conn.disconnect()
        }
    }

    /** Every segment, key and sub-playlist line becomes a bridge URL on hostPort, resolved against base. */
    internal fun rewritePlaylist(text: String, base: URL, hostPort: String, headers: Map<String, String>): String =
        text.lines().joinToString("\n") { line ->
            val t = line.trim()
            // Blank lines stay as they are, tag lines only have URI attributes replaced, and any
            // other line is treated as a URI and replaced whole after trimming.
            when {
                t.isEmpty() -> line
                t.startsWith("#") -> URI_ATTR.replace(line) {
                    "URI=\"" + bridgeUrl(hostPort, URL(base, it.groupValues[1]).toString(), headers) + "\""
                }
                else -> bridgeUrl(hostPort, URL(base, t).toString(), headers)
            }
        }

    private fun writeHead(out: OutputStream, code: Int, type: String, length: Long, range: String?) {
        // The reason text is only OK or Error, chosen by whether the code is below 400.
        val sb = StringBuilder("HTTP/1.1 ").append(code).append(if (code < 400) " OK" else " Error").append("\r\n")
        sb.append("Content-Type: ").append(type).append("\r\n")
        if (length >= 0) sb.append("Content-Length: ").append(length).append("\r\n")
        if (range != null) sb.append("Content-Range: ").append(range).append("\r\n")
        // Every reply closes the connection, so each connection carries exactly one request.
        sb.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n")
        // Header bytes are written in ISO-8859-1, the charset of HTTP header lines.
        out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
    }

    /**
     * Reads one byte at a time so nothing after the header lines is consumed; returns null only at
     * end of stream with nothing read, and strips the CR of CRLF lines.
     */
    private fun readLine(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (buf.size() == 0) null else buf.toString("ISO-8859-1")
            if (b == '\n'.code) return buf.toString("ISO-8859-1").trimEnd('\r')
            buf.write(b)
        }
    }
}
