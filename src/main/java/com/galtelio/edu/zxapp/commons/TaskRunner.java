package com.galtelio.edu.zxapp.commons;

import com.galtelio.edu.zxapp.api.DeviceApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.util.AsyncTaskUtils;

/**
 * Runs device verification and device reporting as background HTTP tasks and reports results
 * through a Callback. At most one task of each kind is kept.
 */
public class TaskRunner {

	private DeviceApi service;

	private VerifyTask verifyTask;
	private UploadTask uploadTask;

	/**
	 * Default that ignores results, so tasks can report even when setCallback was never called.
	 */
	private Callback callback = new NoOpCallback();
	
	public interface Callback {
		void onVerifySuccess();
		void onVerifyFailure(Exception e);
		void onUploadSuccess();
		void onUploadFailure(Exception e);
	}

	public TaskRunner(DeviceApi service) {
		this.service = service;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void verify(String loginId, String password) {
		// The previous verify task is cancelled before a new one replaces it.
		AsyncTaskUtils.cancelTask(verifyTask);
		verifyTask = new VerifyTask();
		verifyTask.execute(loginId, password);
	}

	public void upload(String loginId, String userId, String androidId) {
		AsyncTaskUtils.cancelTask(uploadTask);
		uploadTask = new UploadTask();
		uploadTask.execute(loginId, userId, androidId);
	}

	/**
	 * Cancels both tasks and drops the references. A later verify or upload starts a fresh task.
	 */
	public void cancel() {
		AsyncTaskUtils.cancelTask(verifyTask);
		AsyncTaskUtils.cancelTask(uploadTask);
		verifyTask = null;
		uploadTask = null;
	}


	class NoOpCallback implements Callback {
		@Override
		public void onVerifySuccess() { }

		@Override
		public void onVerifyFailure(Exception e) { }
		
		@Override
		public void onUploadSuccess() { }

		@Override
		public void onUploadFailure(Exception e) {
		}
	}

	class VerifyTask extends HttpAsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean runInBackground(String... params) throws Exception {
			// Parameters arrive in the order verify passes them: loginId, then password.
			String loginId = params[0];
			String password = params[1];
			return service.sendVerifyCode(loginId, "app", password);
		}

		@Override
		protected void onSuccess(Boolean result) {
			// A false answer is reported as a failure carrying a generic exception.
			if (result)
				callback.onVerifySuccess();
			else
				callback.onVerifyFailure(new Exception("result is false"));
		}

		@Override
		protected void onError(HttpResponse<Boolean> response, Exception ex) {
			callback.onVerifyFailure(ex);
		}
	}
	
	
	class UploadTask extends HttpAsyncTask<String, Void, Void> {

		@Override
		protected Void runInBackground(String... params) throws Exception {
			String loginId = params[0];
			String userId = params[1];
			String androidId = params[2];
			service.validateVerifyCode(loginId, "app", userId, androidId);
			return null;
		}

		@Override
		protected void onSuccess(Void result) {
			callback.onUploadSuccess();
		}

		@Override
		protected void onError(HttpResponse<Void> response, Exception ex) {
			callback.onUploadFailure(ex);
		}
	}
}
