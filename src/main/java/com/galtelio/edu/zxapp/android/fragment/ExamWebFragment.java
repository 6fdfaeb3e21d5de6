/*
 * Shows one student's homework page for an Examination in a ProgressWebView. newInstance stores
 * the exam in the arguments and onCreate reads it back. The web view is inflated once and the
 * host, which must implement HostListener, is told it is ready. The host then calls loadHomework,
 * which builds the URL once and loads it. ProgressWebView's onReload loads the stored URL again,
 * and a null URL turns every load into a no-op.
 */
package com.galtelio.edu.zxapp.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.ProgressWebView;
import com.galtelio.edu.zxapp.model.Examination;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;
import com.galtelio.edu.zxapp.util.AppLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ExamWebFragment extends Fragment implements ProgressWebView.Listener {

    private ProgressWebView webView;
    private HostListener listener;

    private Examination examination;
    private String url;
    /**
     * Makes loadHomework build and load only on its first call; later calls are ignored, even with
     * a different student.
     */
    private boolean firstLoad = true;

    public interface HostListener {
        void onWebFragmentReady(ExamWebFragment fragment);
    }

    public static ExamWebFragment newInstance(Examination exam) {
        ExamWebFragment fragment = new ExamWebFragment();
        Bundle args = new Bundle();
        args.putSerializable("params", exam);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            examination = (Examination) getArguments().getSerializable("params");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeping the inflated view across view recreation preserves the loaded page, and the host
        // is notified only on the first creation.
        if (webView == null) {
            webView = (ProgressWebView) inflater.inflate(R.layout.fragment_assistant_web, container, false);
            webView.setPlayVideo(true);
            webView.setListener(this);
            // onAttach runs before onCreateView, so the listener is already set when this
            // notification fires.
            notifyHostReady(this);
        }
        return webView;
    }

    public void notifyHostReady(ExamWebFragment fragment) {
        if (listener != null) {
            listener.onWebFragmentReady(fragment);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Wraps the ClassCastException so a host without HostListener fails at attach time.
            listener = (HostListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener", e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a notifyHostReady after detach reaches no host.
        listener = null;
    }

    @Override
    public void onReload() {
        loadUrl();
    }

    public void loadHomework(StudentInfo studentInfo, LoginInfo login) {
        if (firstLoad) {
            firstLoad = false;

            try {
                // Any failure here, including a null from a getter or a null value inside
                // buildUrl, leaves url null, and a toast is shown instead.
                url = buildUrl(studentInfo.getStudentId(), studentInfo.getClassInfo().getClassId(), login.getAccess_token());
            } catch (Exception e) {
                AppLogger.error("err", e);
                AlertHelper.showShortToast(getActivity(), "获取学生信息失败");
            }

            // Runs even after a failure because loadUrl checks url for null; it does require
            // onCreateView to have created webView.
            loadUrl();
        }
    }

    public void reloadWeb() {
        if (webView != null) {
            webView.reload();
        }
    }

    private void loadUrl() {
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    private String buildUrl(String studentId, String classId, String token) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("date", "" + (examination.getExamStartTime() + 1000));        //这里加1秒
        params.put("examId", examination.getExamId());
        params.put("studentId", studentId);
        params.put("classId", classId);

        // The placeholders sit after the '#', and the token query is appended after them: ids s1
        // and c1 give ".../homework/student/<date>/<examId>/s1/c1?access_token=<encoded token>".
        String url = "https://test.www.app.example/phone.html#/homework/student/:date/:examId/:studentId/:classId";
        url = fillPlaceholders(url, params);

        try {
            // The token is URL-encoded as UTF-8 so reserved characters survive; if encoding fails,
            // url becomes null and nothing loads.
            url += "?access_token" + "=" + URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLogger.error("err", e);
            url = null;
        }
        return url;
    }

    /**
     * Replaces every occurrence of ":key" with its value. HashMap order is unspecified, but no key
     * here is a prefix of another, so the result does not depend on order. A null value makes
     * String.replace throw.
     */
    private String fillPlaceholders(String url, Map<String, String> params) {
        if (params.size() > 0) {
            for (String str : params.keySet()) {
                url = url.replace(":" + str, params.get(str));
            }
        }
        return url;
    }

}
