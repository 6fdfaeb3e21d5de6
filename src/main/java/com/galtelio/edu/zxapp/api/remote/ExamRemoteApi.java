/*
 * Implements the exam calls over HTTP. Each method sends a GET or upload request, usually with the
 * access token in a header, parses the JSON body with org.json and Gson, and returns model
 * objects. getOpenExams, getRecentCheckedExams and getUnuploadedExams all read the same first page
 * of up to 1000 examinations through getExaminations. That method keeps the list in the memory
 * cache for an hour, and the three callers differ only in how they filter it. The other queries go
 * to the server every time and are not cached.
 */
package com.galtelio.edu.zxapp.api.remote;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtelio.edu.util.CollectionUtils;
import com.galtelio.edu.util.ListFilter;
import com.galtelio.edu.util.ListFilter.Predicate;
import com.galtelio.edu.util.StringUtils;
import com.galtelio.edu.commons.client.RequestBuilder;
import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.commons.date.DateFormatter;
import com.galtelio.edu.zxapp.api.ExamApi;
import com.galtelio.edu.zxapp.commons.upload.UploadRecord;
import com.galtelio.edu.zxapp.commons.http.HttpRequests;
import com.galtelio.edu.zxapp.util.ExamTypeUtils;
import com.galtelio.edu.zxapp.util.UserSession;
import com.galtelio.edu.zxapp.model.ExamStatus;
import com.galtelio.edu.zxapp.model.Examination;
import com.galtelio.edu.zxapp.model.Exerh;
import com.galtelio.edu.zxapp.model.OffLineStatus;
import com.galtelio.edu.zxapp.model.PageResponse;
import com.galtelio.edu.zxapp.model.TrainInfo;
import com.galtelio.edu.zxapp.model.UploadExamInfo;
import com.galtelio.edu.zxapp.model.ValidateUpload;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.Strings;

public class ExamRemoteApi extends CachedApi implements ExamApi {
	@Override
	public List<UploadExamInfo> getUploadExams(String accessToken, String licenses, String studentId) throws RequestException, JSONException {
		// The license string is sent as given, not split. The response's items array is turned
		// into UploadExamInfo objects in one Gson pass.
		String html = HttpRequests.newGetRequest(buildUrl("/rest/exam/search/license_v2"))
			.addRequestParam("licenses", licenses)
			.addRequestParam("studentId", studentId)
			.addHeader("access_token", accessToken)
			.execute().getBody();
		JSONObject json = new JSONObject(html);
		JSONArray arr = json.getJSONArray("items");
		List<UploadExamInfo> uploads = new Gson().fromJson(arr.toString(), new TypeToken<List<UploadExamInfo>>() {}.getType());
		// Keeps every upload whose exam type normalizes to anything but exerh. An exerh upload is
		// dropped only when its exam's state string is "4", so getExam() and its state must be
		// non-null for exerh entries.
		return ListFilter.filter(uploads, new Predicate<UploadExamInfo>() {
			@Override
			public boolean test(UploadExamInfo element) {
				return !ExamTypeUtils.normalizeExamType(element.getExamId()).equals("exerh") || !element.getExam().getExamState().equals("4");
			}
		});
	}

