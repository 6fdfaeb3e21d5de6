/*
 * Logs in on a background thread with the name, the password and the device info. For student
 * accounts it fills in the student id, fetches the student and class info and the pen serial
 * numbers, and stores them in UserSession before returning the LoginInfo. Subclasses handle the
 * outcome in onSuccess and onError.
 */
package com.galtelio.edu.zxapp.android.activity.segments.login;

import android.content.Context;

import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.zxapp.api.AccountApi;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.DeviceUtils;
import com.galtelio.edu.zxapp.util.UserSession;

/**
 * 登录逻辑
 */
public abstract class LoginTask extends HttpAsyncTask<String, Void, LoginInfo> {
    private Context context;
    private AccountApi loginApi;
    private ResultApi studentApi;
    
    public LoginTask(AccountApi loginApi, ResultApi studentApi, Context context) {
        super();
        this.loginApi = loginApi;
        this.studentApi = studentApi;
        this.context = context;
    }

    @Override
    protected LoginInfo runInBackground(final String ... params) throws Exception {
        try {
            //登录成功并返回通行证、令牌等信息
            LoginInfo loginInfo = loginApi.login(params[0], params[1], DeviceUtils.getDeviceInfo(context));
            // A null result or a non-student account is returned as is, with no session updates.
            if(loginInfo != null && ("student".equals(loginInfo.getAccountType()) || "studentc".equals(loginInfo.getAccountType()))){
                if (loginInfo.getUserInfos() != null && loginInfo.getUserInfos().size() > 0) {
                	// The first entry of the user infos takes precedence; the account id is used
                	// only when that list is null or empty.
                	loginInfo.setStudentId(loginInfo.getUserInfos().get(0).getAccountId());
                } else {
                    loginInfo.setStudentId(loginInfo.getAccountId());
                }
                // 再调用获取班级信息
                StudentInfo studentInfo = studentApi.getStudentInfo(loginInfo.getAccess_token(), loginInfo.getStudentId());
                // Without class info, the class id stays unset and the session student info is not
                // replaced.
                if (studentInfo != null && studentInfo.getClassInfo() != null) {
                	loginInfo.setClassId(studentInfo.getClassInfo().getClassId());
                	UserSession.setStudentInfo(studentInfo);
                }
                UserSession.setPenSerialNumbers(studentApi.getPenSerialNumbers(loginInfo.getAccess_token(), loginInfo.getStudentId()));
                // The login info is stored last, after the student info and pen serial numbers.
                UserSession.setLoginInfo(loginInfo);
            }
            return loginInfo;
        } catch (RequestException e) {
            // Logs the response body, then rethrows so the task's error path receives the
            // exception.
            AppLogger.error(e.getResponse().getBody(), e);
            throw e;
        } catch (Exception e) {
            AppLogger.error("err", e);
        	throw e;
        }
    }
    
	@Override
	abstract protected void onSuccess(LoginInfo result);

	@Override
	abstract protected void onError(HttpResponse<LoginInfo> response, Exception throwable);
		
}
