/*
 * Starts the app the way the launcher does and checks where its start-up update check leads. With
 * no newer version it goes to login, or to the main screen when a session is kept; with one it
 * shows an update dialog; when the check fails it offers retry, and the other button finishes the
 * activity. Each test gets its own StandIns from start, and launch drives the looper until a next
 * screen or a dialog appears, which nextScreen and ShadowAlertDialog then read.
 */
package com.galtelio.edu.zxapp.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galtelio.edu.zxapp.StandIns;
import com.galtelio.edu.zxapp.TestSession;
import com.galtelio.edu.zxapp.android.activity.AppMainActivity;
import com.galtelio.edu.zxapp.android.activity.InitActivity;
import com.galtelio.edu.zxapp.android.activity.LoginActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launch job: the update check, then the login or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private StandIns standIns;
    private Application app;

    @Before
    public void start() throws Exception {
        standIns = StandIns.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        standIns.stop();
    }

    /** Starts the launcher activity and waits for the next screen or a dialog. */
    private InitActivity launch() throws InterruptedException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails at once if the manifest's launcher entry is not InitActivity, since every test
        // here assumes that entry.
        assertEquals(InitActivity.class.getName(), launcher.getComponent().getClassName());
        InitActivity activity = Robolectric.buildActivity(InitActivity.class, launcher).setup().get();
        // The update check answers off the main thread. Each pass therefore advances the looper
        // clock 50 ms to run posted work and sleeps 10 ms of real time so that thread can reply.
        // The loop stops at the first recorded start or dialog, or after 20 seconds, and returns
        // without failing so the caller's assertions report what is missing.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline && shadowOf(app).peekNextStartedActivity() == null
                && ShadowAlertDialog.getLatestAlertDialog() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return activity;
    }

    /**
     * Removes the recorded start it returns, so a second launch in the same test sees only its
     * own; null means nothing was started.
     */
    private String nextScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void withoutANewerVersionItOpensLoginOrTheKeptSession() throws Exception {
        launch();
        assertEquals(LoginActivity.class.getName(), nextScreen());

        TestSession.logIn("zhangsan", "zs123456");
        launch();
        assertEquals(AppMainActivity.class.getName(), nextScreen());
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialog() throws Exception {
        standIns.server.setUpdate(2, "1.1", "修复上传");
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("1.1") && message.contains("修复上传"));
        assertEquals("立即更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aFailedCheckOffersRetryOrExit() throws Exception {
        // With the server down the check fails, so launch stops at the retry dialog rather than at
        // a next screen.
        standIns.server.stop();
        InitActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("重试", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(null, nextScreen());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
