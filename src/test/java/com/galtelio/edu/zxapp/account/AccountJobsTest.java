/*
 * Drives each account job end to end through the real screens with the Screens helpers. The
 * helpers type into and click views, take the next started intent, start the activity it names and
 * wait on the main looper. Every test gets fresh StandIns, and teardown settles pending work
 * before stopping them. Results are checked on both sides. On the app side that means UserSession,
 * preferences, ObjectCache and AppManager keys, push state and analytics events; on the other side
 * it is what the server recorded in its state.
 */
package com.galtelio.edu.zxapp.account;

import static com.galtelio.edu.zxapp.account.Screens.app;
import static com.galtelio.edu.zxapp.account.Screens.askCode;
import static com.galtelio.edu.zxapp.account.Screens.barRight;
import static com.galtelio.edu.zxapp.account.Screens.click;
import static com.galtelio.edu.zxapp.account.Screens.nextStarted;
import static com.galtelio.edu.zxapp.account.Screens.settle;
import static com.galtelio.edu.zxapp.account.Screens.start;
import static com.galtelio.edu.zxapp.account.Screens.type;
import static com.galtelio.edu.zxapp.account.Screens.waitFor;
import static com.galtelio.edu.zxapp.account.Screens.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.galtelio.edu.app.AppManager;
import com.galtelio.edu.commons.digest.Md5Utils;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.StandIns;
import com.galtelio.edu.zxapp.TestSession;
import com.galtelio.edu.zxapp.android.activity.AppMainActivity;
import com.galtelio.edu.zxapp.android.activity.JoinClassActivity;
import com.galtelio.edu.zxapp.android.activity.LoginActivity;
import com.galtelio.edu.zxapp.android.activity.MyCenterActivity;
import com.galtelio.edu.zxapp.android.activity.RecoverPassWordActivity;
import com.galtelio.edu.zxapp.android.activity.RegisterActivity;
import com.galtelio.edu.zxapp.android.activity.RegisterNicknameActivity;
import com.galtelio.edu.zxapp.android.activity.RegisterSuccessActivity;
import com.galtelio.edu.zxapp.android.activity.ResetPasswordActivity;
import com.galtelio.edu.zxapp.android.activity.SettingActivity;
import com.galtelio.edu.zxapp.commons.ObjectCache;
import com.galtelio.edu.zxapp.util.FlagChecker;
import com.galtelio.edu.zxapp.util.UserSession;
import com.galtelio.edu.zxapp.util.VersionUpdatePrefs;
import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;

