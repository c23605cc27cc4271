/*
 * Stand-in for the subscription spider jar's Init class (outside code, loaded by the app from the
 * jar; here from the test class path): remembers the app and the activity in front.
 */
package com.github.catvod.spider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class Init {
    private static volatile Activity top;
    private static volatile Application app;

    public static void init(Context context) {
        if (context instanceof Activity) top = (Activity) context;
        Application a = (Application) context.getApplicationContext();
        if (a == app) return;
        app = a;
        a.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                top = activity;
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
                if (top == activity) top = null;
            }
        });
    }

    public static Activity getActivity() {
        return top;
    }
}
