/*
 * Opens the main screen after a test login and drives it through broadcasts, key events, clicks
 * and lifecycle steps. It checks the pen panel, the offline file count, the upload banner, the tab
 * targets, the message badge and push registration. StandIns is started before each test and
 * stopped after it, and the screens read its server state together with the logged-in session. The
 * pen is steered only by the request broadcast in penRequest and by two system properties, which
 * tearDown clears so their values never reach the next test. Time is simulated: idleFor advances
 * the main looper's clock, so delayed posts fire without real waiting.
 */
package com.galtelio.edu.zxapp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.galtelio.edu.app.AppManager;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.StandIns;
import com.galtelio.edu.zxapp.TestSession;
import com.galtelio.edu.zxapp.android.activity.AnalysisCompleteV2Activity;
import com.galtelio.edu.zxapp.android.activity.AnswerStatisticsActivity;
import com.galtelio.edu.zxapp.android.activity.AppMainActivity;
import com.galtelio.edu.zxapp.android.activity.MessageCenterListActivity;
import com.galtelio.edu.zxapp.android.activity.StudentBook2Activity;
import com.galtelio.edu.zxapp.android.activity.StudentExamListActivity;
import com.galtelio.edu.zxapp.android.activity.TrainingWebViewActivity;
import com.galtelio.edu.zxapp.android.activity.WebViewActivity;
import com.galtelio.edu.zxapp.android.activity.WrongQuestionsActivity;
import com.galtelio.edu.zxapp.android.activity.segments.AppMainBroadcasts;
import com.galtelio.edu.zxapp.util.StoragePaths;
import com.galtelio.edu.zxapp.util.UserSession;
import com.galtelio.edu.zxapp.util.VersionUpdatePrefs;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.Set;