	/**
	 * Returns one page of examinations: from the memory cache when a fresh copy exists, otherwise
	 * from the server. It is synchronized, so concurrent callers wait for the first fetch to fill
	 * the cache instead of each requesting the same page.
	 */
	public synchronized List<Examination> getExaminations(String accessToken, int pageNum, int pageSize, boolean refresh) throws RequestException, JSONException {
		String url = buildUrl("/rest/exam/search/:pageNum/:pageSize");
		// The URL ends with ?v= and the current time, so the key keeps only the part before the
		// question mark and adds the token and paging. For example, token abc, page 1 and size
		// 1000 give the path followed by _abc_1_1000. Different tokens therefore never share an
		// entry.
		String cacheKey = url.substring(0, url.indexOf("?")) + "_" + accessToken + "_" + pageNum + "_" + pageSize;
		
		// Evicting before the lookup forces the fetch below even when an unexpired list is cached.
		if (refresh) {
			evict(cacheKey);
		}
		// A null here is treated as a miss and triggers the fetch.
		List<Examination> cached = (List<Examination>) getCached(cacheKey);
		if (cached == null) {
			// On a cache miss this needs a logged-in UserSession, whose student id is sent as the
			// teacherId parameter.
			String html = HttpRequests.newGetRequest(url)
				.addQuery("pageNum", String.valueOf(pageNum))
				.addQuery("pageSize", String.valueOf(pageSize))
				.addHeader("access_token", accessToken)
				.addRequestParam("teacherId", UserSession.getLoginInfo().getStudentId())
				.execute().getBody();
			JSONObject json = new JSONObject(html);
			JSONArray arr = json.getJSONArray("items");
			// Each item wraps the exam under an examination key. The loop unwraps them into a
			// plain array so Gson can map it straight to List<Examination>. An item without that
			// key throws JSONException, and nothing is cached.
			JSONArray tmp = new JSONArray();
			for (int i = 0, l = arr.length(); i < l; i++) {
				JSONObject obj = arr.getJSONObject(i);
				tmp.put(obj.getJSONObject("examination"));
			}
			cached = new Gson().fromJson(tmp.toString(), new TypeToken<List<Examination>>() {}.getType());
			// The parsed text is always an array, so an empty result becomes an empty list. That
			// empty list is cached too and served until it expires.
			if (cached != null) {
				cache(cacheKey, cached);
			}
		}
		return cached;
	}

	/**
	 * Drops exerh entries whose state is EXPIRED and keeps everything else. Null or empty input
	 * comes back unchanged, so callers must still expect null.
	 */
	private List<Examination> filterExpired(List<Examination> list) {
		if (list == null || list.size() == 0) {
			return list;
		}
		return ListFilter.filter(list, new Predicate<Examination>() {
			@Override
			public boolean test(Examination element) {
				return !ExamTypeUtils.normalizeExamType(element.getExamId()).equals("exerh") || !element.getExamState().equals("EXPIRED");
			}
		});
	}

	@Override
	public List<Examination> getOpenExams(String accessToken, boolean refresh) throws RequestException, JSONException {
		// Filters the cached first page of up to 1000 exams. An entry qualifies when its offline
		// status lies strictly between Uploaded and Check, with both ends excluded. Entries of
		// type exam must also not be CLOSED; for other types the state is not checked.
		return ListFilter.filter(getExaminations(accessToken, 1, 1000, refresh), new Predicate<Examination>() {
			@Override
			public boolean test(Examination elem) {
				String examType = ExamTypeUtils.normalizeExamType(elem.getExamId());
				int offLineStatus = elem.getOffLineStatus();
				boolean offlineStatus =  offLineStatus > OffLineStatus.Uploaded.getValue() && offLineStatus < OffLineStatus.Check.getValue();
				if ("exam".equals(examType)) {
					return !ExamStatus.CLOSED.toString().equals(elem.getExamState()) && offlineStatus;
				} else {
					return offlineStatus;
				}
			}
		});
	}

	@Override
	public List<Examination> getRecentCheckedExams(final String accessToken, boolean refresh) throws RequestException, JSONException {
		// Midnight today minus six days, so the window covers today and the six days before it.
		// Called on a Wednesday afternoon, anything from the previous Thursday at 00:00 onward
		// counts.
		final Date sixDaysAgo = DateFormatter.addDays(DateFormatter.startOfDay(new Date()), -6);
		return ListFilter.filter(getExaminations(accessToken, 1, 1000, refresh), new Predicate<Examination>() {
			@Override
			public boolean test(Examination elem) {
				// A zero check time falls back to the exam start time.
				long checkTime = elem.getCheckTime() == 0 ? elem.getExamStartTime() : elem.getCheckTime();
				// Entries inside the window pass only when their offline status equals Check.
				// Older entries are rejected whatever their status.
				return checkTime >= sixDaysAgo.getTime() ? OffLineStatus.Check.getValue() == elem.getOffLineStatus() : false;
				
			}
		});
	}

