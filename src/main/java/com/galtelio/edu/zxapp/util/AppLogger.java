/*
 * Sends every message both to logcat under the tag "zxapp" and to a log4j logger. configure points
 * that logger at a rolling file on external storage. The error methods also put the logged-in user
 * in front of the text and report the error through MobclickAgent.
 */
package com.galtelio.edu.zxapp.util;

import android.os.Environment;
import android.util.Log;

import com.galtelio.edu.zxapp.android.ZxApplication;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.umeng.analytics.MobclickAgent;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import java.io.File;
import java.io.IOException;

public class AppLogger {
	private static Logger logger = Logger.getLogger("AppRequestUtils");

	/**
	 * 配置日志，写到SD卡
	 */
	public static void configure() {
		// Date, level padded to five characters, the last two parts of the logger name, the line
		// number, then the message.
		String pattern = "%d %-5p [%c{2}]-[%L] %m%n";
		PatternLayout layout = new PatternLayout(pattern);

		RollingFileAppender rfa;
		try {
			String fileName = Environment.getExternalStorageDirectory() + File.separator + "zxapp" + File.separator + "logs" + File.separator + "app.txt";
			rfa = new RollingFileAppender(layout, fileName);
		} catch (IOException e) {
			throw new RuntimeException("Exception configuring log system", e);
		}
		// Keeps up to five rolled files of 5242880 bytes (5 × 1024 × 1024) each, in addition to
		// the current file.
		rfa.setMaxBackupIndex(5);
		rfa.setMaximumFileSize(5242880L); // 5M
		rfa.setImmediateFlush(true);

		// Clearing the old appenders first means that calling configure twice does not write every
		// line twice.
		logger.removeAllAppenders();
		logger.addAppender(rfa);
	}

	/**
	 * 信息
	 */
	public static void info(String text) {
		Log.i("zxapp",text);
		logger.info(text);
	}

	public static void info(String text, Exception ex) {
		Log.i("zxapp",text,ex);
		logger.info(text, ex);
	}

	/**
	 * 调试
	 */
	public static void debug(String text) {
		Log.d("zxapp",text);
		logger.debug(text);
	}

	public static void debug(String text, Exception ex) {
		Log.d("zxapp",text,ex);
		logger.debug(text, ex);
	}

	/**
	 * 警告
	 */
	public static void warn(String text) {
		Log.w("zxapp",text);
		logger.warn(text);
	}

	public static void warn(String text, Exception ex) {
		Log.w("zxapp",text,ex);
		logger.warn(text, ex);
	}

	/**
	 * 错误
	 */
	public static void error(String text) {
		String fullText = prefixWithUser(text);
		Log.e("zxapp",fullText);
		logger.error(fullText);
        try {
            MobclickAgent.reportError(ZxApplication.getInstance(), fullText);
		} catch (Exception e) {
            // warn never reports through MobclickAgent, so a failed report cannot loop back into
            // error.
            AppLogger.warn("上传友盟失败", e);
        }
	}

	public static void error(String text, Exception ex) {
		String fullText = prefixWithUser(text);
		Log.e("zxapp",fullText,ex);
		logger.error(fullText, ex);
        try {
            // This form reports the exception object, not fullText, so the user prefix reaches
            // only logcat and the file.
            MobclickAgent.reportError(ZxApplication.getInstance(), ex);
        } catch (Exception e) {
            AppLogger.warn("上传友盟失败", e);
        }
	}
	
	/**
	 * 附加上当前登录用户信息
	 */
	public static String prefixWithUser(String text){
		// A student id of 42 with login "li" gives "[42:li]\n" followed by the text; when nobody
		// is logged in, the text is returned unchanged.
		LoginInfo loginInfo = UserSession.getLoginInfo();
		if(loginInfo!=null){
			StringBuffer buf = new StringBuffer();
			buf.append("[").append(loginInfo.getStudentId()).append(":").append(loginInfo.getLoginName()).append("]\n");
			buf.append(text);
			return buf.toString();
		}
		return text;
	}
}
