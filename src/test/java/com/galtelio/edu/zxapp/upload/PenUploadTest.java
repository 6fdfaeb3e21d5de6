/*
 * Runs the offline-pen upload end to end under Robolectric, checking what the server recorded.
 * Each test writes page zips into a per-test temporary folder that the pen controller reads as its
 * stored notes, connects the pen on the home screen by broadcast, then clicks the offline upload
 * button. It builds UploadSubmitActivity from the intent that click started and steps the main
 * looper until the complete layout or the retry button shows. The server and the offline-folder
 * property are set up before any pen call, and the AppManager entries are cleared on both sides of
 * every test so no pen state carries over.
 */
package com.galtelio.edu.zxapp.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtelio.edu.app.AppManager;
import com.galtelio.edu.zxapp.Background;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.StandIns;
import com.galtelio.edu.zxapp.TestSession;
import com.galtelio.edu.zxapp.android.activity.AnalysisCompleteV2Activity;
import com.galtelio.edu.zxapp.android.activity.AppMainActivity;
import com.galtelio.edu.zxapp.android.activity.UploadSubmitActivity;
import com.galtelio.edu.zxapp.api.remote.ExamRemoteApi;
import com.galtelio.edu.zxapp.commons.upload.ExamUploader;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.ValidateUpload;
import com.galtelio.edu.zxapp.util.StoragePaths;
import com.galtelio.edu.zxapp.util.UserSession;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kr.neolab.sdk.pen.offline.OfflineFile;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.State;

/**
 * The pen-data upload, started from the home screen's offline view: pen -> phone (offline zips),
 * phone -> server (one zip per page license after the server's validate status).
 */
@RunWith(RobolectricTestRunner.class)
public class PenUploadTest {

    /**
     * The toast text the upload screen shows while still connecting; the first test checks it is
     * no longer the latest toast once the transfer is done.
     */
    private static final String CONNECTING = "正在努力连接你的网络，请耐心等待~";

    /**
     * A new empty folder for each test; setUp points neolab.offline.dir at it, so the files page()
     * writes there are the notes the pen lists and sends.
     */
    @Rule
    public TemporaryFolder pen = new TemporaryFolder();