	@Override
	public List<Examination> getUnuploadedExams(String accessToken, boolean refresh) throws RequestException, JSONException {
		// Expired exerh entries are removed first. Then only non-exam types with status Uploaded
		// or UnPick are kept, so every entry of type exam is excluded whatever its status.
		return ListFilter.filter(filterExpired(getExaminations(accessToken, 1, 1000, refresh)), new Predicate<Examination>() {
			@Override
			public boolean test(Examination examination) {
				return !"exam".equals(ExamTypeUtils.normalizeExamType(examination.getExamId())) && 
						(OffLineStatus.Uploaded.getValue() == examination.getOffLineStatus() || OffLineStatus.UnPick.getValue() == examination.getOffLineStatus());
				
			}
		});
	}

	@Override
	public void uploadPenData(String accessToken, UploadRecord uploadRecord, InputStream in, String classId, long evaluateTime, String[] licenses) throws RequestException {
		// The timeout of 300 is far longer than the 20 used by getValidateStatus, in whatever
		// units RequestBuilder uses.
		RequestBuilder request = HttpRequests.newDefaultRequest(buildUrl("/rest/client/data/upload/pen/batch/single"))
			.setTimeout(300);
		request.addHeader("access_token", accessToken);
		// Optional ids fall back to empty strings, so a null never reaches the request. license,
		// penMd5 and singlePenMd5 below get no such default.
		request.addParam("paperId", StringUtils.orDefault(uploadRecord.getPaperId(), ""));
		request.addParam("studentId", StringUtils.orDefault(uploadRecord.getStudentId(), ""));
		request.addParam("examId", StringUtils.orDefault(uploadRecord.getExamId(), ""));
		request.addParam("classId", StringUtils.orDefault(classId, ""));
		request.addParam("examTime", "" + evaluateTime);
		request.addParam("serialNumber", StringUtils.orDefault(uploadRecord.getUserName(), ""));
		request.addParam("checkSize", "1");
		request.addParam("isConfirmJudge", "1");
		request.addParam("license", uploadRecord.getDirName());
		// The caller's stream is attached as the penData file. This method does not close it.
		request.addFile("penData", in, "penData");
		request.addParam("penMd5", uploadRecord.getZipMd5());
		// Licenses are joined with commas; for example, A and B become "A,B".
		request.addParam("destLicense", CollectionUtils.join(licenses, ","));
		request.addParam("singlePenMd5", uploadRecord.getFileMd5s());
		
		// The response body is read and discarded. The upload counts as done unless send throws
		// RequestException.
		request.send().getBody();
	}

	@Override
	public Object[] getValidateStatus(String accessToken, String examId, String studentId) throws RequestException, JSONException {
		String html = HttpRequests.newGetRequest(buildUrl("/rest/upload/validate/status/:examId/:studentId"))
			.setTimeout(20)
			.addQuery("examId", examId)
			.addQuery("studentId", studentId)
			.addHeader("access_token", accessToken)
			.execute().getBody();
		JSONObject json = new JSONObject(html);
		// A missing licenses field is treated the same as an empty one.
		String data = json.has("licenses") ? json.getString("licenses") : null;
		// Spaces are stripped before splitting, so " A, B" yields A and B. An empty or missing
		// value gives a zero-length array rather than null.
		String[] arr = Strings.isEmpty(data) ? new String[] {} : data.replace(" ", "").split(",");
		// Slot 0 holds the ValidateUpload for the numeric status field and slot 1 holds the
		// String[] of licenses, so callers must cast by position. A missing status field throws
		// JSONException.
		return new Object[] {
			ValidateUpload.valueOf(new JSONObject(html).getInt("status")),
			arr
		};
	}

