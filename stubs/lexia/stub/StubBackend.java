/*
 * Stand-in for the outside servers the app talks to, for tests and runs on this machine only: the
 * app's own backend (version document, netdisk search, server transfer) under /api/vod, a video
 * CMS's provide/vod API, CMS share pages, HLS playlists and media files, netdisk share pages and the
 * spider jar file. It answers from its own small catalog below; nothing is canned per test.
 */
package lexia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubBackend {

    /** CMS catalog: id, name, type, remarks. */
    private static final String[][] VODS = {
            {"1", "流浪地球", "科幻片", "HD"},
            {"2", "流浪地球2", "科幻片", "HD"},
            {"3", "三体", "剧集", "30集全"},
    };

    /** Netdisk shares: id, title, kind, pass code, alive, sources that list it. */
    private static final String[][] SHARES = {
            {"qk1", "流浪地球 4K", "quark", "ab12", "1", "kuakeku wangpansou"},
            {"qk2", "流浪地球 合集", "quark", "", "0", "kuakeku"},
            {"bd1", "流浪地球2 蓝光", "baidu", "xy9z", "1", "wangpansou wpan"},
            {"gy1", "三体 全集", "guangya", "", "1", "zhisou sosop"},
            {"qk3", "三体 动画", "quark", "", "1", "sosop"},
    };

    private final HttpServer server;

    private StubBackend(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one). */
    public static StubBackend start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubBackend b = new StubBackend(s);
        s.createContext("/", b::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        return b;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The app backend's base, for the lexia.api.base setting. */
    public String apiBase() {
        return base() + "/api/vod";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/api/vod/app/version")) {
            json(ex, 200, new JSONObject().put("version", "2.1.0")
                    .put("share_text", "乐匣影视 2.1.0 上线啦，片源多、更新快。")
                    .put("apk_url", base() + "/download/lexia-2.1.0.apk"));
        } else if (path.equals("/api/vod/pansou/search")) {
            pansou(ex, q.getOrDefault("source", ""), q.getOrDefault("q", ""));
        } else if (path.matches("/api/vod/(quark|baidu|guangya)/transfer")) {
            transfer(ex, path.split("/")[3]);
        } else if (path.startsWith("/api.php/provide/vod")) {
            cms(ex, q);
        } else if (path.startsWith("/s/")) {
            sharePage(ex, path.substring(3));
        } else if (path.matches("/share/\\w+\\.html")) {
            String id = path.substring(7, path.length() - 5);
            send(ex, 200, "text/html; charset=utf-8", ("<html><script>var player={\"url\":\"\\/hls\\/" + id
                    + "\\/index.m3u8\"};</script><body>播放页 " + id + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/hls/\\w+/index\\.m3u8")) {
            send(ex, 200, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                    + "#EXTINF:4,\nseg0.ts\n#EXTINF:4,\nseg1.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/hls/\\w+/(seg\\d+\\.ts|key\\.bin)")) {
            // Segments and keys are only given to requests carrying the Referer the line needs.
            if (ex.getRequestHeaders().getFirst("Referer") == null) {
                send(ex, 403, "text/plain", "Referer required".getBytes(StandardCharsets.UTF_8));
            } else {
                // Segments and key.bin come back as one short text line each, not MPEG-TS data or
                // the 16-byte key that HLS AES-128 needs, so a client can be checked for the
                // Referer rule but cannot decode what it gets.
                media(ex, ("SEGMENT " + path + "\n").getBytes(StandardCharsets.UTF_8), "video/mp2t");
            }
        } else if (path.matches("/media/\\w+\\.mp4")) {
            // These 4096 bytes follow a pattern that depends on the path and are not an MP4
            // container, so downloads and byte ranges can be compared but nothing plays.
            byte[] body = new byte[4096];
            for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31 + path.length());
            media(ex, body, "video/mp4");
        } else if (path.equals("/jar/spider.jar")) {
            send(ex, 200, "application/java-archive", jar());
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void pansou(HttpExchange ex, String source, String keyword) throws Exception {
        if (!source.matches("kuakeku|wangpansou|wpan|zhisou|sosop")) {
            json(ex, 400, new JSONObject().put("error", "unknown source " + source));
            return;
        }
        JSONArray out = new JSONArray();
        for (String[] s : SHARES) {
            if ((" " + s[5] + " ").contains(" " + source + " ") && !keyword.isEmpty() && s[1].contains(keyword)) {
                out.put(new JSONObject().put("title", s[1]).put("url", base() + "/s/" + s[0])
                        .put("pwd", s[3]).put("kind", s[2]));
            }
        }
        send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void transfer(HttpExchange ex, String kind) throws Exception {
        String key = ex.getRequestHeaders().getFirst("X-Api-Key");
        if (key == null || key.isEmpty()) {
            json(ex, 401, new JSONObject().put("error", "缺少 API Key"));
            return;
        }
        JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String url = body.optString("url");
        for (String[] s : SHARES) {
            if (!url.endsWith("/s/" + s[0]) || !s[2].equals(kind)) continue;
            if (!s[3].equals(body.optString("passcode"))) {
                json(ex, 403, new JSONObject().put("error", "提取码错误"));
            } else if (!s[4].equals("1")) {
                json(ex, 410, new JSONObject().put("error", "分享已失效"));
            } else {
                json(ex, 200, new JSONObject().put("ok", true).put("message", "已转存「" + s[1] + "」到你的网盘"));
            }
            return;
        }
        json(ex, 404, new JSONObject().put("error", "未找到该分享"));
    }

    private void sharePage(HttpExchange ex, String id) throws IOException {
        for (String[] s : SHARES) {
            if (!s[0].equals(id)) continue;
            if (!s[4].equals("1")) {
                send(ex, 404, "text/html; charset=utf-8", "<html><body>分享已失效</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><div class=\"open-app-banner\"><a href=\""
                        + s[2] + "://share/" + id + "\">打开App</a></div><h1>" + s[1] + "</h1></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        send(ex, 404, "text/html; charset=utf-8", "<html><body>分享不存在</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A MacCMS provide/vod API switches on ac, filters by t and pages the list. This one reads
     * only wd, ids and pg. Non-empty ids win over wd whatever ac says. pg is echoed back without
     * paging. The reply has no pagecount, limit or total fields.
     */
    private void cms(HttpExchange ex, Map<String, String> q) throws Exception {
        String wd = q.getOrDefault("wd", "");
        String ids = q.getOrDefault("ids", "");
        JSONArray list = new JSONArray();
        for (String[] v : VODS) {
            if (!ids.isEmpty() ? !("," + ids + ",").contains("," + v[0] + ",") : !v[1].contains(wd)) continue;
            list.put(new JSONObject().put("vod_id", Long.parseLong(v[0])).put("vod_name", v[1])
                    .put("vod_pic", base() + "/pic/" + v[0] + ".jpg").put("vod_remarks", v[3]).put("type_name", v[2])
                    .put("vod_play_from", "mp4$$$share")
                    .put("vod_play_url", "正片$" + base() + "/media/" + v[0] + ".mp4$$$正片$" + base() + "/share/" + v[0] + ".html"));
        }
        json(ex, 200, new JSONObject().put("code", 1).put("page", q.getOrDefault("pg", "1")).put("list", list));
    }

    /** A body served whole, or the part a "Range: bytes=a-b" asks for. */
    private static void media(HttpExchange ex, byte[] body, String type) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only a single bytes=a-b or bytes=a- range is honoured. A suffix range such as
        // bytes=-500, or a multi-range request, gets the whole body with 200, as HTTP lets a
        // server do.
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            int start = Integer.parseInt(range.substring(6, range.indexOf('-')));
            String e = range.substring(range.indexOf('-') + 1);
            int end = Math.min(body.length - 1, e.isEmpty() ? body.length - 1 : Integer.parseInt(e));
            byte[] part = java.util.Arrays.copyOfRange(body, start, end + 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            send(ex, 206, type, part);
        } else {
            send(ex, 200, type, body);
        }
    }

    /** The spider jar file: a plain zip naming the spider classes, with fixed entry times. */
    private static byte[] jar() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            ZipEntry e = new ZipEntry("spider.txt");
            e.setTime(0L);
            zip.putNextEntry(e);
            zip.write("com.github.catvod.spider.Init\ncom.github.catvod.spider.Demo\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bos.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
