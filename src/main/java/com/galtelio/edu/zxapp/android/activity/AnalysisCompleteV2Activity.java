/*
 * Shows the logged-in student's marked submissions in a pull-to-refresh grid, one page of
 * TrainInfo at a time. onCreate wires the grid, its adapter and the progress view, then asks for
 * page 1. A pull down reloads page 1 and a pull up asks for the page after pageNo, both through
 * loadData, which lets only one TrainPageTask run at a time. The task's callbacks are the only
 * writers of trainList, pageNo and dataLoaded, and the adapter reads trainList. Tapping an item
 * opens either the paper or its detail screen, chosen by the item's service id.
 */
package com.galtelio.edu.zxapp.android.activity;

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
import com.galtelio.edu.commons.date.DateFormatter;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullToRefreshBase;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullUpDownToRefreshGridView;
import com.galtelio.edu.zxapp.android.util.LabelFormatter;
import com.galtelio.edu.zxapp.android.view.ProgressAnimationView;
import com.galtelio.edu.zxapp.api.ExamApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.PageResponse;
import com.galtelio.edu.zxapp.model.PenUseStatus;
import com.galtelio.edu.zxapp.model.TrainInfo;
import com.galtelio.edu.zxapp.model.TrainItemInfo;
import com.galtelio.edu.zxapp.util.AsyncTaskUtils;
import com.galtelio.edu.zxapp.util.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 批改结果
 */

public class AnalysisCompleteV2Activity extends RoboForActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener{
    @InjectView(R.id.grid_view)
    private PullUpDownToRefreshGridView refreshGridView;
    @InjectView(R.id.progress_view)
    private ProgressAnimationView progressView;
    @Inject
    private ExamApi trainService;
    private TrainAdapter trainAdapter;

