/*
 * Stand-in for the spider jar's FishClient trust call (outside code): records the jars the app
 * marked as trusted.
 */
package com.github.catvod.spider;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FishClient {
    private static final Set<String> trusted = ConcurrentHashMap.newKeySet();

    public static void trust(Context context, String jar) {
        trusted.add(jar);
    }

    public static boolean isTrusted(String jar) {
        return trusted.contains(jar);
    }
}
