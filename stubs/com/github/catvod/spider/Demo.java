/*
 * Stand-in for a spider in the subscription jar (outside code): ext is the stand-in backend's base
 * address; it answers search, detail and play from its own small catalog, with play addresses on
 * that backend (the HLS line needs a Referer header).
 */
package com.github.catvod.spider;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Only search, detail and play are answered here; this class extends nothing, and the home and
 * category calls of a spider built on the catvod Spider base class are absent.
 */
public class Demo {
    private static final String[][] VODS = {{"demo/1001", "流浪地球 蜘蛛版"}, {"demo/1002", "三体 蜘蛛版"}};
    private String base = "";

    public void init(Context context, String ext) {
        base = ext;
    }

    private JSONObject vod(String[] v) throws Exception {
        String n = v[0].substring(5);
        return new JSONObject().put("vod_id", v[0]).put("vod_name", v[1]).put("vod_pic", base + "/pic/" + n + ".jpg")
                .put("vod_remarks", "蜘蛛").put("type_name", "电影")
                .put("vod_play_from", "直链$$$加密").put("vod_play_url", "正片$mp4:" + n + "$$$正片$hls:" + n);
    }

    public String searchContent(String key, boolean quick) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] v : VODS) if (v[1].contains(key)) list.put(vod(v));
        return new JSONObject().put("list", list).toString();
    }

    public String detailContent(List<String> ids) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] v : VODS) if (ids.contains(v[0])) list.put(vod(v));
        return new JSONObject().put("list", list).toString();
    }

    public String playerContent(String flag, String id, List<String> vipFlags) throws Exception {
        String n = id.substring(id.indexOf(':') + 1);
        if (id.startsWith("hls:")) {
            return new JSONObject().put("parse", 0).put("url", base + "/hls/" + n + "/index.m3u8")
                    .put("header", new JSONObject().put("Referer", base + "/")).toString();
        }
        return new JSONObject().put("parse", 0).put("url", base + "/media/" + n + ".mp4").toString();
    }
}
