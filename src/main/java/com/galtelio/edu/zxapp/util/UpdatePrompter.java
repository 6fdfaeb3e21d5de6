/*
 * Shows an update dialog built from UpdateValidateInfo. On confirm, it installs an already
 * downloaded package or starts a download through ApkDownloader. The forced flag only selects the
 * negative button label (exit or cancel text) and is passed to onUpdateStarted. Subclasses
 * override the two empty hooks to react to the dialog's outcome.
 */
package com.galtelio.edu.zxapp.util;

import android.app.Activity;
import android.content.DialogInterface;

import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.model.UpdateValidateInfo;

public class UpdatePrompter {
	private Activity activity;

	private ApkDownloader downloader;
	private UpdateValidateInfo updateInfo;
	private String exitText;
	private String cancelText;

	public UpdatePrompter(Activity activity, UpdateValidateInfo updateInfo) {
		this.activity = activity;
		this.updateInfo = updateInfo;
		downloader = createDownloader(updateInfo);
		// Default labels can be replaced through the setters before a show call, since the label
		// is read only when the dialog is built.
		exitText = "退出";
		cancelText = "取消";
	}

	public void showOptionalUpdate() {
		showUpdateDialog(false);
	}

	public void showForcedUpdate() {
		showUpdateDialog(true);
	}

	private void showUpdateDialog(final boolean forced) {
		String msg = "有新版本了！" + "版本号" + updateInfo.getAppVersion() + "   \n更新内容" + updateInfo.getDesc();
		AlertHelper.showLabeledConfirm(activity, msg, "立即更新", forced ? getExitText() : getCancelText(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A fresh downloader per click means the downloaded and running checks
						// reflect the state at click time.
						ApkDownloader downloader = createDownloader(updateInfo);
						if (downloader.isDownloaded()) {
							downloader.install();
							onUpdateFinished();
						} else if (!downloader.isRunning()) {
							if (downloader.startDownload()) {
								onUpdateStarted(forced);
							} else {
								// A download that fails to start ends the flow without calling
								// onUpdateStarted.
								onUpdateFinished();
							}
						}
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onUpdateFinished();
					}
				});
	}

	protected void onUpdateStarted(boolean forcedUpdate) {
	}

	protected void onUpdateFinished() {
	}

	private ApkDownloader createDownloader(UpdateValidateInfo updateInfo) {
		String currentVersion = NetworkUtils.getPackageInfo(activity).versionName;
		String newVersion = updateInfo.getAppVersion();
		int versionCode = updateInfo.getAppCode();
		// The current time in milliseconds is appended as a query value, so each downloader gets a
		// distinct URL.
		String url = "http://test.upgrade.example/down/android/zxyxapp.apk" + "?time=" + System.currentTimeMillis();
		String title = "准星云学";
		String desc = "正在下载更新包,请耐心等待下载完成.";
		return new ApkDownloader(activity, url, title, desc, currentVersion, newVersion, versionCode);
	}

	public String getExitText() {
		return exitText;
	}

	public void setExitText(String exitText) {
		this.exitText = exitText;
	}

	public String getCancelText() {
		return cancelText;
	}

	public void setCancelText(String cancelText) {
		this.cancelText = cancelText;
	}

	/**
	 * Returns the instance built in the constructor, not the one created on a confirm click.
	 */
	public ApkDownloader getDownloader() {
		return downloader;
	}

}
