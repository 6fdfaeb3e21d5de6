/*
 * Wraps student-facing calls to the same REST service: profile, password change, pen serial
 * numbers, registration, joining and leaving classes, books, question counts, corrections and
 * per-section progress. Each method builds one request through HttpRequests on a path from
 * buildUrl, whose :name segments are matched by addQuery keys of the same name. Most methods
 * attach the access token as an access_token header before sending. Responses are mapped to models
 * with parseAs, passed to Gson from an items array, or picked apart by hand. The methods share no
 * state and can run in any order.
 */
package com.galtelio.edu.zxapp.api.remote;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtelio.edu.zxapp.api.ApiException;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.model.BookInfo;
import com.galtelio.edu.zxapp.model.CorrectionAnalysis;
import com.galtelio.edu.zxapp.model.CorrectionInfo;
import com.galtelio.edu.zxapp.model.QuestionCount;
import com.galtelio.edu.zxapp.model.ResultInfo;
import com.galtelio.edu.zxapp.model.StudentClassInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;
import com.galtelio.edu.zxapp.commons.http.ApiClient;
import com.galtelio.edu.zxapp.commons.http.HttpRequests;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.commons.client.RequestBuilder;
import com.galtelio.edu.commons.client.RequestException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.Strings;

public class StudentServiceImpl extends CachedApi implements ResultApi {

    @Override
    public StudentInfo getStudentInfo(String accessToken, String studentId)
            throws RequestException {
        // The token is sent twice, as a header and as a request param, and studentId goes under
        // the key that matches the :studentId segment.
        return HttpRequests.newGetRequest(buildUrl("/rest/student/detail/:studentId"))
                .addQuery("studentId", studentId)
                .addHeader("access_token", accessToken).addRequestParam("access_token",
                        accessToken).execute().parseAs(StudentInfo.class);
    }

    @Override
    public boolean updatePassword(String accessToken, String userId,
            String oldPasswords, String newPasswords) throws RequestException,
            JSONException, ApiException {

        String json = HttpRequests.newPostRequest(buildUrl("/rest/student/updatePasswords"))
                .addHeader("access_token", accessToken)
                .addFormField("userId", userId)
                .addFormField("oldPasswords", oldPasswords)
                .addFormField("newPasswords", newPasswords).validate().getBody();
        // Any body other than the exact success text is parsed as JSON. A false or missing success
        // flag throws ApiException with the server's message, so the method only ever returns true
        // or throws. A failure body without a message key throws JSONException instead.
        boolean flag = "update student passwords succeed".equals(json);
        if (!flag) {
            JSONObject jObj = new JSONObject(json);
            if (jObj.has("success")) {
                flag = jObj.getBoolean("success");
            } else {
                flag = false;
            }
            if (!flag) { throw new ApiException(jObj.getString("message")); }
        }
        return flag;
    }

    @Override
    public String[] getPenSerialNumbers(String accessToken, String studentId)
            throws RequestException, JSONException {

        String json = HttpRequests.newGetRequest(buildUrl("/rest/student/pens/:studentId"))
                .addHeader("access_token", accessToken)
                .addRequestParam("access_token", accessToken)
                .addQuery("studentId", studentId).execute().getBody();

        // Expects an object with a pens array whose entries each carry serialNum. For example,
        // {"pens":[{"serialNum":"A1"},{"serialNum":"B2"}]} yields a two-element array, and an
        // empty pens array yields an empty array.
        JSONObject jsonObj = new JSONObject(json);
        JSONArray jsonArray = jsonObj.getJSONArray("pens");

        int len = jsonArray.length();
        String[] serialNumbers = new String[len];
        for (int i = 0; i < len; i++) {
            // The cast needs serialNum to be a JSON string; a numeric value throws
            // ClassCastException.
            serialNumbers[i] = (String) jsonArray
                    .getJSONObject(i).get("serialNum");
        }

        return serialNumbers;
    }

    @Override
    public ResultInfo registerStudent(
            String cellPhoneNumber, String verifyCode,
            String password, String confirmPassword,
            String reallyName, String nickName, String classCode,
            String sex) throws RequestException, JSONException {
        // Registration carries no access token; all eight values go as form fields and the reply
        // is mapped to ResultInfo.
        return HttpRequests.newPostRequest(buildUrl("/rest/account/register/student"))
                .addFormField("cellPhoneNumber", cellPhoneNumber)
                .addFormField("verifyCode", verifyCode)
                .addFormField("password", password)
                .addFormField("confirmPassword", confirmPassword)
                .addFormField("reallyName", reallyName)
                .addFormField("nickName", nickName)
                .addFormField("classCode", classCode)
                .addFormField("sex", sex)
                .validate().parseAs(ResultInfo.class);
    }

    @Override
    public ResultInfo joinClass(String accessToken, String studentId,
            String classCode, String loginName, String studentName)
            throws RequestException, JSONException {
        return HttpRequests.newPostRequest(buildUrl("/rest/student/class/join"))
                .addHeader("access_token", accessToken)
                .addFormField("studentId", studentId)
                .addFormField("classCode", classCode)
                .addFormField("loginName", loginName)
                .addFormField("studentName", studentName)
                .validate().parseAs(ResultInfo.class);
    }

