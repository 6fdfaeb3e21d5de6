/*
 * Lists the logged-in student's exercise records and lets the student narrow them by section name
 * and by date range. ExamLoadTask fetches the records in the background and keeps only those whose
 * status matches PenUseStatus.VEEIFY_STATUS_YES, then stores them in the shared exercises list.
 * The search and date popups write into the shared FilterCriteria and rerun ExamFilter over that
 * list. The filter's results replace the adapter contents and switch between the list and the
 * empty-state view. Tapping a row opens AnalysisActivity, and pulling down on either the list or
 * the empty-state scroll view reloads everything.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.util.ListFilter;
import com.galtelio.edu.commons.date.DateFormatter;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.DateRangePopup;
import com.galtelio.edu.zxapp.android.controls.LoadingDialog;
import com.galtelio.edu.zxapp.android.controls.SearchBarPopup;
import com.galtelio.edu.zxapp.android.controls.TypeStyleHelper;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullDownToRefreshListView;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullToRefreshBase;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullToRefreshScrollView;
import com.galtelio.edu.zxapp.android.util.LabelFormatter;
import com.galtelio.edu.zxapp.android.view.LoadDataFaultView;
import com.galtelio.edu.zxapp.api.ExamApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.Examination;
import com.galtelio.edu.zxapp.model.Exerh;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.PenUseStatus;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.ExamTypeUtils;
import com.galtelio.edu.zxapp.util.UserSession;

import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class StudyRetrospectToCActivity extends RoboForActionBarActivity implements View.OnClickListener,
                                         AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener {

    /**
     * Pull-to-refresh wrapper; the ListView itself, which holds the adapter and the item click
     * listener, comes from getRefreshableView().
     */
    @InjectView(R.id.list_view)
    private PullDownToRefreshListView listView;

    @InjectView(R.id.search_btn)
    private TextView searchButton;

    /**
     * Scroll view that hosts the empty-state view, so a pull can still trigger a reload when the
     * list is hidden.
     */
    @InjectView(R.id.pull_layout)
    private PullToRefreshScrollView refreshLayout;

    @InjectView(R.id.load_fault_view)
    private LoadDataFaultView loadFaultView;

    private LoadingDialog loadingDialog;

    @Inject
    private ExamApi examService;

    private SearchBarPopup searchPopup;

    private DateRangePopup datePopup;

    private ExamListAdapter adapter;

    /**
     * Unfiltered source list that ExamFilter searches, assigned only in ExamLoadTask.onSuccess and
     * null until the first load succeeds.
     */
    private List<Exerh> exercises;

    /**
     * Holds the current keyword and date bounds between popup callbacks, so a new keyword keeps
     * the chosen range and a new range keeps the keyword.
     */
    private FilterCriteria filterCriteria = new FilterCriteria();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_retrospect_to_c);

        setTitle("学习回顾");
        setLeftText("返回");
        setRightIconResource(R.drawable.ico_calendar);

        loadingDialog = new LoadingDialog(this);

        searchPopup = new SearchBarPopup(this);
        searchPopup.setListener(new SearchBarPopup.SearchBarListener(){

            // The search button is hidden while the popup is open and shown again when it closes.
            @Override
            public void onPopupShow(PopupWindow popup, View anchor){
                searchButton.setVisibility(View.GONE);
            }

            @Override
            public void onPopupDismiss(PopupWindow popup, View anchor){
                searchButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onQueryChanged(String query){
                // An empty query restores the hint text, and because the filter treats an empty
                // constraint as no keyword, the full list comes back.
                if (query.equals("")) {
                    searchButton.setText("搜索章节名称");
                } else {
                    searchButton.setText(query);
                }
                filterCriteria.setKeyword(query);
                adapter.getFilter().filter(query);
            }
        });

        datePopup = new DateRangePopup(this);
        datePopup.setListener(new DateRangePopup.DateRangeListener(){
            @Override
            public void onPopupShow(PopupWindow popup, View anchor) {

            }

            @Override
            public void onPopupDismiss(PopupWindow popup, View anchor) {

            }

            @Override
            public void onRangeSelected(Date from, Date to) {
                // The start and end dates are always set together here, and ExamFilter relies on
                // that by reading the end date whenever the start date is non-null.
                filterCriteria.setStartDate(DateFormatter.formatStart(from));
                filterCriteria.setEndDate(DateFormatter.formatEnd(to));
                // The filter is rerun with the stored keyword, so the new range is combined with
                // whatever search is active.
                adapter.getFilter().filter(filterCriteria.getKeyword());
            }

        });

        listView.getRefreshableView().setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        searchButton.setOnClickListener(this);
        // Resource 0 is passed because getView inflates its own row layout and never uses the
        // adapter's resource.
        adapter = new ExamListAdapter(this, 0);
        listView.getRefreshableView().setAdapter(adapter);

        refreshLayout.setOnRefreshListener(this);

        loadExercises();
    }

    private void loadExercises() {
        // Both date arguments are null, so the server call gets null from and to values, and all
        // date narrowing happens locally in ExamFilter.
        loadingDialog.executeTask(new ExamLoadTask(), new Date[] { null, null });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_study_retrospect_to_c, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed here and does nothing.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public void onRightIconClick() {
        datePopup.show();
    }

    /**
     * The search button is the only view registered with this listener, so any click opens the
     * search popup.
     */
    @Override
    public void onClick(View v) {
        searchPopup.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = adapter.getItem(position);
        if (item instanceof Exerh) {
            openAnalysis(((Exerh)item).getExamId(), ((Exerh)item).getStartTime());
        }
        else {
            openAnalysis(((Examination)item).getExamId(), ((Examination)item).getExamStartTime());
        }
    }

    private void openAnalysis(String examId, long date) {
        Intent intent = new Intent(this, AnalysisActivity.class);

        // Only the normalized type "exam" gets the examination address and title; every other type
        // gets the homework one. The colon placeholders are passed as they are, alongside the
        // examTime and examId extras.
        String type = ExamTypeUtils.normalizeExamType(examId);
        if ("exam".equals(type)) {
            intent.putExtra("analysisAddress", "/phone.html#/examination/student/:examId/:date/:classId");
            intent.putExtra("analysisTitle", "考试分析");
        }
        else {
            intent.putExtra("analysisAddress", "/phone.html#/homework/student/:date/:examId/:studentId/:classId");
            intent.putExtra("analysisTitle", "作业分析");
        }
        intent.putExtra("examTime", date);
        intent.putExtra("examId", examId);

        startActivity(intent);
    }

    /**
     * The adapter's contents are replaced wholesale; callers pass either the full loaded list or a
     * filter result.
     */
    private void showExercises(List<Exerh> exercises) {
        adapter.clear();

        for(Exerh e : exercises) {
            adapter.add(e);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        loadExercises();
    }

    /**
     * Each widget is checked separately because a refresh can start from either the list or the
     * empty-state scroll view.
     */
    private void stopRefreshing() {
        if ( listView.isRefreshing()) listView.onRefreshComplete();
        if (refreshLayout.isRefreshing()) refreshLayout.onRefreshComplete();
    }

    /**
     * Used when a load returns nothing, so the search button is hidden as well, since there is
     * nothing to search.
     */
    private void showNoHomework() {
        searchButton.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        loadFaultView.setNoDataMessage("暂时没有作业");
        loadFaultView.setNoData(true);
        loadFaultView.updateView();
    }

    /**
     * Unlike showNoHomework, this leaves the search button visible, so the query can still be
     * changed or cleared.
     */
    private void showNoSearchResult() {
        listView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        loadFaultView.setNoDataMessage("没有搜索到作业");
        loadFaultView.setNoData(true);
        loadFaultView.updateView();
    }

    /**
     * Used after a successful load; it restores the search button that showNoHomework may have
     * hidden.
     */
    private void showResultList() {
        searchButton.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
    }

    /**
     * Used by the filter; it leaves the search button's visibility untouched.
     */
    private void showListView() {
        listView.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        searchPopup = null;
        datePopup = null;
    }

    class ExamListAdapter extends ArrayAdapter {

        private ExamFilter examFilter;

        public ExamListAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and a new row is inflated only when there is nothing to
            // recycle.
            if (convertView == null) {
                convertView = LayoutInflater.from(StudyRetrospectToCActivity.this).inflate(R.layout.gridview_complete_item, parent, false);
            }
            bindView(position, convertView);
            return convertView;
        }

        private void bindView(int position, View view) {
            TextView examNameText = (TextView) view.findViewById(R.id.exam_name_txt);
            TextView descText = (TextView)view.findViewById(R.id.desc_txt);
            ImageView iconImage = (ImageView) view.findViewById(R.id.icon_img);
            View rightTag = view.findViewById(R.id.right_tag);
            TextView dateText = (TextView)view.findViewById(R.id.date_text);


            Object item = getItem(position);
            examNameText.setText(LabelFormatter.getSectionLabel((Exerh)item));

            TypeStyleHelper.setIconByType(iconImage, ((Exerh) item).getExamId());

            descText.setText(buildSummary((Exerh)item));

            TypeStyleHelper.setBackgroundByType(rightTag, ((Exerh) item).getExamId());


            dateText.setVisibility(View.VISIBLE);
            // An upload time of 0 or less shows "--" instead of a month-day date.
            if (((Exerh) item).getUploadTime() > 0) {
                dateText.setText(DateFormatter.format(new Date(((Exerh) item).getUploadTime()), "MM-dd"));
            } else {
                dateText.setText("--");
            }
        }

        /**
         * For an exam the summary is empty; for anything else it reads, for example with 10
         * questions and 7 right, "共10题，正确7题". Any exception is logged and yields "".
         */
        private String buildSummary(Exerh exercise) {
            String text = "";
            try {
                String type = ExamTypeUtils.normalizeExamType(exercise.getExamId());
                if (type.equals("exam")){ //考试不显示正确错误
                    text = "";
                }else {
                    text = String.format("共%d题，正确%d题", exercise.getQuestionCount(), exercise.getRightQuesNum());
                }
            }
            catch (Exception e) {
                AppLogger.error("err", e);
            }
            return text;
        }

        /**
         * One Filter for the adapter, so a newer query replaces a pending one and results publish in
         * order.
         */
        @Override
        public Filter getFilter() {
            if (examFilter == null) {
                examFilter = new ExamFilter();
            }
            return examFilter;
        }

        class ExamFilter extends Filter {

            /**
             * Android runs this on a worker thread and then delivers the result to publishResults
             * on the UI thread. The keyword comes from the constraint argument, but the dates come
             * from filterCriteria.
             */
            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {
                FilterResults results=new FilterResults();
                List<Exerh> result = ListFilter.filter(exercises, new ListFilter.Predicate<Exerh>() {
                    @Override
                    public boolean test(Exerh item) {
                        String examName = LabelFormatter.getSectionLabel(item);

                        // keyword and date range together
                        if (!Strings.isEmpty(constraint) && filterCriteria.getStartDate() != null) {
                            // The date bounds are inclusive and compared in milliseconds. For
                            // example, with a start of 1000 and an end of 2000, an upload time of
                            // 2000 passes and 2001 fails.
                            return
                                    examName.contains(constraint) &&
                                            item.getUploadTime() >= filterCriteria.getStartDate().getTime() &&
                                            item.getUploadTime() <= filterCriteria.getEndDate().getTime();
                        }
                        else if (!Strings.isEmpty(constraint)) {
                            return examName.contains(constraint);
                        }
                        else if (filterCriteria.getStartDate() != null) {
                            return
                                    item.getUploadTime() >= filterCriteria.getStartDate().getTime() &&
                                            item.getUploadTime() <= filterCriteria.getEndDate().getTime();
                        }
                        // With no keyword and no start date, every record passes.
                        return true;
                    }
                });
                results.values = result;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults values) {
                if (values.values != null) {
                    List<Exerh> items = (List<Exerh>)values.values;
                    // An empty result shows the no-result view, and the adapter is still cleared
                    // by showExercises.
                    if (items.size() == 0) {
                        showNoSearchResult();
                    }
                    else {
                        showListView();
                    }
                    showExercises(items);
                }
            }

        }

    }

    /**
     * Plain holder for the search state. The keyword is stored, but ExamFilter reads the keyword
     * from its constraint argument rather than from here.
     */
    class FilterCriteria {

        private String keyword;
        private Date startDate;
        private Date endDate;

        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }
    }

    class ExamLoadTask extends HttpAsyncTask<Date, Void, List<Exerh>> {


        @Override
        protected List<Exerh> runInBackground(Date... args) throws Exception {
            LoginInfo login = UserSession.getLoginInfo();
            // The login info is read on the background thread at call time, and the third argument
            // is passed as an empty string.
            return examService.getExerhes(login.getAccess_token(), login.getStudentId(), "", args[0], args[1]);
        }

        @Override
        protected void onSuccess(List<Exerh> result) {
            loadingDialog.dismiss();
            stopRefreshing();
            // Null or empty results skip the status filter and fall through to the no-homework
            // view.
            if (result != null && result.size() > 0) {
                result = ListFilter.filter(result, new ListFilter.Predicate<Exerh>() {
                    @Override
                    public boolean test(Exerh item) {
                        return item.getStatus() == PenUseStatus.VEEIFY_STATUS_YES.getValue();
                    }
                });
            }
            // The filter's source list is replaced by every status-filtered result, an empty one
            // included.
            exercises = result;
            // After the status filter, an empty list is treated the same as nothing returned.
            if (result == null || result.size() == 0) {
                showNoHomework();
            }
            else {
                showResultList();
                showExercises(result);
            }
        }

        @Override
        protected void onError(HttpResponse<List<Exerh>> partialResult, Exception error) {
            loadingDialog.dismiss();
            stopRefreshing();
            // hasError() from HttpAsyncTask decides which toast text is shown. In both cases the
            // error is then logged.
            if (hasError()) {
                AlertHelper.showShortToast(StudyRetrospectToCActivity.this, getString(R.string.no_connection));
            }
            else {
                AlertHelper.showShortToast(StudyRetrospectToCActivity.this, getString(R.string.server_error));
            }

            AppLogger.error("err", error);
        }
    }
}
