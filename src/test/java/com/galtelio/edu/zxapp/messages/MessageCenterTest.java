/*
 * Drives the message centre's two tab fragments and the detail screen against standIns.server. It
 * checks counts, tab switching, edit mode, marks stored on the server, and the follow-up screen
 * for each remark type. Every test logs in and gets its own server. startList opens the centre and
 * waits until neither tab is loading, and unread, read, list and count reach the fragments and
 * their lists by position. idle advances the looper while giving real time to the threads that
 * answer; startList, unread, count and idle are also used by JPushClientReceiverTest.
 */
package com.galtelio.edu.zxapp.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.StandIns;
import com.galtelio.edu.zxapp.TestSession;
import com.galtelio.edu.zxapp.android.activity.AnalysisActivity;
import com.galtelio.edu.zxapp.android.activity.AnswerStatisticsActivity;
import com.galtelio.edu.zxapp.android.activity.AppMainActivity;
import com.galtelio.edu.zxapp.android.activity.MessageCenterDetailActivity;
import com.galtelio.edu.zxapp.android.activity.MessageCenterListActivity;
import com.galtelio.edu.zxapp.android.activity.MyClassActivity;
import com.galtelio.edu.zxapp.android.activity.StudentPaperActivity;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullDownToRefreshListView;
import com.galtelio.edu.zxapp.model.MessageInfo;
import com.galtelio.edu.zxapp.util.VersionUpdatePrefs;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The message centre (list with its unread and read tabs) and the message detail, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    private StandIns standIns;
    private Application app;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        TestSession.logIn("zhangsan", "zs123456");
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** From the home screen's 消息 tab: the unread tab first with the seven seed messages, 已读 empty; 返回 clears the count. */
    @Test
    public void homeTabOpensTheCentreAndLeavingClearsTheCount() throws Exception {
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, new Intent(app, AppMainActivity.class)).setup().get();
        // Seeds a nonzero count so the test can see that leaving the centre resets it to 0.
        VersionUpdatePrefs.putLong(app, "messsageCount", 2);
        click(main.findViewById(R.id.msg_center_btn));
        // The tab click only records a start, so the centre is built from that recorded intent.
        MessageCenterListActivity centre = startList(shadowOf(app).getNextStartedActivity());

        assertTrue(unread(centre).isVisible());
        assertEquals(7, count(unread(centre)));
        // The edit button has this label on the unread tab and is blank on 已读.
        assertEquals("编辑", text(centre, R.id.bar_right_btn));
        click(centre.findViewById(R.id.read_btn));
        assertTrue(read(centre).isVisible());
        assertFalse(unread(centre).isVisible());
        assertEquals(0, count(read(centre)));
        // pull_layout shows when a tab's list is empty, as here, and is hidden once the tab holds
        // a message.
        assertEquals(View.VISIBLE, read(centre).getView().findViewById(R.id.pull_layout).getVisibility());
        assertEquals("", text(centre, R.id.bar_right_btn));
        click(centre.findViewById(R.id.unread_btn));
        assertTrue(unread(centre).isVisible());

        click(centre.findViewById(R.id.bar_left_btn));
        assertTrue(centre.isFinishing());
        assertEquals(0, VersionUpdatePrefs.getLongOr(app, "messsageCount", 0));
        // The home badge is the View kept as the tag of msg_center_layout.
        assertEquals(View.GONE, ((View) main.findViewById(R.id.msg_center_layout).getTag()).getVisibility());
    }

    /** Recreated, as on a rotation: the restored tabs stay the only ones. */
    @Test
    public void aRecreatedCentreKeepsOneFragmentPerTab() throws Exception {
        ActivityController<MessageCenterListActivity> controller = Robolectric.buildActivity(MessageCenterListActivity.class).setup();
        // recreate restores the fragments from saved state. If the activity added new ones as
        // well, there would be more than two, and unread and read, which pick indexes 0 and 1,
        // would no longer address one fragment per tab.
        controller.recreate();
        idle(20);
        assertEquals(2, controller.get().getSupportFragmentManager().getFragments().size());
        assertTrue(unread(controller.get()).isVisible());
    }

    /** An unread message opens the detail with its extras, is marked read on the server and moves to 已读. */
    @Test
    public void unreadMessageOpensItsDetailAndIsMarkedRead() throws Exception {
        MessageCenterListActivity centre = startList(new Intent(app, MessageCenterListActivity.class));
        // The click moves the item between tabs at once, so the counts below are checked without
        // waiting for the server.
        shadowOf(list(unread(centre))).clickFirstItemContainingText("期中考试分析已生成");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageCenterDetailActivity.class.getName(), intent.getComponent().getClassName());
        // getBooleanExtra defaults to true here, so false proves the extra was sent.
        assertFalse(intent.getBooleanExtra("read", true));
        assertEquals(6, count(unread(centre)));
        assertEquals(1, count(read(centre)));
        assertEquals(View.GONE, read(centre).getView().findViewById(R.id.pull_layout).getVisibility());

        MessageInfo message = (MessageInfo) intent.getSerializableExtra("messageInfo");
        MessageCenterDetailActivity detail = Robolectric.buildActivity(MessageCenterDetailActivity.class, intent).setup().get();
        assertEquals("考试分析", text(detail, R.id.title));
        assertEquals(message.getSendTime(), text(detail, R.id.date_text));
        assertEquals("期中考试分析已生成", text(detail, R.id.content_text));
        // The list has already moved the item; the server state is checked on its own, waiting
        // until it records m06 as read.
        waitRead("m06");

        click(detail.findViewById(R.id.analysis_btn));
        Intent analysis = shadowOf(app).getNextStartedActivity();
        assertEquals(AnalysisActivity.class.getName(), analysis.getComponent().getClassName());
        // examTime must be the remark's startTime parsed in the default time zone to epoch
        // milliseconds and stored as a long. getTime() boxes to Long, so an int or String extra
        // would fail this assertEquals.
        String startTime = new JSONObject(message.getRemark()).getString("startTime");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startTime).getTime(), analysis.getExtras().get("examTime"));
        assertEquals("exam1001", analysis.getStringExtra("examId"));
        // Only checks that the analysis screen sets up with these extras.
        Robolectric.buildActivity(AnalysisActivity.class, analysis).setup();

        // a new visit gets the same split from the server
        MessageCenterListActivity again = startList(new Intent(app, MessageCenterListActivity.class));
        assertEquals(6, count(unread(again)));
        assertEquals(1, count(read(again)));
    }

    /** Each remark type: its screen from the button, or no button. */
    @Test
    public void remarkTypesOpenTheirScreenOrHideTheButton() throws Exception {
        MessageCenterListActivity centre = startList(new Intent(app, MessageCenterListActivity.class));
        // Each row pairs a message text from the server's unread list with the screen its button
        // must open, or null when the button must be hidden.
        String[][] cases = {
            {"本周答题32道", AnswerStatisticsActivity.class.getName()},
            {"你已加入八年级一班", MyClassActivity.class.getName()},
            {"错题重练分析已生成", StudentPaperActivity.class.getName()},
            {"笔迹未能识别", null},          // parse_failed
            {"课后作业已批改", null},        // homework.s.paper
            {"第一章 课后作业", null},       // exerhome.create
        };
        for (String[] c : cases) {
            // Every case clicks a different message, and the unread list shrinks as each one moves
            // to 已读.
            shadowOf(list(unread(centre))).clickFirstItemContainingText(c[0]);
            Intent intent = shadowOf(app).getNextStartedActivity();
            Activity detail = Robolectric.buildActivity(MessageCenterDetailActivity.class, intent).setup().get();
            View button = detail.findViewById(R.id.analysis_btn);
            // The message text labels the assertion, so a failure names its case.
            assertEquals(c[0], c[1] == null ? View.GONE : View.VISIBLE, button.getVisibility());
            if (c[1] != null) {
                button.performClick();
                Intent next = shadowOf(app).getNextStartedActivity();
                assertEquals(c[1], next.getComponent().getClassName());
                // Only the paper screen's extras are checked; they must come through from that
                // message's remark.
                if (c[1].equals(StudentPaperActivity.class.getName())) {
                    assertEquals("exert1001", next.getStringExtra("examId"));
                    assertEquals("p1009", next.getStringExtra("paperId"));
                }
            }
        }
        // Every recorded start was taken inside the loop, so anything left means a click started
        // an extra screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // An empty remark hides the button. An unknown type keeps the button but only shows a
        // toast, and a known type without its fields shows the incomplete-remark toast. None of
        // these start a screen.
        assertEquals(View.GONE, detail("{\"msgId\":\"x1\",\"title\":\"t\",\"remark\":\"\"}").findViewById(R.id.analysis_btn).getVisibility());
        detail("{\"msgId\":\"x2\",\"title\":\"t\",\"remark\":\"{\\\"type\\\":\\\"later\\\"}\"}").findViewById(R.id.analysis_btn).performClick();
        assertEquals("未知的消息类型", ShadowToast.getTextOfLatestToast());
        detail("{\"msgId\":\"x3\",\"title\":\"t\",\"remark\":\"{\\\"type\\\":\\\"examination.s.analysis\\\"}\"}").findViewById(R.id.analysis_btn).performClick();
        assertEquals("remark信息不完整", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Edit mode on the unread tab only; 全部标为已读 marks every message on the server and moves it to 已读, which opens them as read. */
    @Test
    public void markAllReadMovesEveryMessageToTheReadTab() throws Exception {
        MessageCenterListActivity centre = startList(new Intent(app, MessageCenterListActivity.class));
        // Taken from the unread fragment before switching tabs, so later checks see that tab's bar
        // whichever tab is showing.
        View bottom = unread(centre).getView().findViewById(R.id.bottom_layout);
        click(centre.findViewById(R.id.read_btn));
        // Edit on 已读 must not show the bottom bar there.
        click(centre.findViewById(R.id.bar_right_btn));
        assertEquals(View.GONE, read(centre).getView().findViewById(R.id.bottom_layout).getVisibility());
        click(centre.findViewById(R.id.unread_btn));
        click(centre.findViewById(R.id.bar_right_btn));
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals("取消", text(centre, R.id.bar_right_btn));

        // Marks every unread message at once. The lists change immediately, while the server marks
        // are awaited below for m01 to m07.
        click(bottom.findViewById(R.id.mark_read_btn));
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals("编辑", text(centre, R.id.bar_right_btn));
        assertEquals(0, count(unread(centre)));
        assertEquals(View.VISIBLE, unread(centre).getView().findViewById(R.id.pull_layout).getVisibility());
        assertEquals(7, count(read(centre)));
        for (int i = 1; i <= 7; i++) {
            waitRead("m0" + i);
        }

        // A fresh centre reloads from the server, so this proves the marks were stored and not
        // only moved in the list.
        MessageCenterListActivity again = startList(new Intent(app, MessageCenterListActivity.class));
        assertEquals(0, count(unread(again)));
        assertEquals(7, count(read(again)));
        click(again.findViewById(R.id.read_btn));
        shadowOf(list(read(again))).clickFirstItemContainingText("本周答题32道");
        // The default here is false, so true proves a message from 已读 opens flagged as read.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("read", false));
    }

    /** A failed load shows the fault panel and the no-connection text. */
    @Test
    public void failedLoadShowsTheFault() throws Exception {
        standIns.server.stop();
        MessageCenterListActivity centre = startList(new Intent(app, MessageCenterListActivity.class));
        // The fault panel is progress_view left visible with its spinner hidden, which is also
        // what lets startList stop waiting.
        assertEquals(View.VISIBLE, unread(centre).getView().findViewById(R.id.progress_view).getVisibility());
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }

    private void waitRead(String msgId) throws InterruptedException {
        // Polls for up to 10 s, idling 20 ms at a time, then asserts once more so a timeout fails
        // with the message id.
        long deadline = System.currentTimeMillis() + 10000;
        while (!standIns.server.state().isRead("s1001", msgId) && System.currentTimeMillis() < deadline) {
            idle(20);
        }
        assertTrue(msgId, standIns.server.state().isRead("s1001", msgId));
    }

    private Activity detail(String json) {
        Intent intent = new Intent(app, MessageCenterDetailActivity.class);
        // Gson leaves absent fields null; the message goes in as a Serializable extra, the way the
        // list sends it.
        intent.putExtra("messageInfo", new Gson().fromJson(json, MessageInfo.class));
        intent.putExtra("read", true);
        return Robolectric.buildActivity(MessageCenterDetailActivity.class, intent).setup().get();
    }

    /** Starts the centre and waits until both tabs are done loading. */
    static MessageCenterListActivity startList(Intent intent) throws InterruptedException {
        MessageCenterListActivity centre = Robolectric.buildActivity(MessageCenterListActivity.class, intent).setup().get();
        // Waits up to 15 s for both tabs, then idles once more so updates posted as loading ends
        // are applied; it returns even on a timeout.
        long deadline = System.currentTimeMillis() + 15000;
        while ((loading(unread(centre)) || loading(read(centre))) && System.currentTimeMillis() < deadline) {
            idle(20);
        }
        idle(20);
        return centre;
    }

    /**
     * A failed load counts as finished, because the panel stays up but its spinner does not.
     */
    private static boolean loading(Fragment f) {
        ViewGroup progress = (ViewGroup) f.getView().findViewById(R.id.progress_view);
        // the spinner is its last child, hidden again on an error
        return progress.getVisibility() == View.VISIBLE && progress.getChildAt(progress.getChildCount() - 1).getVisibility() == View.VISIBLE;
    }

    static Fragment unread(MessageCenterListActivity centre) {
        // Relies on the fragment manager listing the unread tab first and the read tab second.
        return centre.getSupportFragmentManager().getFragments().get(0);
    }

    static Fragment read(MessageCenterListActivity centre) {
        return centre.getSupportFragmentManager().getFragments().get(1);
    }

    private static ListView list(Fragment f) {
        // The pull-to-refresh widget wraps the ListView that holds the adapter.
        return ((PullDownToRefreshListView) f.getView().findViewById(R.id.list_view)).getRefreshableView();
    }

    static int count(Fragment f) {
        ListView l = list(f);
        // A ListView with header or footer views wraps its adapter, so getCount includes them. For
        // example, 7 messages and one header report 8, and subtracting the header leaves 7.
        return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    /** A click, then what it posted (fragment transactions) runs. */
    private static void click(View view) throws InterruptedException {
        view.performClick();
        idle(20);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void idle(long ms) throws InterruptedException {
        // Runs for ms of real time, advancing the looper clock 10 ms per pass and sleeping 5 ms so
        // other threads can post their replies.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
