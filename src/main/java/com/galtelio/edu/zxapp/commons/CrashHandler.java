/*
 * Installs itself as the process-wide handler for uncaught exceptions once init has run. On a
 * crash it gathers the app version and every field of Build into an ordered map, then writes them
 * with the full cause chain to a timestamped log on external storage. Finally it passes the
 * wrapped exception to the handler that was installed before it, or kills the process if there was
 * none. The one eagerly created instance is shared through getInstance, and its info map is
 * reused, so a later crash overwrites earlier keys in place.
 */
package com.galtelio.edu.zxapp.commons;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.galtelio.edu.zxapp.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录错误报告.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Created when the class loads, so getInstance needs no locking, but nothing is registered
	 * until init is called.
	 */
	private static CrashHandler instance = new CrashHandler();

	private Thread.UncaughtExceptionHandler defaultHandler;

	private Context context;

	private Application application;

	/**
	 * Insertion order is kept, so a report lists DATE TIME first, then the version keys, then the
	 * Build fields in reflection order.
	 */
	private Map<String, String> infos = new LinkedHashMap<String, String>();

	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context, Application application) {
		this.application = application;
		this.context = context;
		// Saved before replacing it, so the crash can still reach the platform's own handling
		// afterwards.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		infos.put("DATE TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date()));
		// The original throwable becomes the cause of a new Exception whose message is AppLogger's
		// user prefix on an empty text, so both the log file and the forwarded trace carry that
		// prefix.
		Throwable t = new Exception(AppLogger.prefixWithUser(""), ex);
		handleException(t);
		// With no earlier handler, the process is killed here so it does not keep running after an
		// uncaught exception.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, t);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
	}

	private void handleException(Throwable t) {
		if (t == null) {
			return;
		}

		// Device info is gathered from the context stored by init, which therefore must run first.
		collectDeviceInfo(context);

		saveCrashLog(t);
	}
	
	public void collectDeviceInfo(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				// The literal text "null" is stored instead of a null value, so the report line
				// reads versionName=null.
				String versionName = (pi.versionName == null) ? "null" : pi.versionName;
				String versionCode = "" + pi.versionCode;
				infos.put("versionName", versionName);
				infos.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			AppLogger.error("an error occured when collect package info", e);
		}
		// Build's static fields are read by reflection with get(null); a field that throws, such
		// as one whose value is null, is logged and the loop continues with the next.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				infos.put(field.getName(), field.get(null).toString());
			} catch (Exception e) {
				AppLogger.error("an error occured when collect crash info", e);
			}
		}
	}

	/**
	 * Returns the log file name, or null only when an exception is caught; when storage is not
	 * mounted, the name is still returned but no file is written.
	 */
	private String saveCrashLog(Throwable t) {
		String fileName = null;
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : infos.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\n");
		}

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		t.printStackTrace(printWriter);
		Throwable cause = t.getCause();
		// After the top trace, each cause is printed again on its own, deepest last.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		sb.append(writer.toString());
		
		
		//写入文件
		try {
			long timestamp = System.currentTimeMillis();
			String time = dateFormat.format(new Date());
			// Names look like error-<yyyy-MM-dd-HH-mm-ss>-<millis>.log; the millisecond suffix
			// separates two crashes within the same second.
			fileName = "error-" + time + "-" + timestamp + ".log";
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zxapp/cache/crashs";
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(path + File.separator + fileName);
				try {
					// getBytes uses the platform default charset.
					fos.write(sb.toString().getBytes());
					fos.flush();
				} finally {
					fos.close();
				}
			}
		} catch (Exception e) {
			AppLogger.error("an error occured while writing file...", e);
			fileName = null;
		}
		
		return fileName;
	}

}
