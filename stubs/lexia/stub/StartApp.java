/*
 * The app's start on its host, Robolectric: runs the stand-in backend on 127.0.0.1, points the
 * settings at it, starts the launcher activity and writes its screen to target/launcher.png.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package lexia.stub;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.videolan.vlc.gui.maccms.LexiaHomeActivity;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubBackend backend = StubBackend.start(0);
        System.setProperty("lexia.api.base", backend.apiBase());
        String b = backend.base();
        RuntimeEnvironment.getApplication().getSharedPreferences("maccms_prefs", Context.MODE_PRIVATE).edit()
                .putString("config", "{\"jar\":\"" + b + "/jar/spider.jar\",\"sites\":["
                        + "{\"key\":\"cms\",\"name\":\"采集\",\"type\":1,\"api\":\"" + b + "/api.php/provide/vod/\"},"
                        + "{\"key\":\"fish\",\"name\":\"蜘蛛\",\"type\":3,\"api\":\"csp_Demo\",\"ext\":\"" + b + "\"}]}")
                .commit();
        Activity activity = Robolectric.buildActivity(LexiaHomeActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("launcher screen written to target/launcher.png; backend " + b);
        backend.stop();
    }
}
