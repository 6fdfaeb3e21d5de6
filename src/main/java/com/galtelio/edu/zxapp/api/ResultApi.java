/*
 * Declares student and class operations: registering, joining and leaving classes, and reading
 * profile, corrections, books, section statistics and question counts. Every method can fail with
 * RequestException, and most also with JSONException when the response is malformed. Calls that
 * need a signed-in user take the access token first.
 */
package com.galtelio.edu.zxapp.api;

import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.zxapp.model.BookInfo;
import com.galtelio.edu.zxapp.model.CorrectionAnalysis;
import com.galtelio.edu.zxapp.model.CorrectionInfo;
import com.galtelio.edu.zxapp.model.QuestionCount;
import com.galtelio.edu.zxapp.model.ResultInfo;
import com.galtelio.edu.zxapp.model.StudentClassInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public interface ResultApi {
	public ResultInfo joinClass(String accessToken, String studentId, String classCode, String loginName, String studentName) throws RequestException, JSONException;

	/**
	 * Takes no access token, only the phone number, verify code and the new account details.
	 */
	public ResultInfo registerStudent(String cellPhoneNumber, String verifyCode, String password, String confirmPassword,
			String reallyName, String nickName, String classCode, String sex) throws RequestException, JSONException;

	/**
	 * Leaving a class needs the account password as well as the token.
	 */
	public ResultInfo exitClass(String accessToken, String studentId, String classId, String accountId, String password) throws RequestException, JSONException;

	public StudentInfo getStudentInfo(String accessToken, String studentId) throws RequestException;

	public List<CorrectionInfo> getCorrections(String accessToken, String accountId, int pageNum, int pageSize) throws RequestException, JSONException;

	/**
	 * Each key maps to an int array whose slot meanings are set by the implementation.
	 */
	public Map<String, int[]> getSectionStats(String accessToken, String studentId, String bookId) throws RequestException, JSONException;

	/**
	 * Besides transport and parsing errors, this may throw ApiException; it is the only method
	 * here that does.
	 */
	public boolean updatePassword(String accessToken, String userId, String oldPasswords, String newPasswords) throws RequestException, JSONException, ApiException;

	public String[] getPenSerialNumbers(String accessToken, String studentId) throws RequestException, JSONException;
	
	List<StudentClassInfo> getStudentClasses(String accessToken, String studentId) throws RequestException, JSONException;
	
	List<BookInfo> getBooks(String accessToken, String studentId) throws RequestException, JSONException;
	
	QuestionCount getQuestionCount(String accessToken, String studentId) throws RequestException, JSONException;

	CorrectionAnalysis getCorrectionAnalysis(String accessToken, String accountId) throws RequestException, JSONException;
}
