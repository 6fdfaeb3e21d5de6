/*
 * Reports error stacks to a log server without blocking the caller. Each call starts a thread that
 * posts the student, exam, version and device model as form fields.
 */
package com.galtelio.edu.zxapp.api.remote;

import com.galtelio.edu.util.FormPoster;
import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.zxapp.api.ErrorLogApi;
import com.galtelio.edu.zxapp.util.AppLogger;

public class ErrorLogRemoteApi extends CachedApi implements ErrorLogApi {

	@Override
	public void uploadErrorLog(final String studentId, final String studentName, final String examId, final String examName, final String errorStack, final String version) {
		// A new thread is started for every call, with no pool or queue. uploadErrorLog returns at
		// once and never throws, and several reports can run in parallel.
		new Thread() {
			@Override
			public void run() {
				try {
					// Uses its own fixed endpoint instead of buildUrl, so no v timestamp is added.
					// serviceType is always android, and terminal comes from Build.MODEL.
					FormPoster.create("http://172.16.40.99:8080/tem-logserver/rest/log/err_upload")
						.addField("studentId", studentId)
						.addField("studentName", studentName)
						.addField("examId", examId)
						.addField("examName", examName)
						.addField("serviceType", "android")
						.addField("version", version)
						.addField("terminal", android.os.Build.MODEL)
						.addField("errorStack", errorStack)
						.post();
				} catch (RequestException e) {
					// Failures are only logged. The report is not retried and the caller never
					// learns of it.
					AppLogger.error("err", e);
				}
			}
		}.start();
	}

}
