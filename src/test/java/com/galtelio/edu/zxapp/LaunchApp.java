/*
 * Follows the app's chain of activities, starting from the launcher intent, for at most ten
 * screens. Each activity is built and set up with Robolectric. The main looper is then advanced in
 * 50 ms steps, for up to 15 s, until the app starts another activity, and that intent becomes the
 * next screen. After each wait, the current screen's decor view is drawn into a PNG. main sets the
 * Robolectric properties before running the test through JUnitCore, and the StandIns are stopped
 * whatever happens.
 */
package com.galtelio.edu.zxapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app under Robolectric the way a launcher would. Starts the stand-in servers,
 * starts the manifest's MAIN/LAUNCHER activity, follows each screen the app opens by itself and
 * writes a screenshot of each to target/screenshots (or the folder given as the first argument).
 * Screenshots need Robolectric's native graphics, which it ships for x86-64 Linux only; elsewhere
 * the screens are drawn in its legacy mode.
 * Run: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StandIns standIns = StandIns.start();
        try {
            // main sets this property from its first argument; a plain test run uses the default
            // folder.
            File dir = new File(System.getProperty("zxapp.screenshots", "target/screenshots"));
            Application app = RuntimeEnvironment.getApplication();
            // Null when the manifest has no launcher activity, and then no screen is opened.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            for (int n = 1; intent != null && n <= 10; n++) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
                Activity activity = controller.get();
                // Cleared so that the wait below only picks up an activity started by this screen.
                intent = null;
                long deadline = System.currentTimeMillis() + 15000;
                while (intent == null && System.currentTimeMillis() < deadline) {
                    // idleFor advances the looper's clock so that delayed posts come due. The real
                    // sleep gives background threads time to deliver.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    Thread.sleep(20);
                    intent = shadowOf(app).getNextStartedActivity();
                }
                // Screens are numbered in the order they were reached, e.g. 1-<simple class
                // name>.png and then 2-<simple class name>.png.
                File png = new File(dir, n + "-" + cls.getSimpleName() + ".png");
                write(activity, png);
                System.out.println("screen " + n + ": " + cls.getName() + " -> " + png.getPath());
            }
        } finally {
            standIns.stop();
        }
    }

    private static void write(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // A view that has not been laid out has zero size. The 1-pixel minimum keeps createBitmap
        // from rejecting it.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The absolute form has a parent even when the path is a bare file name, so the folder can
        // be created.
        png.getAbsoluteFile().getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("zxapp.screenshots", args[0]);
        }
        // Robolectric reads these properties when it sets up its environment, so they must be set
        // before JUnitCore runs the class.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Only these os.arch values switch to NATIVE; other machines keep the default graphics
        // mode.
        if (System.getProperty("os.arch").matches("amd64|x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = JUnitCore.runClasses(LaunchApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 on success and 1 if any failure was printed above.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