    /**
     * The single page request allowed at a time; loadData starts a new task only when this is
     * null, finished or cancelled.
     */
    private TrainPageTask loadTask;
    /**
     * Set by the first non-empty page and never cleared. Until then the full-screen progress view
     * stands in for the grid, and an empty reply shows the no-data state instead of a toast.
     */
    private boolean dataLoaded;
    /**
     * Rows behind the adapter: a page-1 reply replaces them and any later page is appended.
     */
    private List<TrainInfo> trainList = new ArrayList<>();
    /**
     * One-based number of the last page shown. A pull-up asks for the page after it, and pageNo moves
     * on only when that page arrives, so after a failure the same page is asked for again.
     */
    private int pageNo = 1;
    /**
     * Rows asked for per request, passed with the page number to getTrainPage.
     */
    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_complete_v2);
        setTitle("批改结果");
        setLeftText("返回");
        // Clicks on the progress view come back to onClick, which retries the current page.
        progressView.setListener(this);
        refreshGridView.getRefreshableView().setOnItemClickListener(this);
        refreshGridView.setOnRefreshListener(this);
        trainAdapter = new TrainAdapter();
        refreshGridView.getRefreshableView().setAdapter(trainAdapter);
        refreshData();
    }

    private void loadData() {
        loadData(pageNo);
    }

    private void loadData(int page) {
        // A request made while another is still running is dropped, not queued, so pulls made
        // during a load start nothing.
        if (loadTask == null || loadTask.isFinished() || loadTask.isCancelled()) {
            // Only loads before the first page arrives cover the screen; later ones show no
            // progress view.
            if (!dataLoaded) {
                progressView.show();
            }
            loadTask = new TrainPageTask();
            loadTask.execute(page);
        }
    }

    private void refreshData() {
        loadData(1);
    }

    private void loadNextPage() {
        // The task carries the page it asks for; onSuccess moves pageNo on.
        loadData(pageNo + 1);
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Retry from the progress view: before any page has arrived pageNo is still 1, so this
        // repeats the first request.
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TrainInfo trainInfo = trainList.get(position);
        // Service id 5 items open the paper only when they carry sub-items, so an empty list makes
        // the tap do nothing. Every other service id opens the detail screen with the exam id and
        // start time.
        if (trainInfo.getServiceId() == 5) {
            if (trainInfo.getList() != null && trainInfo.getList().size() != 0) {//Q卡
                openPaper(trainInfo.getExamId(), trainInfo.getThPaperId());
            }
        } else {//电子Q卡
            openPaperDetail(trainInfo.getExamId(), trainInfo.getStartTime());
        }
    }

    private void openPaperDetail(String examId, long date) {
        Intent intent = new Intent(this, StudentPaperDetailActivity.class);
        intent.putExtra("examId", examId);
        intent.putExtra("date", date);
        intent.putExtra("title", "批改详情");
        startActivity(intent);
    }

    private void openPaper(String examId, String paperId) {
        // A missing paper id shows a toast and opens nothing.
        if (paperId == null) {
            AlertHelper.showShortToast(this, "paper id is null");
        } else {
            Intent intent = new Intent(this, StudentPaperActivity.class);
            intent.putExtra("examId", examId);
            intent.putExtra("paperId", paperId);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Hands any running task to cancelTask and drops the reference before the activity is torn
        // down.
        AsyncTaskUtils.cancelTask(loadTask);
        loadTask = null;
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // isPullUp tells a pull from the bottom (next page) from a pull at the top (reload page
        // 1).
        if(refreshGridView.isPullUp()){
            loadNextPage();
        }else{
            refreshData();
        }
    }

    /**
     * 练习列表任务
     */
    class TrainPageTask extends HttpAsyncTask<Integer, Void, PageResponse<TrainInfo>> {
        @Override
        protected PageResponse<TrainInfo> runInBackground(Integer... params) throws Exception {
            // Without a login the task yields null, which onSuccess treats like an empty page.
            if (UserSession.getLoginInfo() == null) {
                return null;
            }
            LoginInfo loginInfo = UserSession.getLoginInfo();
            // params[0] is the one-based page number passed by loadData.
            return trainService.getTrainPage(loginInfo.getAccess_token(), loginInfo.getStudentId(), params[0], pageSize);
        }

        @Override
        protected void onSuccess(PageResponse<TrainInfo> response) {
            // The pull indicator is ended first, on every outcome, so the grid can be pulled
            // again.
            refreshGridView.onRefreshComplete();
            // Null, a null item list and an empty list all count as no data. Before the first page
            // this shows the no-data state; afterwards it only toasts and leaves trainList and
            // pageNo as they are, so a pull up past the last page with pageNo at 3 asks for page 4
            // again next time.
            if(response == null || response.getItems() == null || response.getItems().size() == 0) {
                if (!dataLoaded) {
                    progressView.setNoDataMessage(LabelFormatter.getNoTrainMessage());
                    progressView.setNoData(true);
                    progressView.hideProgress();
                    progressView.updateView();
                } else {
                    AlertHelper.showShortToast(AnalysisCompleteV2Activity.this, "没有更多的数据");
                }
            } else {
                if (!dataLoaded) {
                    progressView.hide();
                }
                // Page 1 means a refresh, so the old rows go before the new ones are added; other
                // pages append. Example: with pages 1 and 2 shown (20 rows), a pull down clears
                // the list, refills it with 10 rows and sets pageNo back to 1.
                if(getParams()[0] == 1) {//刷新
                    trainList.clear();
                }
                pageNo = getParams()[0];
                trainList.addAll(response.getItems());
                trainAdapter.notifyDataSetChanged();
                dataLoaded = true;
            }
        }

        @Override
        protected void onError(HttpResponse<PageResponse<TrainInfo>> response, Exception e) {
            // Errors also end the pull indicator. Before any data only the spinner is hidden,
            // leaving the progress view up so a click on it retries through onClick.
            refreshGridView.onRefreshComplete();
            AlertHelper.showError(AnalysisCompleteV2Activity.this, e);
            if (!dataLoaded) {
                progressView.hideProgress();
            }
        }
    }

    /**
     * 练习列表
     */
    class TrainAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getTrainInfo(position);
        }

        @Override
        public int getCount() {
            // The row count reads trainList directly, so any change to the list needs
            // notifyDataSetChanged, as onSuccess does.
            return trainList.size();
        }

        public TrainInfo getTrainInfo(int position) {
            return trainList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when none is offered, and its holder is
            // kept in the tag for later reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(AnalysisCompleteV2Activity.this)
                        .inflate(R.layout.gridview_complete_item_v2, parent, false);
                convertView.setTag(new TrainViewHolder(convertView));
            }
            TrainViewHolder holder = (TrainViewHolder) convertView.getTag();
            bindItem(getTrainInfo(position), holder);

            return convertView;
        }

        private void showSingleLayout(TrainViewHolder holder) {
            holder.multiLayout.setVisibility(View.GONE);
            holder.singleLayout.setVisibility(View.VISIBLE);
        }

        private void showMultiLayout(TrainViewHolder holder) {
            holder.multiLayout.setVisibility(View.VISIBLE);
            holder.singleLayout.setVisibility(View.GONE);
        }

        private void hideLayouts(TrainViewHolder holder) {
            holder.multiLayout.setVisibility(View.GONE);
            holder.singleLayout.setVisibility(View.GONE);
        }

        /**
         * Every branch sets the visibility of both content layouts and the status tag, because a
         * recycled view still carries the previous row's state.
         */
        private void bindItem(TrainInfo info, TrainViewHolder holder) {
            // With an empty exam id the item shows placeholder text and hides the icon, both content
            // layouts and the status tag.
            if (Strings.isEmpty(info.getExamId())) {
                holder.uploadTimeView.setText("未知的ID");
                holder.iconView.setImageDrawable(null);
                hideLayouts(holder);
                holder.rightTagView.setVisibility(View.GONE);
            } else {
                // Service id 5 picks the layout by sub-item count. None shows the exam name with a
                // blank count and no tag, more than one fills the nested grid, and exactly one
                // shows that item's source name and its count, e.g. 12 questions as "12道".
                if (info.getServiceId() == 5) {
                    holder.iconView.setImageResource(R.drawable.icon_qpack);
                    if (info.getList() == null || info.getList().size() == 0) {
                        showSingleLayout(holder);
                        bindTitle(holder, info.getExamName(), "");
                        holder.rightTagView.setVisibility(View.GONE);
                    } else if (info.getList().size() > 1){
                        showMultiLayout(holder);
                        bindMultiList(info, holder);
                        holder.rightTagView.setVisibility(View.VISIBLE);
                    } else {
                        showSingleLayout(holder);
                        TrainItemInfo item = info.getList().get(0);
                        bindTitle(holder, item.getSourceName(), item.getQuestionNum() + "道");
                        holder.rightTagView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Other service ids always use the single layout with the exam name and take
                    // the question count from the first sub-item, so they rely on the list holding
                    // at least one entry.
                    holder.iconView.setImageResource(R.drawable.icon_eqpack);
                    showSingleLayout(holder);

                    TrainItemInfo item = info.getList().get(0);
                    bindTitle(holder, info.getExamName(), item.getQuestionNum() + "道");
                    holder.rightTagView.setVisibility(View.VISIBLE);
                }

                // An upload time of 0 means unknown; any other value is read as epoch milliseconds
                // and shown as year.month.day hour:minute followed by 上传.
                if(info.getUploadTime()==0){
                    holder.uploadTimeView.setText("未知时间");
                }else{
                    Date uploadTime = new Date(info.getUploadTime());
                    holder.uploadTimeView.setText(DateFormatter.format(uploadTime, "yyyy.MM.dd HH:mm") + "上传");
                }


                // The tag text is set even when the tag was hidden above. A status equal to
                // VEEIFY_STATUS_YES's value reads as complete and any other value as in progress,
                // one character per line so the text runs down the narrow tag.
                if(PenUseStatus.VEEIFY_STATUS_YES.getValue() == info.getStatus()){
                    holder.rightTagView.setText("批\n改\n完\n成");
                    holder.rightTagView.setBackgroundResource(R.drawable.draw_right_tag_complete);
                }else{
                    holder.rightTagView.setText("批\n改\n中");
                    holder.rightTagView.setBackgroundResource(R.drawable.draw_right_tag_progress);
                }
            }
        }

        private void bindTitle(TrainViewHolder holder, String examName, String questionCount) {
            holder.examNameView.setText(examName);
            holder.questionCountView.setText(questionCount);
        }

        /**
         * The nested grid keeps its adapter across recycling: the first bind creates one, and
         * later binds swap in the new row's list and notify it so the sub-items redraw.
         */
        private void bindMultiList(TrainInfo info, TrainViewHolder holder) {
            if (holder.multiLayout.getAdapter() == null) {
                TrainItemAdapter adapter = new TrainItemAdapter();
                adapter.setItems(info.getList());
                holder.multiLayout.setAdapter(adapter);
            } else {
                TrainItemAdapter adapter = (TrainItemAdapter) holder.multiLayout.getAdapter();
                adapter.setItems(info.getList());
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Lists one row's sub-items in the nested grid; setItems must run before the grid asks for
         * getCount, since items starts out null.
         */
        class TrainItemAdapter extends BaseAdapter {
            private List<TrainItemInfo> items;

            @Override
            public Object getItem(int position) {
                return getItemAt(position);
            }

            /**
             * Keeps the caller's list reference, so later changes to that list need a
             * notifyDataSetChanged.
             */
            public void setItems(List<TrainItemInfo> items) {
                this.items = items;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            public TrainItemInfo getItemAt(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(AnalysisCompleteV2Activity.this)
                            .inflate(R.layout.gridview_mulit_item, parent, false);
                    convertView.setTag(new MultiItemViewHolder(convertView));
                }

                MultiItemViewHolder holder = (MultiItemViewHolder) convertView.getTag();
                TrainItemInfo item = getItemAt(position);
                holder.titleView.setText(item.getSourceName());
                holder.countView.setText(item.getQuestionNum() + "道");

                return convertView;
            }

            /**
             * Looks up the sub-item's title and count views once per inflated view.
             */
            class MultiItemViewHolder {
                private TextView titleView;
                private TextView countView;

                public MultiItemViewHolder(View convertView) {
                    titleView = (TextView) convertView.findViewById(R.id.exam_name_txt);
                    countView = (TextView) convertView.findViewById(R.id.question_count_Txt);
                }
            }
        }

        /**
         * Caches the row's view lookups so recycled rows skip findViewById.
         */
        class TrainViewHolder {
            private View singleLayout;
            private GridView multiLayout;
            private ImageView iconView;
            private TextView uploadTimeView;
            private TextView rightTagView;//批改完成标记
            private TextView examNameView;//试卷名
            private TextView questionCountView;//题目数量

            public TrainViewHolder(View convertView) {
                singleLayout = convertView.findViewById(R.id.single_layout);
                multiLayout = (GridView)convertView.findViewById(R.id.multi_layout);
                iconView = (ImageView)convertView.findViewById(R.id.icon_img);
                uploadTimeView = (TextView)convertView.findViewById(R.id.upload_time_txt);
                rightTagView = (TextView) convertView.findViewById(R.id.right_tag);
                examNameView = (TextView)convertView.findViewById(R.id.exam_name_txt);
                questionCountView = (TextView)convertView.findViewById(R.id.question_count_Txt);
            }
        }
    }
}
