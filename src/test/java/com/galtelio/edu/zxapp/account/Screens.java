/*
 * Test helpers that drive the account screens under Robolectric: build and start an activity, fill
 * fields, press views or the right button of the custom action bar, then poll until the app
 * reacts. Every wait goes through waitFor, which alternates idling the main looper with short
 * sleeps for up to 20 seconds and returns quietly when time runs out. Callers such as nextStarted
 * and waitForToast therefore assert on their own result afterwards. askCode and settle build on
 * waitFor, waiting for the SMS send button to disable or for queued AsyncTasks to finish.
 */
package com.galtelio.edu.zxapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Driving the account screens: start, type, click the bar, wait for what the app does next. */
final class Screens {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static <T extends Activity> T start(Intent intent, Class<T> cls) {
        // setup() takes the activity through create, start, resume and visible, so the returned
        // screen has its views laid out.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static <T extends Activity> T start(Class<T> cls) {
        return start(new Intent(app(), cls), cls);
    }

    /**
     * The view must be a TextView or a subclass such as EditText, or the cast throws.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The "下一步"/"完成" button on the right of the custom bar. */
    static void barRight(AppCompatActivity a) {
        // The screen must have a support action bar whose custom view holds bar_right_btn,
        // otherwise this throws a NullPointerException.
        a.getSupportActionBar().getCustomView().findViewById(R.id.bar_right_btn).performClick();
    }

    static CharSequence error(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getError();
    }

    /** Idles the main looper until the app starts a screen, and returns its Intent. */
    static Intent nextStarted() throws InterruptedException {
        // A one-slot array lets the anonymous Callable hand the found Intent back, since it can
        // only capture final locals.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the Intent from Robolectric's queue, so each
                // started screen is returned only once.
                started[0] = shadowOf(app()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        // waitFor gives up silently at its deadline; this assertion turns a timeout into a clear
        // failure.
        assertNotNull("no screen started", started[0]);
        return started[0];
    }

    static void waitForToast(final String text) throws InterruptedException {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Asks for an SMS code on the register or recover screen; once the screen has it sent, the code the stand-in made. */
    static String askCode(Activity screen, StandInServer server, String mobile) throws InterruptedException {
        type(screen, R.id.mobile_txt, mobile);
        final TextView send = (TextView) screen.findViewById(R.id.send_validate_code_btn);
        send.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !send.isEnabled(); // the countdown runs: the screen has the server's answer
            }
        });
        return server.lastSmsCode(mobile);
    }

    /** Lets the tasks the screens have queued finish and deliver, as a user waits for a screen to load. */
    static void settle() throws InterruptedException {
        final CountDownLatch reached = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in submission order, so this marker runs
        // only after every task queued before it, and the latch records that point.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                reached.countDown();
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reached.getCount() == 0;
            }
        });
        // A final idle delivers the results those tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> condition) throws InterruptedException {
        // The condition is checked before each pause, so one that is already true returns at once
        // without idling the looper.
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions from the condition become an AssertionError so the test fails
            // plainly; an interruption is passed on unchanged.
            throw new AssertionError(e);
        }
    }
}
