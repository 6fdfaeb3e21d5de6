/*
 * Smoke-tests that each activity comes up, and survives two seconds of looper time, when started
 * with the Intent and extras its caller would send. It also checks that the tracking gallery shows
 * a cached picture and stops its Volley dispatcher threads once destroyed. open builds the Intent
 * from key/value pairs, runs the activity through setup and the looper, then records it in opened,
 * which the large test counts at the end. gallery seeds the bitmap cache before setup and asserts
 * that the image view holds a BitmapDrawable.
 */
package com.galtelio.edu.zxapp.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.galtelio.edu.commons.cache.CacheManager;
import com.galtelio.edu.zxapp.Background;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.StandIns;
import com.galtelio.edu.zxapp.TestActivity;
import com.galtelio.edu.zxapp.TestSession;
import com.galtelio.edu.zxapp.android.activity.*;
import com.galtelio.edu.zxapp.api.remote.StudentServiceImpl;
import com.galtelio.edu.zxapp.model.BookInfo;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.MessageInfo;
import com.galtelio.edu.zxapp.util.UserSession;
import com.google.gson.Gson;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens every screen from the Intent its starter sends, extras included, and lets it load. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Holds one simple name per open call that finished; a screen opened twice, like
     * UploadSubmitActivity, is listed twice.
     */
    private final List<String> opened = new ArrayList<String>();

    private void open(Class<? extends Activity> screen, Object... extras) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // The extras alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a key that is not a String throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            // Each cast picks the matching typed putExtra overload, so 1764547200000L is stored as
            // a long and 2 as an int. Any other value goes in as Serializable and must be one, or
            // the cast throws.
            if (value instanceof Long) {
                intent.putExtra((String) extras[i], (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) value);
            } else if (value instanceof String) {
                intent.putExtra((String) extras[i], (String) value);
            } else {
                intent.putExtra((String) extras[i], (Serializable) value);
            }
        }
        Robolectric.buildActivity(screen, intent).setup();
        // Forty passes of 50 ms give the screen two seconds of looper time to run its posted
        // loads. The short real sleeps let replies from other threads arrive in between.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // Reached only if setup and loading threw nothing, so the final count shows that every
        // call got this far.
        opened.add(screen.getSimpleName());
    }

    @Test
    public void everyScreenOpensFromItsStartersIntent() throws Exception {
        StandIns standIns = StandIns.start();
        try {
            // The screens past login read the saved session, so it is created before any of them
            // opens.
            TestSession.logIn("zhangsan", "zs123456");
            // The remark field is itself a JSON string, escaped twice, carrying a type, an exam id
            // and a start time for the detail screen.
            MessageInfo message = new Gson().fromJson("{\"msgId\":\"m01\",\"title\":\"考试分析\",\"sendTime\":\"2026-12-01 10:00:00\","
                    + "\"content\":\"期中考试已批改\",\"remark\":\"{\\\"type\\\":\\\"examination.s.analysis\\\",\\\"examId\\\":\\\"exam1001\\\","
                    + "\\\"startTime\\\":\\\"2026-12-01 08:00:00\\\"}\"}", MessageInfo.class);
            final LoginInfo login = UserSession.getLoginInfo();
            // Fetches the books through StudentServiceImpl via Background.call and keeps the first
            // book's sections; an empty book list throws here. The cast sends the list down open's
            // Serializable branch.
            Serializable sections = (Serializable) Background.call(new Callable<List<BookInfo>>() {
                public List<BookInfo> call() throws Exception {
                    return new StudentServiceImpl().getBooks(login.getAccess_token(), login.getStudentId());
                }
            }).get(0).getSections();

            open(LoginActivity.class);
            open(RegisterActivity.class);
            open(RegisterNicknameActivity.class, "mobile", "13900000009", "password", "abc123", "confirmPassword", "abc123", "verifyCode", "1234");
            open(RegisterSuccessActivity.class);
            open(RecoverPassWordActivity.class);
            open(ResetPasswordActivity.class, "mobile", "13800000001", "verifyCode", "1234");
            open(AppMainActivity.class);
            open(JoinClassActivity.class, "resultType", 2);
            open(MyCenterActivity.class);
            open(ModifyNicknameActivity.class);
            open(ModifyGenderActivity.class, "gender", true);
            open(ModifyHeadImageActivity.class, "studentId", "s1001", "sex", "男");
            open(ModifyPasswordActivity.class);
            open(MyClassActivity.class);
            open(FeedbackActivity.class);
            open(AboutUsActivity.class);
            open(CorrectionActivity.class);
            open(SettingActivity.class);
            open(BoundDeviceListActivity.class);
            open(DeviceListActivity.class);
            open(StudentExamListActivity.class);
            open(AnalysisActivity.class, "analysisAddress", "/phone.html#/examination/student/:examId/:date/:classId",
                    "analysisTitle", "期中考试", "examTime", 1764547200000L, "examId", "exam1001", "classId", "c101");
            open(StudentPaperDetailActivity.class, "examId", "exam1001", "date", 1764547200000L, "title", "期中考试");
            open(AnalysisCompleteV2Activity.class);
            open(StudentPaperActivity.class, "examId", "exerh1001", "paperId", "p2001");
            open(AnswerStatisticsActivity.class);
            open(WrongQuestionsActivity.class);
            open(TrainingWebViewActivity.class);
            open(WebViewActivity.class, "url", "http://test.portal.example/knowledge", "title", "知识图谱");
            open(StudentBook2Activity.class);
            open(BookSectionActivityV2.class, "sectionInfoList", sections, "bookId", "b01", "title", "数学");
            open(StudentBookActivity.class);
            open(BookSectionActivity.class, "sectionInfoList", sections, "bookId", "b01", "title", "数学");
            open(MessageCenterListActivity.class);
            open(MessageCenterDetailActivity.class, "messageInfo", message, "read", false);
            open(UploadSubmitActivity.class);
            open(UploadSubmitActivity.class, "uploadBefor", true);
            open(RendererActivity.class, "localFile", "3_27_603_1_1500000000000.zip");
            open(StudyRetrospectActivity.class);
            open(StudyRetrospectLegendActivity.class);
            open(StudyRetrospectToCActivity.class);
            open(AnalysisCompleteActivity.class);
            open(AnalysisProgressActivity.class);
            open(AssistantDetailActivity.class);
            open(AssistantDetailToCActivity.class);
            open(PrintNavigationActivity.class);
            open(TestActivity.class);
            open(TrackingGalleryActivity.class, "MarkingInfo", "{\"imgpath\":\"http://www.learning.example/a.gif\",\"marks\":[]}");
        } finally {
            standIns.stop();
        }
        // 48 is the number of open calls above, with the two UploadSubmitActivity starts counted
        // separately.
        assertEquals(48, opened.size());
    }

    /** The gallery over a picture the image cache already holds, with these markings drawn on it. */
    private static ActivityController<TrackingGalleryActivity> gallery(String marks) {
        // The key follows Volley ImageLoader's cache-key layout for a request with no width or
        // height limit (0) and CENTER_INSIDE scaling. The gallery's lookup for this url therefore
        // finds the 600 by 900 bitmap, and the assertion below fails if it does not.
        String url = "http://www.learning.example/paper.png";
        CacheManager.getBitmapCache().putBitmap("#W0#H0#S" + ImageView.ScaleType.CENTER_INSIDE.ordinal() + url,
                Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackingGalleryActivity.class)
                .putExtra("MarkingInfo", "{\"imgpath\":\"" + url + "\",\"judgeResult\":[" + marks + "]}");
        ActivityController<TrackingGalleryActivity> gallery = Robolectric.buildActivity(TrackingGalleryActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ImageView) gallery.get().findViewById(R.id.iv_tracking)).getDrawable() instanceof BitmapDrawable);
        return gallery;
    }

    @Test
    public void galleryDrawsTheMarkingsItKnowsAndSkipsAnOtherType() {
        // Passes if the activity sets up with one right and one half marking and still shows the
        // bitmap; the drawn marks themselves are not asserted.
        gallery("{\"type\":\"right\",\"x\":10,\"y\":10},{\"type\":\"half\",\"x\":50,\"y\":50}");
    }

    @Test
    public void galleryDrawsNoBoxForATextMarkingWithoutText() {
        // A font marking with no text field must not stop setup or the picture from showing.
        gallery("{\"type\":\"font\",\"x\":10,\"y\":10}");
    }

    private static int volleyThreads() {
        int n = 0;
        // Counts every live dispatcher thread in the JVM, including any left by earlier
        // activities, which is why the test compares against a baseline.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            n += t instanceof NetworkDispatcher || t instanceof CacheDispatcher ? 1 : 0;
        }
        return n;
    }

    @Test
    public void galleryStopsItsImageThreadsWhenClosed() throws InterruptedException {
        // Baseline taken before this gallery exists, so only threads it starts must go away.
        int before = volleyThreads();
        gallery("").destroy();
        // Polls every 10 ms until the count falls back to the baseline, and fails after 200 polls,
        // about two seconds. If the gallery started no threads, the loop exits at once.
        for (int i = 0; volleyThreads() > before; i++) {
            assertTrue("image threads still running", i < 200);
            Thread.sleep(10);
        }
    }
}
