/*
 * Shows a student's exam paper detail in a web view titled from the "title" extra. onCreate starts
 * PaperDetailInfoLoadTask with the session's token and student id. On success the task stores
 * studentInfo and calls loadPaper, which builds the address once from the class id, student id,
 * examId and date extras, appends the encoded token, and caches it in paperUrl. The web view's
 * reload callback calls loadPaper again with the cached address. The left button steps back
 * through web history, and the second button closes the screen.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.ProgressWebView;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.UserSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import com.galtelio.edu.commons.client.RequestException;

public class StudentPaperDetailActivity extends RoboForActionBarActivity{
    @InjectView(R.id.progress_webview)
    private ProgressWebView webView;

    @Inject
    private ResultApi studentService;
    /**
     * Null until the load task succeeds; loadPaper needs both it and its class info.
     */
    private StudentInfo studentInfo;
    /**
     * Cached address; once set, buildPaperUrl returns it regardless of its arguments.
     */
    private String paperUrl;
    @InjectExtra("examId")
    private String examId;
    @InjectExtra("date")
    private long date;
    @InjectExtra("title")
    private String title;
    private PaperDetailInfoLoadTask loadTask;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_analysis);
        setTitle(title);
        setLeftText("返回");
        setSecondLeftText("关闭");

        webView.setPlayVideo(true);
        webView.setListener(new ProgressWebView.Listener() {
            @Override
            public void onReload() {
                loadPaper();
            }
        });
        // Getting the session or starting the task can throw when no one is logged in; the user
        // then gets a toast and the page never loads.
        try {
            LoginInfo loginInfo = UserSession.getLoginInfo();
            loadTask = new PaperDetailInfoLoadTask();
            loadTask.execute(loginInfo.getAccess_token(), loginInfo.getStudentId());
        }catch (Exception e){
            AppLogger.error("err", e);
            AlertHelper.showShortToast(this, "未登录应用，请先登录再查看试卷详情。");

        }
    }
    private void loadPaper() {
        if (studentInfo == null) {
            AlertHelper.showShortToast(this, "未能获取到学生信息。");
        } else {
            // Class info is checked first because its class id fills the :classId placeholder.
            if (studentInfo.getClassInfo() == null) {
                AlertHelper.showShortToast(this, "未能获取到学生班级信息。");
            } else {
                webView.loadPage(buildPaperUrl(studentInfo.getStudentId(), studentInfo.getClassInfo().getClassId(),
                        UserSession.getLoginInfo().getAccess_token()));
            }
        }
    }
    private String buildPaperUrl(String studentId,String classId, String access_token) {
        if (paperUrl != null) {
            return paperUrl;
        }
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("examId", examId);
        placeholders.put("studentId", studentId);
        placeholders.put("classId", classId);
        // The date is written as a decimal number. Example: 1500000000000 becomes "1500000000000"
        // in the :date slot.
        placeholders.put("date", ""+date);

        String url = "http://test.www.campus.example/phone.html#/examination/stu/paper/:classId/:studentId/:examId/:date";
        // Example: classId "c2", studentId "s9", examId "e3" and date 1500000000000 turn
        // ":classId/:studentId/:examId/:date" into "c2/s9/e3/1500000000000".
        paperUrl = replacePlaceholders(url, placeholders);
        try {
            // The token is added after the '#' fragment, URL-encoded so that characters such as
            // '+' or '&' survive.
            paperUrl += ("?access_token=" + URLEncoder.encode(access_token, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            AppLogger.error("err", ex);
            // Leaving the cache null on failure lets the next call try again; this call returns
            // null.
            paperUrl = null;
        }

        return paperUrl;
    }
    private String replacePlaceholders(String url, Map<String, String> placeholders) {
        if (placeholders.size() > 0) {
            for (String name : placeholders.keySet()) {
                String value = placeholders.get(name);
                // String.replace replaces every occurrence of the placeholder in the template.
                url = url.replace(":" + name, value);
            }
        }
        return url;
    }

    @Override
    public void onLeftClick() {
        webView.navigateBack();
    }

    @Override
    public void onSecondLeftClick() {
        finish();
    }
    @Override
    protected void onDestroy() {
        // The reference is cleared only when the task was not already cancelled.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }
    class PaperDetailInfoLoadTask extends HttpAsyncTask<String, Void, StudentInfo> {
        @Override
        protected StudentInfo runInBackground(String... params) throws Exception {
            StudentInfo studentInfo = null;
            try {
                // A RequestException is recorded with setError(0, ex) and null is returned; other
                // exceptions propagate to HttpAsyncTask.
                studentInfo = studentService.getStudentInfo(params[0], params[1]);
            } catch (RequestException ex) {
                setError(0, ex);
                AppLogger.error("err", ex);
            }
            return studentInfo;
        }

        @Override
        protected void onSuccess(StudentInfo result) {
            // Null covers both an empty reply and a caught RequestException.
            if (result == null) {
                AlertHelper.showAlert(StudentPaperDetailActivity.this, "未能查询到学生详细信息");
            } else {
                studentInfo = result;
                loadPaper();
            }
        }

        @Override
        protected void onError(HttpResponse<StudentInfo> resp, Exception ex) {
            // hasError() decides which message the user sees: the no-connection message when it is
            // true, otherwise the server-error message.
            if (hasError()) {
                AlertHelper.showShortToast(StudentPaperDetailActivity.this, getString(R.string.no_connection));
            } else {
                AlertHelper.showShortToast(StudentPaperDetailActivity.this, getString(R.string.server_error));
            }
        }
    }
}
