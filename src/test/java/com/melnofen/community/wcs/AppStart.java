/*
 * Launches one app activity inside Robolectric while a local backend server is running, lets it
 * settle, saves its whole window as a PNG and prints the texts that are visible. The activity
 * class, its string extras and the server's data folder come from system properties. Without a
 * data folder, the server gets an empty temporary one. The server opens first and is closed only
 * after the capture, so the screen's requests are answered while it settles.
 */
package com.melnofen.community.wcs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric: the launcher, or the activity named by -Dscreen=CLASS (string
 * extras as -Dextras=key=value;key=value), with the backend stand-in serving -Ddata=DIR on the port of
 * the ServerUrl setting's default. Writes target/screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        String data = System.getProperty("data");
        Path dataDir = data != null ? Path.of(data) : Files.createTempDirectory("data");
        try (BackendServer server = new BackendServer(dataDir, Uri.parse(PLUtil.getServerUrl()).getPort())) {
            String screen = System.getProperty("screen", "com.melnofen.community.wcs.bottombar.BottomBarActivity");
            Intent intent = new Intent(PLApplication.getContext(), Class.forName(screen));
            // Each ';'-separated entry is split at its first '=', so a=b=c adds key a with value
            // b=c. Entries without '=' are skipped, so leaving the property unset adds no extras.
            for (String extra : System.getProperty("extras", "").split(";")) {
                if (extra.contains("="))
                    intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
            Activity activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), intent).setup().get();
            // Fifty rounds of running queued main-looper work, with 20 ms pauses, take about one
            // second. This gives server replies time to arrive from other threads and be handled
            // before the capture.
            for (int i = 0; i < 50; i++) {
                shadowOf(activity.getMainLooper()).idle();
                Thread.sleep(20);
            }
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so at w360dp xhdpi it is 720 px
            // wide.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            printTexts(root);
        }
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped along with all its
     * children, and text views with empty text print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("TEXT: " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
