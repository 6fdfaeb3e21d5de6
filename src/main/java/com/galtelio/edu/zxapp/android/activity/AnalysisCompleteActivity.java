/*
 * Lists recently checked exams and homework in a grid and opens AnalysisActivity for the tapped
 * entry. onCreate shows the progress view, starts ExamListTask, and registers a receiver that
 * refetches the list on every main-source broadcast; onDestroy unregisters it. ExamListTask
 * fetches with the session token. It then either shows the no-data state, or stores the list in
 * exams and installs a new ExamAdapter that reads exams directly. Clicking the progress view
 * reloads through onClick.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.util.ScoreFormatter;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.segments.BroadcastHelper;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.TypeStyleHelper;
import com.galtelio.edu.zxapp.android.util.LabelFormatter;
import com.galtelio.edu.zxapp.android.view.ProgressAnimationView;
import com.galtelio.edu.zxapp.api.ExamApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.ExamTypeUtils;
import com.galtelio.edu.zxapp.util.NetworkUtils;
import com.galtelio.edu.zxapp.util.UserSession;
import com.galtelio.edu.zxapp.model.Examination;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * 批改完成
 */
@Deprecated
public class AnalysisCompleteActivity extends RoboForActionBarActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    @InjectView(R.id.grid_view)
    private GridView gridView;

    @InjectView(R.id.progress_view)
    private ProgressAnimationView progressView;

    @Inject
    private ExamApi examService;

    /**
     * Set only by a non-empty fetch result and null until then. The adapter and onItemClick both
     * read it, and no adapter exists before it is set.
     */
    private List<Examination> exams;
    private BroadcastReceiver examReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_progress);
        setTitle("批改结果");
        setLeftText("返回");

        // This activity handles the progress view's click, which reruns loadExams as a retry.
        progressView.setListener(this);
        gridView.setOnItemClickListener(this);
        loadExams();

        //注册考试发布广播
        examReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ExamListTask examListTask = new ExamListTask();
                examListTask.execute();
            }
        };
        BroadcastHelper.getInstance().registerReceiverForSources(this, examReceiver,
                BroadcastHelper.SourceType.MAIN_SOURCE);//考试发布

    }

    private void loadExams() {
        progressView.show();
        ExamListTask examListTask = new ExamListTask();
        examListTask.execute();
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public void onClick(View v) {
        loadExams();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The analysis opens whether or not the network is available.
        openAnalysis(exams.get(position).getExamId(),
                exams.get(position).getExamStartTime());

        //如果当前无网络变为离线状态 考试状态反显
        if (NetworkUtils.isNetworkUnavailable()) {
            exams.get(position).setReadState(1);
            ExamListTask examListTask = new ExamListTask();
            examListTask.execute();

            //发送已读考试广播
            BroadcastHelper.getInstance().sendSourceBroadcast(this,
                    BroadcastHelper.SourceType.READ_SOURCE);//查看分析 使考试/作业状态变为已读
        }
    }

    private void openAnalysis(String examId, long examTime) {
        Intent intent = new Intent(this, AnalysisActivity.class);
        // The normalized type chooses the path. "exam" uses the examination path with
        // :examId/:date/:classId and no student id. Any other type uses the homework path, which
        // also has :studentId.
        if ("exam".equals(ExamTypeUtils.normalizeExamType(examId))) {//考试
            intent.putExtra("analysisAddress",
                    "/phone.html#/examination/student/:examId/:date/:classId");
            intent.putExtra("analysisTitle", "考试分析");
        } else {//作业
            intent.putExtra("analysisAddress",
                    "/phone.html#/homework/student/:date/:examId/:studentId/:classId");
            intent.putExtra("analysisTitle", "作业分析");
        }
        // No classId extra is sent, so AnalysisActivity falls back to the student's own class.
        intent.putExtra("examTime", examTime);
        intent.putExtra("examId", examId);
        startActivity(intent);
    }

    /**
     * class:ExamListTask
     * 考试列表
     */
    class ExamListTask extends HttpAsyncTask<Void, Void, List<Examination>> {
        @Override
        protected List<Examination> runInBackground(Void... params) throws Exception {
            List<Examination> examList = null;

            // Without a login the task yields null, which onSuccess shows as the no-data state.
            if (UserSession.getLoginInfo() == null) {
                return examList;
            }

            String accessToken = UserSession.getLoginInfo().getAccess_token();
            examList = examService.getRecentCheckedExams(accessToken, false);

            return examList;
        }

        @Override
        protected void onSuccess(List<Examination> examinations) {
            // A null or empty list both show the no-data view. Any earlier exams list and grid
            // adapter stay in place.
            if (examinations == null || examinations.size() == 0) {
                progressView.setNoDataMessage(LabelFormatter.getNoDataMessage());  //设置无数据显示信息
                progressView.setNoData(true);
                progressView.hideProgress();
                progressView.updateView();//隐藏动画显示无数据图片和文案
            } else {
                // A new adapter is installed on each successful fetch instead of refreshing the
                // old one.
                exams = examinations;
                gridView.setAdapter(new ExamAdapter());
                progressView.hide();
            }
        }

        @Override
        protected void onError(HttpResponse<List<Examination>> httpResponse, Exception e) {
            if (hasError()) {
                AlertHelper.showShortToast(AnalysisCompleteActivity.this,
                        getString(R.string.no_connection));
            } else {
                AlertHelper.showShortToast(AnalysisCompleteActivity.this,
                        getResources().getString(R.string.server_error));
            }

            // On error only the spinner is hidden; the grid keeps whatever it showed before.
            progressView.hideProgress();
        }
    }

    /**
     * class:ExamAdapter
     * 考试列表适配器
     */
    class ExamAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getExam(position);
        }

        @Override
        public int getCount() {
            // Safe to call only once exams is set, which holds because the adapter is installed
            // right after assigning a non-empty list.
            return exams.size();
        }

        public Examination getExam(int position) {
            return exams.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused. bindView sets the name, icon, tag, text and read marker every time,
            // so a recycled row shows none of its old values.
            if (convertView == null) {
                convertView = LayoutInflater.from(AnalysisCompleteActivity.this)
                        .inflate(R.layout.gridview_complete_item, parent, false);
            }

            bindView(position, convertView);
            return convertView;
        }

        private void bindView(int position, View convertView) {
            TextView examNameTxt = (TextView) convertView.findViewById(R.id.exam_name_txt);
            TextView descTxt = (TextView) convertView.findViewById(R.id.desc_txt);
            ImageView iconImg = (ImageView) convertView.findViewById(R.id.icon_img);
            View rightTag = convertView.findViewById(R.id.right_tag);
            Examination exam = getExam(position);
            // Rows for "studentc" accounts get a section label from LabelFormatter; all other
            // accounts see the exam name.
            if ("studentc".equals(UserSession.getAccountType())) {
                examNameTxt.setText(LabelFormatter.getSectionLabel(exam));
            } else {
                examNameTxt.setText(exam.getExamName());
            }

            // The icon and the right-side tag background are both chosen from the exam id.
            TypeStyleHelper.setIconByType(iconImg, exam.getExamId());  //考试图标
            TypeStyleHelper.setBackgroundByType(rightTag, exam.getExamId());

            descTxt.setText(buildDescription(exam));
            bindReadTag(convertView, exam);
        }

        /**
         * 考试/作业是否已读
         */
        private void bindReadTag(View convertView, Examination exam) {
            // 0是未读;1是已读
            View readTag = convertView.findViewById(R.id.read_tag);
            // A read state of 0 shows the unread marker; any other value hides it. Both branches
            // are needed because rows are recycled.
            if (exam.getReadState() == 0) {
                readTag.setVisibility(View.VISIBLE);
            } else {
                readTag.setVisibility(View.GONE);
            }
        }

        private String buildDescription(Examination exam) {
            String text = "";
            try {
                String examtype = ExamTypeUtils.normalizeExamType(exam.getExamId());
                // For example, a homework with 10 questions and 8 correct shows "共10题，正确8题"; the
                // "exam" type shows total and earned score instead. Any exception, such as a
                // missing paper, is logged and leaves the text empty.
                if (!examtype.equals("exam")) {
                    text = String.format("共%d题，正确%d题",
                            exam.getExamPaper().getQuestionNum(),
                            exam.getRightQuesCount());

                } else {
                    text = String.format("总分%s分，得分%s分",
                            ScoreFormatter.format(exam.getExamPaper().getScore()),
                            ScoreFormatter.format(exam.getStudentScore()));
                }
            } catch (Exception e) {
                AppLogger.error("err", e);
            }

            return text;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in onCreate, so broadcasts no longer trigger fetches for
        // a destroyed screen.
        BroadcastHelper.getInstance().unregisterReceiver(this, examReceiver);
    }
}