import kr.neolab.sdk.pen.offline.OfflineFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The home screen after a login: pen panel, offline count, upload banner, tab bar and push registration. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private StandIns standIns;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started first and stopped last in tearDown, so it spans the whole test.
        standIns = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // Every test begins logged in, and the account name reappears below in the cache paths.
        TestSession.logIn("zhangsan", "zs123456");
    }

    @After
    public void tearDown() {
        // Clearing both properties keeps one test's pen directory and battery level out of the
        // next test.
        System.clearProperty("neolab.offline.dir");
        System.clearProperty("neolab.pen.battery");
        // AppManager is a single process-wide instance, so its entry 6 is removed by hand.
        AppManager.getInstance().remove(6);
        standIns.stop();
    }

    /** The home screen as InitActivity opens it for a stored login. */
    private ActivityController<AppMainActivity> openHome() {
        // setup() takes the screen through create, start, resume and visible before returning it.
        return Robolectric.buildActivity(AppMainActivity.class, new Intent().setClass(app, AppMainActivity.class)).setup();
    }

    private void idleFor(long millis) {
        // Advances the looper's fake clock by millis and runs every task that comes due; nothing
        // actually sleeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(AppMainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * The tests show that action 1 connects the pen and action 2 disconnects it.
     */
    private void penRequest(int action) {
        Intent request = new Intent("NSPenBroadcastRecevie.NsRequest").putExtra("action_request", action);
        // The address extra is given with colons; the screen stores it without them.
        app.sendBroadcast(request.putExtra("macAddress", "9C:7B:D2:A0:00:01"));
        // 100 ms lets the receiver and the UI updates it posts run.
        idleFor(100);
    }

    @Test
    public void penPanelAndOfflineCountFollowThePen() throws Exception {
        File penMemory = new File(app.getCacheDir(), "pen-memory");
        penMemory.mkdirs();
        // Two offline note files sit in the directory the property names, and their count is
        // expected once the pen connects.
        new File(penMemory, "3_27_601_1_1000.zip").createNewFile();
        new File(penMemory, "3_27_602_1_1001.zip").createNewFile();
        System.setProperty("neolab.offline.dir", penMemory.getPath());
        AppMainActivity home = openHome().get();
        assertEquals("智能笔未连接", text(home, R.id.msg_txt));
        assertEquals(View.VISIBLE, home.findViewById(R.id.match_btn).getVisibility());

        // Connecting reports 80% battery and 80% memory, hides the pair button and puts the
        // colon-free address in AppManager slot 4.
        penRequest(1);
        assertEquals("智能笔已连接", text(home, R.id.msg_txt));
        assertEquals(View.GONE, home.findViewById(R.id.match_btn).getVisibility());
        assertEquals("剩余电量：80%", text(home, R.id.battery_txt));
        assertEquals("剩余空间：80%", text(home, R.id.memory_txt));
        assertEquals("9C7BD2A00001", AppManager.getInstance().get(4));
        // Offline files are then kept under the user's cache folder, named by that colon-free
        // address.
        String cache = StoragePaths.getExternalPath("/zxapp/cache/zhangsan/pen/9C7BD2A00001/");
        assertEquals(cache, OfflineFile.getOfflineFilePath());
        // One second lets the first file list reply arrive, counting the two files from the pen
        // directory.
        idleFor(1000);
        assertEquals("2", text(home, R.id.offline_count_txt));

        // each later list reply is shown: the pen's notes plus the offline files already on the phone
        new File(cache, "3_27_603_1_1002.zip").createNewFile();
        // Within another second the next reply counts 3: the 2 pen files plus 1 file in the phone
        // cache.
        idleFor(1000);
        assertEquals("3", text(home, R.id.offline_count_txt));

        System.setProperty("neolab.pen.battery", "20");
        // Three seconds of simulated time is enough for the screen to pick up the new 20% level.
        idleFor(3000);
        assertEquals("剩余电量：20%", text(home, R.id.battery_txt));
        // At 20% the text also takes the battery_seldom colour and the notice asks for charging.
        assertEquals(app.getResources().getColor(R.color.battery_seldom), ((TextView) home.findViewById(R.id.battery_txt)).getCurrentTextColor());
        assertEquals("智能笔电量不足，请及时充电", text(home, R.id.offline_notice_txt));

        // Disconnecting restores the not-connected panel, resets the count to 0 and leaves
        // AppManager slot 2 empty.
        penRequest(2);
        assertEquals("智能笔未连接", text(home, R.id.msg_txt));
        assertEquals(View.VISIBLE, home.findViewById(R.id.match_btn).getVisibility());
        assertEquals("0", text(home, R.id.offline_count_txt));
        assertEquals(null, AppManager.getInstance().get(2));
    }

    @Test
    public void aPenConnectingAfterTheLogoutKeepsTheHomeScreenUp() {
        AppMainActivity home = openHome().get();
        // Logging out first checks that a pen event arriving with no session still updates the
        // screen and does not close it.
        UserSession.logout();
        penRequest(1);
        assertEquals("智能笔已连接", text(home, R.id.msg_txt));
        // The pen is disconnected again, so the test leaves no connected pen behind.
        penRequest(2);
    }

    @Test
    public void backMovesTheAppBehindAndKeepsTheHomeScreen() {
        AppMainActivity home = openHome().get();
        // Back is sent as a down and up pair, as a real key press would be.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(home.isFinishing());
    }

    @Test
    public void bannerShowsWhileAnswersWaitForUpload() throws Exception {
        ActivityController<AppMainActivity> controller = openHome();
        View banner = controller.get().findViewById(R.id.ly_have_no_update);
        // Hidden on first open, since nothing waits in the user's exam cache yet.
        assertEquals(View.GONE, banner.getVisibility());

        // A JSON answer file in an exam folder of the user's cache is what counts as waiting for
        // upload.
        File packaged = new File(StoragePaths.getExternalPath("/zxapp/cache/zhangsan/exam1001/3_27_601_1.json"));
        packaged.getParentFile().mkdirs();
        packaged.createNewFile();
        // Pausing and resuming makes the screen check again, and the same banner view becomes
        // visible.
        controller.pause().resume();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void tabsOpenTheirScreensAndNotificationsBadgeTheMessageCenter() {
        AppMainActivity home = openHome().get();
        // tabs and screens are parallel arrays: the i-th click must start the i-th screen class.
        int[] tabs = {R.id.exam_analysis_btn, R.id.completed_btn, R.id.wrong_questions_btn, R.id.msg_center_btn,
                R.id.student_book_btn, R.id.answer_layout, R.id.knowledge_btn, R.id.training_btn};
        Class<?>[] screens = {StudentExamListActivity.class, AnalysisCompleteV2Activity.class, WrongQuestionsActivity.class,
                MessageCenterListActivity.class, StudentBook2Activity.class, AnswerStatisticsActivity.class,
                WebViewActivity.class, TrainingWebViewActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            // getNextStartedActivity removes the recorded intent as it returns it, so each click's
            // intent is read once.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Only the knowledge tab passes a page address and a title in its intent.
            if (tabs[i] == R.id.knowledge_btn) {
                assertEquals("http://test.portal.example/phone.html#/knowledge", started.getStringExtra("url"));
                assertEquals("知识图谱", started.getStringExtra("title"));
            }
        }

        // setPackage limits the broadcast to this app's receivers.
        Intent notification = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).setPackage(app.getPackageName());
        app.sendBroadcast(notification.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7));
        idleFor(100);
        // The message center tab keeps its badge view as its tag.
        View badge = (View) home.findViewById(R.id.msg_center_layout).getTag();
        assertEquals(View.VISIBLE, badge.getVisibility());

        // the message center, once opened, forgets the count and tells the home screen
        VersionUpdatePrefs.remove(app, "messsageCount");
        // Removing the stored count alone changes nothing visible; this broadcast makes the screen
        // re-read the count and hide the badge.
        AppMainBroadcasts.sendMessageChange(app);
        idleFor(100);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void pushRegistersTheStudentWithTheClassAsTag() {
        // Clearing alias and tags and stopping push first means the values checked below can come
        // only from opening the screen.
        JPushInterface.setAliasAndTags(app, null, null, new TagAliasCallback() {
            @Override
            public void gotResult(int responseCode, String alias, Set<String> tags) {
            }
        });
        JPushInterface.stopPush(app);
        openHome();
        // After a short idle the screen has registered the student id as alias and the class id as
        // the only tag, and push is running again with a registration id.
        idleFor(100);
        assertEquals("s1001", JPushInterface.getAlias());
        assertEquals(Collections.singleton("c101"), JPushInterface.getTags());
        assertTrue(JPushInterface.getRegistrationID(app) != null && !JPushInterface.isPushStopped(app));
    }
}
