/*
 * Runs two phone verification steps as background HTTP tasks against a DeviceApi: verify asks the
 * server to send a code, and upload checks the code the user entered. Each call cancels the
 * previous task of the same kind through AsyncTaskUtils before starting a new one, so only the
 * latest task of each kind is kept. Results reach the shared Callback, a no-op until setCallback
 * replaces it. cancel stops both tasks and drops their references.
 */
package com.galtelio.edu.zxapp.commons;

import com.galtelio.edu.zxapp.api.DeviceApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.util.AsyncTaskUtils;

public class TaskRunner {

	private DeviceApi service;

	private VerifyTask verifyTask;
	private UploadTask uploadTask;

	/**
	 * The no-op default means a task that finishes before setCallback runs still has something to
	 * call.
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

	public void verify(String mobile, String codeType) {
		AsyncTaskUtils.cancelTask(verifyTask);
		verifyTask = new VerifyTask();
		verifyTask.execute(mobile, codeType);
	}

	public void upload(String mobile, String codeType, String verifyCode) {
		AsyncTaskUtils.cancelTask(uploadTask);
		uploadTask = new UploadTask();
		uploadTask.execute(mobile, codeType, verifyCode);
	}

	/**
	 * Clearing the fields after cancelling means a later verify or upload starts with nothing left
	 * to cancel.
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
			// Parameters arrive in the order verify passes them: mobile, then codeType.
			String mobile = params[0];
			String codeType = params[1];
			// "app" is passed as a fixed argument; the server's boolean answer becomes the task
			// result.
			return service.sendVerifyCode(mobile, "app", codeType);
		}

		@Override
		protected void onSuccess(Boolean result) {
			// A false answer is reported as a failure carrying a created Exception, so callers see
			// one failure path for both cases.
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
			String mobile = params[0];
			String codeType = params[1];
			String verifyCode = params[2];
			// The outcome depends only on whether this call throws; the task itself always returns
			// null.
			service.validateVerifyCode(mobile, "app", codeType, verifyCode);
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
