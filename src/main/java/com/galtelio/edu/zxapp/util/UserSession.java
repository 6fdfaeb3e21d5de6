/*
 * Keeps the logged-in user's data in ObjectCache under fixed keys: 1 for login info, 5 for pen
 * serial numbers and 7 for student info. The getters return null when nothing is stored. The
 * account type is cached separately in AppManager under key 9.
 */
package com.galtelio.edu.zxapp.util;

import cn.jpush.android.api.JPushInterface;

import com.galtelio.edu.app.AppManager;
import com.galtelio.edu.zxapp.android.ZxApplication;
import com.galtelio.edu.zxapp.commons.ObjectCache;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;

public class UserSession {
	public static void setLoginInfo(LoginInfo loginInfo) {
		ObjectCache.getInstance().put(1, loginInfo);
	}

	public static LoginInfo getLoginInfo() {
		return (LoginInfo) ObjectCache.getInstance().get(1);
	}

	public static void setStudentInfo(StudentInfo studentInfo) {
		ObjectCache.getInstance().put(7, studentInfo);
	}

	public static StudentInfo getStudentInfo() {
		return (StudentInfo) ObjectCache.getInstance().get(7);
	}

	public static void setPenSerialNumbers(String[] serialNumbers) {
		ObjectCache.getInstance().put(5, serialNumbers);
	}

	public static String[] getPenSerialNumbers() {
		return (String[]) ObjectCache.getInstance().get(5);
	}

	/**
	 * Removes only the login info; pen serial numbers and student info stay cached.
	 */
	public static void clearLoginInfo() {
		ObjectCache.getInstance().remove(1);
	}

	/**
	 * Stops push messages before it clears the three cached entries; AppManager key 9 is not
	 * touched.
	 */
	public static void logout() {
		JPushInterface.stopPush(ZxApplication.getInstance());
		ObjectCache.getInstance().remove(1);//用户信息
		ObjectCache.getInstance().remove(5);//笔序列号
		ObjectCache.getInstance().remove(7);//学生info
	}

	/**
	 * The first call with a logged-in user copies the account type into AppManager; later calls
	 * return that copy without reading the login info again. With no login info, the method
	 * returns null and caches nothing.
	 */
	public synchronized static String getAccountType() {
		String accountType = null;
		if (AppManager.getInstance().contains(9)) {

			accountType = (String) AppManager.getInstance().get(9);
		} else {
			LoginInfo loginInfo = getLoginInfo();
			if(loginInfo==null){
				return null;
			}
			accountType = loginInfo.getAccountType();
			AppManager.getInstance().put(9, accountType);
		}
		return accountType;
	}

	public static boolean isStudentClient(){
		return "studentc".equals(getAccountType());
	}
}
