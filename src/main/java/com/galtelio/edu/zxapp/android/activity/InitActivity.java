/*
 * Checks for an app update at startup, then moves on to the main or login screen. onCreate either
 * skips the check or starts UpdateChecker, whose three callbacks decide the path. No update goes
 * to openNextScreen, a failed check offers retry or exit, and an available update shows a progress
 * dialog and an update prompt. While the download runs, DownloadProgressObserver turns download
 * changes into a percentage on the dialog and calls install at 100 percent. The update prompter,
 * progress dialog and observer are fields shared between these callbacks and onDestroy.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import cn.jpush.android.api.JPushInterface;

import com.analytics.agent.AnalyticsAgent;
import com.galtelio.edu.app.AppManager;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.receive.NetworkStateRecevie;
import com.galtelio.edu.zxapp.android.util.LogUploader;
import com.galtelio.edu.zxapp.model.UpdateValidateInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.NetworkUtils;
import com.galtelio.edu.zxapp.util.UpdateChecker;
import com.galtelio.edu.zxapp.util.UpdatePrompter;
import com.galtelio.edu.zxapp.util.UserSession;
import com.galtelio.edu.zxapp.util.WakeLockHelper;

import java.util.Arrays;

public class InitActivity extends Activity implements UpdateChecker.UpdateCallback {

	private WakeLockHelper wakeLock = WakeLockHelper.create();

	private UpdateChecker updateChecker;
	private UpdatePrompter updateDialog;
	private DownloadProgressObserver downloadObserver;
	private ProgressDialog progressDialog;

	/** 系统下载文档的Uri */
	public static final Uri downloadsUri = Uri.parse("content://downloads/my_downloads");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUploader.collectLogs();
		
		setContentView(R.layout.activity_init);
		AnalyticsAgent.setEnabled(true);
		NetworkStateRecevie.register(this);
		
		if (NetworkUtils.shouldSkipUpdateCheck()) {
			openNextScreen();
		} else {
			updateChecker = new UpdateChecker(this, this);
			updateChecker.check();
		}
	}

	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle("正在更新");
		progressDialog.setMax(100);
		progressDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		// Each acquire here is paired with a release in onPause.
		wakeLock.acquire(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		wakeLock.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key presses are swallowed, so the user cannot leave this screen with the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showUpdateDialog(final UpdateValidateInfo validateInfo) {
		int version = NetworkUtils.getPackageInfo(this).versionCode;
		// belowMinVersion is true when the installed versionCode is below the required minimum. Only
		// when it is false does onUpdateStarted go on to the next screen.
		final boolean belowMinVersion = isBelowMinVersion(version, validateInfo.getRequiredMinCode());
		updateDialog = new UpdatePrompter(this, validateInfo) {
			@Override
			protected void onUpdateStarted(boolean requiredUpdate) {
				if (!belowMinVersion) openNextScreen();
			}

			@Override
			protected void onUpdateFinished() {
				finish();
			}
		};
		// The cancel and exit buttons of the prompt are given the same label.
		updateDialog.setCancelText("取消");
		updateDialog.setExitText("取消");
		updateDialog.showForcedUpdate();
	}

	private boolean isBelowMinVersion(int version, int requiredMinVersion) {
		return version < requiredMinVersion;
	}

	private void openNextScreen() {
		// The switch is posted 500 ms later through a Handler. The login info in the session
		// chooses the main screen or the login screen, and this screen then finishes.
		new Handler() {
			public void handleMessage(Message msg) {
				Intent intent = new Intent();
				if (UserSession.getLoginInfo() != null) {
					intent.setClass(InitActivity.this, AppMainActivity.class);
				} else {
					intent.setClass(InitActivity.this, LoginActivity.class);
				}
				startActivity(intent);
				finish();
			}
		}.sendEmptyMessageDelayed(1, 500);
	}

	@Override
	public void onUpdateAvailable(final UpdateValidateInfo updateInfo) {
		// Watches the downloads URI and its descendants, so each download change triggers a
		// progress query on the main thread, which owns the dialog. The observer is unregistered in onDestroy.
		downloadObserver = new DownloadProgressObserver(new Handler());
		getContentResolver().registerContentObserver(downloadsUri, true, downloadObserver);

		// The null check keeps a second update callback from opening another dialog.
		if (progressDialog == null) {
			showProgressDialog();
		}

		showUpdateDialog(updateInfo);
		// Records 1 under key 3 in AppManager; onNoUpdate records 0 under the same key.
		AppManager.getInstance().put(3, 1);
	}

	@Override
	public void onNoUpdate(UpdateValidateInfo updateInfo) {
		AppManager.getInstance().put(3, 0);
		openNextScreen();
	}

	@Override
	public void onCheckFailed(Exception e) {
		// Both branches offer the same retry and exit choices and differ only in the message.
		// Retry runs updateChecker.check again, which again ends in one of the three callbacks.
		if (NetworkUtils.isNetworkUnavailable()) {
			AlertHelper.showLabeledConfirm(this, "没有检查到可用网络，请打开网络后再使用客户端！", "重试", "退出",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateChecker.check();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		} else {
			AlertHelper.showLabeledConfirm(this, "连接失败，请重试或退出！", "重试", "退出",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateChecker.check();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The observer exists only if an update was offered, so it is unregistered only then.
		if(downloadObserver != null) {
			getContentResolver().unregisterContentObserver(downloadObserver);
		}
		// A dialog that is still showing is dismissed so it does not outlive its activity.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	class DownloadProgressObserver extends ContentObserver {

		public DownloadProgressObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Element 0 is used as the bytes so far and element 1 as the total; a null array or a
			// zero total ends the call without touching the dialog.
			int[] bytesAndStatus = updateDialog.getDownloader().getProgress();
			if(bytesAndStatus == null || bytesAndStatus[1] == 0) {
				AppLogger.warn("返回下载进度为null");
				return;
			}
			// The 1.0F factor makes the division floating point; with 512 of 2048 bytes this gives
			// 25, where integer division would give 0.
			int progress = (int) (1.0F * bytesAndStatus[0] / bytesAndStatus[1] * 100.0F);
			progressDialog.setProgress(progress);
			progressDialog.setMessage(progress + "%");
			// Reaching 100 calls install on the downloader and closes this screen.
			if(progress == 100) {
				updateDialog.getDownloader().install();
				finish();
			}
			AppLogger.info(Arrays.toString(bytesAndStatus) + " " + progress);
		}

	}
}
