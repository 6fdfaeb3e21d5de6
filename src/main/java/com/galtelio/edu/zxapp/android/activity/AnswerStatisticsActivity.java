/*
 * Fetches the logged-in student's question counts once on open and shows the total, correct and
 * wrong numbers, plus the unfinished number only when it is above zero. A LoadingDialog runs
 * CountTask, both callbacks dismiss it, and errors go to AlertHelper.showError.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.LoadingDialog;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.QuestionCount;
import com.galtelio.edu.zxapp.util.UserSession;

import java.text.DecimalFormat;

import roboguice.inject.InjectView;

/**
 * 答题统计
 */
public class AnswerStatisticsActivity extends RoboForActionBarActivity {
    /**
     * Created in onCreate before loadStatistics runs, since the task is started through it.
     */
    private LoadingDialog loadingDialog;
    @InjectView(R.id.total_question_txt)
    private TextView totalCountView;
    @InjectView(R.id.correct_count_txt)
    private TextView rightCountView;
    @InjectView(R.id.error_count_txt)
    private TextView wrongCountView;
    @InjectView(R.id.unfinished_count_txt)
    private TextView unfinishedCountView;
    @InjectView(R.id.unfinsh_count_layout)
    private View unfinishedLayout;

    @Inject
    private ResultApi statisticsService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_statistics);
        loadingDialog = new LoadingDialog(this);
        setLeftText("返回");
        setTitle("做题统计");

        loadStatistics();
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    private void loadStatistics() {
        // CountTask reads no parameters, so an empty array is passed.
        loadingDialog.executeTask(new CountTask(), new String[0]);
    }

    class CountTask extends HttpAsyncTask<String, Void, QuestionCount> {
        @Override
        protected QuestionCount runInBackground(String... params) throws Exception {
            LoginInfo loginInfo = UserSession.getLoginInfo();
            return statisticsService.getQuestionCount(loginInfo.getAccess_token(), loginInfo.getStudentId());
        }

        @Override
        protected void onSuccess(QuestionCount result) {
            loadingDialog.dismiss();
            totalCountView.setText(formatCount(result.getTotalCount()));
            rightCountView.setText(formatCount(result.getRightCount()));
            wrongCountView.setText(formatCount(result.getWrongCount()));
            // The unfinished row is made visible only here; with a count of zero it keeps the
            // visibility the layout gives it. Its number skips formatCount, so it has no grouping
            // separators.
            if (result.getUnfinishCount() > 0) {
                unfinishedCountView.setText("" + result.getUnfinishCount());
                unfinishedLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onError(HttpResponse<QuestionCount> response, Exception e) {
            loadingDialog.dismiss();
            AlertHelper.showError(AnswerStatisticsActivity.this, e);
        }
    }

    /**
     * Groups digits in threes with the default locale's grouping separator; with a comma
     * separator, 1234567 becomes "1,234,567". A new DecimalFormat is built on each call.
     */
    public static String formatCount(int count) {
        DecimalFormat formatter = new DecimalFormat("###,###");
        return "" + formatter.format(count);
    }
}
