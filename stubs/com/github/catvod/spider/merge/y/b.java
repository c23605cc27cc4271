/*
 * Stand-in for the spider jar's netdisk login panel (outside code): a plain dialog on the activity
 * in front whose button logs that drive in.
 */
package com.github.catvod.spider.merge.y;

import android.app.Activity;
import android.app.AlertDialog;

import com.github.catvod.spider.FishConfig;
import com.github.catvod.spider.Init;

public class b {
    public static void z(String key) {
        Activity a = Init.getActivity();
        if (a == null) throw new IllegalStateException("no activity");
        new AlertDialog.Builder(a)
                .setTitle(key + " 登录")
                .setMessage("扫码或输入账号后点登录")
                .setPositiveButton("登录", (d, w) -> FishConfig.login(key))
                .show();
    }
}
