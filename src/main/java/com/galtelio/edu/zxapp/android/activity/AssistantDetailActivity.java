/*
 * Shows a pageable list of exams the student still has to finish. LoadExamsTask fetches the
 * student info and the unuploaded exams in the background, sorts the exams by start time and then
 * inflates the pager, one ExamWebFragment per exam. The pager opens on the first exam that starts
 * today. Each page change schedules a loadHomework call on the current fragment 1 s later through
 * fragmentHandler. The left button reloads the current page's web content, the second left button
 * closes the screen, and a click on the progress view retries the load.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewStub;

import com.google.inject.Inject;
import com.galtelio.edu.commons.date.DateFormatter;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.FragmentUtils;
import com.galtelio.edu.zxapp.android.fragment.ExamWebFragment;
import com.galtelio.edu.zxapp.android.view.ProgressAnimationView;
import com.galtelio.edu.zxapp.api.ExamApi;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.Examination;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;
import com.galtelio.edu.zxapp.util.UserSession;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * 显示作业助手详情
 * 
 */

public class AssistantDetailActivity extends RoboForActionBarActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, ExamWebFragment.HostListener {
    @InjectView(R.id.progress_view)
    private ProgressAnimationView progressView;
    /**
     * viewPager and indicator are assigned only in setupPager, after the data ViewStub has been
     * inflated.
     */
    private ViewPager viewPager;
    private TitlePageIndicator indicator;
    @InjectView(R.id.data_view)
    private ViewStub dataView;

    @Inject
    private ExamApi examService;
    @Inject
    private ResultApi studentService;
    /**
     * Sorted ascending by start time in onSuccess; the adapter reads pages and titles from this
     * list.
     */
    private List<Examination> exams;
    /**
     * Written on the background thread by LoadExamsTask, then read on the main thread in onSuccess
     * and fragmentHandler.
     */
    private StudentInfo studentInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout picks up the
        // page-indicator styles.
        setTheme(R.style.Theme_My_PageIndicatorDefaults);
        setContentView(R.layout.activity_assistant_detail);
        setTitle("作业助手");
        setSecondLeftText("关闭");

        // Clicks on the progress view reach onClick, which runs loadExams again.
        progressView.setListener(this);
        
        loadExams();
    }

    private void loadExams() {
        progressView.show();
        new LoadExamsTask().execute();
    }

    private void setupPager() {
        // A ViewStub can be inflated only once, so setupPager must run only once per activity.
        dataView.inflate();
        viewPager = (ViewPager) findViewById(R.id.pager);
        indicator = (TitlePageIndicator) findViewById(R.id.indicator);

        ExamPagerAdapter adapter = new ExamPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(this);
        setLeftText("返回");
        // The indicator must be bound before scrollToCurrentExam; scheduleRefresh then loads
        // homework into whichever page is current.
        scrollToCurrentExam();
        scheduleRefresh();
    }

    class ExamPagerAdapter extends FragmentPagerAdapter {

        public ExamPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // FragmentPagerAdapter calls getItem only when it has no fragment yet for that
            // position.
            return ExamWebFragment.newInstance(exams.get(pos));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return exams.get(position).getExamName();
        }

        @Override
        public int getCount() {
            return exams.size();
        }

    }

    /** 安排一个刷新当前页面的任务 */
    private void scheduleRefresh() {
        // Removing the pending message first collapses rapid page changes into one load, 1 s after
        // the last change.
        fragmentHandler.removeMessages(refreshWhat);
        fragmentHandler.sendEmptyMessageDelayed(refreshWhat, 1000);
    }

    /** 滚动到当前考试 */
    private void scrollToCurrentExam() {
        // Only the first exam starting on today's date is selected. If none matches, the pager
        // stays on page 0. The start time is read as epoch milliseconds by new Date.
        Date now = new Date();
        for (int i = 0; i < exams.size(); i++) {
            Date examTime = new Date(exams.get(i).getExamStartTime());
            if (DateFormatter.isSameDay(examTime, now)) {
                indicator.setCurrentItem(i);
                break;
            }
        }
    }

    class LoadExamsTask extends HttpAsyncTask<Void, Void, List<Examination>> {

        @Override
        protected List<Examination> runInBackground(Void... params) throws Exception {
            // Without a login the task returns null, and onSuccess shows the no-data message.
            if (UserSession.getLoginInfo() == null) return null;

            LoginInfo loginInfo = UserSession.getLoginInfo();
            String accessToken = loginInfo.getAccess_token();
            // studentInfo is set as a side effect; if it is null, onSuccess also shows the no-data
            // message.
            studentInfo = studentService.getStudentInfo(accessToken, loginInfo.getStudentId());
            return examService.getUnuploadedExams(accessToken, false);
        }

        @Override
        protected void onSuccess(List<Examination> result) {
            if (result == null || result.size() == 0 || studentInfo == null) {
                progressView.setNoDataMessage("暂时没有需要完成的作业！");
                progressView.setNoData(true);
                progressView.hideProgress();
                progressView.updateView();
            } else {
                exams = result;
                // Ascending by start time. Collections.sort is stable, so exams with equal starts
                // keep their order; starts 200, 100, 100 become 100, 100, 200.
                Collections.sort(exams, new Comparator<Examination>() {
                    @Override
                    public int compare(Examination exam1, Examination exam2) {
                        return compareByStart(exam1, exam2);
                    }

                    public int compareByStart(Examination exam1, Examination exam2) {
                        if (exam1.getExamStartTime() == exam2.getExamStartTime()) {
                            return 0;
                        } else if (exam1.getExamStartTime() <= exam2.getExamStartTime()) {
                            return -1;
                        } else {
                            return 1;
                        }

                    }
                });
                setupPager();
                progressView.hide();
            }

        }

        @Override
        protected void onError(HttpResponse<List<Examination>> result, Exception error) {
            // On error the spinner is hidden and the view redrawn, but the no-data flag is not
            // set.
            progressView.hideProgress();
            progressView.updateView();
        }
    }

    private final int refreshWhat = 1;
    private Handler fragmentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The fragment for the current page is looked up through the adapter. A null result
            // skips the homework load.
            ExamWebFragment fragment = (ExamWebFragment) FragmentUtils.getFragment(viewPager.getId(),
                    viewPager.getCurrentItem(), getSupportFragmentManager(), (FragmentPagerAdapter) viewPager
                            .getAdapter());
            if (fragment != null) {
                // Passes the studentInfo fetched by LoadExamsTask together with the login read at
                // this moment.
                fragment.loadHomework(studentInfo, UserSession.getLoginInfo());
            }
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Every selection goes through scheduleRefresh, so only the page settled on for 1 s loads
        // homework.
        scheduleRefresh();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        loadExams();
    }

    @Override
    public void onLeftClick() {
        // The left button, labelled in setupPager, reloads the current page's web content instead
        // of navigating back.
        ExamWebFragment fragment = (ExamWebFragment) FragmentUtils.getFragment(viewPager.getId(),
                viewPager.getCurrentItem(), getSupportFragmentManager(), (FragmentPagerAdapter) viewPager
                        .getAdapter());
        if (fragment != null) {
            fragment.reloadWeb();
        }
    }

    @Override
    public void onSecondLeftClick() {
        // The second left button, labelled 关闭 in onCreate, closes the activity.
        finish();
    }

    @Override
    public void onWebFragmentReady(ExamWebFragment fragment) {

    }
}
