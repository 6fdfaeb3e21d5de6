/*
 * Checks that the account screens refuse bad input without leaving state behind, and that the SMS
 * button keeps its 60-second wait. Local checks show up as field errors with no new dialog. Server
 * refusals show up as toasts or an alert, with no next screen, nothing kept in the session or
 * preferences and the server's account unchanged. The wait test moves the main looper's clock on
 * one second at a time and reads the button label.
 */
package com.galtelio.edu.zxapp.account;

import static com.galtelio.edu.zxapp.account.Screens.app;
import static com.galtelio.edu.zxapp.account.Screens.askCode;
import static com.galtelio.edu.zxapp.account.Screens.barRight;
import static com.galtelio.edu.zxapp.account.Screens.click;
import static com.galtelio.edu.zxapp.account.Screens.error;
import static com.galtelio.edu.zxapp.account.Screens.settle;
import static com.galtelio.edu.zxapp.account.Screens.start;
import static com.galtelio.edu.zxapp.account.Screens.type;
import static com.galtelio.edu.zxapp.account.Screens.waitFor;
import static com.galtelio.edu.zxapp.account.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.galtelio.edu.commons.digest.Md5Utils;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.StandIns;
import com.galtelio.edu.zxapp.android.activity.LoginActivity;
import com.galtelio.edu.zxapp.android.activity.RecoverPassWordActivity;
import com.galtelio.edu.zxapp.android.activity.RegisterActivity;
import com.galtelio.edu.zxapp.android.activity.RegisterNicknameActivity;
import com.galtelio.edu.zxapp.android.activity.ResetPasswordActivity;
import com.galtelio.edu.zxapp.util.UserSession;
import com.galtelio.edu.zxapp.util.VersionUpdatePrefs;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The refusals of the account screens, and the wait before a new SMS code. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        settle(); // a task left waiting on the server would hold AsyncTask's queue for the next tests
        standIns.stop();
    }

    @Test
    public void loginRefusals() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // empty fields: refused on the field, before any call (the progress dialog goes up with the call)
        click(login, R.id.login_btn);
        assertEquals("请输入帐号", error(login, R.id.login_name_txt).toString());
        type(login, R.id.login_name_txt, "zhangsan");
        click(login, R.id.login_btn);
        assertEquals("请输入密码", error(login, R.id.login_pass_txt).toString());
        assertNull(ShadowDialog.getLatestDialog());

        // a wrong password: the server's refusal in the user's words
        type(login, R.id.login_pass_txt, "zs000000");
        click(login, R.id.login_btn);
        waitForToast("密码错误");

        // a teacher's account: refused with a word, nothing kept
        type(login, R.id.login_name_txt, "wanglaoshi");
        type(login, R.id.login_pass_txt, "wl123456");
        click(login, R.id.login_btn);
        // While the call runs, the progress dialog is the latest alert. Waiting until something
        // else replaces it yields the refusal alert.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("只有学生帐号可以登录", shadowOf(alert).getMessage().toString());
        assertNull(UserSession.getLoginInfo());
        // getStringOr returning the empty fallback means the login name was never saved.
        assertEquals("", VersionUpdatePrefs.getStringOr(app(), "loginName", ""));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registrationRefusals() throws Exception {
        String mobile = "13900000009";
        RegisterActivity register = start(RegisterActivity.class);
        String code = askCode(register, standIns.server, mobile);
        type(register, R.id.validate_code_txt, code);
        type(register, R.id.user_pass_txt, "ww123456");
        type(register, R.id.user_verify_pass_txt, "ww123457");
        barRight(register);
        assertEquals("两次密码不一致，请重新输入", error(register, R.id.user_verify_pass_txt).toString());
        // The latest dialog is not showing, so the mismatch was caught on the screen without
        // starting a request.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        type(register, R.id.user_verify_pass_txt, "ww123456");
        // With the passwords now matching, a wrong code reaches the code check and is refused with
        // a toast.
        type(register, R.id.validate_code_txt, wrong(code));
        barRight(register);
        waitForToast("验证码输入错误，请重新输入");
        assertNull(shadowOf(app()).getNextStartedActivity());

        // the server refuses the registration itself (a code it never sent): no success shown, nobody logged in
        Intent refused = new Intent(app(), RegisterNicknameActivity.class).putExtra("mobile", mobile)
                .putExtra("password", "ww123456").putExtra("confirmPassword", "ww123456").putExtra("verifyCode", wrong(code));
        // The nickname screen is opened directly with the extras the registration screen would
        // pass on, so that only the server can refuse it.
        barRight(start(refused, RegisterNicknameActivity.class));
        waitForToast("注册失败");
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(standIns.server.state().account(mobile));
        assertNull(UserSession.getLoginInfo());
    }

    @Test
    public void recoveryRefusals() throws Exception {
        String mobile = "13800000001";
        RecoverPassWordActivity recover = start(RecoverPassWordActivity.class);
        String code = askCode(recover, standIns.server, mobile);
        type(recover, R.id.validate_code_txt, wrong(code));
        barRight(recover);
        waitForToast("验证码输入错误，请重新输入");
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The reset screen is opened with a code the server never sent, so once the local password
        // check passes only the server can refuse it.
        Intent resetIntent = new Intent(app(), ResetPasswordActivity.class).putExtra("mobile", mobile).putExtra("verifyCode", wrong(code));
        ResetPasswordActivity reset = start(resetIntent, ResetPasswordActivity.class);
        type(reset, R.id.password_input, "new654321");
        type(reset, R.id.confirm_password_input, "new654322");
        barRight(reset);
        assertEquals("两次密码不一致，请重新输入", error(reset, R.id.confirm_password_input).toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        type(reset, R.id.confirm_password_input, "new654321");
        barRight(reset);
        waitForToast("重置密码失败");
        assertNull(shadowOf(app()).getNextStartedActivity());
        // The account still holds the MD5 of the original password.
        assertEquals(Md5Utils.md5("zs123456"), standIns.server.state().account(mobile).get("password").getAsString());
    }

    @Test
    public void aNewSmsCodeOnlyAfterSixtySeconds() throws Exception {
        check60SecondWait(start(RegisterActivity.class), "13900000009");
        check60SecondWait(start(RecoverPassWordActivity.class), "13800000001");
    }

    /**
     * Asks for a code on one screen and then steps through the countdown. The label shows 60 at
     * once, 59 after one second and 1 after 59 seconds, and a tap at 1 sends nothing. One more
     * second resets the label, enables the button and allows a new code.
     */
    private void check60SecondWait(AppCompatActivity screen, String mobile) throws Exception {
        TextView send = (TextView) screen.findViewById(R.id.send_validate_code_btn);
        askCode(screen, standIns.server, mobile);
        assertEquals("60秒后重新发送", send.getText().toString());
        tick(1);
        assertEquals("59秒后重新发送", send.getText().toString());
        tick(58);
        assertEquals("1秒后重新发送", send.getText().toString());
        send.performClick();
        assertFalse("asked for a new code within 60 s", ShadowDialog.getLatestDialog().isShowing());
        tick(1);
        assertEquals("获取验证码", send.getText().toString());
        assertTrue(send.isEnabled());
        askCode(screen, standIns.server, mobile);
        assertEquals("60秒后重新发送", send.getText().toString());
    }

    /**
     * Advances the main looper's clock, which runs the countdown's per-second updates that are
     * due.
     */
    private static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Returns a six-digit code that always differs from the given one: 111111 when the code is
     * 000000, and 000000 otherwise.
     */
    private static String wrong(String code) {
        return code.equals("000000") ? "111111" : "000000";
    }
}
