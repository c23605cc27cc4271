/*
 * Stand-in for the spider jar's FishConfig (outside code): netdisk account statuses, in the account
 * overview's drive order, rendered from its own login state when refreshed.
 */
package com.github.catvod.spider;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FishConfig {
    static final String[] KEYS = {"quark", "uc", "tianyi", "yidong", "baidu", "xl", "pan123", "115", "ali", "guangya"};
    private static final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
    private static volatile String[] statuses = render();

    private static String[] render() {
        String[] out = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            out[i] = loggedIn.contains(KEYS[i]) ? "已登录 · " + KEYS[i] + "_user" : "未登录 · 需先扫码登录";
        }
        return out;
    }

    public static void login(String key) {
        loggedIn.add(key);
    }

    public static String[] getAccountStatuses() {
        return statuses.clone();
    }

    public static void refreshAllStatus() {
        statuses = render();
    }

    public void init(Context context, String ext) {
    }

    public String action(String action) {
        if ("lexia_pan_login_done".equals(action)) refreshAllStatus();
        return "{}";
    }
}
