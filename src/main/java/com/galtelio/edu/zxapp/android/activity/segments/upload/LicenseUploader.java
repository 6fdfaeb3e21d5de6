/*
 * Uploads an exam's pending license zip files after asking the server which licenses it still
 * needs, and reports each license's outcome to the UploadManager. The server check runs first, and
 * a failed status aborts before any file is opened. Each upload record is then either skipped as
 * already present or streamed up. The exam's local directory is deleted only when there were no
 * records or every record succeeded.
 */
package com.galtelio.edu.zxapp.android.activity.segments.upload;

import android.os.SystemClock;

import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.util.CollectionUtils;
import com.galtelio.edu.zxapp.android.activity.UploadSubmitActivity;
import com.galtelio.edu.zxapp.api.ExamApi;
import com.galtelio.edu.zxapp.commons.upload.ExamUploader;
import com.galtelio.edu.zxapp.commons.upload.UploadRecord;
import com.galtelio.edu.zxapp.commons.http.HttpException;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.UploadExamInfo;
import com.galtelio.edu.zxapp.model.ValidateUpload;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.UserSession;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

import roboguice.util.Strings;

public class LicenseUploader {

	private UploadSubmitActivity activity;
	private ExamApi service;
	private UploadExamInfo exam;
	private UploadManager manager;

	public LicenseUploader(UploadSubmitActivity activity, ExamApi service, UploadExamInfo exam, UploadManager manager) {
		this.activity = activity;
		this.service = service;
		this.exam = exam;
		this.manager = manager;
	}

	public void start() throws Exception {
		uploadLicenses();
	}

	private void uploadLicenses() throws Exception {
		String[] licenses = exam.getLicenses();
		LoginInfo li = UserSession.getLoginInfo();

		// The result is a pair: index 0 holds the validation status, and index 1 holds the
		// licenses the server lists for this exam and student.
		Object[] res = service.getValidateStatus(li.getAccess_token(), exam.getExamId(), li.getStudentId());
		ValidateUpload status = (ValidateUpload) res[0];
		String[] uploadLicenses = (String[]) res[1];
		AppLogger.info("getNotYetUploadLicenses examId=" + exam.getExamId() + " ,res[0]=" + status + " ,res[1]=" + Arrays.toString(uploadLicenses));

		// Throwing here makes UploadManager report the whole exam as failed, and the cache is
		// kept.
		if (status == ValidateUpload.failed) {
			throw new HttpException("调研服务器验证接口出错,status = " + status, new HttpResponse());
		}

		List<UploadRecord> uploadRecords = ExamUploader.loadUploadRecords(exam);
		if (CollectionUtils.isEmpty(uploadRecords)) {
			AppLogger.info("该次上传没有需要上传的license，直接返回成功，并删除缓存目录");
			cleanCache();
		} else {
			// If the exam record is missing, examDate is sent as 0; the zip name is always passed
			// as null.
			uploadMissing(
					uploadRecords,
					li.getAccess_token(),
					null,
					exam.getExam() == null ? 0L : exam.getExam().getExamDate(),
					licenses,
					uploadLicenses,
					status);

			// This line runs only if uploadMissing threw nothing, so after a failed license the
			// directory stays on disk.
			cleanCache();
		}
	}

	private void cleanCache() {
		ExamUploader.deleteExamDir(exam);
	}

	private void uploadMissing(List<UploadRecord> uploadRecords, String token,
			String zipname, long examDate, String[] licenses, String[] uploadLicenses, ValidateUpload status) throws RequestException, JSONException, FileNotFoundException {
		for (UploadRecord r : uploadRecords) {
			AppLogger.info("start upload license " + r.getDirName());
			if (isAlreadyUploaded(r.getDirName(), uploadLicenses, status)) {
				// Records that are skipped still pause for half a second before their success
				// notice is sent.
				SystemClock.sleep(500);
				AppLogger.info("该次上传的license,在服务器已存在,直接返回成功. status is " + status + " license is " + r.getDirName() + " uploadLicenses is " + Arrays.toString(uploadLicenses) + " licenses is " + Arrays.toString(licenses));
				manager.notifyLicenseSuccess(r.getDirName());
				continue;
			}

			InputStream stream = ExamUploader.openPenFile(exam, r.getDirName(), "zip");
			try {
				service.uploadPenData(token, r, stream, zipname, examDate,licenses);
				manager.notifyLicenseSuccess(r.getDirName());
			} catch (Exception ex) {
				manager.notifyLicenseFailure(r.getDirName(), ex);
				throw ex;
			}
		}
	}

	// While waiting, a license still listed by the server needs uploading; any other listed state counts as uploaded only on success.
	private boolean isAlreadyUploaded(String license, String[] uploadLicenses,
			ValidateUpload status) {
		// Example: the status is waiting and the server lists ["A1"]. License "a1" matches when
		// case is ignored, so it is uploaded, while "B2" counts as already uploaded. An empty list
		// means every record is uploaded.
		if (status == ValidateUpload.waiting) {
			if (CollectionUtils.isEmpty(uploadLicenses)) {
				return false;
			}
			for (String ul: uploadLicenses) {
				if (Strings.equalsIgnoreCase(license, ul)) {
					return false;
				}
			}
			return true;
		} else if (status == ValidateUpload.success) {
			return true;
		}
		// Any status other than waiting or success reaches this line and forces an upload.
		return false;
	}

}
