/*
 * Lists the student's open exams in a grid and, on a tap, opens the analysis page for the chosen
 * exam. onCreate shows the progress view and starts ExamListTask. On success the task stores the
 * list in examList and attaches a fresh ExamAdapter. Empty results and errors leave the progress
 * view up, and a click on it runs the same load again through onClick. There is no paging; each
 * successful load replaces the whole list.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.TypeStyleHelper;
import com.galtelio.edu.zxapp.android.util.LabelFormatter;
import com.galtelio.edu.zxapp.android.view.ProgressAnimationView;
import com.galtelio.edu.zxapp.api.ExamApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.Examination;
import com.galtelio.edu.zxapp.util.ExamTypeUtils;
import com.galtelio.edu.zxapp.util.UserSession;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * @deprecated 批改进度
 */
@Deprecated
public class AnalysisProgressActivity extends RoboForActionBarActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    @InjectView(R.id.grid_view)
    private GridView gridView;
    @InjectView(R.id.progress_view)
    private ProgressAnimationView progressView;
    @Inject
    private ExamApi examService;
    /**
     * Assigned only when a non-empty result arrives, at the same moment the grid gets its adapter,
     * so the adapter and item clicks read it only after it is set.
     */
    private List<Examination> examList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_progress);
        setTitle("批改进度");
        setLeftText("返回");
        progressView.setListener(this);
        gridView.setOnItemClickListener(this);
        loadExams();
    }

    private void loadExams() {
        // Each call covers the screen with the progress view and starts a new task.
        progressView.show();
        new ExamListTask().execute();
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_analysis_progress, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        loadExams();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes examList directly, since the adapter maps rows to the list one to one.
        openAnalysis(examList.get(position).getExamId(), examList.get(position).getExamStartTime());
    }

    private void openAnalysis(String examId, long startTime) {
        Intent intent = new Intent(this, AnalysisActivity.class);
        intent.putExtra("analysisTitle", "题目解析");
        // The route template depends on the type derived from the exam id: "exam" selects the
        // examination page and every other type the homework page. Both are passed with their
        // colon placeholders unfilled, next to the exam id and start time.
        if ("exam".equals(ExamTypeUtils.normalizeExamType(examId))) {
            intent.putExtra("analysisAddress", "/phone.html#/examination/student/:examId/:date/:classId");
        } else {
            intent.putExtra("analysisAddress", "/phone.html#/homework/student/:date/:examId/:studentId/:classId");
        }
        intent.putExtra("examTime", startTime);
        intent.putExtra("examId", examId);
        startActivity(intent);
    }

    class ExamListTask extends HttpAsyncTask<Void, Void, List<Examination>> {

        @Override
        protected List<Examination> runInBackground(Void... params) throws Exception {
            // With no login the task yields null, which onSuccess shows as the no-exam state.
            if (UserSession.getLoginInfo() == null) {
                return null;
            }
            String token = UserSession.getLoginInfo().getAccess_token();
            return examService.getOpenExams(token, false);
        }

        @Override
        protected void onSuccess(List<Examination> result) {
            // Null and empty results both show the no-exam message instead of the grid.
            if (result == null || result.size() == 0) {
                progressView.setNoDataMessage(LabelFormatter.getNoExamMessage());
                progressView.setNoData(true);
                progressView.hideProgress();
                progressView.updateView();
            } else {
                examList = result;
                gridView.setAdapter(new ExamAdapter());
                progressView.hide();
            }
        }

        @Override
        protected void onError(HttpResponse<List<Examination>> response, Exception e) {
            // hasError() picks the message: true shows the no-connection text, false the
            // server-error text. Either way the spinner stops and the progress view stays up for a
            // retry click.
            if (hasError()) {
                AlertHelper.showShortToast(
                        AnalysisProgressActivity.this,
                        getString(R.string.no_connection));
            } else {
                AlertHelper.showShortToast(
                        AnalysisProgressActivity.this,
                        getResources().getString(R.string.server_error));
            }
            progressView.hideProgress();
            progressView.updateView();
        }
    }

    class ExamAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getExam(position);
        }

        @Override
        public int getCount() {
            return examList.size();
        }

        public Examination getExam(int position) {
            return examList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are reused when offered, but with no holder, bindView looks up the child views
            // again on every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(AnalysisProgressActivity.this)
                        .inflate(R.layout.gridview_analysis_item, parent, false);
            }
            bindView(position, convertView);
            return convertView;
        }

        private void bindView(int position, View convertView) {
            TextView examNameView = (TextView)convertView.findViewById(R.id.exam_name_txt);
            ImageView iconView = (ImageView)convertView.findViewById(R.id.icon_img);
            View rightTagView = convertView.findViewById(R.id.right_tag);

            Examination exam = getExam(position);

            // Accounts of type studentc see a label that LabelFormatter builds from the whole
            // exam; others see the plain exam name.
            if ("studentc".equals(UserSession.getAccountType())) {
                examNameView.setText(LabelFormatter.getExamLabel(exam));
            } else {
                examNameView.setText(exam.getExamName());
            }
            // The icon and the tag background are both chosen from the exam id by TypeStyleHelper.
            TypeStyleHelper.setIconByType(iconView, exam.getExamId());
            TypeStyleHelper.setBackgroundByType(rightTagView, exam.getExamId());
        }
    }
}
