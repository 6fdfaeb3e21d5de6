/*
 * Checks for a newer app build off the UI thread and reports the outcome through a callback. check
 * starts an ErrorAwareTask whose background step asks the account service for update info. Its
 * post-execute step then compares the server's app code with the installed versionCode. A null
 * result, whether from a RequestException or a null reply, becomes onCheckFailed. A larger server
 * code gives onUpdateAvailable, and an equal or smaller one gives onNoUpdate. With a null
 * callback, every outcome is dropped silently.
 */
package com.galtelio.edu.zxapp.util;

import android.app.Activity;

import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.commons.lookup.ErrorAwareTask;
import com.galtelio.edu.zxapp.api.remote.AccountServiceImpl;
import com.galtelio.edu.zxapp.model.UpdateValidateInfo;

public class UpdateChecker {

	private Activity activity;

	private UpdateCallback callback;

	class VersionCheckTask extends ErrorAwareTask<Void, Void, UpdateValidateInfo> {

		@Override
		protected UpdateValidateInfo doInBackground(Void... params) {
			return fetchUpdateInfo(params);
		}

		@Override
		protected void onPostExecute(UpdateValidateInfo result) {
			handleResult(result);
		}

		protected UpdateValidateInfo fetchUpdateInfo(Void... params) {
			AccountServiceImpl accountService = new AccountServiceImpl();
			UpdateValidateInfo result = null;
			try {
				 result = accountService.checkUpdate();
			} catch (RequestException e) {
				// Error code 1 and the exception are recorded on the task so handleResult can hand
				// getException() to the failure callback; result stays null.
				setError(1, e);
				AppLogger.error("err", e);
			}
			return result;
		}

		protected void handleResult(UpdateValidateInfo result) {
			if (result == null) {
				notifyCheckFailed(getException());
			} else {
				int currentAppCode = NetworkUtils.getPackageInfo(activity).versionCode;
				// For example, installed 12 with server 13 reports an update, while installed 13
				// with server 13 reports none.
				if (currentAppCode < result.getAppCode()) {
					notifyUpdateAvailable(result);
				} else {
					notifyUpdateNotNeeded(result);
				}
			}
		}
	}

	public UpdateChecker(Activity activity, UpdateCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void check() {
		startCheck();
	}

	private void startCheck() {
		// Each call starts a new task, so repeated calls run independent checks that can each
		// invoke the callback.
		new VersionCheckTask().execute();
	}

	private void notifyUpdateAvailable(UpdateValidateInfo updateInfo) {
		if (callback != null) {
			callback.onUpdateAvailable(updateInfo);
		}
	}

	private void notifyUpdateNotNeeded(UpdateValidateInfo updateInfo) {
		if (callback != null) {
			callback.onNoUpdate(updateInfo);
		}
	}

	private void notifyCheckFailed(Exception e) {
		if (callback != null) {
			callback.onCheckFailed(e);
		}
	}

	public static interface UpdateCallback {
		void onUpdateAvailable(UpdateValidateInfo updateInfo);

		void onCheckFailed(Exception e);

		void onNoUpdate(UpdateValidateInfo updateInfo);
	}
}
