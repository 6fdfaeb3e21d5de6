/*
 * Sends push broadcasts the way the push service does and checks their effects on a logged-in home
 * screen. Registration and custom messages are logged, notifications raise the stored
 * messsageCount and show the home badge, and an opened notification starts the message centre.
 * setUp builds the home screen fresh, push delivers each broadcast and idles so receivers and
 * posted UI work run, and badge and logged read back the results. The centre helpers are shared
 * with MessageCenterTest.
 */
package com.galtelio.edu.zxapp.messages;

import static com.galtelio.edu.zxapp.messages.MessageCenterTest.count;
import static com.galtelio.edu.zxapp.messages.MessageCenterTest.idle;
import static com.galtelio.edu.zxapp.messages.MessageCenterTest.startList;
import static com.galtelio.edu.zxapp.messages.MessageCenterTest.unread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.StandIns;
import com.galtelio.edu.zxapp.TestSession;
import com.galtelio.edu.zxapp.android.activity.AppMainActivity;
import com.galtelio.edu.zxapp.android.activity.MessageCenterListActivity;
import com.galtelio.edu.zxapp.util.VersionUpdatePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Pushes sent as the push service sends them: the action with the app's package as category, to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class JPushClientReceiverTest {

    private StandIns standIns;
    private Application app;
    private AppMainActivity main;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        TestSession.logIn("zhangsan", "zs123456");
        main = Robolectric.buildActivity(AppMainActivity.class, new Intent(app, AppMainActivity.class)).setup().get();
        // Lets the home screen finish its start-up work before any broadcast arrives.
        idle(50);
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Registration reaches the receiver; notifications count on the home badge; opening one opens the centre, and leaving it clears the badge. */
    @Test
    public void pushesReachTheHomeBadgeAndOpenTheCentre() throws Exception {
        // The registration line must end with whatever id JPushInterface reports for the app.
        assertTrue(logged("接收Registration Id : " + JPushInterface.getRegistrationID(app)));

        Bundle message = new Bundle();
        message.putString(JPushInterface.EXTRA_MESSAGE, "考试发布");
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, message);
        assertTrue(logged("接收到推送下来的自定义消息: 考试发布"));
        // A custom message only broadcasts this action; it leaves the badge unset.
        assertEquals("APP_MAIN_CHANGE_STATE_QUIET", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        // badge reads the View stored as the tag of msg_center_layout; null means none has been
        // attached yet.
        assertNull(badge());

        Bundle notification = new Bundle();
        notification.putInt(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
        // The same notification id sent twice counts twice, so the counter is not keyed by id.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, notification);
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, notification);
        assertEquals(2, VersionUpdatePrefs.getLongOr(app, "messsageCount", 0));
        assertEquals(View.VISIBLE, badge().getVisibility());

        Bundle opened = new Bundle();
        opened.putString(JPushInterface.EXTRA_EXTRA, "{\"msgId\":\"m01\"}");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, opened);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageCenterListActivity.class.getName(), intent.getComponent().getClassName());
        // Exactly these two flags are expected: the start comes from a receiver, outside any
        // activity task, and Android needs NEW_TASK there.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        assertEquals("{\"msgId\":\"m01\"}", intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
        MessageCenterListActivity centre = startList(intent);
        // Seven is the server's unread list, not the two notifications counted above.
        assertEquals(7, count(unread(centre)));

        // Leaving the centre by its back button is what resets the count and hides the badge.
        centre.findViewById(R.id.bar_left_btn).performClick();
        idle(50);
        assertEquals(0, VersionUpdatePrefs.getLongOr(app, "messsageCount", 0));
        assertEquals(View.GONE, badge().getVisibility());
    }

    /** Each push without extras: no crash, and it still counts or opens the centre. */
    @Test
    public void pushesWithoutExtras() throws Exception {
        push(JPushInterface.ACTION_REGISTRATION_ID, null);
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, null);
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, null);
        // Only the notification raised the count from its start of 0; registration and message
        // pushes without extras leave it alone.
        assertEquals(1, VersionUpdatePrefs.getLongOr(app, "messsageCount", 0));
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, null);
        assertEquals(MessageCenterListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private void push(String action, Bundle extras) throws InterruptedException {
        Intent intent = new Intent(action);
        // Uses the app's package as category, so the broadcast matches the manifest's receiver as
        // a real push would.
        intent.addCategory(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        app.sendBroadcast(intent);
        idle(50);
    }

    private View badge() {
        return (View) main.findViewById(R.id.msg_center_layout).getTag();
    }

    /**
     * Scans debug lines tagged JPush; endsWith allows whatever prefix the receiver writes before
     * the text.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JPush")) {
            if (item.type == Log.DEBUG && item.msg.endsWith(text)) {
                return true;
            }
        }
        return false;
    }
}