    private StandIns standIns;
    private State server;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        server = standIns.server.state();
        // Set before any pen call, since the pen controller reads this property each time it lists
        // or sends offline files.
        System.setProperty("neolab.offline.dir", pen.getRoot().getPath());
        // Cleared here as well as in tearDown, so a pen or offline list kept in AppManager cannot
        // change the count this test waits for.
        forgetPen();
    }

    @After
    public void tearDown() {
        System.clearProperty("neolab.offline.dir");
        forgetPen();
        standIns.stop();
    }

    /** As in a fresh process: no pen connected, no offline list (AppManager keys 2, 4, 6). */
    private static void forgetPen() {
        for (int key : new int[] {2, 4, 6}) {
            AppManager.getInstance().remove(key);
        }
    }

    /**
     * Four files hold three pages of two notes: the pen lists notes 601 and 603 once each, so the
     * count reads 2, and both files of page 3_27_603_1 must reach the server as one upload.
     */
    @Test
    public void uploadsThePensPagesFromTheHomeScreen() throws Exception {
        LoginInfo login = TestSession.logIn("zhangsan", "zs123456");
        page(pen.getRoot(), "3_27_601_1_1500000000000.zip", "10,20,300,1500000000000");
        page(pen.getRoot(), "3_27_603_1_1500000001000.zip", "30,40,300,1500000001000");
        page(pen.getRoot(), "3_27_603_1_1500000002000.zip", "31,41,300,1500000002000"); // same page, written later
        page(pen.getRoot(), "3_27_603_2_1500000003000.zip", "50,60,300,1500000003000");
        UploadSubmitActivity upload = openUpload(homeWithPen("2"));
        // Pressed while the transfer runs; the screen has to stay open.
        back(upload);
        assertFalse("back is locked during the transfer", upload.isFinishing());
        awaitVisible(upload, R.id.complete_layout);

        // Note 601 belongs to exam1001 and note 603 to exerh1001; upload keys drop the timestamp,
        // so 3_27_601_1_1500000000000.zip becomes 3_27_601_1.
        assertEquals(set("3_27_601_1"), server.uploads("exam1001", "s1001").keySet());
        JsonObject sent = server.uploads("exerh1001", "s1001").get("3_27_603_1");
        // The serial number is the MAC address homeWithPen broadcasts, 9C:7B:D2:A0:00:01, without
        // its colons.
        assertEquals("9C7BD2A00001", sent.get("serialNumber").getAsString());
        // Both files of the page arrive as entries of one zip, so the later file adds to the
        // earlier one rather than replacing it.
        assertEquals(set("ff000000;30,40,300,1500000001000", "ff000000;31,41,300,1500000002000"),
                entries(server.penData("exerh1001", "s1001", "3_27_603_1")));
        final String token = login.getAccess_token();
        Object[] status = Background.call(new Callable<Object[]>() {
            public Object[] call() throws Exception {
                return new ExamRemoteApi().getValidateStatus(token, "exerh1001", "s1001");
            }
        });
        assertEquals(ValidateUpload.success, status[0]);
        assertFalse(ExamUploader.hasPendingUploads());
        // The sync copied the pen's file into the phone's offline folder; after the upload that
        // copy has a twin ending in .used.
        assertTrue(new File(OfflineFile.getOfflineFilePath(), "3_27_601_1_1500000000000.zip.used").exists());

        // done: no more "still connecting" toasts, back works, 去查看 opens the results
        ShadowToast.reset();
        // Runs 31 seconds of main-looper time so any delayed toast gets its chance; the reset
        // above keeps only toasts shown from here on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(CONNECTING.equals(ShadowToast.getTextOfLatestToast()));
        // Robolectric does not launch the started activity, so the results screen is read from the
        // application's shadow as the next started intent.
        upload.findViewById(R.id.goto_btn).performClick();
        assertTrue(upload.isFinishing());
        assertEquals(AnalysisCompleteV2Activity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A directory entry comes before the stroke file; the uploaded zip must hold only the stroke
     * text, since entries() would add an empty string for a directory entry. One note gives a
     * count of 1.
     */
    @Test
    public void aPageWhoseStrokesSitInAFolderIsSent() throws Exception {
        TestSession.logIn("zhangsan", "zs123456");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(pen.getRoot(), "3_27_601_1_1500000000000.zip")));
        zip.putNextEntry(new ZipEntry("strokes/"));
        zip.putNextEntry(new ZipEntry("strokes/page.stroke"));
        zip.write("ff000000;10,20,300,1500000000000\n".getBytes("UTF-8"));
        zip.close();
        awaitVisible(openUpload(homeWithPen("1")), R.id.complete_layout);
        assertEquals(set("ff000000;10,20,300,1500000000000"), entries(server.penData("exam1001", "s1001", "3_27_601_1")));
    }

    @Test
    public void aValidateStatusFailedStopsThatExamAndKeepsItsPages() throws Exception {
        TestSession.logIn("zhangsan", "zs123456");
        page(pen.getRoot(), "3_27_601_1_1500000000000.zip", "10,20,300,1500000000000");
        page(pen.getRoot(), "3_27_609_1_1500000001000.zip", "30,40,300,1500000001000"); // exam1003: closed
        UploadSubmitActivity upload = openUpload(homeWithPen("2"));
        awaitVisible(upload, R.id.retry_btn);

        assertEquals(set("3_27_601_1"), server.uploads("exam1001", "s1001").keySet());
        assertTrue(server.uploads("exam1003", "s1001").isEmpty());
        assertEquals("系统开了个小差，请重试！", text(upload, R.id.failure_txt));
        assertEquals(View.VISIBLE, upload.findViewById(R.id.status_failure_txt).getVisibility());
        assertTrue(ExamUploader.hasPendingUploads());
        // The error log may reach the server after the retry button shows, so the test waits for
        // it.
        idleUntil(new Condition() {
            public boolean holds() {
                return !server.errorLogs().isEmpty();
            }
        });
        assertEquals("exam1003", server.errorLogs().get(0).get("examId").getAsString());
        back(upload);
        assertTrue(upload.isFinishing());
    }

    /** Once laid out, the bars are sized from the screen's width: wider than it, less than twice as wide. */
    @Test
    public void theProgressBarsFollowTheScreensWidth() throws Exception {
        // Built without login or pen; 100 ms of looper time lets layout run, so for a view 480
        // pixels wide the first bar must measure 481 to 959 pixels.
        UploadSubmitActivity upload = Robolectric.buildActivity(UploadSubmitActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup anim = (ViewGroup) upload.findViewById(R.id.upload_anim_view);
        int width = anim.getChildAt(0).getMeasuredWidth();
        assertTrue(width + " in " + anim.getWidth(), width > anim.getWidth() && width < 2 * anim.getWidth());
    }

    /**
     * The first upload runs with a token the server rejects and must fail without losing the
     * packaged pages; the retry after a new login sends them.
     */
    @Test
    public void anUploadErrorKeepsThePagesForTheRetry() throws Exception {
        // lisi logged in before the school put her in a class, so the session has no StudentInfo
        JsonObject lisi = server.account("lisi");
        lisi.remove("classId");
        final LoginInfo login = TestSession.logIn("lisi", "ls123456");
        // Restored right after login, so only the session lacks the class while the server's
        // account has it again for the upload.
        lisi.addProperty("classId", "c101");
        // pages kept from an earlier try, packaged as the upload screen packages them
        final File phone = new File(StoragePaths.getExternalPath("/zxapp/cache/lisi/pen/9C7BD2A00001"));
        phone.mkdirs();
        OfflineFile.setOfflineFilePath(phone.getPath());
        page(phone, "3_27_603_1_1500000001000.zip", "30,40,300,1500000001000");
        // Packages the files for the exams the server lists for page 3_27_603_1 and student s1002,
        // as the upload screen does.
        Background.call(new Callable<Void>() {
            public Void call() throws Exception {
                ExamRemoteApi api = new ExamRemoteApi();
                new ExamUploader(phone.list(), api).packageExams(api.getUploadExams(login.getAccess_token(), "3_27_603_1", "s1002"));
                return null;
            }
        });
        // Built without homeWithPen, so no pen is connected during this upload.
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        login.setAccess_token("expired"); // the server no longer knows the session
        UserSession.setLoginInfo(login);
        UploadSubmitActivity upload = openUpload(main);
        awaitVisible(upload, R.id.retry_btn);

        assertEquals("你的网络堵塞了，请尝试使用更好的网络，或切换至3G/4G网络上传！", text(upload, R.id.failure_txt));
        assertTrue(server.uploads("exerh1001", "s1002").isEmpty());
        assertTrue(ExamUploader.hasPendingUploads());
        TestSession.logIn("lisi", "ls123456");
        upload.findViewById(R.id.retry_btn).performClick();
        back(upload);
        assertFalse("back is locked again during the retry", upload.isFinishing());
        awaitVisible(upload, R.id.complete_layout);

        assertEquals(set("3_27_603_1"), server.uploads("exerh1001", "s1002").keySet());
        assertEquals("如需传输笔内答题内容，请返回主界面连接智能笔后再上传！", text(upload, R.id.tv_tip));
        assertFalse(ExamUploader.hasPendingUploads());
    }

    @Test
    public void pagesTheServerHasAreNotSentAgain() throws Exception {
        TestSession.logIn("zhangsan", "zs123456");
        page(pen.getRoot(), "3_27_601_1_1500000000000.zip", "10,20,300,1500000000000");
        page(pen.getRoot(), "3_27_603_1_1500000001000.zip", "30,40,300,1500000001000");
        page(pen.getRoot(), "3_27_603_2_1500000002000.zip", "50,60,300,1500000002000");
        AppMainActivity main = homeWithPen("2");
        awaitVisible(openUpload(main), R.id.complete_layout);
        Map<String, JsonObject> exam = server.uploads("exam1001", "s1001");
        Map<String, JsonObject> exerh = server.uploads("exerh1001", "s1001");
        String page1 = exam.get("3_27_601_1").get("penMd5").getAsString();
        String exerhPage2 = exerh.get("3_27_603_2").get("penMd5").getAsString();

        // exam1001 waits for 3_27_601_2 only, exerh1001 has all its pages, 3_27_603_1 is a duplicate
        page(pen.getRoot(), "3_27_601_1_1500000010000.zip", "11,21,300,1500000010000");
        page(pen.getRoot(), "3_27_601_2_1500000011000.zip", "70,80,300,1500000011000");
        page(pen.getRoot(), "3_27_603_1_1500000012000.zip", "30,40,300,1500000001000");
        page(pen.getRoot(), "3_27_603_2_1500000013000.zip", "51,61,300,1500000013000");
        // Files sent in the first round are no longer listed by the pen, and the new files cover
        // notes 601 and 603, so the count is 2.
        awaitCount(main, "2");
        awaitVisible(openUpload(main), R.id.complete_layout);
        assertEquals(set("3_27_601_1", "3_27_601_2"), exam.keySet());
        assertEquals(page1, exam.get("3_27_601_1").get("penMd5").getAsString());
        assertEquals(exerhPage2, exerh.get("3_27_603_2").get("penMd5").getAsString());

        page(pen.getRoot(), "3_27_603_1_1500000020000.zip", "30,40,300,1500000001000");
        // Only note 603 has a file left on the pen, so the count is 1.
        awaitCount(main, "1");
        UploadSubmitActivity upload = openUpload(main);
        awaitVisible(upload, R.id.retry_btn);
        assertEquals("你不能上传重复的题目内容，请检查书写内容后再上传！", text(upload, R.id.failure_txt));
    }

    // ---- helpers

    private interface Condition {
        boolean holds();
    }

    private static void idleUntil(Condition condition) throws InterruptedException {
        // A 30-second wall-clock limit; on timeout it returns without failing, so callers that
        // need the condition assert it themselves.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.holds() && System.currentTimeMillis() < deadline) {
            // Each pass runs 20 ms of main-looper time, delivering posted pen messages and UI
            // work, then sleeps 5 ms of real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An offline file as the pen keeps it: a zip with one stroke text entry. */
    private static void page(File dir, String name, String dots) throws Exception {
        // For example page(dir, "3_27_601_1_1500000000000.zip", "10,20,300,1500000000000") writes
        // page.stroke with the text ff000000;10,20,300,1500000000000 and a newline; the name
        // parses as section 3, owner 27, note 601, page 1, timestamp.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name)));
        zip.putNextEntry(new ZipEntry("page.stroke"));
        zip.write(("ff000000;" + dots + "\n").getBytes("UTF-8"));
        zip.close();
    }

    /** The home screen with the pen connected, once its offline view shows the pen's notes. */
    private static AppMainActivity homeWithPen(String count) throws Exception {
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        app().sendBroadcast(new Intent("NSPenBroadcastRecevie.NsRequest").putExtra("action_request", 1)
                .putExtra("macAddress", "9C:7B:D2:A0:00:01"));
        // Waiting on the count gives the connect, list and sync messages, all posted to the main
        // looper, time to run.
        awaitCount(main, count);
        return main;
    }

    /** The offline view's count: the pen's notes plus the offline files on the phone. */
    private static void awaitCount(AppMainActivity main, final String count) throws InterruptedException {
        final TextView offline = (TextView) main.getMyFrame().getChildAt(0).findViewById(R.id.offline_count_txt);
        idleUntil(new Condition() {
            public boolean holds() {
                return count.equals(offline.getText().toString());
            }
        });
    }

    /** The upload button of the home screen's offline view, and the screen it starts. */
    private static UploadSubmitActivity openUpload(AppMainActivity main) {
        // Robolectric records the started intent instead of launching it, so the activity is built
        // from that intent to keep its extras.
        main.getMyFrame().getChildAt(0).findViewById(R.id.offline_upload_btn).performClick();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(UploadSubmitActivity.class, intent).setup().get();
    }

    private static void awaitVisible(final UploadSubmitActivity upload, final int id) throws InterruptedException {
        idleUntil(new Condition() {
            public boolean holds() {
                return upload.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
        // Asserted again so a timeout in idleUntil fails here instead of passing silently.
        assertEquals(View.VISIBLE, upload.findViewById(id).getVisibility());
    }

    /** The bar's left button, which closes the screen (onLeftClick -> finish). */
    private static void back(UploadSubmitActivity upload) {
        upload.getSupportActionBar().getCustomView().findViewById(R.id.bar_left_btn).performClick();
    }

    private static String text(UploadSubmitActivity upload, int id) {
        return ((TextView) upload.findViewById(id)).getText().toString();
    }

    private static Set<String> set(String... items) {
        return new HashSet<String>(Arrays.asList(items));
    }

    /** The text of each entry of an uploaded zip. */
    private static Set<String> entries(byte[] zip) throws Exception {
        Set<String> texts = new HashSet<String>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        while (in.getNextEntry() != null) {
            // trim drops the newline page() writes, so an entry compares as the bare stroke text.
            texts.add(new String(IOUtils.toByteArray(in), "UTF-8").trim());
        }
        return texts;
    }
}
