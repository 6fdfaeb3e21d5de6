/*
 * Runs a two-stage submission screen. First it pulls cached sections from the pen into the phone,
 * then it sends the pen's paper licenses to the server and uploads each matched exam, showing both
 * stages as two progress bars on one animated view. The pen stage requests one section at a time:
 * onSyncSucceeded advances sectionIndex, and onSyncProgress fills the first bar. The server stage
 * runs SyncExamsTask, or LoadExamsTask when opened with uploadBefor, and then hands exams to
 * UploadManager one by one, each success starting the next. UploadStatusTracker holds the per-exam
 * states read by the upload chain, the failure view and the result list, while a repeating
 * 30-second toast runs until completion or an error.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.app.AppManager;
import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.commons.util.ErrorUtil;
import com.galtelio.edu.util.CollectionUtils;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.segments.upload.UploadManager;
import com.galtelio.edu.zxapp.android.activity.segments.upload.UploadManager.UploadListener;
import com.galtelio.edu.zxapp.android.activity.segments.upload.UploadStatusTracker;
import com.galtelio.edu.zxapp.android.activity.segments.upload.UploadStatusTracker.UploadState;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.view.UploadSubmitAnimationView;
import com.galtelio.edu.zxapp.android.view.UploadSubmitAnimationView.UploadSubmitListener;
import com.galtelio.edu.zxapp.api.ErrorLogApi;
import com.galtelio.edu.zxapp.api.ExamApi;
import com.galtelio.edu.zxapp.commons.upload.ExamUploader;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpException;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.UploadExamInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.ExamTypeUtils;
import com.galtelio.edu.zxapp.util.FlagChecker;
import com.galtelio.edu.zxapp.util.LicenseUtil;
import com.galtelio.edu.zxapp.util.NetworkUtils;
import com.galtelio.edu.zxapp.util.UserSession;
import com.galtelio.edu.zxapp.util.WakeLockHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kr.neolab.sdk.ink.structure.Stroke;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class UploadSubmitActivity extends NsActivity implements View.OnClickListener, UploadListener, UploadSubmitListener {

    /**
     * Holds both progress bars; whether getFirstProgress has reached 100 is how the code tells the
     * pen stage from the server stage in retry, failure and disconnect handling.
     */
    @InjectView(R.id.upload_anim_view)
    private UploadSubmitAnimationView uploadAnimView;
    @InjectView(R.id.pen_fault_view)
    private View penFaultView;
    @InjectView(R.id.close_tip_btn)
    private View closeTipButton;
    @InjectView(R.id.tip_layout)
    private View tipLayout;
    @InjectView(R.id.failure_txt)
    private TextView failureTxt;
    @InjectView(R.id.current_txt)
    private TextView currentTxt;
    // 完成
    @InjectView(R.id.complete_layout)
    private View completeLayout;
    // 传输中
    @InjectView(R.id.progress_layout)
    private View progressLayout;
    // 重试
    @InjectView(R.id.retry_btn)
    private Button retryButton;
    @InjectView(R.id.goto_btn)
    private Button gotoButton;

    @InjectView(R.id.lv_upload_list)
    private ListView uploadListView;

    @InjectView(R.id.sync_layout)
    private View syncLayout;
    @InjectView(R.id.status_failure_txt)
    private TextView statusFailureTxt;


    /**
     * Shows only finished exams; its contents are rebuilt through getFilter().filter(null), never
     * set directly.
     */
    private ExamListAdapter listAdapter;


    /**
     * Held from onResume until onPause, so it is only held while the screen is in front.
     */
    private WakeLockHelper wakeLock = WakeLockHelper.create();
    /**
     * Optional extra, false when absent, that makes onCreate and retryUpload load uploads already
     * pending on the phone instead of syncing from the pen.
     */
    @InjectExtra(value = "uploadBefor", optional = true)
    private boolean fromUploadBefore;


    /**
     * Each message shows a reassurance toast and re-arms itself, so the toast repeats every 30
     * seconds until cancelTimeout removes message 1. Being created with the activity on the main
     * thread binds it to the main looper, which lets SyncExamsTask arm it from its background
     * thread.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            AlertHelper.showShortToast(UploadSubmitActivity.this, "正在努力连接你的网络，请耐心等待~");
            UploadSubmitActivity.this.startTimeout();
        }

        ;
    };
    @Inject
    private ExamApi examApi;

    @Inject
    private ErrorLogApi errorLogApi;

    /**
     * Per-exam upload states shared by the upload chain, hasSuccessfulUpload, isPending and the
     * list filter.
     */
    private UploadStatusTracker statusStore = new UploadStatusTracker();

    /**
     * Shared manager instance, initialised in onCreate with this activity as its UploadListener.
     */
    private UploadManager segmentController;

    /**
     * Sections parsed in loadCachedUploads; its length also sets each section's share of the first
     * bar in onSyncProgress.
     */
    private JSONArray examsJson;

    /**
     * Index of the next section to request from examsJson. It is reset whenever loadCachedUploads
     * reloads the array.
     */
    private int sectionIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("提交答题内容");
        setContentView(R.layout.activity_upload_submit);
        bindClickListeners();
        // Paired with stopReceiving in onDestroy.
        startReceiving();
        segmentController = UploadManager.getInstance();
        // Binds the shared manager to this activity and API before any upload can be started.
        segmentController.init(this, examApi, this);
        uploadAnimView.setUploadSubmitListener(this);
        listAdapter = new ExamListAdapter();
        uploadListView.setAdapter(listAdapter);
        // Three entry paths: uploadBefor mode starts from stored uploads at once; otherwise an
        // unset flag fails the pen stage immediately, and a set flag starts the pen sync after a
        // short delay.
        if (fromUploadBefore) {
            uploadAnimView.post(new Runnable() {
                @Override
                public void run() {
                    uploadAnimView.submit();
                    new LoadExamsTask().execute();
                }
            });
        } else {
            if (!FlagChecker.isFlagSet()) {
                // Posted like the branch above: the animation view reads its children on attach.
                uploadAnimView.post(new Runnable() {
                    @Override
                    public void run() {
                        onPenDisconnected();
                    }
                });
            } else {
                // 延迟0.5秒执行
                new Handler() {
                    public void handleMessage(Message msg) {
                        if (FlagChecker.isFlagSet()) {
                            showTransferring();
                            loadCachedUploads();
                        }
                    }
                }.sendEmptyMessageDelayed(500, 500);
            }
        }

    }

    /**
     * Uses an Animation only as a two-second timer: applyTransformation gets the interpolated
     * fraction, so 0.5 sets the bar to 50, and fillAfter keeps the final 100.
     */
    private void animateFirstProgress() {
        Animation progressAnim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                uploadAnimView.setFirstProgress((int) (100 * interpolatedTime));
            }
        };
        progressAnim.setDuration(2000);
        progressAnim.setFillAfter(true);
        progressAnim.setRepeatCount(0);
        uploadAnimView.startAnimation(progressAnim);
    }

    /**
     * Same timer technique as animateFirstProgress, driving the second bar instead.
     */
    private void animateSecondProgress() {
        Animation progressAnim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                uploadAnimView.setSecondProgress((int) (100 * interpolatedTime));
            }
        };
        progressAnim.setDuration(2000);
        progressAnim.setFillAfter(true);
        progressAnim.setRepeatCount(0);
        uploadAnimView.startAnimation(progressAnim);
    }

    private void bindClickListeners() {
        closeTipButton.setOnClickListener(this);
        gotoButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
    }

    /**
     * Restarts the pen stage from the first section. A missing or empty cache is treated as an
     * empty array, which skips syncing and just plays the first-bar animation; parse errors are
     * only logged and leave the screen unchanged.
     */
    private void loadCachedUploads() {
        String str = (String) AppManager.getInstance().get(6);
        if (str == null || str.equals("")) {
            str = "[]";
        }
        try {
            examsJson = new JSONArray(str);
            sectionIndex = 0;
            if (examsJson.length() == 0) {
                animateFirstProgress();
            } else {
                uploadNextSection();
            }
        } catch (Exception e) {
            AppLogger.error("err", e);
        }
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    /**
     * Closing works only while a left text is set: setBackButtonText enables it and retryUpload
     * clears it with setLeftText(null), so back presses and finish calls are ignored during a
     * transfer.
     */
    @Override
    public void finish() {
        if (hasLeftText()) {
            super.finish();
        }
    }

    private boolean hasLeftText() {
        return !Strings.isEmpty(getLeftText());
    }

    /**
     * Post-increments sectionIndex, so while section k is syncing the index is k+1, which
     * onSyncProgress relies on. After the last section it checks the pen files: with none it shows
     * the pen fault and disconnects; otherwise it completes the first bar, animating it if still
     * at 0 or snapping it to 100 if sync progress had moved it. Returns true only when a request
     * was sent.
     */
    private boolean uploadNextSection() throws JSONException {
        if (sectionIndex < examsJson.length()) {
            JSONObject jobj = examsJson.getJSONObject(sectionIndex++);
            // onSyncSucceeded calls this method again, so sections are requested strictly one
            // after another.
            requestOfflineSync(jobj.getInt("section_id"), jobj.getInt("owner_id"), jobj.getInt("note_id"));
            return true;
        } else {
            // 获取笔卷序列号
            String[] offlineFiles = getOfflineFiles();
            if (offlineFiles == null || offlineFiles.length == 0) {
                setBackButtonText();
                setTitle("提示");
                showPenFault();
                requestDisconnect();
                return false;
            } else {
                if (uploadAnimView.getFirstProgress() == 0) {
                    animateFirstProgress();
                } else {
                    uploadAnimView.setFirstProgress(100);
                }
                return false;
            }

        }
    }

    private void showPenFault() {
        penFaultView.setVisibility(View.VISIBLE);
    }

    /**
     * Pen-stage status; also hides the failure text, retry button and partial-success note left
     * over from an earlier error.
     */
    private void showTransferring() {
        progressLayout.setVisibility(View.VISIBLE);
        failureTxt.setVisibility(View.GONE);
        currentTxt.setText("数据正在传输到你的手机中，传输完成后，笔内数据将被清空。");
        currentTxt.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        statusFailureTxt.setVisibility(View.GONE);
    }

    /**
     * Same layout reset as showTransferring, with the server-stage message.
     */
    private void showRobotTransfer() {
        progressLayout.setVisibility(View.VISIBLE);
        failureTxt.setVisibility(View.GONE);
        currentTxt.setText("正在将手机的数据传输给准星评测机器人");
        currentTxt.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        statusFailureTxt.setVisibility(View.GONE);
    }

    /**
     * A failure before the first bar is full counts as a pen failure and only shows the sync
     * layout. Later failures pick a message by checking, in order: no network, null or
     * HttpException, RequestException, then the duplicate message raised by SyncExamsTask. Any
     * other exception leaves failureTxt with its previous text.
     */
    private void updateFailureView(Exception e) {
        if (uploadAnimView.getFirstProgress() < 100) {
            syncLayout.setVisibility(View.VISIBLE);
            currentTxt.setVisibility(View.GONE);
        } else {
            if (NetworkUtils.isNetworkUnavailable()) {
                failureTxt.setText("你的网络断开了，请检查你的网络后重试！");
            } else if (e == null || e instanceof HttpException) {
                failureTxt.setText("系统开了个小差，请重试！");
            } else if (e instanceof RequestException) {
                failureTxt.setText("你的网络堵塞了，请尝试使用更好的网络，或切换至3G/4G网络上传！");
            } else if ("All files duplicate".equals(e.getMessage())) {
                failureTxt.setText("你不能上传重复的题目内容，请检查书写内容后再上传！");
            }

            // The partial-success note appears only when at least one exam has already uploaded.
            if (hasSuccessfulUpload()) {
                statusFailureTxt.setVisibility(View.VISIBLE);
            } else {
                statusFailureTxt.setVisibility(View.GONE);
            }

            progressLayout.setVisibility(View.VISIBLE);
            failureTxt.setVisibility(View.VISIBLE);
            currentTxt.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);

            // Refreshes the list so it shows every exam that has succeeded or failed so far.
            listAdapter.getFilter().filter(null);
        }
    }

    /**
     * False when no exam list has been set yet.
     */
    private boolean hasSuccessfulUpload() {
        List<UploadExamInfo> exams = statusStore.getExams();
        if (exams != null) {
            for (UploadExamInfo exm : exams) {
                if (isSuccess(exm)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showComplete() {
        progressLayout.setVisibility(View.GONE);
        completeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs uploadLicenses half a second later on the main thread; the message code 1 is not read.
     */
    private void scheduleLicenseUpload() {
        new Handler() {
            public void handleMessage(android.os.Message msg) {
                uploadLicenses();
            };
        }.sendEmptyMessageDelayed(1, 500);

    }

    /**
     * Sends the normalised pen licenses as one comma-joined string, so two files become "A,B".
     * With no pen files it shows the pen fault instead of calling the server.
     */
    private void uploadLicenses() {
        String[] offlineFiles = getOfflineFiles();
        if (offlineFiles == null || offlineFiles.length == 0) {
            setBackButtonText();
            setTitle("提示");
            showPenFault();
        } else {
            String[] licenses = LicenseUtil.normalizeLicenses(offlineFiles);
            new SyncExamsTask().execute(CollectionUtils.join(licenses, ","));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        wakeLock.acquire(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        wakeLock.release();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_tip_btn:
                tipLayout.setVisibility(View.GONE);
                break;
            case R.id.retry_btn:
                retryUpload();
                break;
            case R.id.goto_btn:
                goToAnalysis();
                break;
        }
    }

    /**
     * Sends an error log only when both the student and the exam are known; the entry includes the
     * app's version name.
     */
    private void reportUploadFailure(UploadExamInfo exam, String err) {
        if (exam.getStudent() == null || exam.getExam() == null) return;
        errorLogApi.uploadErrorLog(exam.getStudent().getStudentId(), exam.getStudent().getReallyName(), exam.getExamId(), exam.getExam().getExamName(), err, NetworkUtils.getPackageInfo(this).versionName);

    }

    private void setBackButtonText() {
        setLeftText("返回");
    }

    /**
     * Clears the error and the back text, then resumes where the flow stopped. Before the first
     * bar is full, the pen stage restarts from section 0. Afterwards, with no exam list the screen
     * repeats its initial fetch for its mode; with a list it restarts the chain at the first exam
     * that has not succeeded, so failed exams are retried and successful ones kept.
     */
    private void retryUpload() {
        uploadAnimView.setError(false);
        setLeftText(null);
        if (uploadAnimView.getFirstProgress() < 100) {
            showTransferring();
            loadCachedUploads();
        } else {
            showRobotTransfer();
            if (statusStore.getExams() == null || statusStore.getExams().size() == 0) {
                if (fromUploadBefore) {
                    new LoadExamsTask().execute();
                    startTimeout();
                } else {
                    // No timeout is armed here because SyncExamsTask arms it when it runs.
                    uploadLicenses();
                }
            } else {
                uploadNextPending();
                startTimeout();
            }

        }
    }

    /**
     * finish() closes the screen only if a back text is set, as onFinished does; the analysis
     * screen is started either way.
     */
    private void goToAnalysis() {
        finish();
        startActivity(new Intent(this, AnalysisCompleteV2Activity.class));
    }

    /**
     * Each success starts the next pending exam, so the chain ends when none is left.
     */
    @Override
    public void onUploadSuccess(UploadExamInfo exam) {
        AppLogger.info("success, examId=" + exam.getExamId());
        statusStore.markSuccess(exam);
        uploadNextPending();
    }


    /**
     * A failure stops the chain; no further upload starts until retryUpload.
     */
    @Override
    public void onUploadFailure(UploadExamInfo exam, Exception e) {
        AppLogger.info("failure, examId=" + exam.getExamId());
        AppLogger.error("err", e);
        statusStore.markFailure(exam, e);
        showUploadError(e);
        AlertHelper.showError(this, e);
        if (e != null) reportUploadFailure(exam, ErrorUtil.describe(e));
    }

    /**
     * The list refresh runs asynchronously and leaves out waiting and uploading exams, so this
     * exam is not listed whichever state the filter sees.
     */
    @Override
    public void onUploadWaiting(UploadExamInfo exam) {
        AppLogger.info("preUpload");
        listAdapter.getFilter().filter(null);
        statusStore.markUploading(exam);
    }

    @Override
    public void onUploadComplete() {
        AppLogger.info("complete");
        listAdapter.getFilter().filter(null);
        // Play the second animation only when every exam succeeded and no license callback has
        // moved the bar yet. Licenses dropped as duplicates report nothing, so a bar that moved
        // jumps to 100.
        if (statusStore.isAllSuccess() && uploadAnimView.getSecondProgress() == 0) {
            progressLayout.setVisibility(View.GONE);
            animateSecondProgress();
        } else if (statusStore.isAllSuccess()) {
            uploadAnimView.setSecondProgress(100);
        }
        cancelTimeout();
    }


    /**
     * The second bar is the uploaded share of all licenses, rounded up: 1 of 3 gives 33.3 and
     * shows 34, and 3 of 3 gives 100.
     */
    @Override
    public void onLicenseSuccess(String license) {
        statusStore.addUploadedLicense(license);
        float progress = (statusStore.getUploadedLicenses().size() * 1f / statusStore.getTotalLicenses()) * 100;
        uploadAnimView.setSecondProgress((int) Math.ceil(progress));
        AppLogger.info("license upload success " + license);
    }

    /**
     * License failures are only logged; the bar does not move and no error is shown.
     */
    @Override
    public void onLicenseFailure(String license, Exception e) {
        AppLogger.info("license upload Failure " + license);
    }

    /**
     * Starts one upload at most: the first exam in list order that has not succeeded, marked
     * waiting before it is handed to the manager. Does nothing when there is no list or nothing is
     * pending.
     */
    private void uploadNextPending() {
        List<UploadExamInfo> exams = statusStore.getExams();
        if (exams != null) {
            for (UploadExamInfo exam : exams) {
                if (isPending(exam)) {
                    statusStore.markWaiting(exam);
                    segmentController.upload(exam);
                    return;
                }
            }
        }
    }

    /**
     * An exam with no recorded state or any state other than success, including failure, counts as
     * pending.
     */
    private boolean isPending(UploadExamInfo exam) {
        UploadState state = statusStore.getStates().get(exam);
        if (state == null || state != UploadState.UPLOADSUCCESS)
            return true;
        else
            return false;
    }

    private boolean isSuccess(UploadExamInfo exam) {
        return UploadState.UPLOADSUCCESS == statusStore.getStates().get(exam);

    }


    /**
     * Animation-view callback that moves to the server stage: it shows the status at once and
     * starts the license sync half a second later.
     */
    @Override
    public void onSlideFinished() {
        scheduleLicenseUpload();
        showRobotTransfer();
    }

    /**
     * Animation-view callback for the end: shows the completion layout and enables back; in
     * uploadBefor mode it also shows a hint about transferring pen data later.
     */
    @Override
    public void onFinished() {
        showComplete();
        setBackButtonText();
        if (fromUploadBefore) {
            ((TextView) findViewById(R.id.tv_tip)).setText("如需传输笔内答题内容，请返回主界面连接智能笔后再上传！");
        }
    }


    /**
     * Makes sure every pen license is in the upload list. Each normalised license not held by any
     * returned entry is collected, and the set merges duplicates. The extras go to the first entry
     * lacking an exam or exam id, or to a new entry appended to the list. For example, pen files
     * A, B and C with server entries holding only A give extras {B, C}.
     */
    private void mergeLicenses(List<UploadExamInfo> list) {

        // 若有不在返回列表中的笔纸序列号，则生成一个新的
        String[] oLicenses = getOfflineFiles();
        Set<String> extraSNSet = new HashSet<String>();
        if (oLicenses != null && oLicenses.length > 0)
            for (String oLicense : oLicenses) {
                oLicense = LicenseUtil.normalizeLicense(oLicense);
                boolean found = false;
                for (UploadExamInfo eInfo : list) {
                    if (eInfo.getLicenses() != null) {
                        for (String lic : eInfo.getLicenses()) {
                            if (oLicense.equals(lic)) {
                                found = true;
                                break;
                            }
                        }
                        if (found) break;
                    }
                }
                if (!found) extraSNSet.add(oLicense);
            }

        if (extraSNSet.size() > 0) {
            UploadExamInfo nullExam = findExamWithoutId(list);
            if (nullExam == null) {
                nullExam = new UploadExamInfo();
                nullExam.setLicenses(extraSNSet.toArray(new String[extraSNSet.size()]));
                list.add(nullExam);
            } else {
                List<String> licenses = new ArrayList<String>();
                if (nullExam.getLicenses() != null) {
                    licenses.addAll(Arrays.asList(nullExam.getLicenses()));
                }
                licenses.addAll(extraSNSet);
                nullExam.setLicenses(licenses.toArray(new String[licenses.size()]));
            }
        }
    }


    /**
     * Returns the first entry missing either its exam or its exam id, or null if every entry has
     * both.
     */
    private UploadExamInfo findExamWithoutId(List<UploadExamInfo> list) {
        for (UploadExamInfo exam : list) {
            if (exam.getExam() == null || exam.getExamId() == null) {
                return exam;
            }
        }
        return null;
    }

    /**
     * Sends the joined licenses with the session token and student id, receives the matching
     * exams, and packages them with the pen files before they go back to the main thread.
     */
    class SyncExamsTask extends HttpAsyncTask<String, Void, List<UploadExamInfo>> {
        @Override
        protected List<UploadExamInfo> runInBackground(String... params) throws Exception {
            try {
                // Armed from the background thread; the handler still runs on the main thread it
                // was created on.
                UploadSubmitActivity.this.startTimeout();
                LoginInfo info = UserSession.getLoginInfo();
                String token = info.getAccess_token();
                String uid = info.getStudentId();
                List<UploadExamInfo> list = examApi.getUploadExams(token, params[0], uid);
                if (!CollectionUtils.isEmpty(list)) {
                    ExamUploader helper = new ExamUploader(UploadSubmitActivity.this.getOfflineFiles(), examApi);
                    helper.packageExams(list);
                }
                return list;
            } catch (RequestException e) {
                AppLogger.error("err", e);
                // Every exception is logged and recorded with setError, and null is returned.
                setError(0, e);
            } catch (JSONException e) {
                AppLogger.error("err", e);
                setError(0, e);
            } catch (Exception e) {
                AppLogger.error("err", e);
                setError(0, e);
            }
            return null;
        }

        @Override
        protected void onSuccess(List<UploadExamInfo> list) {
            // Null means the background call failed. If ExamUploader reports nothing pending, the
            // error carries the "All files duplicate" message that updateFailureView matches.
            if (list == null) {
                showUploadError(null);
            } else if (!ExamUploader.hasPendingUploads()) {
                showUploadError(new Exception("All files duplicate"));
            } else {
                if (list != null) mergeLicenses(list);
                if (list.size() > 0) {
                    statusStore.setExams(list);
                    uploadNextPending();
                } else {
                    showUploadError(null);
                }
            }
        }

        @Override
        protected void onError(HttpResponse<List<UploadExamInfo>> resp, Exception e) {
            // A non-zero second bar later makes onUploadComplete snap the bar to 100 instead of
            // replaying its animation.
            uploadAnimView.setSecondProgress(10);
            showUploadError(e);
            AlertHelper.showError(UploadSubmitActivity.this, e);
        }


    }

    /**
     * Queues message 1 thirty seconds ahead; calling it twice queues two messages, while
     * cancelTimeout removes them all.
     */
    private void startTimeout() {
        timeoutHandler.sendEmptyMessageDelayed(1, 30000);
    }


    private void cancelTimeout() {
        timeoutHandler.removeMessages(1);

    }

    /**
     * Used in uploadBefor mode: loads uploads already pending on the phone instead of matching
     * licenses on the server, then starts the same upload chain; a null or empty list is shown as
     * a failure.
     */
    class LoadExamsTask extends HttpAsyncTask<Void, Void, List<UploadExamInfo>> {

        @Override
        protected List<UploadExamInfo> runInBackground(Void... params) throws Exception {
            return ExamUploader.loadPendingUploads();
        }

        @Override
        protected void onSuccess(List<UploadExamInfo> list) {
            if (list != null && list.size() > 0) {
                startTimeout();
                statusStore.setExams(list);
                uploadNextPending();
            } else {
                showUploadError(null);
            }
        }

        @Override
        protected void onError(HttpResponse<List<UploadExamInfo>> resp, Exception e) {
            uploadAnimView.setSecondProgress(10);
            showUploadError(e);
            AlertHelper.showError(UploadSubmitActivity.this, e);
        }

    }

    /**
     * Pen sync failed: enables back and shows the failure view, which before the first bar is full
     * shows the sync layout.
     */
    @Override
    protected void onSyncFailed() {
        setBackButtonText();
        showUploadError(null);
    }

    private void showUploadError(Exception e) {
        cancelTimeout();
        uploadAnimView.setError(true);
        setBackButtonText();
        updateFailureView(e);
    }

    /**
     * One section finished syncing; request the next, or complete the first stage when none
     * remain.
     */
    @Override
    protected void onSyncSucceeded() {
        try {
            uploadNextSection();
        } catch (Exception e) {
            AppLogger.error("err", e);
        }
    }

    /**
     * A pen disconnect counts as a failure only during the pen transfer stage.
     */
    @Override
    protected void onPenDisconnected() {
        if (uploadAnimView.getFirstProgress() < 100) {
            onSyncFailed();
        }

    }

    /**
     * Maps one section's byte progress onto the first bar, each section taking an equal 100/len
     * share. With 2 sections, while the second syncs sectionIndex is 2, so base is 50; 30 of 60
     * bytes gives ceil(50)/2 = 25, showing 75. The cap at 99 leaves setting 100 to
     * uploadNextSection.
     */
    @Override
    protected void onSyncProgress(String data) {
        try {
            JSONObject progress = new JSONObject(data);
            int total = progress.getInt("total_size");
            int receivedSize = progress.getInt("received_size");
            int len = examsJson.length();
            int base = (sectionIndex - 1) * (100 / len);
            int sub = (int) Math.ceil((float) receivedSize / total * 100) / len;
            int val = sub + base;
            if (val > 99) val = 99;
            uploadAnimView.setFirstProgress(val);
        } catch (JSONException e) {
            AppLogger.error("parser json failure", e);
        }
    }

    /**
     * Plain delegation to the base class; ExamUploader receives the file list obtained through it.
     */
    @Override
    public String[] getOfflineFiles() {
        return super.getOfflineFiles();
    }

    @Override
    public Stroke[] loadOfflineStrokes(String file) {
        return super.loadOfflineStrokes(file);
    }

    /**
     * Pairs with startReceiving in onCreate. It stops before the base class tears down, and drops
     * the self-rearming timeout.
     */
    @Override
    protected void onDestroy() {
        stopReceiving();
        cancelTimeout();
        super.onDestroy();
    }

    /**
     * Lists finished exams; ExamFilter replaces items wholesale rather than editing them in place.
     */
    class ExamListAdapter extends BaseAdapter {
        private List<UploadExamInfo> items = new ArrayList<UploadExamInfo>();

        @Override
        public int getCount() {
            return items.size();
        }

        public UploadExamInfo getExam(int position) {
            return items.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getExam(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled with a holder kept in the view tag. An entry whose normalised type is
         * "exam" shows the exam row with its name; any other entry shows the plain practice row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listview_upload_list_item, parent, false);
                convertView.setTag(new ItemViewHolder(convertView));
            }
            ItemViewHolder holder = (ItemViewHolder) convertView.getTag();

            UploadExamInfo exam = getExam(position);

            if ("exam".equals(ExamTypeUtils.normalizeExamType(exam.getExamId()))) {
                holder.extraLayout.setVisibility(View.GONE);
                holder.examLayout.setVisibility(View.VISIBLE);
                bindExamItem(holder, exam);
            } else {
                holder.extraLayout.setVisibility(View.VISIBLE);
                holder.examLayout.setVisibility(View.GONE);
                bindPlainItem(holder, exam);
            }
            return convertView;
        }

        /**
         * Anything that has not succeeded is shown as failed with a retry hint.
         */
        private void bindPlainItem(ItemViewHolder holder, UploadExamInfo exam) {
            if (isSuccess(exam)) {
                holder.extraText.setText("练习上传成功，可以到批改结果查看。");
                holder.extraText.setTextColor(getResources().getColor(R.color.bar_tint));
            } else {
                holder.extraText.setText("练习上传失败，点击\"重试\"重新上传。");
                holder.extraText.setTextColor(getResources().getColor(R.color.err_color));
            }
        }

        private void bindExamItem(ItemViewHolder holder, UploadExamInfo exam) {
            if (isSuccess(exam)) {
                holder.examText.setText(exam.getExam().getExamName() + "考试上传成功，可以到批改结果查看。");
                holder.examText.setTextColor(getResources().getColor(R.color.bar_tint));
            } else {
                holder.examText.setText(exam.getExam().getExamName() + "考试上传失败，点击\"重试\"重新上传。");
                holder.examText.setTextColor(getResources().getColor(R.color.err_color));
            }
        }

        /**
         * Rebuilds items from every exam whose state is success or failure. Waiting and uploading
         * exams are left out. Order follows the state map's key set. The list is built on the
         * filter's thread and handed to the adapter on the main thread.
         */
        class ExamFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<UploadExamInfo> finished = new ArrayList<UploadExamInfo>();
                for (UploadExamInfo exam : statusStore.getStates().keySet()) {
                    UploadState state = statusStore.getStates().get(exam);
                    if (state == UploadState.UPLOADSUCCESS || state == UploadState.UPLOADFAILURE) {
                        finished.add(exam);
                    }
                }
                results.values = finished;
                results.count = finished.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the new list; an empty result invalidates the data set instead of only
                // reporting a change.
                items = (List<UploadExamInfo>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

        }

        /**
         * A new filter on each call, so each refresh takes its own snapshot of the states.
         */
        public Filter getFilter() {
            return new ExamFilter();
        }

        /**
         * Caches the row's two layouts and their texts so getView does not look them up on every
         * bind.
         */
        class ItemViewHolder {

            private LinearLayout examLayout;
            private LinearLayout extraLayout;
            private TextView extraText;
            private TextView examText;

            public ItemViewHolder(View view) {
                super();
                examLayout = (LinearLayout) view.findViewById(R.id.ll_exam);
                extraLayout = (LinearLayout) view.findViewById(R.id.ll_extr);
                extraText = (TextView) view.findViewById(R.id.tv_extr);
                examText = (TextView) view.findViewById(R.id.tv_exam);


            }

        }

    }

}
