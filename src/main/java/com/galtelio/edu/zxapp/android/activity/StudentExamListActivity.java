/*
 * Lists the signed-in student's ranked exams in a pull-to-refresh grid and narrows them by a
 * search box. ExamLoadTask fetches the list and stores it in `exams`, and showExams copies a list
 * into ExamAdapter. Typing stores the text in filterText and runs ExamFilter over `exams`, and
 * bindExamName highlights the match in each name. Each item's two buttons carry their adapter
 * position as a tag, so onClick can look up the exam and open the analysis or paper-detail screen.
 * At most one load runs at a time, and it is cancelled in onDestroy.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.util.ListFilter;
import com.galtelio.edu.util.ScoreFormatter;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullDownToRefreshGridView;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullToRefreshBase;
import com.galtelio.edu.zxapp.android.util.LabelFormatter;
import com.galtelio.edu.zxapp.android.view.ProgressAnimationView;
import com.galtelio.edu.zxapp.api.ExamApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.Examination;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.util.AsyncTaskUtils;
import com.galtelio.edu.zxapp.util.DisplayUtils;
import com.galtelio.edu.zxapp.util.UserSession;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 学生，考试列表查看页面
 */
public class StudentExamListActivity extends RoboForActionBarActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener {

    @InjectView(R.id.grid_view)
    private PullDownToRefreshGridView examGrid;
    @InjectView(R.id.search_edit)
    private EditText searchEdit;
    @InjectView(R.id.progress_view)
    private ProgressAnimationView progressView;
    @InjectView(R.id.no_data_layout)
    private LinearLayout noDataLayout;

    @Inject
    private ExamApi examService;

