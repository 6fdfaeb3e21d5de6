/*
 * Shows the student's wrong questions. A filter panel picks a workbook section and a time range;
 * the query button builds the page URL and swaps to a result panel holding the web view. pageUrl
 * keeps the last built URL so the retry text reloads the same query. Back returns from the results
 * to the filters, and closes the screen only from the filters.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galtelio.edu.util.PathParamFiller;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.segments.filtrate.BooksLayout;
import com.galtelio.edu.zxapp.android.activity.segments.filtrate.CycleRadioGroup;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.ProgressWebView;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.UserSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import roboguice.inject.InjectView;

/**
 * 错题本：选择练习册、章节和时间段，再以h5页面显示其中的错题
 */
public class WrongQuestionsActivity extends RoboForActionBarActivity implements View.OnClickListener {
    @InjectView(R.id.filter_layout)
    private View filterLayout;

    @InjectView(R.id.books_layout)
    private BooksLayout booksLayout;

    @InjectView(R.id.cycle_group)
    private CycleRadioGroup cycleGroup;

    @InjectView(R.id.query_btn)
    private View queryButton;

    @InjectView(R.id.result_layout)
    private View resultLayout;

    @InjectView(R.id.selected_txt)
    private TextView selectedText;

    @InjectView(R.id.progress_webview)
    private ProgressWebView webView;

    /**
     * Null until the first query; the retry listener reloads exactly this value.
     */
    private String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrong_questions);
        setTitle("错题本");
        setLeftText("返回");

        queryButton.setOnClickListener(this);
        webView.setListener(new ProgressWebView.Listener() {
            @Override
            public void onReload() {
                webView.loadPage(pageUrl);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only queryButton has this listener, so the view is not checked.
        String sectionId = booksLayout.getSelectedSectionId();
        Date startTime = cycleGroup.getStartTime();
        Date endTime = cycleGroup.getEndTime();
        // The section is checked first: with no section, missing dates are not reported.
        if (sectionId == null) {
            AlertHelper.showShortToast(this, "请先选择练习册和章节");
        } else if (startTime == null || endTime == null) {
            AlertHelper.showShortToast(this, "请选择开始和结束日期");
        } else {
            LoginInfo loginInfo = UserSession.getLoginInfo();
            // After the template come name/value pairs for its placeholders. The dates go as epoch
            // milliseconds, e.g. a start time of 1700000000000 ms fills :startDate with
            // "1700000000000".
            String url = PathParamFiller.fill("http://test.www.learning.example/phone.html#/wrong/stu/:studentId/:sectionId/:startDate/:endDate",
                    "studentId", loginInfo.getStudentId(), "sectionId", sectionId,
                    "startDate", "" + startTime.getTime(), "endDate", "" + endTime.getTime());
            try {
                // The token is added after the whole hash route, the same way WebViewActivity
                // does.
                pageUrl = url + "?access_token=" + URLEncoder.encode(loginInfo.getAccess_token(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                AppLogger.error("err", e);
                // Returns before any panel switch, so the filters stay visible.
                return;
            }
            // The label joins the two selection texts with a full-width space.
            selectedText.setText(booksLayout.getSelectedText() + "　" + cycleGroup.getSelectedText());
            filterLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            webView.loadPage(pageUrl);
        }
    }

    @Override
    public void onLeftClick() {
        // From the wrong questions, back returns to the choices; from the choices it closes.
        if (resultLayout.getVisibility() == View.VISIBLE) {
            resultLayout.setVisibility(View.GONE);
            filterLayout.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }
}
