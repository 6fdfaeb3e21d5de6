/*
 * Runs exam uploads one at a time on its own looper thread and passes progress to a listener on
 * the main thread. upload queues an exam on this thread and records it in messageByExam.
 * performUpload then runs a LicenseUploader and posts the waiting notice, each license's result
 * and the final result as main-looper messages. After the last pending exam's result is handled,
 * the listener receives onUploadComplete, or the thread quits if the activity is finishing. init
 * must run before the first upload, because the upload and notify paths read activity and service.
 */
package com.galtelio.edu.zxapp.android.activity.segments.upload;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galtelio.edu.zxapp.android.activity.UploadSubmitActivity;
import com.galtelio.edu.zxapp.api.ExamApi;
import com.galtelio.edu.zxapp.commons.LooperThread;
import com.galtelio.edu.zxapp.model.UploadExamInfo;

import java.util.HashMap;
import java.util.Map;

public class UploadManager extends LooperThread {

	private static UploadManager instance;
	
	/**
	 * Creates and starts the thread on first use. After quit clears the instance, the next call
	 * builds a fresh thread.
	 */
	public static synchronized UploadManager getInstance() {
		if (instance == null) {
			instance = new UploadManager();
			instance.start();
		}
		return instance;
	}
	
	private UploadSubmitActivity activity;
	private ExamApi service;

	private UploadListener listener;
	/**
	 * Holds the exams that are queued but whose final result has not yet been handled on the main
	 * thread; when it becomes empty, the completion callback fires. An exam queued twice holds
	 * only one entry, because put replaces it.
	 */
	private Map<UploadExamInfo, Message> messageByExam;
	
	public UploadManager() {
		messageByExam = new HashMap<UploadExamInfo, Message>();
	}
	
	@Override
	public synchronized void quit() {
		super.quit();
		instance = null;
	}

	public void init(UploadSubmitActivity activity, ExamApi service, UploadListener listener) {
		// Both values are required. The listener may be null, and then every callback is dropped.
		if (activity == null || service == null) {
			throw new NullPointerException("activity or service is null");
		}
		this.activity = activity;
		this.service = service;
		setListener(listener);
	}

	private void performUpload(UploadExamInfo exam) {
		// This is posted first, so on the main thread the waiting callback comes before any
		// license or result callback for this exam.
		postWaiting(exam);
		LicenseUploader uploader = new LicenseUploader(activity, service, exam, this);
		try {
			// Any exception, including the server's failed status, becomes a failure result and
			// does not escape the looper thread.
			uploader.start();
			
			postResult(true, null, exam);
		} catch (Exception ex) {
			postResult(false, ex, exam);
		}
	}

	private void postResult(boolean success, Exception error, UploadExamInfo exam) {
		// Each result uses a new Handler bound to the main looper; the message itself carries no
		// data, because the handler's fields hold it.
		Handler h = new ExamResultHandler(success, error, exam);
		h.obtainMessage().sendToTarget();
	}

	private void postWaiting(UploadExamInfo exam) {
		Handler h = new ExamWaitingHandler(exam);
		h.obtainMessage().sendToTarget();
	}
	
	protected void notifyLicenseSuccess(String license) {
		Handler h = new StringResultHandler(true, null, license);
		h.obtainMessage().sendToTarget();
	}

	protected void notifyLicenseFailure(String license, Exception error) {
		Handler h = new StringResultHandler(false, error, license);
		h.obtainMessage().sendToTarget();
	}
	
	public void upload(UploadExamInfo exam) {
		// The handler is bound to this thread's looper, so performUpload runs here and each exam
		// waits until the earlier ones have finished.
		Handler handler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				performUpload((UploadExamInfo) msg.obj);
			}
		};
		Message msg = handler.obtainMessage();
		msg.obj = exam;
		// The entry is recorded before the message is sent, so it exists by the time the result
		// handler removes it.
		messageByExam.put(exam, msg);
		msg.sendToTarget();
	}

	public void setListener(UploadListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Every private notify method runs on the main thread through the handlers below. Each stays
	 * silent when there is no listener or the activity is finishing.
	 */
	private void notifySuccess(UploadExamInfo exam) {
		if (listener != null && !activity.isFinishing()) {
			listener.onUploadSuccess(exam);
		}
	}
	
	private void notifyFinished() {
		if (listener != null && !activity.isFinishing()) {
			listener.onUploadComplete();
		} else if (activity.isFinishing()) {
			quit();
		}
	}

	private synchronized void removeAndCheckDone(UploadExamInfo exam) {
		messageByExam.remove(exam);
		// check if all done and notify if so
		if (messageByExam.size() == 0) {
			notifyFinished();
		}
	}

	private void notifyWaiting(UploadExamInfo exam) {
		if (listener != null && !activity.isFinishing()) {
			listener.onUploadWaiting(exam);
		}
	}

	private void notifyFailure(UploadExamInfo exam, Exception error) {
		if (listener != null && !activity.isFinishing()) {
			listener.onUploadFailure(exam, error);
		}
	}
	
	private void notifyLicenseSuccessTo(String license) {
		if (listener != null && !activity.isFinishing()) {
			listener.onLicenseSuccess(license);
		}
	}
	
	private void notifyLicenseFailureTo(String license, Exception error) {
		if (listener != null && !activity.isFinishing()) {
			listener.onLicenseFailure(license, error);
		}
	}
	
	/**
	 * Receives exam progress and per-license progress; every method is called on the main thread.
	 */
	public interface UploadListener {
		public void onUploadSuccess(UploadExamInfo exam);
		public void onUploadFailure(UploadExamInfo exam, Exception ex);
		public void onUploadWaiting(UploadExamInfo exam);
		public void onLicenseSuccess(String license);
		public void onLicenseFailure(String license, Exception ex);
		public void onUploadComplete();
	}
	
	class ExamResultHandler extends Handler {
		private boolean success;
		private Exception error;
		private UploadExamInfo exam;
		
		public ExamResultHandler(boolean success, Exception error, UploadExamInfo exam) {
			super(Looper.getMainLooper());
			this.success = success;
			this.error = error;
			this.exam = exam;
		}

		@Override
		public void handleMessage(Message msg) {
			if (success) {
				notifySuccess(exam);
			} else {
				notifyFailure(exam, error);
			}
			// Removal comes after the exam's own callback, so onUploadComplete follows the last exam's
			// result.
			removeAndCheckDone(exam);
		}
	}

	class ExamWaitingHandler extends Handler {
		private UploadExamInfo exam;
		
		public ExamWaitingHandler(UploadExamInfo exam) {
			super(Looper.getMainLooper());
			this.exam = exam;
		}

		@Override
		public void handleMessage(Message msg) {
			notifyWaiting(exam);
		}
	}
	
	/**
	 * Carries one license's outcome to the listener on the main thread.
	 */
	class StringResultHandler extends Handler {
		private boolean success;
		private Exception error;
		private String license;
		
		public StringResultHandler(boolean success, Exception error, String license) {
			super(Looper.getMainLooper());
			this.success = success;
			this.error = error;
			this.license = license;
		}

		@Override
		public void handleMessage(Message msg) {
			if (success) {
				notifyLicenseSuccessTo(license);
			} else {
				notifyLicenseFailureTo(license, error);
			}
		}
	}

}
