/*
 * Shows a month calendar of the logged-in student's homework (Exerh) and examination records, and
 * lists the records of one chosen day below it. When the calendar header reports a month,
 * onMonthChanged starts RecordLoadTask with that month's first and last dates. The task fetches
 * both record kinds and keeps only those with the VEEIFY_STATUS_YES status. It then stores them in
 * records, marks which calendar cells have data and picks a default day. showRecordsOn fills the
 * shared adapter from records, and tapping a listed item opens AnalysisActivity for it;
 * selectedYear and selectedMonth carry the displayed month from onMonthChanged to the task's
 * onSuccess.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.commons.date.DateFormatter;
import com.galtelio.edu.util.ListFilter;
import com.galtelio.edu.util.ScoreFormatter;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.CalendarGrid;
import com.galtelio.edu.zxapp.android.controls.DialogUtils;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.galtelio.edu.zxapp.android.controls.LoadingDialog;
import com.galtelio.edu.zxapp.android.controls.TypeStyleHelper;
import com.galtelio.edu.zxapp.android.view.CalendarHeaderView;
import com.galtelio.edu.zxapp.api.ExamApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.Examination;
import com.galtelio.edu.zxapp.model.Exerh;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.PenUseStatus;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.DisplayUtils;
import com.galtelio.edu.zxapp.util.ExamTypeUtils;
import com.galtelio.edu.zxapp.util.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * 学习回顾 - 主
 *
 */
public class StudyRetrospectActivity extends RoboForActionBarActivity implements AdapterView.OnItemClickListener, CalendarHeaderView.CalendarHeaderListener {

    @InjectView(R.id.grid_view)
    private GridViewWithHeaderAndFooter gridView;

    @InjectView(R.id.nodata_layout)
    private TextView noDataText;

    @Inject private ExamApi examService;

    private LoadingDialog progressHelper;

    private CalendarHeaderView calendarHeader;

    /**
     * Holds the records shown below the calendar for the selected day; it is cleared on every
     * month change and day tap and refilled by showRecordsOn.
     */
    private ArrayAdapter<Object> adapter;

    /**
     * The filtered records of the whole loaded month, read by showRecordsOn, filterRecordsOn and
     * hasRecordOn; it stays null until a load returns at least one record.
     */
    private List<Object> records;

