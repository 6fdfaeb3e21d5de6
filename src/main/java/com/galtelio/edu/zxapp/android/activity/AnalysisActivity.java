/*
 * Shows an exam or homework analysis page in a web view. onCreate reads the extras and replaces a
 * zero examTime with now plus one second. It then starts StudentInfoTask with the session token
 * and student id. On success the task stores studentInfo and calls loadStudentAnalysis. That
 * builds the page URL by substituting the :date, :examId, :studentId and :classId placeholders in
 * analysisAddress, appends the URL-encoded token, and loads it. The web view's reload callback
 * reruns loadStudentAnalysis and reuses the cached URL.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.inject.Inject;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.ProgressWebView;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.UserSession;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;
import com.galtelio.edu.commons.client.RequestException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * 考试或作业分析
 * 参数说明: analysisAddress h5的跳转地址
 * 参数说明: analysisTitle 顶部显示的标题
 * 参数说明: examTime 涉及到考试或作业的时间
 * 参数说明: examId 考试或作业ID
 * 参数说明optional: classId 班级ID
 */
public class AnalysisActivity extends RoboForActionBarActivity {
    @InjectView(R.id.progress_webview)
    private ProgressWebView webView;

    @Inject
    private ResultApi studentService;

    /**
     * Kept so onDestroy can cancel a fetch still in flight.
     */
    private StudentInfoTask studentTask;

    @InjectExtra("analysisAddress")
    private String analysisAddress;

    @InjectExtra("analysisTitle")
    private String analysisTitle;

    @InjectExtra("examTime")
    private long examTime;

    @InjectExtra("examId")
    private String examId;

    /**
     * When absent, loadStudentAnalysis uses the class id from the fetched student info instead.
     */
    @InjectExtra(value="classId", optional = true)
    private String classId;

    private StudentInfo studentInfo;

    /**
     * Built once and then reused on every reload; later changes to the inputs do not alter it.
     */
    private String analysisUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);
        setTitle(analysisTitle);
        setLeftText("返回");

        setSecondLeftText("关闭");

        // Zero means no time was supplied; for example, at now = 1000000 the date placeholder
        // becomes 1001000 instead of 0.
        if(examTime == 0){
            examTime = System.currentTimeMillis() + 1000l;
        }

        //打开h5内置视频播放。
        webView.setPlayVideo(true);
        webView.setListener(new ProgressWebView.Listener() {
            @Override
            public void onReload() {
                loadStudentAnalysis();
            }
        });

        // If getLoginInfo throws or returns null (getAccess_token then throws), the catch shows
        // the not-logged-in toast and no task is started.
        LoginInfo loginInfo;
        try {
            loginInfo = UserSession.getLoginInfo();
            studentTask = new StudentInfoTask();
            studentTask.execute(loginInfo.getAccess_token(), loginInfo.getStudentId());
        } catch (Exception e) {
            AppLogger.error("err", e);
            AlertHelper.showShortToast(this, "未登录应用，请先登录再查看作业分析。");
        }
    }

    private void loadStudentAnalysis() {
        // Reached when reload is pressed before the task finishes, or after it failed or returned
        // null.
        if (studentInfo == null) {
            AlertHelper.showShortToast(this, "未能获取到学生信息。");
            return;
        }

        if (studentInfo.getClassInfo() == null) {
            AlertHelper.showShortToast(this, "未能获取到学生班级信息。");
            return;
        }

        LoginInfo loginInfo = UserSession.getLoginInfo();
        // An explicit classId extra takes precedence over the student's own class.
        String url = buildAnalysisUrl(studentInfo.getStudentId(), (classId != null ? classId : studentInfo.getClassInfo().getClassId()), loginInfo.getAccess_token());
        webView.loadPage(url);
    }

    private String buildAnalysisUrl(String studentId, String classId, String accessToken) {
        // After the first successful build, the arguments are ignored and the cached URL is
        // returned.
        if(analysisUrl != null){
            return analysisUrl;
        }

        Map<String, String> params = new HashMap<>();
        params.put("date", "" + examTime);
        params.put("examId", examId);
        params.put("studentId", studentId);
        params.put("classId", classId);

        //作业分析://homework/student/:date/:examId/:studentId/:classId
        analysisUrl = "http://test.www.learning.example" + analysisAddress;
        analysisUrl = replaceParams(analysisUrl, params);

        try {
            // URLEncoder uses form encoding, so for example a space in the token becomes "+".
            analysisUrl = analysisUrl + "?access_token=" + URLEncoder.encode(accessToken, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLogger.error("err", e);
            // Resetting to null means the next call rebuilds the URL. UTF-8 is always available in
            // Java, so this branch does not run in practice.
            analysisUrl = null;
        }

        return analysisUrl;
    }

    private String replaceParams(String url, Map<String, String> params) {
        if (params.size() > 0) {
            for (String key : params.keySet()) {
                // Replaces every occurrence of ":key", so a placeholder repeated in the path gets
                // the same value each time.
                url = url.replace(":" + key, params.get(key));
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_analysis, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) also interrupts the background thread if it is running.
        if (studentTask != null && !studentTask.isCancelled()) {
            studentTask.cancel(true);
            studentTask = null;
        }

        super.onDestroy();
    }

    /**
     * class: StudentInfoTask
     * 异步方式获取学生信息
     */
    class StudentInfoTask extends HttpAsyncTask<String, Void, StudentInfo> {
        @Override
        protected StudentInfo runInBackground(String... params) throws Exception {
            StudentInfo result = null;

            try {
                // params[0] is the access token and params[1] the student id, in the order
                // onCreate passes them to execute.
                result = studentService.getStudentInfo(params[0], params[1]);
            } catch (RequestException e) {
                // A RequestException is recorded with setError and swallowed, so the task yields
                // null instead of throwing; other exceptions still leave runInBackground.
                setError(0, e);
                AppLogger.error("err", e);
            }

            return result;
        }

        @Override
        protected void onSuccess(StudentInfo result) {
            // Leaves studentInfo unset, so a later reload shows the missing-student toast.
            if (result == null) {
                AlertHelper.showAlert(AnalysisActivity.this, "未能查询到学生详细信息");
                return;
            }

            studentInfo = result;
            loadStudentAnalysis();
        }

        @Override
        protected void onError(HttpResponse<StudentInfo> httpResponse, Exception e) {
            // hasError() decides the message: the no-connection text when an error was recorded,
            // otherwise the server-error text.
            if (hasError()) {
                AlertHelper.showShortToast(AnalysisActivity.this,
                        getString(R.string.no_connection));
            } else {
                AlertHelper.showShortToast(AnalysisActivity.this, getString(R.string.server_error));
            }
        }
    }
}