    @Override
    public List<StudentClassInfo> getStudentClasses(String accessToken, String studentId)
            throws RequestException, JSONException {
        return HttpRequests.newGetRequest(buildUrl("/rest/student/class/:studentId"))
                .addHeader("access_token", accessToken)
                .addQuery("studentId", studentId)
                .execute().parseAs(new TypeToken<List<StudentClassInfo>>() {});
    }

    @Override
    public ResultInfo exitClass(String accessToken, String studentId,
            String classId, String accountId, String password)
            throws RequestException, JSONException {
        // Both ids go under keys matching the two path segments, while accountId and password go
        // as request params.
        return HttpRequests.newPostRequest(
                buildUrl("/rest/student/class/exit/:studentId/:classId"))
                .addHeader("access_token", accessToken)
                .addQuery("studentId", studentId)
                .addQuery("classId", classId).addRequestParam("accountId", accountId)
                .addRequestParam("password", password).execute()
                .parseAs(ResultInfo.class);
    }

    @Override
    public List<BookInfo> getBooks(String accessToken,
    		String studentId) throws RequestException, JSONException {
    	// Always asks for page 1 with a page size of 1000, so at most 1000 books come back from
    	// one call.
    	String res =HttpRequests.newGetRequest(buildUrl("/rest/student/search/book/:studentId/:pageNum/:pageSize"))
        		.addHeader("access_token", accessToken)
                .addQuery("studentId", studentId).addQuery("pageNum", "1").addQuery("pageSize", "1000")
                .execute().getBody();
    	JSONObject json = new JSONObject(res);
    	
        // Only the items array of the response object is handed to Gson; a body without items
        // throws JSONException.
        return new Gson()
                .fromJson(json.getJSONArray("items").toString(), new TypeToken<List<BookInfo>>(){}.getType());
    }
    
    @Override
    public QuestionCount getQuestionCount(String accessToken,
    		String studentId) throws RequestException, JSONException {
        return HttpRequests.newGetRequest(buildUrl("/rest/question/statistic/:studentId"))
                .addHeader("access_token", accessToken)
                .addQuery("studentId", studentId)
                .execute().parseAs(QuestionCount.class);
    }
    
    @Override
    public List<CorrectionInfo> getCorrections(String accessToken,
    		String accountId, int pageNum, int pageSize) throws RequestException, JSONException {
    	// pageNum and pageSize become strings by concatenation, so 2 and 20 are sent as "2" and
    	// "20"; the list again comes from the items array.
    	String res =HttpRequests.newGetRequest(buildUrl("/rest/correct/search/:accountId/:pageNum/:pageSize"))
        		.addHeader("access_token", accessToken)
                .addQuery("accountId", accountId).addQuery("pageNum", pageNum+"").addQuery("pageSize", pageSize+"")
                .execute().getBody();
    	JSONObject json = new JSONObject(res);
    	
        return new Gson().fromJson(json.getJSONArray("items").toString(), new TypeToken<List<CorrectionInfo>>(){}.getType());
    }

	@Override
	public CorrectionAnalysis getCorrectionAnalysis(String accessToken,
			String accountId) throws RequestException, JSONException {
		return HttpRequests.newGetRequest(buildUrl("/rest/correct/analysis/:accountId"))
        .addHeader("access_token", accessToken)
        .addQuery("accountId", accountId).execute().parseAs(CorrectionAnalysis.class);
	}

	@Override
	public Map<String, int[]> getSectionStats(String accessToken,
			String studentId, String bookId) throws RequestException, JSONException {
		RequestBuilder client =HttpRequests.newGetRequest(buildUrl("/rest/student/search/book/statistic/:studentId/:bookId"))
                .addHeader("access_token", accessToken)
                .addQuery("studentId", studentId)
                .addQuery("bookId", bookId);
        client.execute();
    	// The cast assumes newGetRequest returns an ApiClient, and getRawBody is read only after
    	// execute has run, so the pattern below works on the response text.
    	String res = ((ApiClient) client).getRawBody();
    	Map<String, int[]> map = new HashMap<String, int[]>(); 
        if(!Strings.isEmpty(res)){
        	// picks each section's counters out of the raw response text
        	Pattern p = Pattern.compile("\"completeCount\":\\d+,\"sectionId\":.*?,\"totalCount\":\\d+",Pattern.CASE_INSENSITIVE);
        	// The pattern needs the keys in exactly this order with no whitespace, though case is
        	// ignored, and the lazy .*? ends the sectionId value at the first ,"totalCount": after
        	// it. Example: "completeCount":3,"sectionId":"s1","totalCount":10 becomes the entry s1
        	// -> [3, 10].
        	Matcher m = p.matcher(res);
        	while(m.find()){
        		// Each match is wrapped in braces to form a standalone JSON object, and a later
        		// match with the same sectionId overwrites the earlier entry. An empty body skips
        		// the loop and returns an empty map.
        		JSONObject json = new JSONObject("{"+m.group()+"}");
        		AppLogger.info(json.toString());
        		map.put(json.getString("sectionId"), new int[]{json.getInt("completeCount"),json.getInt("totalCount")});
        	}
        }
        return map;
	}
}
