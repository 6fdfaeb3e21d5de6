/*
 * logIn runs the app's LoginTask with new account and student services. It waits on the test
 * thread, idling the main looper, until the task reports that it has finished or 30 seconds pass.
 * It then returns the LoginInfo that the task stored in UserSession.
 */
package com.galtelio.edu.zxapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galtelio.edu.commons.digest.Md5Utils;
import com.galtelio.edu.zxapp.android.activity.segments.login.LoginTask;
import com.galtelio.edu.zxapp.api.remote.AccountServiceImpl;
import com.galtelio.edu.zxapp.api.remote.StudentServiceImpl;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.util.UserSession;

import org.robolectric.RuntimeEnvironment;

/** Logs a seed student in through the app's own LoginTask, so the session is stored as a login stores it. */
public final class TestSession {

    public static LoginInfo logIn(String loginName, String password) throws InterruptedException {
        LoginTask task = new LoginTask(new AccountServiceImpl(), new StudentServiceImpl(), RuntimeEnvironment.getApplication()) {
            // Success needs no action here: the task has already stored the session, and no screen
            // is opened.
            @Override
            protected void onSuccess(LoginInfo result) {
            }

            // A refused login becomes an AssertionError carrying the cause, so the calling test
            // fails rather than going on with no session.
            @Override
            protected void onError(HttpResponse<LoginInfo> response, Exception throwable) {
                throw new AssertionError("login failed", throwable);
            }
        };
        // The task is given the MD5 of the password, not the plain text.
        task.execute(loginName, Md5Utils.md5(password));
        long deadline = System.currentTimeMillis() + 30000;
        while (!task.isFinished() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Null if the 30 s ran out before the task finished.
        return UserSession.getLoginInfo();
    }
}