    /**
     * Set by onMonthChanged and read in onSuccess to decide whether today lies in the displayed
     * month; selectedMonth is 0-based.
     */
    private int selectedYear, selectedMonth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_retrospect);

        setTitle("学习回顾");
        setLeftText("返回");
        setRightIconResource(R.drawable.ico_help_l);

        progressHelper = new LoadingDialog(this);
        // Offsets the loading dialog by 150 dp, converted to pixels for this screen's density.
        progressHelper.setPosition(0, DisplayUtils.dpToPx(this, 150));

        calendarHeader = new CalendarHeaderView(this);
        // The header reports month changes and day taps back to this activity through
        // onMonthChanged and onDateSelected.
        calendarHeader.setLinstener(this);
        gridView.addHeaderView(calendarHeader);
        gridView.setOnItemClickListener(this);

        // Resource id 0 is never inflated because getView inflates its own item layout. Items are
        // Examination or Exerh objects, and only those two types survive the filter in onSuccess.
        adapter = new ArrayAdapter<Object>(this, 0) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A recycled row is reused; bindView overwrites its name, icon, description and
                // tag for the new item, so no values from its previous item remain.
                if (convertView == null) {
                    convertView = LayoutInflater.from(StudyRetrospectActivity.this).inflate(R.layout.gridview_complete_item, parent, false);
                }

                bindView(position, convertView);

                return convertView;
            }

            private void bindView(int position, View view) {
                TextView examName = (TextView) view.findViewById(R.id.exam_name_txt);
                TextView desc = (TextView) view.findViewById(R.id.desc_txt);
                ImageView iconImg = (ImageView) view.findViewById(R.id.icon_img);
                View rightTag = view.findViewById(R.id.right_tag);

                Object item = getItem(position);
                if(item instanceof Examination) {
                    examName.setText(((Examination)item).getExamName());
                    TypeStyleHelper.setIconByType(iconImg, ((Examination)item).getExamId());
                    desc.setText(formatExamDesc((Examination) item));
                    TypeStyleHelper.setBackgroundByType(rightTag, ((Examination)item).getExamId());
                } else if(item instanceof Exerh){
                    examName.setText(((Exerh)item).getExamName());
                    TypeStyleHelper.setIconByType(iconImg, ((Exerh)item).getExamId());
                    desc.setText(formatExerhDesc((Exerh) item));
                    TypeStyleHelper.setBackgroundByType(rightTag, ((Exerh)item).getExamId());
                }
            }

            // Any type whose normalized form is not "exam" shows question count and right count,
            // for example 共10题，正确7题 for 10 questions with 7 right; the "exam" type shows paper
            // total and student score through ScoreFormatter. Any exception is logged and leaves
            // the text empty.
            private String formatExamDesc(Examination exam) {
                String descText = "";
                try {
                    if(!ExamTypeUtils.normalizeExamType(exam.getExamId()).equals("exam")) {
                        int totalNum = exam.getExamPaper().getQuestionNum();
                        int rightNum = exam.getRightQuesCount();

                        descText = String.format("共%d题，正确%d题", totalNum, rightNum);
                    }else {
                        descText = String.format("总分%s分，得分%s分", ScoreFormatter.format(exam.getExamPaper().getScore()), ScoreFormatter.format(exam.getStudentScore()));
                    }
                } catch (Exception e) {
                    AppLogger.error("err", e);
                }

                return descText;
            }

            // Uses the same question-count text as formatExamDesc, but an Exerh of the "exam" type
            // gets an empty description because there is no score branch here.
            private String formatExerhDesc(Exerh exerh) {
                String descText = "";
                try {
                    if(!ExamTypeUtils.normalizeExamType(exerh.getExamId()).equals("exam")) {
                        int totalNum = exerh.getQuestionCount();
                        int rightNum = exerh.getRightQuesNum();

                        descText = String.format("共%d题，正确%d题", totalNum, rightNum);
                    }
                } catch (Exception e) {
                    AppLogger.error("err", e);
                }
                return descText;
            }
        };
        gridView.setAdapter(adapter);
    }

    @Override
    public void onLeftClick() { finish(); }

    @Override
    public void onRightIconClick() {
        startActivity(new Intent(this, StudyRetrospectLegendActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_study_retrospect, menu);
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
    public void onMonthChanged(int year, int month) {
        selectedYear = year;
        // The calendar reports a 1-based month, stored here 0-based to match java.util.Date. March
        // arrives as 3 and is stored as 2. onSuccess relies on this value.
        selectedMonth = month - 1;

        // Hides the no-data message and empties the list before loading, so an earlier month's
        // records are not shown while the new month loads.
        noDataText.setVisibility(View.GONE);
        adapter.clear();
        // monthStart and monthEnd also take the 0-based month.
        Date startDate = DateFormatter.monthStart(year, month - 1);
        Date endDate = DateFormatter.monthEnd(year, month - 1);
        // The two dates become params[0] and params[1] of runInBackground, in that order.
        progressHelper.executeTask(new RecordLoadTask(), new Date[]{startDate, endDate});
    }

    @Override
    public void onDateSelected(Date date) {
        // A day tap replaces the list rather than adding to it.
        adapter.clear();
        showRecordsOn(date);
    }

    private void showRecordsOn(Date date) {
        // records is null only until a load returns data, so a tap before that shows a toast and
        // leaves the list empty.
        if(records == null) {
            AlertHelper.showShortToast(this, "这个月没有数据");
            return;
        }

    	// Each record's start time, in epoch milliseconds, is matched to the chosen day by
    	// calendar day, not by exact time.
    	for(Object record : records) {
            Date time = null;
            if(record instanceof Examination) {
                time = new Date(((Examination)record).getExamStartTime());
            }else if(record instanceof Exerh){
                time = new Date(((Exerh) record).getStartTime());
            }

            if(DateFormatter.isSameDay(time, date)) {
                adapter.add(record);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * This uses the same day matching as showRecordsOn but returns a new list. It reads the field
     * records, so it must run after onSuccess assigns it.
     */
    private List filterRecordsOn(Date date) {
        List result = new ArrayList();
        for(Object record : records) {
            Date time = null;
            if(record instanceof Examination) {
                time = new Date(((Examination)record).getExamStartTime());
            }else if(record instanceof Exerh){
                time = new Date(((Exerh) record).getStartTime());
            }

            if(DateFormatter.isSameDay(time, date)) {
                result.add(record);
            }
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = adapter.getItem(position);
        // Only Exerh is tested; any other item is treated as an Examination, which holds because
        // onSuccess keeps just those two types.
        if(item instanceof Exerh){
            openAnalysis(((Exerh)item).getExamId(), ((Exerh)item).getStartTime());
        }else {
            openAnalysis(((Examination)item).getExamId(), ((Examination)item).getExamStartTime());
        }

    }

    /**
     * Picks the web page template and title by normalized type: "exam" opens the examination
     * analysis, every other type the homework analysis. The placeholders in the path are not
     * filled here; the exam id and start time travel as separate extras.
     */
    private void openAnalysis(String examId, long examTime) {
        Intent intent = new Intent(this, AnalysisActivity.class);

        if ("exam".equals(ExamTypeUtils.normalizeExamType(examId))) {
            intent.putExtra("analysisAddress", "/phone.html#/examination/student/:examId/:date/:classId");
            intent.putExtra("analysisTitle", "考试分析");
        }else {
            intent.putExtra("analysisAddress", "/phone.html#/homework/student/:date/:examId/:studentId/:classId");
            intent.putExtra("analysisTitle", "作业分析");
        }
        intent.putExtra("examTime", examTime);
        intent.putExtra("examId", examId);

        startActivity(intent);
    }

    /**
     * Loads and filters one month of records. executeTask on the loading dialog runs it with the
     * two dates from onMonthChanged, and onSuccess and onError both dismiss that dialog first.
     */
    class RecordLoadTask extends HttpAsyncTask<Date, Void, List<Object>> {

        @Override
        protected List<Object> runInBackground(Date... params) throws Exception {
            List all = new ArrayList();

            LoginInfo loginInfo = UserSession.getLoginInfo();
            // Both calls use the same token, student id and date range; the combined list is
            // untyped because it mixes Exerh and Examination objects.
            all.addAll(examService.getExerhes(loginInfo.getAccess_token(), loginInfo.getStudentId(), "", params[0], params[1]));
            all.addAll(examService.getExaminationsByDate(loginInfo.getAccess_token(), loginInfo.getStudentId(), "", params[0], params[1]));

            return all;
        }

        @Override
        protected void onSuccess(List<Object> result) {
            DialogUtils.dismissSafely(StudyRetrospectActivity.this, progressHelper);

            // Exerh records are compared by numeric status and Examination records by the
            // constant's string form; objects of any other type are dropped.
            if(result != null && result.size() > 0) {
                result = ListFilter.filter(result, new ListFilter.Predicate<Object>() {
                    @Override
                    public boolean test(Object o) {
                        if(o instanceof Exerh) {
                            return ((Exerh) o).getStatus() == PenUseStatus.VEEIFY_STATUS_YES.getValue();
                        }

                        if(o instanceof Examination) {
                            return PenUseStatus.VEEIFY_STATUS_YES.toString().equals(((Examination) o).getPenUseStatus());
                        }

                        return false;
                    }
                });
            }

            // An empty result after filtering shows the no-data message and returns before records
            // is assigned and before any calendar cell is marked.
            if(result == null || result.size() == 0) {
                noDataText.setVisibility(View.VISIBLE);
                AppLogger.info("not datas .....");
                return;
            }

            records = result;
            Date defaultDate = null;
            boolean hasSelected = false;
            boolean hasToday = false;
            int index = -1;

            // Cell position i in the calendar adapter is the index written in availables, so each
            // day with records is flagged at its own position.
            ArrayAdapter<CalendarGrid.CalendarDay> adapter = (ArrayAdapter<CalendarGrid.CalendarDay>) calendarHeader.getDateView().getAdapter();
            boolean[] availables = CalendarHeaderView.createAvailables();

            Date today = new Date();
            for(int i=0; i<adapter.getCount(); i++) {
                CalendarGrid.CalendarDay day = adapter.getItem(i);
                if(hasRecordOn(result, day.getDate())) {
                    availables[i] = true;

                    // The first day with records becomes the default, and later days do not
                    // replace it. Example: with records on the 3rd and 10th and today the 10th,
                    // the 3rd is chosen first, then the today check below switches to the 10th; if
                    // today has no records, the 3rd stays.
                    if(!hasSelected && !hasToday) {
                        defaultDate = day.getDate();
                        index = i;
                        hasSelected = true;
                    }

                    // today takes precedence when it lies in the selected month
                    if(DateFormatter.isSameMonth(new Date(selectedYear - 1900, selectedMonth, 1), day.getDate()) && DateFormatter.isSameDay(day.getDate(), today)) {
                        // Reached only for a cell that has records, is today and lies in the
                        // displayed month; the Date constructor above counts years from 1900 and
                        // months from 0, which is why selectedMonth is kept 0-based.
                        defaultDate = today;
                        index = i;
                        hasToday = true;
                    }

                    // Stores that day's records on the cell; filterRecordsOn reads the records
                    // field, which is why the assignment above comes before this loop.
                    day.setTag(filterRecordsOn(day.getDate()));
                }
            }

            calendarHeader.getDateView().setAvailables(availables);
            // If no cell matched a record, no cell is selected and the list stays empty.
            if(defaultDate != null) {
                calendarHeader.getDateView().setSelectedItem(index);
                showRecordsOn(defaultDate);
            }
        }

        /**
         * Returns true as soon as one record starts on the given calendar day.
         */
        private boolean hasRecordOn(final List<Object> result, Date date) {
            boolean contains = false;

            for(Object record : result) {
                Date time = null;
                if(record instanceof Examination) {
                    time = new Date(((Examination)record).getExamStartTime());
                }else if(record instanceof Exerh){
                    time = new Date(((Exerh) record).getStartTime());
                }

                if(DateFormatter.isSameDay(time, date)) {
                    contains = true;
                    break;
                }
            }
            return contains;
        }

        @Override
        protected void onError(HttpResponse<List<Object>> result, Exception error) {
            DialogUtils.dismissSafely(StudyRetrospectActivity.this, progressHelper);
            // hasError() chooses the message: true shows the no-connection text, false the
            // server-error text; the exception is logged either way.
            if (hasError()) {
                AlertHelper.showShortToast(StudyRetrospectActivity.this, getString(R.string.no_connection));
            } else {
                AlertHelper.showShortToast(StudyRetrospectActivity.this, getString(R.string.server_error));
            }

            AppLogger.error("err", error);
        }
    }
}