    /**
     * Holds only the exams currently shown, which may be a filtered subset of `exams`; positions
     * stored in button tags index into this adapter, not into `exams`.
     */
    private ExamAdapter examAdapter;
    /**
     * Kept so loadExams can refuse to start a second load while one is still running.
     */
    private ExamLoadTask loadTask;
    /**
     * Becomes true after the first non-empty load. Until then the full-screen progress view is
     * shown and hidden around loads; afterwards only the grid's own refresh indicator is used.
     */
    private boolean dataLoaded;
    /**
     * Last search text, read by bindExamName to highlight matches; onRefresh sets it to null but
     * leaves the search box text unchanged.
     */
    private CharSequence filterText;
    /**
     * Full list from the last successful non-empty load; ExamFilter always filters this list,
     * never the adapter's current contents.
     */
    private List<Examination> exams = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_student_exam_list);
        setLeftText("返回");
        setTitle("考试");

        // The activity's onClick is registered on the progress view; any click that is not from
        // the two item buttons falls to the default branch there and reloads.
        progressView.setListener(this);

        // Resource 0 is passed because getView inflates its own item layout and never uses the
        // adapter's resource id.
        examAdapter = new ExamAdapter(this, 0);

        GridView gridView = examGrid.getRefreshableView();
        gridView.setAdapter(examAdapter);
        examGrid.setOnRefreshListener(this);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stored before filtering so that, when the filtered list is bound, bindExamName
                // highlights the new text.
                filterText = s;
                // Filter.filter runs performFiltering on a worker thread and delivers
                // publishResults on the main thread, so the grid updates a moment after typing.
                examAdapter.getFilter().filter(s);
            }
        });
        loadExams();
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    private void loadExams() {
        // A new load starts only when no task exists or the last one finished or was cancelled;
        // pulls or retry clicks during a load are ignored.
        if (loadTask == null || loadTask.isFinished() || loadTask.isCancelled()) {
            // 没有正在加载，则加载数据
            if (!dataLoaded) {
                progressView.show();
            }
            loadTask = new ExamLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onRefresh() {
        // Clears the highlight; the reloaded list is then shown in full by onSuccess, even though
        // the search box may still hold text.
        filterText = null;
        loadExams();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the task's callbacks from touching views after the activity is
        // destroyed.
        AsyncTaskUtils.cancelTask(loadTask);
        loadTask = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exam_analysis_btn: {
                // The tag was set in getView to the item's position in the adapter's current,
                // possibly filtered, list, so getItem returns the exam that was tapped.
                Examination item = examAdapter.getItem(((Integer) v.getTag()).intValue());
                openAnalysis(item.getExamId(), item.getExamName(), item.getClassId(), item.getExamStartTime());
                break;
            }
            case R.id.page_detail_btn: {
                Examination item = examAdapter.getItem(((Integer) v.getTag()).intValue());
                openPaperDetail(item.getExamId(), item.getExamName(), item.getExamStartTime());
                break;
            }
            default: {
                loadExams();
                break;
            }
        }
    }

    class ExamLoadTask extends HttpAsyncTask<String, Void, List<Examination>> {
        @Override
        protected List<Examination> runInBackground(String... params) throws Exception {
            LoginInfo loginfo = UserSession.getLoginInfo();
            return examService.getRankedExams(loginfo.getAccess_token(), loginfo.getStudentId(), 1, 1000);
        }

        @Override
        protected void onSuccess(List<Examination> result) {
            examGrid.onRefreshComplete();
            // An empty or null result only switches the progress view to its no-data state;
            // `exams`, the adapter and dataLoaded keep their previous values.
            if (result == null || result.size() == 0) {
                progressView.setNoDataMessage(LabelFormatter.getNoDataMessage());
                progressView.setNoData(true);
                progressView.hideProgress();
                progressView.updateView();
                return;
            }
            if (!dataLoaded) {
                progressView.hide();
            }
            // The whole list is replaced, then shown unfiltered; the current search text is not
            // applied again.
            exams.clear();
            exams.addAll(result);
            showExams(exams);
            dataLoaded = true;
        }

        @Override
        protected void onError(HttpResponse<List<Examination>> resp, Exception ex) {
            examGrid.onRefreshComplete();
            AlertHelper.showError(StudentExamListActivity.this, ex);
            // Once data has been shown, a failed refresh leaves the old list on screen and only
            // the error alert appears.
            if (!dataLoaded) {
                progressView.hideProgress();
            }
        }
    }

    /**
     * Rebuilds the adapter from the given list; both a full reload and a filter result pass
     * through here.
     */
    private void showExams(List<Examination> result) {
        examAdapter.clear();
        for (Examination exam : result) {
            examAdapter.add(exam);
        }
        examAdapter.notifyDataSetChanged();
    }

    /**
     * The address keeps its :examId, :date and :classId placeholders unfilled; the values travel
     * as separate extras.
     */
    private void openAnalysis(String examId, String examName, String classId, long examStartTime) {
        Intent intent = new Intent(this, AnalysisActivity.class);
        intent.putExtra("analysisAddress",
                "/phone.html#/examination/student/:examId/:date/:classId");
        intent.putExtra("analysisTitle", examName);
        intent.putExtra("examTime", examStartTime);
        intent.putExtra("examId", examId);
        intent.putExtra("classId", classId);
        startActivity(intent);
    }

    private void openPaperDetail(String examId, String examName, long examStartTime) {
        Intent intent = new Intent(this, StudentPaperDetailActivity.class);
        intent.putExtra("examId", examId);
        // Sent under "date" because StudentPaperDetailActivity injects the exam start time from
        // that key as a long.
        intent.putExtra("date", examStartTime);
        intent.putExtra("title", examName);
        startActivity(intent);
    }

    class ExamAdapter extends ArrayAdapter<Examination> {
        public ExamAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new cell gets a ViewHolder once; recycled cells reuse it, so the button tags below
            // must be reset on every bind.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.gridview_exam_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.analysisButton.setTag(position);
            viewHolder.detailButton.setTag(position);

            bindItem(getItem(position), viewHolder);

            return convertView;
        }

        private void bindItem(Examination exam, ViewHolder holder) {
            bindRanking(exam, holder);

            bindExamName(exam, holder);

            // An exam without a paper shows a total of 0.
            holder.totalScoreText.setText("总分："
                    + ScoreFormatter.format(exam.getExamPaper() == null ? 0.0 : exam.getExamPaper().getScore()));
            holder.scoreText.setText(ScoreFormatter.format(exam.getStudentScore()) + "分");
        }

        private void bindExamName(Examination exam, ViewHolder holder) {
            CharSequence text;
            // Only the first occurrence is highlighted, and the match is case-sensitive. Example:
            // name "期中数学考试" with filter "数学" gives start 2, so characters 2 to 4 are drawn at 18sp
            // in the bar_tint color.
            if (!Strings.isEmpty(filterText) && exam.getExamName().contains(filterText)) {
                SpannableStringBuilder name = new SpannableStringBuilder(exam.getExamName());
                int start = exam.getExamName().indexOf(filterText.toString());
                name.setSpan(
                        new TextAppearanceSpan(null, 0, DisplayUtils.spToPx(StudentExamListActivity.this, 18), getResources().getColorStateList(R.color.bar_tint),
                                null), start, filterText.length() + start,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                text = name;
            } else {
                text = exam.getExamName();
            }
            holder.examNameText.setText(text);
        }

        private void bindRanking(Examination exam, ViewHolder holder) {
            // The pass line is 60% of the paper total. Example: total 150 gives 90, so a score of
            // 89.5 gets the red tag and red score. With no paper the pass line is 0, so any score
            // of 0 or more is drawn green.
            float score = exam.getExamPaper() == null ? 0 : exam.getExamPaper().getScore();
            float passScore = score * 0.6f;
            // Rank text such as "第3名"; the first and last characters are set to 12sp white, while
            // the number keeps the view's 18sp size.
            SpannableStringBuilder ranking = new SpannableStringBuilder("第"
                    + exam.getStuScoreRankInClass() + "名");
            int length = ranking.length();
            ranking.setSpan(
                    new TextAppearanceSpan(null, 0, DisplayUtils.spToPx(StudentExamListActivity.this, 12), ColorStateList.valueOf(Color.WHITE),
                            null), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ranking.setSpan(new TextAppearanceSpan(null, 0, DisplayUtils.spToPx(StudentExamListActivity.this, 12),
                            ColorStateList.valueOf(Color.WHITE), null), length - 1, length,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.rankingText.setTextSize(18);
            holder.rankingText.setText(ranking);
            if (exam.getStudentScore() >= passScore) {
                holder.rankingText.setBackgroundResource(R.drawable.draw_exam_left_tag_g);
                holder.scoreText.setTextColor(Color.BLACK);
            } else {
                holder.rankingText.setBackgroundResource(R.drawable.draw_exam_left_tag_r);
                holder.scoreText.setTextColor(getResources().getColor(R.color.exam_list_item_red));
            }
        }

        class ViewHolder {
            private TextView rankingText;
            private TextView examNameText;
            private TextView scoreText;
            private TextView totalScoreText;
            private TextView analysisButton;
            private TextView detailButton;

            private ViewHolder(View view) {
                rankingText = (TextView) view.findViewById(R.id.ranking_txt);
                examNameText = (TextView) view.findViewById(R.id.exam_name_txt);
                scoreText = (TextView) view.findViewById(R.id.score_txt);
                totalScoreText = (TextView) view.findViewById(R.id.total_score_txt);
                analysisButton = (TextView) view.findViewById(R.id.exam_analysis_btn);
                detailButton = (TextView) view.findViewById(R.id.page_detail_btn);
                // Listeners are attached once per inflated cell; onClick tells the items apart
                // through the position tag, not through the listener.
                analysisButton.setOnClickListener(StudentExamListActivity.this);
                detailButton.setOnClickListener(StudentExamListActivity.this);
            }
        }

        @Override
        public Filter getFilter() {
            // A new filter is created on every call, so no filtering state carries over between
            // searches.
            return new ExamFilter();
        }

        class ExamFilter extends Filter {
            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                filterResults.values = ListFilter.filter(exams, new ListFilter
                        .Predicate<Examination>() {
                    @Override
                    public boolean test(Examination e) {
                        // An empty or null constraint keeps every exam, so clearing the search box
                        // restores the full list.
                        return !Strings.isEmpty(constraint) ? e.getExamName().contains(constraint) : true;
                    }
                });
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.values != null) {
                    List<Examination> visibleExams = (List<Examination>) results.values;
                    showExams(visibleExams);
                    // Switches to the no-data layout when nothing matches. A later load does not
                    // call this, so the grid's visibility is only changed by filtering.
                    showContent(!visibleExams.isEmpty());
                }
            }
        }
    }

    private void showContent(boolean show) {
        if (show) {
            examGrid.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
        } else {
            examGrid.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);

        }
    }
}
