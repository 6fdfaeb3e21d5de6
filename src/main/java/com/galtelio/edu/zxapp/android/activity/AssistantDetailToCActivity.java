/*
 * Fetches the logged-in student's un-uploaded exams in the background, picks the one with the
 * earliest start time and loads that exam's web page into the embedded web view. onCreate reads
 * the student id from the session and starts LoadExamsTask. Its onSuccess either shows a no-data
 * state or stores examId and calls loadWebPage, which builds the address from studentId and examId
 * plus an access_token query parameter. Clicks on the progress view come back through onClick,
 * which reruns loadExams as a retry.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.ProgressWebView;
import com.galtelio.edu.zxapp.android.view.ProgressAnimationView;
import com.galtelio.edu.zxapp.api.ExamApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.Examination;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.UserSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class AssistantDetailToCActivity extends RoboForActionBarActivity implements View.OnClickListener {
    @InjectView(R.id.progress_webview) private ProgressWebView webView;
    @InjectView(R.id.progress_view) private ProgressAnimationView progressView;
    @Inject private ExamApi examService;
    /**
     * Copied from the session in onCreate; it stays null when no login info is present.
     */
    private String studentId;
    /**
     * Set only in LoadExamsTask.onSuccess to the earliest-starting exam, and read by buildPageUrl,
     * so the page can only be built after a successful load.
     */
    private String examId;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assistantt_toc_web);

        setTitle("解题助手");
        setLeftText("返回");
        setSecondLeftText("关闭");
        LoginInfo login = UserSession.getLoginInfo();
        if (login != null) {
            studentId = login.getStudentId();
        }

        // Registering this activity as the progress view's click listener routes taps on the error
        // or empty state to onClick, which reloads.
        progressView.setListener(this);
        loadExams();
    }

    private void loadExams() {
        progressView.show();
        new LoadExamsTask().execute();
    }

    @Override public void onSecondLeftClick() {
        finish();
    }

    @Override
    public void onLeftClick() {
        // The first left button steps back in the web view's history, while the second left button
        // closes the activity.
        webView.navigateBack();
    }

    private void loadWebPage() {
        String token = UserSession.getLoginInfo().getAccess_token();
        String url = buildPageUrl(token);
        // 地址中带有access_token，日志里只记录参数之前的部分
        AppLogger.info("URL:" + (url == null ? null : url.substring(0, url.indexOf('?'))));
        webView.loadPage(url);
    }

    /**
     * Substitutes :studentId and :examId into the route template, then appends the form-encoded
     * token, so a token "a b" becomes "access_token=a+b". Returns null if the UTF-8 encoder
     * throws.
     */
    private String buildPageUrl(String token){
        String url = "http://test.www.school-app.example/main.html#/homework/stu/assistantTc/:studentId/:examId";
        Map<String, String> map = new HashMap<>();
        map.put("examId", examId);
        map.put("studentId", studentId);
        url = fillPlaceholders(url, map);
        String newUrl = null;
        try {
            newUrl = url + "?access_token=" + URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLogger.error("err", e);
        }
        return newUrl;
    }

    /**
     * Replaces every ":"+key occurrence with its value, so the key examId with value 42 turns
     * ".../:examId" into ".../42". An empty map returns the template unchanged.
     */
    private String fillPlaceholders(String url, Map<String, String> map) {
        if (map.size() > 0) {
            for (String key : map.keySet()) {
                String value = map.get(key);
                url = url.replace(":"+key, value);
            }
        }
        return url;
    }

    @Override
    public void onClick(View view) {
        loadExams();
    }

    class LoadExamsTask extends HttpAsyncTask<Void, Void, List<Examination>> {
        @Override
        protected List<Examination> runInBackground(Void... params) throws Exception {
            // With no login info the task returns null, which onSuccess handles the same way as an
            // empty list.
            List<Examination> exams = null;
            if (UserSession.getLoginInfo() != null) {
                String token = UserSession.getLoginInfo().getAccess_token();
                exams = examService.getUnuploadedExams(token, false);
            }
            return exams;
        }

        @Override
        protected void onSuccess(List<Examination> exams) {
            // A null or empty result switches the progress view to its no-data message instead of
            // loading a page.
            if (exams == null || exams.size() == 0) {
                progressView.setNoDataMessage("暂时没有需要完成的作业！");
                progressView.setNoData(true);
                progressView.hideProgress();
                progressView.updateView();
            } else {
                Collections.sort(exams, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareStartTime((Examination)lhs, (Examination)rhs);
                    }

                    public int compareStartTime(Examination lhs, Examination rhs) {
                        int result;
                        // Orders ascending by start time, with equal times giving 0. For start
                        // times 300 and 100, the exam at 100 sorts first.
                        if (lhs.getExamStartTime() == rhs.getExamStartTime()) {
                            result = 0;
                        } else if (lhs.getExamStartTime() <= rhs.getExamStartTime()) {
                            result = -1;
                        } else {
                            result = 1;
                        }
                        return result;
                    }
                });
                // After the ascending sort, index 0 is the exam with the earliest start.
                Examination examination = exams.get(0);
                // examId must be assigned before loadWebPage, because buildPageUrl reads it when
                // filling the template.
                examId = examination.getExamId();
                loadWebPage();
                progressView.hide();
            }
        }

        @Override
        protected void onError(HttpResponse<List<Examination>> response, Exception e) {
            // Unlike the empty case, no no-data flag is set here. Only the spinner is hidden,
            // leaving the view in a state where tapping it triggers onClick and retries.
            progressView.hideProgress();
            progressView.updateView();
        }
    }
}
