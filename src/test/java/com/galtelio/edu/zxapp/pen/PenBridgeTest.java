/*
 * Runs the pen requests end to end between the screens, NSPenBroadcastRecevie and the pen.
 * StandIns.start brings up the server and pen the screens talk to. setUp sets the password,
 * battery and used memory the pen answers with, and points neolab.offline.dir at a temporary
 * folder holding one offline page file. tearDown clears all of it. The first test goes from the
 * home screen through pairing to the logout. The second calls the receiver's IPenMsgListener from
 * a background thread and checks the home screen's text once the main looper has run.
 */
package com.galtelio.edu.zxapp.pen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galtelio.edu.app.AppManager;
import com.galtelio.edu.zxapp.Background;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.StandIns;
import com.galtelio.edu.zxapp.TestSession;
import com.galtelio.edu.zxapp.android.activity.AppMainActivity;
import com.galtelio.edu.zxapp.android.activity.BoundDeviceListActivity;
import com.galtelio.edu.zxapp.android.activity.LoginActivity;
import com.galtelio.edu.zxapp.android.activity.MyCenterActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import kr.neolab.sdk.pen.penmsg.IPenMsgListener;
import kr.neolab.sdk.pen.penmsg.PenMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens' requests go to NSPenBroadcastRecevie and the pen stand-in; each reply comes back to
 * the screens' hooks: connect and password on the pairing screen, status, offline list and
 * disconnect on the home screen, the disconnect asked for by the logout.
 */
@RunWith(RobolectricTestRunner.class)
public class PenBridgeTest {

    /**
     * A fresh folder for each test, removed afterwards; it holds the offline page files the pen
     * reports.
     */
    @Rule public TemporaryFolder pen = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        System.setProperty("neolab.pen.password", "1357");
        System.setProperty("neolab.pen.battery", "15");
        System.setProperty("neolab.pen.used_memory", "30");
        System.setProperty("neolab.offline.dir", pen.getRoot().getPath());
        // The name's first three numbers give section 3, owner 27 and note 601; they come back in
        // the offline list under AppManager key 6.
        pen.newFile("3_27_601_1_1500000000000.zip");
    }

    @After
    public void tearDown() {
        System.clearProperty("neolab.pen.password");
        System.clearProperty("neolab.pen.battery");
        System.clearProperty("neolab.pen.used_memory");
        System.clearProperty("neolab.offline.dir");
        standIns.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void repliesReachTheScreens() throws Exception {
        TestSession.logIn("zhangsan", "zs123456");
        AppMainActivity home = Robolectric.buildActivity(AppMainActivity.class, new Intent(app, AppMainActivity.class)).setup().get();
        idle();
        // Before any pairing, msg_txt holds the not-connected text.
        assertEquals("智能笔未连接", text(home, R.id.msg_txt));

        home.findViewById(R.id.match_btn).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        BoundDeviceListActivity pairing = Robolectric.buildActivity(BoundDeviceListActivity.class, next).setup().get();
        idle();
        // In this flow the password dialog is up as soon as the pairing screen has idled, without
        // the discovery steps PairingTest plays.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputPassword)).setText("1357");
        dialog.findViewById(R.id.btnInputPassword).performClick();
        idle();
        assertEquals("已与ZXYX Smartpen智能笔配对成功!", text(pairing, R.id.connection_txt));

        // The home screen is updated while the pairing screen is in front: battery 15 shows as
        // 15%, and used memory 30 shows as 70% remaining.
        assertEquals("智能笔已连接", text(home, R.id.msg_txt));
        assertEquals("剩余电量：15%", text(home, R.id.battery_txt));
        assertEquals("剩余空间：70%", text(home, R.id.memory_txt));
        // The offline list reaches AppManager key 6 within a second of looper time after the
        // connect; the JSON carries the numbers from the file name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[{\"section_id\":3,\"owner_id\":27,\"note_id\":601}]", AppManager.getInstance().get(6));

        home.findViewById(R.id.right_icon).performClick();
        MyCenterActivity center = Robolectric.buildActivity(MyCenterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        // Confirming the logout dialog ends the pen connection, so the home screen shows
        // not-connected again, and LoginActivity is started.
        center.findViewById(R.id.logout_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("智能笔未连接", text(home, R.id.msg_txt));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The pen SDK may answer on its own thread. */
    @Test
    public void aReplyFromThePensThreadReachesTheScreens() throws Exception {
        TestSession.logIn("zhangsan", "zs123456");
        System.clearProperty("neolab.pen.password");
        AppMainActivity home = Robolectric.buildActivity(AppMainActivity.class, new Intent(app, AppMainActivity.class)).setup().get();
        // The connect request goes straight to the receiver by broadcast, action_request 1 with
        // the pen's address, without going through the pairing screen.
        Intent connect = new Intent("NSPenBroadcastRecevie.NsRequest").putExtra("action_request", 1);
        app.sendBroadcast(connect.putExtra("macAddress", "9C:7B:D2:A0:00:01"));
        idle();
        // The receiver registered for this intent is the object that also implements
        // IPenMsgListener, so the test can call it directly.
        final IPenMsgListener bridge = (IPenMsgListener) shadowOf(app).getReceiversForIntent(connect).get(0);
        Background.call(new Callable<Void>() {
            public Void call() {
                // Message type 17 carries battery 40, which should show as 40% once it reaches the
                // home screen.
                bridge.onReceiveMessage(new PenMsg(17, "{\"battery\":40,\"used_memory\":30}"));
                return null;
            }
        });
        // The view changes only when the main looper runs, so the text is read after this idle and
        // not straight after the call.
        idle();
        assertEquals("剩余电量：40%", text(home, R.id.battery_txt));
        // The same intent is sent again with action_request 2 as the last step before teardown.
        app.sendBroadcast(connect.putExtra("action_request", 2));
        idle();
    }
}