import cn.jpush.android.api.JPushInterface;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, register, recover a password, log out: each from its start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        AppManager.getInstance().remove(2); // no pen left connected by an earlier test
        standIns = StandIns.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        settle(); // a task left waiting on the server would hold AsyncTask's queue for the next tests
        standIns.stop();
    }

    /** As InitActivity opens it: no extras. */
    private static LoginActivity loginScreen() {
        return start(LoginActivity.class);
    }

    /**
     * Fills both login fields and taps the button; the caller then checks the outcome.
     */
    private static void logIn(LoginActivity login, String name, String password) {
        type(login, R.id.login_name_txt, name);
        type(login, R.id.login_pass_txt, password);
        click(login, R.id.login_btn);
    }

    @Test
    public void logIn() throws Exception {
        LoginActivity login = loginScreen();
        logIn(login, "zhangsan", "zs123456");

        // After a successful login the main screen is started and the login screen finishes. Seed
        // student s1001 in class c101 is stored with its one pen serial, and the name and MD5
        // password are saved in the preferences.
        assertEquals(AppMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("s1001", UserSession.getLoginInfo().getStudentId());
        assertEquals("c101", UserSession.getLoginInfo().getClassId());
        assertEquals("c101", UserSession.getStudentInfo().getClassInfo().getClassId());
        assertArrayEquals(new String[] {"9C7BD2A00001"}, UserSession.getPenSerialNumbers());
        assertEquals("zhangsan", VersionUpdatePrefs.getStringOr(app(), "loginName", ""));
        assertEquals(Md5Utils.md5("zs123456"), VersionUpdatePrefs.getStringOr(app(), "loginPass", ""));
    }

    @Test
    public void registerThenJoinAClass() throws Exception {
        String mobile = "13900000009";
        LoginActivity login = loginScreen();
        click(login, R.id.register_btn);
        RegisterActivity register = start(nextStarted(), RegisterActivity.class);
        type(register, R.id.validate_code_txt, askCode(register, standIns.server, mobile));
        type(register, R.id.user_pass_txt, "ww123456");
        type(register, R.id.user_verify_pass_txt, "ww123456");
        barRight(register);

        RegisterNicknameActivity nickname = start(nextStarted(), RegisterNicknameActivity.class);
        type(nickname, R.id.new_nick_name_txt, "小王");
        click(nickname, R.id.woman_btn);
        barRight(nickname);

        RegisterSuccessActivity success = start(nextStarted(), RegisterSuccessActivity.class);
        // The server's account for the mobile holds the nickname, the sex chosen by woman_btn and
        // the MD5 password. The same studentId was stored as the logged-in student.
        JsonObject account = standIns.server.state().account(mobile);
        assertEquals("小王", account.get("userName").getAsString());
        assertEquals("女", account.get("sex").getAsString());
        assertEquals(Md5Utils.md5("ww123456"), account.get("password").getAsString());
        assertEquals(account.get("studentId").getAsString(), UserSession.getLoginInfo().getStudentId());
        // FINISH_ALL closed the screens of the registration, the login screen below included
        assertTrue(login.isFinishing() && register.isFinishing() && nickname.isFinishing());

        click(success, R.id.join_class_btn);
        Intent next = nextStarted();
        assertEquals(2, next.getIntExtra("resultType", 0));
        JoinClassActivity join = start(next, JoinClassActivity.class);
        type(join, R.id.class_code_txt, "C8102");
        click(join, R.id.join_btn);
        assertEquals(AppMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The class code C8102 moves the account into class c102 on the server.
        assertEquals("c102", standIns.server.state().account(mobile).get("classId").getAsString());
    }

    @Test
    public void recoverPasswordThenTheNewOneWorksAndTheOldOneNot() throws Exception {
        String mobile = "13800000001";
        click(loginScreen(), R.id.recover_pass_btn);
        RecoverPassWordActivity recover = start(nextStarted(), RecoverPassWordActivity.class);
        type(recover, R.id.validate_code_txt, askCode(recover, standIns.server, mobile));
        barRight(recover);

        ResetPasswordActivity reset = start(nextStarted(), ResetPasswordActivity.class);
        type(reset, R.id.password_input, "new654321");
        type(reset, R.id.confirm_password_input, "new654321");
        barRight(reset);
        Intent next = nextStarted();
        // Masking keeps just the two flags, so that other flags on the intent cannot affect the
        // check that the login screen starts a fresh task.
        assertEquals("密码已重置", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));

        LoginActivity login = start(next, LoginActivity.class);
        logIn(login, "zhangsan", "zs123456");
        // The server now refuses the old password, while the new one leads to the main screen.
        waitForToast("密码错误");
        logIn(login, "zhangsan", "new654321");
        assertEquals(AppMainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void logOutFromMyCenterWithAPenConnected() throws Exception {
        // Logs in without the login screen, so the test starts from the main screen with a stored
        // session.
        TestSession.logIn("zhangsan", "zs123456");
        AppMainActivity main = start(AppMainActivity.class);
        main.onRightIconClick();
        MyCenterActivity center = start(nextStarted(), MyCenterActivity.class);
        // the pen connects as NsActivity.requestConnect asks it to; the main screen keeps its address (key 4)
        app().sendBroadcast(new Intent("NSPenBroadcastRecevie.NsRequest").putExtra("action_request", 1)
                .putExtra("macAddress", "9C:7B:D2:A0:00:01"));
        // Waits until the connect broadcast has been handled and the flag is set, and only then
        // logs out.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FlagChecker.isFlagSet();
            }
        });
        assertEquals("9C7BD2A00001", AppManager.getInstance().get(4));
        signedIn();
        click(center, R.id.logout_btn);
        // Logging out from My Center asks for confirmation, whereas the setting screen in
        // logOutFromSetting logs out without a dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertLoggedOut(main, center);
        assertFalse(FlagChecker.isFlagSet());
    }

    @Test
    public void logOutFromSetting() throws Exception {
        TestSession.logIn("lisi", "ls123456");
        AppMainActivity main = start(AppMainActivity.class);
        // A RoboMenuItem carrying the settings id takes the place of tapping the menu entry.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        SettingActivity setting = start(nextStarted(), SettingActivity.class);
        signedIn();
        click(setting, R.id.logout_btn);
        assertLoggedOut(main, setting);
    }

    /** Once the screens have loaded: the account type is kept in memory (key 9), push is on. */
    private static void signedIn() throws InterruptedException {
        settle();
        assertEquals(UserSession.getLoginInfo().getAccountType(), UserSession.getAccountType());
        assertFalse(JPushInterface.isPushStopped(app()));
        // Clearing the recorded events means the sign-off event found later can only come from the
        // logout itself.
        MobclickAgent.EVENTS.clear();
    }

    private static void assertLoggedOut(Activity... screens) throws InterruptedException {
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // One more idle so that the screens' finishing has been processed before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity screen : screens) {
            assertTrue(screen.getClass().getSimpleName() + " still open", screen.isFinishing());
        }
        // Logging out must clear ObjectCache keys 1, 5 and 7 and AppManager keys 4 and 9. It must
        // also stop push and record the sign-off event.
        for (int key : new int[] {1, 5, 7}) {
            assertNull("ObjectCache key " + key, ObjectCache.getInstance().get(key));
        }
        assertFalse(AppManager.getInstance().contains(4));
        assertFalse(AppManager.getInstance().contains(9));
        assertTrue(JPushInterface.isPushStopped(app()));
        assertTrue(MobclickAgent.EVENTS.contains("onProfileSignOff"));
    }
}
