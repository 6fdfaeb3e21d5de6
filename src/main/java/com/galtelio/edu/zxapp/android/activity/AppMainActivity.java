/*
 * Drives the main screen around a smart pen. onCreate builds the layout, registers the broadcast
 * segments and sets up JPush tags, and the rest of the class reacts to pen callbacks. On connect
 * it stores the colon-free MAC and a connected flag in AppManager and points the pen SDK's offline
 * cache at a folder for the user. It then runs two timed loops: each parsed status reply queues
 * another requestPenStatus 3 s later through refreshHandler, and each offline list reply queues
 * requestOfflineData 1 s later through PollHandler. On disconnect it removes those AppManager
 * entries and resets the offline views, and onDestroy clears both loops' pending messages before
 * unregistering receivers.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.galtelio.edu.app.AppManager;
import com.galtelio.edu.util.PathParamFiller;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.image.AvatarLoader;
import com.galtelio.edu.zxapp.android.activity.segments.ActivityViewSwitcher;
import com.galtelio.edu.zxapp.android.activity.segments.AppMainBroadcasts;
import com.galtelio.edu.zxapp.android.activity.segments.BroadcastHelper;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullToRefreshBase;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullToRefreshScrollView;
import com.galtelio.edu.zxapp.android.view.HaveLocalAndUnrelatedCacheView;
import com.galtelio.edu.zxapp.android.view.MainTabView;
import com.galtelio.edu.zxapp.android.view.NetworkMonitorView;
import com.galtelio.edu.zxapp.commons.upload.ExamUploader;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.DeviceUtils;
import com.galtelio.edu.zxapp.util.DisplayUtils;
import com.galtelio.edu.zxapp.util.FlagChecker;
import com.galtelio.edu.zxapp.util.NetworkUtils;
import com.galtelio.edu.zxapp.util.StoragePaths;
import com.galtelio.edu.zxapp.util.UserSession;
import com.galtelio.edu.zxapp.util.VersionUpdatePrefs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kr.neolab.sdk.pen.offline.OfflineFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.roboguice.shaded.goole.common.base.Throwables;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class AppMainActivity extends NsActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener {
    /**
     * Shared message code: refreshHandler uses it for the 3-second status refresh, and
     * showFirstViewDelayed uses it for its 500 ms delay. onDestroy only clears it from
     * refreshHandler.
     */
    private static final int REFRESH_STATUS = 1;
    @InjectView(R.id.have_cache_view)
    private HaveLocalAndUnrelatedCacheView cacheView;
    @InjectView(R.id.view_monitor)
    private NetworkMonitorView networkMonitor;
    @InjectView(R.id.ly_have_no_update)
    private View noUpdateLayout;
    /**
     * Last battery percentage passed to updateBatteryAndMemory. It stays 0 until the first status
     * reply, so isBatteryLow already reports true before any reading unless notices are disabled.
     */
    private int batteryLevel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_app_main);
        setContentView(R.layout.activity_app_main);

        setLeftImage(R.drawable.avantar_default, true);
        setRightIconResource(R.drawable.ico_my_center);
        offlineSegment = new ActivityViewSwitcher(this);
        mainSegment = new AppMainBroadcasts(this);
        // The segment is registered here and unregistered in onDestroy, so the two calls stay
        // paired over the activity's life.
        mainSegment.register();

        initProgressDialog();

        startReceiving();
        setupClickListeners();
        if(FlagChecker.isFlagSet()){
            // 标志已设置时直接显示已连接状态
            requestPenStatus();
            showPenConnected();
        }
        // pollHandler must exist before onPenConnected or onOfflineListReceived run, because both
        // call schedulePoll on it. onDestroy also calls removeCallbacksAndMessages on it without a
        // null check.
        pollHandler = new PollHandler();
        registerPush();
        pullLayout.setOnRefreshListener(this);
        int height = pullLayout.getHeaderHeight();
        // The header height is read once here, so later changes to the header size do not update
        // this bottom padding.
        mainLayout.setPadding(0, 0, 0, height);

        // From API 19 the scroll view is placed below the status bar and action bar and above any
        // navigation bar. For example, a status bar of 24 and an action bar of 56 give a top
        // margin of 80.
        if(Build.VERSION.SDK_INT >= 19){
        	int top = DisplayUtils.getStatusBarHeight(this) + DisplayUtils.getActionBarHeight(this);
        	int bottom = 0;
        	if(DeviceUtils.hasNavigationBar()){
        		bottom = DisplayUtils.getNavigationBarHeight(this);
        		// A -1 result from getNavigationBarHeight is treated as no bar, so the bottom
        		// margin becomes 0 instead of -1.
        		if(bottom == -1){
        			bottom = 0;
        		}
        	}
        	((FrameLayout.LayoutParams)pullLayout.getLayoutParams()).setMargins(0, top, 0, bottom);
        	pullLayout.requestLayout();
        }
        
        // Pull-to-refresh is switched off, so onRefresh runs only if something enables it again.
        pullLayout.setPullToRefreshEnabled(false);

        sourceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        // Registered for READ_SOURCE only, and removed in onDestroy through the same
        // BroadcastHelper instance.
        BroadcastHelper.getInstance().registerReceiverForSources(this, sourceReceiver,
                new BroadcastHelper.SourceType[]{BroadcastHelper.SourceType.READ_SOURCE});
        
    }

    /**
     * 更新没有更新layout view
     */
    private void updateNoUpdateView(){
        // The banner is visible only while ExamUploader holds packaged answers not yet uploaded.
        if(hasPendingUploads()){
            noUpdateLayout.setVisibility(View.VISIBLE);
        }else{
            noUpdateLayout.setVisibility(View.GONE);
        }
    }
    
    public boolean hasPendingUploads(){
        return ExamUploader.hasPendingUploads();
    }

    /**
     * When NetworkUtils reports notices disabled, this check and isBatteryLow both return false
     * whatever the speed or battery. Otherwise the slow flag comes from networkMonitor, which is
     * started in onResume and stopped in onStop.
     */
    public boolean isNetworkSlow(){
        return NetworkUtils.isNoticeDisabled() ? false : networkMonitor.getSpeedPoor();
    }

    /**
     * A reading of exactly 20 already counts as low, the same threshold that colors batteryText in
     * updateBatteryAndMemory.
     */
    public boolean isBatteryLow(){
        return NetworkUtils.isNoticeDisabled() ? false : batteryLevel <= 20;
    }
    
    
    /**
     * Runs on each onResume. Without stored StudentInfo the left image keeps the default avatar
     * set in onCreate.
     */
    private void loadStudentInfo(){
        StudentInfo studentInfo = UserSession.getStudentInfo();
        if(studentInfo == null){
            return;
        }
        
        // 初始化头像
        AvatarLoader.loadHeadImage(this, getLeftImage(), studentInfo);
    }
    
    /**
     * 初始化并开始推送
     */
    private void registerPush(){
        // This check also guards the 60 s retry below, so a finishing activity does not register
        // again.
        if(isFinishing()){
            return;
        }
        LoginInfo loginInfo= UserSession.getLoginInfo();
        if(loginInfo == null){
            // Without a login the user only sees a toast, push is not initialised, and nothing
            // here retries later.
            AlertHelper.showShortToast(this, "你还未登录,不能收到推送消息.");
            return;
        }
        
        // Debug mode and resumePush are applied on every registration, including each retry.
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        JPushInterface.resumePush(this);
        
        // 班级作为标签
        Set<String> tagSet = new HashSet<String>();
        // An empty class id leaves the tag set empty, so only the student id alias is set.
        if (Strings.notEmpty(loginInfo.getClassId())) {
            tagSet.add(loginInfo.getClassId());
        }
        
        JPushInterface.setAliasAndTags(this, loginInfo.getStudentId(), tagSet, new TagAliasCallback() {
            
            @Override
            public void gotResult(int responseCode, String alias, Set<String> tags) {
                // Code 0 is logged as success. 6002 (timeout) retries after 60 s, but only while
                // the network is available. Any other code is only logged.
                switch (responseCode) {
                case 0:
                    AppLogger.info("Set tag and alias success, alias=" + alias + ", tags=" + (tags != null ? Arrays.toString(tags.toArray()) : null));
                    break;
                case 6002:
                    AppLogger.warn("Failed to set alias and tags due to timeout. Try again after 60s. alias=" + alias);
                    // Delay 60 seconds to send again.
                    if (!NetworkUtils.isNetworkUnavailable()) {
                        AppLogger.info("重试，设置Again");
                        // A Handler built with no argument uses the calling thread's Looper. After
                        // 60 000 ms its message re-enters registerPush, which checks isFinishing
                        // and the login again first.
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                registerPush();
                            }
                        };
                        handler.sendEmptyMessageDelayed(0, 1000*60);
                    } else {
                        AppLogger.error("No network");
                    }
                    break;
                default:
                    AppLogger.error("Failed with errorCode = " + responseCode);
                }
            }
        });
    }
    
    @Override
    public void onLeftImageClick() {
        startActivity(new Intent(this, JoinClassActivity.class));
    }

    @Override
    public void onRightIconClick() {
        startActivity(new Intent(this, MyCenterActivity.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadStudentInfo();
        com.umeng.analytics.MobclickAgent.onResume(this);

        // Any feature tip popup left open is closed each time the screen comes back.
        hidePopupTips();

        if ( needRefresh) {
            // The flag is cleared before scheduling, so one request leads to a single delayed
            // showFirst.
            needRefresh = false;
            showFirstViewDelayed();
        }
        
        networkMonitor.startMonitoring();
        // The pending-upload banner is recomputed on each resume, so it reflects uploads that
        // changed while another screen was in front.
        updateNoUpdateView();
    }
    
    @Override
    protected void onStop() {
    	
        // Monitoring is stopped before super.onStop, matching the start in onResume.
        networkMonitor.stopMonitoring();
        super.onStop();
    }

    /**
     * 隐藏特色功能Tip
     */
    private void hidePopupTips(){
        try {
            // The popup is reached by reflection. myFrame's first child must declare a field named
            // mPopupWindow on its own class; getDeclaredField does not search superclasses. A
            // missing child, a missing field or a wrong type raises an exception that is only
            // logged.
            View v = getMyFrame().getChildAt(0);
            Field field = v.getClass().getDeclaredField("mPopupWindow");
            field.setAccessible(true);
            PopupWindow popup = (PopupWindow) field.get(v);
            if(popup != null && popup.isShowing()) {
                popup.dismiss();
            }
        } catch (Exception ex){
            AppLogger.warn("hiddenTips warn", ex);
        }
    }

    private ActivityViewSwitcher offlineSegment;
    private AppMainBroadcasts mainSegment;
    private PollHandler pollHandler;
    private ProgressDialog progressDialog;
    @InjectView(R.id.pen_status_layout)
    private View penStatusLayout;
    @InjectView(R.id.no_connection_img)
    private ImageView noConnectionImg;
    @InjectView(R.id.match_btn)
    private TextView matchButton;
    @InjectView(R.id.battery_txt)
    private TextView batteryText;
    @InjectView(R.id.msg_txt)
    private TextView msgText;
    @InjectView(R.id.memory_txt)
    private TextView memoryText;
    @InjectView(R.id.myFrame)
    private RelativeLayout myFrame;
    @InjectView(R.id.main_tab_view)
    private MainTabView mainTabView;

    @InjectView(R.id.pull_layout)
    private PullToRefreshScrollView pullLayout;
    @InjectView(R.id.main_layout)
    private RelativeLayout mainLayout;

    private void initProgressDialog() {
        // The dialog is built once and is not cancelable, so back and outside touches do not close
        // it; code that shows it must dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请耐心等待...");
        progressDialog.setCancelable(false);
    }

    private void setupClickListeners(){
        // 这里是配置按钮~
        matchButton.setOnClickListener(this);
    }

    /**
     * showPenConnected and showPenDisconnected are mirror images: each shows one of
     * penStatusLayout and matchButton and hides the other, and switches the message text, color
     * and icon.
     */
    private void showPenConnected(){
        penStatusLayout.setVisibility(View.VISIBLE);
        matchButton.setVisibility(View.GONE);
        msgText.setText("智能笔已连接");
        msgText.setTextColor(Color.parseColor("#333333"));
        noConnectionImg.setImageResource(R.drawable.ico_connected_s);
    }

    private void showPenDisconnected(){
        penStatusLayout.setVisibility(View.GONE);
        matchButton.setVisibility(View.VISIBLE);
        msgText.setText("智能笔未连接");
        msgText.setTextColor(Color.parseColor("#FFDA4245"));
        noConnectionImg.setImageResource(R.drawable.ico_no_connected_s);
    }

    /**
     * 根据笔的剩余电量和已用空间,更新提醒文字
     * @param battery  电池电量
     * @param memory  已使用的空间百分比
     */
    private void updateBatteryAndMemory(int battery, int memory){
    	// batteryLevel is stored first so isBatteryLow sees the latest reading.
    	batteryLevel = battery;
    	// At 20 or below the text uses battery_seldom, otherwise bar_tint.
    	if(battery <= 20){
    		batteryText.setTextColor(getResources().getColor(R.color.battery_seldom));
    	}else{
    		batteryText.setTextColor(getResources().getColor(R.color.bar_tint));
    	}
        batteryText.setText("剩余电量：" + battery + "%");
        // memory is the used percentage, so the remaining space shown is its complement; used 35
        // shows 65%.
        memoryText.setText("剩余空间：" + (100-memory) + "%");
    }


    public synchronized void setLoadingState(boolean loadNewData) {
    }

    public synchronized void clearLoadingState() {
        setLoadingState(false);
    }

    @Override
    protected void onDestroy() {
        // This drops the pending 3 s status request and the pending offline polls so neither runs
        // after the activity is destroyed.
        refreshHandler.removeMessages(REFRESH_STATUS);
        pollHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // mainSegment, the receiving started in onCreate and onPenConnected, and sourceReceiver
        // are all released after super.onDestroy.
        mainSegment.unregister();
        stopReceiving();
        BroadcastHelper.getInstance().unregisterReceiver(this, sourceReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.match_btn:
            openBoundDeviceList();
            break;

        default:
            break;
        }
    }

    public RelativeLayout getMyFrame() {
        return myFrame;
    }
    
    private void openBoundDeviceList(){
        startActivity(new Intent(this, BoundDeviceListActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_app_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // A pull only clears the loading state; no data is reloaded here.
        clearLoadingState();
    }

    /** 延迟500毫秒后显示第一个视图 */
    private void showFirstViewDelayed(){
        // Each call creates its own Handler, so repeated calls queue independent showFirst runs,
        // each 500 ms after its call.
        new Handler(){
            @Override
            public void handleMessage(android.os.Message msg) {
                offlineSegment.showFirst();
            }
        }.sendEmptyMessageDelayed(REFRESH_STATUS, 500);
    }

    public void updateMessageBadge(){
        // The count is stored as a long and narrowed to int for the badge. A missing key yields 0.
        int newMessage = (int) VersionUpdatePrefs.getLongOr(this, "messsageCount", 0L);
        mainTabView.setMessageCenterBadge(newMessage);
    }

    private boolean needRefresh;
    @Override
    protected void onPenConnected(String macAddress) {
        AppLogger.info("连接成功,MAC=" + macAddress);
        // Colons are stripped, so "AA:BB:CC" becomes "AABBCC". This form is what AppManager key 4
        // and the cache path receive.
        macAddress = macAddress.replace(":", "");
        // 设置App的连接状态
        AppManager.getInstance().put(2, true);
        AppManager.getInstance().put(4, macAddress);
        
        // 配置笔的缓存目录
        setupOfflineCache(macAddress);
        // 显示已连接的页面
        showPenConnected();
        // 开始接收笔部分信息
        startReceiving();
        // 获取笔的电量使用情况
        requestPenStatus();
        // Starts the offline poll loop: after 1 s PollHandler calls requestOfflineData, and each
        // onOfflineListReceived queues the next poll.
        pollHandler.schedulePoll();
    }
    
    /**
     * 配置笔的缓存目录
     * @param macAddress 去掉冒号的MAC地址
     */
    private void setupOfflineCache(String macAddress){
        LoginInfo loginInfo = UserSession.getLoginInfo();
        // Without a login there is no user folder; the cache directory is left as it is.
        if (loginInfo == null) {
            return;
        }
        Map<String, String> parameters = new HashMap<String, String>();
        // The name is trimmed and lowercased so one user always maps to one folder, for example
        // "/zxapp/cache/user01/pen/A1B2".
        parameters.put("loginName", loginInfo.getLoginName().trim().toLowerCase());
        parameters.put("serialNumber", macAddress);
        // PathParamFiller replaces :loginName and :serialNumber with the map values, and the
        // relative result is then resolved against external storage.
        String path = PathParamFiller.fill("/zxapp/cache/:loginName/pen/:serialNumber", parameters);
        path = StoragePaths.getExternalPath(path);
        
        File folder = new File(path);
        // mkdirs also creates missing parent folders; an existing folder is reused as it is.
        if(!folder.exists()){
            folder.mkdirs();
        }
        
        AppLogger.info("设置离线缓存目录:" + path);
        // The static call sets the pen SDK's offline file path for the whole process, so each user
        // and pen pair gets its own folder.
        OfflineFile.setOfflineFilePath(path);
        
    }

    @Override
    protected void onPenDisconnected() {
        // 设置App的连接状态为断开
        AppManager.getInstance().remove(2);
        AppManager.getInstance().remove(4);
        // The disconnected panel is shown only while someone is logged in. Either way the offline
        // view returns to mode 0 and its first view.
        if (UserSession.getLoginInfo() != null) {
            showPenDisconnected();
        }
        offlineSegment.setContentMode(0);
        offlineSegment.showFirst();

        cacheView.reset();
        
    }
    

    
    /**
     * Created with the activity on the main thread. Each REFRESH_STATUS message re-requests pen
     * status, and onPenStatusChanged queues the next message.
     */
    private Handler refreshHandler = new Handler(){
        public void handleMessage(Message msg) {
            requestPenStatus();
        }
    };

    @Override
    protected void onPenStatusChanged(String succJson) {
        try {
            // A reply lacking battery or used_memory throws JSONException. That path toasts the
            // stack trace and queues no further refresh.
            JSONObject object = new JSONObject(succJson);
            updateBatteryAndMemory(object.getInt("battery"), object.getInt("used_memory"));
            // One refresh is queued per parsed reply, so the 3 s loop continues only while replies
            // keep arriving.
            refreshHandler.sendEmptyMessageDelayed(REFRESH_STATUS, 3000);
        } catch (JSONException e) {
            AppLogger.warn("获取笔状态json格式解析错误", e);
            Toast.makeText(this, Throwables.getStackTraceAsString(e), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onOfflineListReceived(String answerContent) {
        int offlineContent = 0;
        try {
            // The raw list is stored under AppManager key 6 before parsing, so it is kept even
            // when parsing fails.
            AppManager.getInstance().put(6, answerContent);
            JSONArray jsonArray = new JSONArray(answerContent);
            int onlineContent = jsonArray.length();
            // The content mode is the list length plus the local offline files; 3 entries and 2
            // files give 5. Any failure falls back to 0.
            offlineContent = onlineContent + getOfflineCount();
            offlineSegment.setContentMode(offlineContent);
        } catch (Exception e) {
            AppLogger.error("err", e);
            offlineContent = 0;
            offlineSegment.setContentMode(offlineContent);
        }
        // showFirst runs only when the segment is neither initialized nor on its second view, so
        // an open second view is left in place.
        if (!offlineSegment.isInitialized() && !offlineSegment.isOnSecondView()) {
            offlineSegment.showFirst();
        }
        // The next poll is queued whatever the outcome, so polling continues 1 s after every
        // reply.
        pollHandler.schedulePoll();
    }
    
    /**
     * 获取离线数据数量
     * @return 离线数据数量,出错时为0
     */
    public int getOfflineCount(){
        // Any exception, including a null array from getOfflineFiles, is logged and counted as 0.
        int offlineCount = 0;
        try {
            offlineCount = getOfflineFiles().length;
        } catch (Exception e) {
            AppLogger.warn("getOfflineLength wran", e);
        }
        return offlineCount;
    }

    class PollHandler extends Handler {

        /**
         * The message code only tags the messages; handleMessage ignores it.
         */
        private int pollWhat = 1001;

        @Override
        public void handleMessage(Message msg) {
            requestOfflineData();
        }

        /**
         * Each call adds a message without removing pending ones, so two calls within the same
         * second lead to two requestOfflineData calls.
         */
        public synchronized void schedulePoll() {
            sendEmptyMessageDelayed(pollWhat, 1000);
        }
    }

    private BroadcastReceiver sourceReceiver;

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves the whole task to the background and is consumed, so the superclass does not
        // also finish the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
