/*
 * For student accounts only, saves the login name and an MD5 digest of the password in
 * VersionUpdatePrefs and sets the student id as the analytics user id, then reports whether the
 * account was a student.
 */
package com.galtelio.edu.zxapp.android.activity.segments.login;

import android.content.Context;

import com.analytics.agent.AnalyticsAgent;
import com.galtelio.edu.commons.digest.Md5Utils;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.util.VersionUpdatePrefs;

/**
 * 登录公共业务逻辑
 *
 */
public class LoginHelper {

    /**
     * <pre>
     * 保存学生的登录信息
     * 返回是否为学生
     * </pre>
     */
    public static boolean saveStudentLogin(String loginName, String loginPass, LoginInfo loginInfo, Context context) {
    	boolean isStudent = false;
    	// 只保留学生登录
    	if ("student".equals(loginInfo.getAccountType()) || "studentc".equals(loginInfo.getAccountType())) {
    		isStudent = true;
			VersionUpdatePrefs.putString(context, "loginName", loginName);
			// Only the digest is stored, never the raw password.
			VersionUpdatePrefs.putString(context, "loginPass", Md5Utils.md5(loginPass));
		
	        //记录学生ID
	        AnalyticsAgent.setUserId(loginInfo.getStudentId());
    	}
		return isStudent;
    }
}
