/*
 * Declares the exam queries and the pen data upload. Most calls need an access token and a student
 * id. Several return the same Examination model filtered in different ways: open, recently
 * checked, not yet uploaded, ranked or in a date range. Transport failures surface as
 * RequestException, and malformed responses as JSONException.
 */
package com.galtelio.edu.zxapp.api;

import com.galtelio.edu.zxapp.model.Examination;
import com.galtelio.edu.zxapp.model.Exerh;
import com.galtelio.edu.zxapp.model.PageResponse;
import com.galtelio.edu.zxapp.model.TrainInfo;
import com.galtelio.edu.zxapp.model.UploadExamInfo;
import com.galtelio.edu.zxapp.commons.upload.UploadRecord;
import com.galtelio.edu.commons.client.RequestException;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public interface ExamApi {
	List<UploadExamInfo> getUploadExams(String accessToken, String licenses, String studentId) throws RequestException, JSONException;

	List<Exerh> getExerhes(String accessToken, String studentId, String classIds, Date startDate, Date endDate) throws RequestException, JSONException;

	/**
	 * When refresh is set, the implementation drops its cached exam list before fetching.
	 */
	List<Examination> getOpenExams(String accessToken, boolean refresh) throws RequestException, JSONException;

	/**
	 * Takes no access token, unlike the other calls here.
	 */
	Map<String, String> getPenMd5s(String studentId, String licenses) throws RequestException;

	/**
	 * The caller supplies the pen data stream. Nothing is returned, so a failed upload shows only
	 * as RequestException.
	 */
	void uploadPenData(String accessToken, UploadRecord uploadRecord, InputStream in, String classId, long evaluateTime, String[] licenses) throws RequestException;

	List<Examination> getRankedExams(String accessToken, String studentId, int pageNum, int pageSize) throws RequestException, JSONException;

	List<Examination> getExaminationsByDate(String accessToken, String studentId, String classIds, Date startDate, Date endDate) throws RequestException, JSONException;

	List<Examination> getRecentCheckedExams(String accessToken, boolean refresh) throws RequestException, JSONException;

	PageResponse<TrainInfo> getTrainPage(String accessToken, String studentId, int pageNum, int pageSize) throws RequestException, JSONException;

	/**
	 * @return the upload status and the array of validated licenses
	 */
	Object[] getValidateStatus(String accessToken, String examId, String studentId) throws RequestException, JSONException;

	/**
	 * Shares the refresh behaviour of getOpenExams, since both read the same cached list.
	 */
	List<Examination> getUnuploadedExams(String accessToken, boolean refresh) throws RequestException, JSONException;

}