	@Override
	public List<Exerh> getExerhes(String accessToken, String studentId, String classIds, Date startDate, Date endDate) throws RequestException, JSONException {
		// Only the first page of 100 is requested, so results beyond it are not returned. Null
		// dates are sent as empty strings; other dates use yyyy-MM-dd HH:mm:ss.
		String html = HttpRequests.newGetRequest(buildUrl("/rest/exerhome/search/student"))
			.addHeader("access_token", accessToken)
			.addRequestParam("studentId", studentId)
			.addRequestParam("classIds", classIds)
			.addRequestParam("startDate", startDate != null ? DateFormatter.format(startDate, "yyyy-MM-dd HH:mm:ss") : "")
			.addRequestParam("endDate", endDate != null ? DateFormatter.format(endDate, "yyyy-MM-dd HH:mm:ss") : "")
			.addRequestParam("pageSize", "100")
			.addRequestParam("pageNum", "1")
			.execute().getBody();
		JSONObject json = new JSONObject(html);
		List<Exerh> data = new Gson().fromJson(json.getJSONArray("items").toString(), new TypeToken<List<Exerh>>() {}.getType());
		return data;
	}

	@Override
	public List<Examination> getExaminationsByDate(String accessToken, String studentId, String classIds, Date startDate, Date endDate) throws RequestException, JSONException {
		// Uses the same query shape as getExerhes against the exam search, with the same single
		// 100-entry page and date handling.
		String html = HttpRequests.newGetRequest(buildUrl("/rest/exam/search/student"))
			.addHeader("access_token", accessToken)
			.addRequestParam("studentId", studentId)
			.addRequestParam("classIds", classIds)
			.addRequestParam("startDate", startDate != null ? DateFormatter.format(startDate, "yyyy-MM-dd HH:mm:ss") : "")
			.addRequestParam("endDate", endDate != null ? DateFormatter.format(endDate, "yyyy-MM-dd HH:mm:ss") : "")
			.addRequestParam("pageSize", "100")
			.addRequestParam("pageNum", "1")
			.execute().getBody();
		JSONObject json = new JSONObject(html);
		return new Gson().fromJson(json.getJSONArray("items").toString(), new TypeToken<List<Examination>>() {}.getType());
	}

	@Override
	public PageResponse<TrainInfo> getTrainPage(String accessToken, String studentId, int pageNum, int pageSize) throws RequestException, JSONException {
		// The whole body is a page object, so it is parsed directly into PageResponse without
		// unwrapping items.
		String html = HttpRequests.newGetRequest(buildUrl("/rest/exam/search/:studentId/:pageNum/:pageSize"))
			.addHeader("access_token", accessToken)
			.addQuery("studentId", studentId)
			.addQuery("pageNum", pageNum + "")
			.addQuery("pageSize", pageSize + "")
			.execute().getBody();
		PageResponse<TrainInfo> data = new Gson().fromJson(html, new TypeToken<PageResponse<TrainInfo>>() {}.getType());
		return data;
	}

	@Override
	public List<Examination> getRankedExams(String accessToken, String studentId, int pageNum, int pageSize) throws RequestException, JSONException {
		// Unlike getTrainPage, paging goes in request parameters and only the items array is
		// returned.
		String html = HttpRequests.newGetRequest(buildUrl("/rest/exam/search/student/ofrank"))
			.addHeader("access_token", accessToken)
			.addRequestParam("studentId", studentId)
			.addRequestParam("pageSize", pageSize + "")
			.addRequestParam("pageNum", pageNum + "")
			.execute().getBody();
		JSONObject json = new JSONObject(html);
		return new Gson().fromJson(json.getJSONArray("items").toString(), new TypeToken<List<Examination>>() {}.getType());
	}

	@Override
	public Map<String, String> getPenMd5s(String studentId, String licenses) throws RequestException {
		// No access token header is sent. The body must be a flat JSON object with string values,
		// which Gson maps key by key.
		String html = HttpRequests.newGetRequest(buildUrl("/rest/upload/validate/get/pens/md5/:studentId"))
			.addQuery("studentId", studentId)
			.addRequestParam("licenses", licenses)
			.execute().getBody();
		return new Gson().fromJson(html, new TypeToken<Map<String, String>>() {}.getType());
	}
}
