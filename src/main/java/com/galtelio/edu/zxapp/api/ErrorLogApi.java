/*
 * Declares a single call that reports an error stack together with its student and exam context.
 */
package com.galtelio.edu.zxapp.api;

public interface ErrorLogApi {

	void uploadErrorLog(String studentId, String studentName, String examId, String examName, String errorStack, String version);
}
