/*
 * Exercises the profile, settings and update screens end to end as student zhangsan, with StandIns
 * running the server the screens call. account is that server's record for the login, so tests
 * read it to see what a screen sent. Replies arrive from background threads, so the helpers poll
 * with until, which runs the main looper between checks. Screens opened for a result are chained
 * by hand: open builds the activity the click asked for with its own intent, and returnResult
 * passes the finished screen's result to MyCenterActivity. Through @Config the class installs two
 * DownloadManager shadows; the tests themselves answer for the media store, camera, crop and
 * download system.
 */
package com.galtelio.edu.zxapp.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtelio.edu.app.AppManager;
import com.galtelio.edu.commons.digest.Md5Utils;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.StandIns;
import com.galtelio.edu.zxapp.TestSession;
import com.galtelio.edu.zxapp.android.activity.AboutUsActivity;
import com.galtelio.edu.zxapp.android.activity.AppMainActivity;
import com.galtelio.edu.zxapp.android.activity.CorrectionActivity;
import com.galtelio.edu.zxapp.android.activity.FeedbackActivity;
import com.galtelio.edu.zxapp.android.activity.InitActivity;
import com.galtelio.edu.zxapp.android.activity.JoinClassActivity;
import com.galtelio.edu.zxapp.android.activity.LoginActivity;
import com.galtelio.edu.zxapp.android.activity.ModifyGenderActivity;
import com.galtelio.edu.zxapp.android.activity.ModifyHeadImageActivity;
import com.galtelio.edu.zxapp.android.activity.ModifyNicknameActivity;
import com.galtelio.edu.zxapp.android.activity.ModifyPasswordActivity;
import com.galtelio.edu.zxapp.android.activity.MyCenterActivity;
import com.galtelio.edu.zxapp.android.activity.MyClassActivity;
import com.galtelio.edu.zxapp.android.activity.RegisterSuccessActivity;
import com.galtelio.edu.zxapp.android.activity.SettingActivity;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;
import com.galtelio.edu.zxapp.util.AssetBitmapLoader;
import com.galtelio.edu.zxapp.util.UserSession;
import com.galtelio.edu.zxapp.util.VersionUpdatePrefs;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import kr.neolab.sdk.pen.PenCtrl;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The profile, settings and update jobs, as a logged-in student, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProfileJobsTest.PhoneDownloadManager.class, ProfileJobsTest.LegacyStorageRequest.class})
public class ProfileJobsTest {

    private StandIns standIns;
    // The server's record for the logged-in account; edits made through the screens show up here
    // without another request.
    private JsonObject account;

    @Before
    public void start() throws Exception {
        AppManager.getInstance().remove(2); // no pen connected, no update found at launch
        AppManager.getInstance().remove(3);
        // The server has to be up before the account lookup and the login, which both go through
        // it.
        standIns = StandIns.start();
        account = standIns.server.state().account("zhangsan");
        TestSession.logIn("zhangsan", "zs123456");
    }

    @After
    public void stop() {
        standIns.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void until(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline of 20 seconds, since the awaited work runs on real background
        // threads.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // The test fails with "timed out" only once the deadline has passed and the condition
            // is still false.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The idle delivers what background threads have posted to the main thread; the short
            // sleep gives those threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    static AlertDialog untilDialog() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void untilRows(final AdapterView<?> list, final int rows) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == rows;
            }
        });
    }

    /** A row as the list's adapter makes it. */
    static View row(AdapterView<?> list, int position) {
        // A null convertView makes the adapter build a fresh row, so its views show that
        // position's data.
        return list.getAdapter().getView(position, null, list);
    }

    static void untilToast(final String text) throws Exception {
        try {
            until(new Callable<Boolean>() {
                public Boolean call() {
                    return text.equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } catch (AssertionError e) {
            // On a timeout the toast is checked again, so the failure shows the expected text
            // against the last toast instead of "timed out".
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
    }

    /** The texts of the views, joined with spaces. */
    static String texts(Object root, int... ids) {
        // An Activity is searched through its decor view, so any view in its window can be read.
        View view = root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            // The separator goes only between texts: "张三" and "小张" give "张三 小张".
            sb.append(sb.length() > 0 ? " " : "").append(((TextView) view.findViewById(id)).getText());
        }
        return sb.toString();
    }

    static AppMainActivity home() {
        // Built with the default intent, as a plain launch of the home screen.
        return Robolectric.buildActivity(AppMainActivity.class).setup().get();
    }

    /** MyCenterActivity opened from the home screen's right icon, which shows, once its refresh has arrived. */
    static MyCenterActivity myCenter() throws Exception {
        ImageView icon = (ImageView) home().findViewById(R.id.right_icon);
        // The icon only leads to the profile once it is shown with a drawable, so both are
        // required before the click.
        assertTrue(icon.isShown() && icon.getDrawable() != null);
        MyCenterActivity a = open(icon, MyCenterActivity.class);
        // AsyncTask.execute runs one task after the other: once this one has run, the refresh has posted its result
        final FutureTask<Void> queued = new FutureTask<Void>(new Runnable() {
            public void run() {
            }
        }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        // The empty task has run only after every task queued before it, including the profile
        // refresh.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return queued.isDone();
            }
        });
        // This idle then delivers the result the refresh posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Clicks the view and starts the screen it opens, with the intent it sent. */
    static <T extends Activity> T open(View view, Class<T> screen) {
        view.performClick();
        Intent sent = shadowOf(app()).getNextStartedActivity();
        // The next started activity must be the screen asked for; its own intent is reused so the
        // extras the click set reach it.
        assertEquals(screen.getName(), sent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, sent).setup().get();
    }

    static View avatarMenu(MyCenterActivity center, int button) {
        center.findViewById(R.id.head_layout).performClick();
        // head_layout opens a popup, and the button is looked up in the popup's content view.
        return shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(button);
    }

    /** Hands the closed screen's result back to MyCenterActivity. */
    static void returnResult(final Activity screen, MyCenterActivity center) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The screen may finish only after a background reply, so the wait is on
                // isFinishing.
                return screen.isFinishing();
            }
        });
        // The screen's own intent serves as the request, with its result code and data, as the
        // system would deliver them.
        shadowOf(center).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static Bitmap shownAvatar(MyCenterActivity center) {
        // head_img's drawable must be a BitmapDrawable; the bitmap is compared or checked by
        // identity in the avatar tests.
        return ((BitmapDrawable) ((ImageView) center.findViewById(R.id.head_img)).getDrawable()).getBitmap();
    }

    /** Connects the pen stand-in through the app's pen receiver and keeps the flag, as AppMainActivity does. */
    static void connectPen() {
        // action_request 1 with an address connects, and the pen then reports that address as
        // connected.
        app().sendBroadcast(new Intent("NSPenBroadcastRecevie.NsRequest")
                .putExtra("action_request", 1).putExtra("macAddress", "9C:7B:D2:A0:00:01"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9C:7B:D2:A0:00:01", PenCtrl.getInstance().getConnectedDevice());
        // Key 2 set to true marks the pen as connected, the flag start removed before the login.
        AppManager.getInstance().put(2, true);
    }

    @Test
    public void myCenterShowsTheStudent() throws Exception {
        // Real name, nickname, gender, school, class and book, joined in that order.
        assertEquals("张三 小张 男生 第一中学 八年级一班 《数学 八上》", texts(myCenter(), R.id.really_name_txt,
                R.id.nick_name_txt, R.id.gender_txt, R.id.school_txt, R.id.class_txt, R.id.book_txt));
    }

    @Test
    public void nickname() throws Exception {
        MyCenterActivity center = myCenter();
        ModifyNicknameActivity nick = open(center.findViewById(R.id.nick_name_btn), ModifyNicknameActivity.class);
        assertEquals("小张", texts(nick, R.id.new_nick_name_txt));
        ((EditText) nick.findViewById(R.id.new_nick_name_txt)).setText("阿张");
        nick.findViewById(R.id.bar_right_btn).performClick();
        // The server's reply comes from a background thread, so the confirmation dialog is waited
        // for.
        AlertDialog done = untilDialog();
        assertEquals("修改成功", shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The record and the center's text change only after the result has been handed back.
        returnResult(nick, center);
        assertEquals("阿张", account.get("userName").getAsString());
        assertEquals("阿张", texts(center, R.id.nick_name_txt));
    }

    /** The details' load failed, though the session has them again (as MyClassActivity stores them): the nickname row refuses as the gender row does. */
    @Test
    public void nicknameWithoutTheStudentsDetails() throws Exception {
        StudentInfo student = UserSession.getStudentInfo();
        UserSession.setStudentInfo(null);
        LoginInfo login = UserSession.getLoginInfo();
        login.setStudentId("s9999"); // a student the server doesn't know
        UserSession.setLoginInfo(login);
        MyCenterActivity center = myCenter();
        UserSession.setStudentInfo(student);
        // The session has the details again, yet the row still refuses with a toast, and
        // nextScreen shows no screen was started.
        center.findViewById(R.id.nick_name_btn).performClick();
        assertEquals("未能查询到学生详细信息", ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen());
    }

    @Test
    public void gender() throws Exception {
        MyCenterActivity center = myCenter();
        ModifyGenderActivity gender = open(center.findViewById(R.id.gender_layout), ModifyGenderActivity.class);
        // Tapping woman_btn alone saves the choice and closes the screen; the server stores 女 and
        // the center shows 女生.
        gender.findViewById(R.id.woman_btn).performClick();
        returnResult(gender, center);
        assertEquals("女", account.get("sex").getAsString());
        assertEquals("女生", texts(center, R.id.gender_txt));
    }

    @Test
    public void presetAvatar() throws Exception {
        MyCenterActivity center = myCenter();
        ModifyHeadImageActivity heads = open(avatarMenu(center, R.id.system_image_btn), ModifyHeadImageActivity.class);
        GridView grid = (GridView) heads.findViewById(R.id.grid_view);
        // Four presets, from the boy set since zhangsan is male.
        assertEquals(4, grid.getCount());
        // The choice is made by a touch-up dispatched to the preset's image.
        row(grid, 0).findViewById(R.id.head_img).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        returnResult(heads, center);
        // The server stores the asset path wrapped in braces; the header shows that asset's
        // bitmap.
        assertEquals("{face/boy/student/01_boy_1.png}", account.get("headImage").getAsString());
        assertTrue(shownAvatar(center).sameAs(AssetBitmapLoader.loadAssetBitmap(center.getResources(), "face/boy/student/01_boy_1.png")));
    }

    /** A student with no sex set gets the girl set; the extra is left out. */
    @Test
    public void presetAvatarsForAStudentWithNoSex() throws Exception {
        // Sex is cleared on the server before myCenter, so the refresh and the intent it builds
        // see none.
        account.add("sex", JsonNull.INSTANCE);
        ModifyHeadImageActivity heads = open(avatarMenu(myCenter(), R.id.system_image_btn), ModifyHeadImageActivity.class);
        assertFalse(heads.getIntent().hasExtra("sex"));
        assertEquals("face/girl/student/01_girl_1.png", ((GridView) heads.findViewById(R.id.grid_view)).getAdapter().getItem(0));
    }

    /**
     * The phone's media store, one file: at targetSdk 23 the system scans a file:// camera output
     * and gives the camera the content uri back; an album uri is read back to its file.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Shared between the provider and the test: call sets it, answerAndCrop writes the photo
         * into it, and the album test points it at another path.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // arg is the path the app asks to have scanned; the content uri under EXTRA_STREAM is
            // what the camera intent then carries as its output.
            file = new File(arg);
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/7"));
            return scanned;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row giving the current file's path, whatever uri is asked; this is how an album
            // uri is read back to its file.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {file.getPath()});
            return c;
        }

        // not asked for
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The host writes a photo to the media store's file and answers the intent; then crops it. */
    void answerAndCrop(MyCenterActivity center, Intent request, Intent answer, int colour) throws Exception {
        FileOutputStream out = new FileOutputStream(MediaStoreStandIn.file);
        // A 640 by 480 JPEG at quality 90 stands where the camera or album would have written the
        // photo.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The camera case passes a null answer, since its output was fixed in the request.
        shadowOf(center).receiveResult(request, Activity.RESULT_OK, answer);
        Intent crop = shadowOf(center).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(MediaStoreStandIn.file), crop.getData());
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(colour);
        // The session's headImage differs from this only once the upload and the reload of the
        // details are done.
        final String before = account.get("headImage").getAsString();
        shadowOf(center).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !before.equals(UserSession.getStudentInfo().getHeadImage());
            }
        });
        // The header shows the very bitmap the crop returned, not a decoded copy.
        assertSame(cropped, shownAvatar(center));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        cropped.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // Re-encoding the crop at quality 100 and comparing with what the server serves at file
        // address plus headImage shows it was uploaded as that JPEG.
        assertArrayEquals(jpeg.toByteArray(), IOUtils.toByteArray(new URL(UserSession.getStudentInfo().getFileAddress() + account.get("headImage").getAsString())));
    }

    /** The test plays the host: camera, album and crop answer with pictures. */
    @Test
    public void avatarFromCameraOrAlbum() throws Exception {
        // The provider is registered under MediaStore.AUTHORITY before the screen opens, so both
        // the scan and the album query reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        MyCenterActivity center = myCenter();
        avatarMenu(center, R.id.camera_btn).performClick();
        Intent capture = shadowOf(center).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals("content://media/external/file/7", capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        answerAndCrop(center, capture, null, Color.RED);
        Bitmap first = shownAvatar(center);

        avatarMenu(center, R.id.album_btn).performClick();
        Intent album = shadowOf(center).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        MediaStoreStandIn.file = new File(center.getCacheDir(), "album.jpg");
        answerAndCrop(center, album, new Intent().setData(Uri.parse("content://media/external/images/media/42")), Color.BLUE);
        assertFalse(first.isRecycled()); // the header showed it while the second uploaded; the image cache keeps it
    }

    /** A picture from Downloads whose document id is no row number ("msf:24") goes to the crop as picked. */
    @Test
    public void avatarFromDownloads() throws Exception {
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        // Registering the downloads documents provider lets DocumentsContract treat the picked uri
        // as a document.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        MyCenterActivity center = myCenter();
        avatarMenu(center, R.id.album_btn).performClick();
        Uri picked = DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "msf:24");
        shadowOf(center).receiveResult(shadowOf(center).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The crop request carries the picked uri itself.
        assertEquals(picked, shadowOf(center).getNextStartedActivityForResult().intent.getData());
    }

    /** The avatar uploads but the reload of the student's details fails: the loading dialog still closes. */
    @Test
    public void avatarUploadedButTheReloadFails() throws Exception {
        MyCenterActivity center = myCenter();
        LoginInfo login = UserSession.getLoginInfo();
        // The student id changes after myCenter has loaded, so only the reload after the upload
        // fails.
        login.setStudentId("s9999"); // a student the server doesn't know
        UserSession.setLoginInfo(login);
        avatarMenu(center, R.id.album_btn).performClick();
        shadowOf(center).receiveResult(shadowOf(center).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        shadowOf(center).receiveResult(shadowOf(center).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        final Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog is up while the upload runs; the wait below ends once it has closed.
        assertTrue(loading.isShowing());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !loading.isShowing();
            }
        });
        // The header still shows the cropped bitmap even though the reload failed.
        assertSame(cropped, shownAvatar(center));
    }

    // Fills old, new and confirm fields, then submits with bar_right_btn.
    static void submitPassword(ModifyPasswordActivity a, String old, String password, String confirm) {
        ((EditText) a.findViewById(R.id.old_pass_txt)).setText(old);
        ((EditText) a.findViewById(R.id.user_pass_txt)).setText(password);
        ((EditText) a.findViewById(R.id.user_verify_pass_txt)).setText(confirm);
        a.findViewById(R.id.bar_right_btn).performClick();
    }

    @Test
    public void password() throws Exception {
        ModifyPasswordActivity a = open(myCenter().findViewById(R.id.modify_pass_btn), ModifyPasswordActivity.class);
        submitPassword(a, "zs123456", "zs654321", "zs654321");
        assertEquals("修改成功", shadowOf(untilDialog()).getMessage().toString());
        // The server keeps the MD5 of the new password, not the text.
        assertEquals(Md5Utils.md5("zs654321"), account.get("password").getAsString());
    }

    @Test
    public void feedback() throws Exception {
        FeedbackActivity a = open(myCenter().findViewById(R.id.feedback_btn), FeedbackActivity.class);
        ((EditText) a.findViewById(R.id.feedback_txt)).setText("希望增加错题导出");
        a.findViewById(R.id.bar_right_btn).performClick();
        // The toast comes after the server's reply, and the screen closes on success.
        untilToast("提交成功.");
        assertTrue(a.isFinishing());
        StringBuilder sent = new StringBuilder();
        JsonObject advice = standIns.server.state().feedbacks().get(0);
        for (String field : new String[] {"adviceContent", "accountId", "callName", "schoolId", "classId", "pageUrl", "sender"}) {
            // The fields are read in a fixed order, each followed by a space, so the string below
            // ends in a space.
            sent.append(advice.get(field).getAsString()).append(' ');
        }
        assertEquals("希望增加错题导出 s1001 张三 sch01 c101 Android a1001 ", sent.toString());
    }

    @Test
    public void corrections() throws Exception {
        CorrectionActivity a = open(myCenter().findViewById(R.id.correction_btn), CorrectionActivity.class);
        AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.list_view);
        // Three correction rows arrive from the server.
        untilRows(list, 3);
        assertEquals("2个纠错红包 5个学习礼包", texts(a, R.id.red_packet_txt, R.id.gift_bag_txt));
        int[] fields = {R.id.correction_name_txt, R.id.correction_cause_txt, R.id.correction_result_txt, R.id.correction_status_txt};
        // Name, cause, result and status of each row, joined with spaces.
        assertEquals("期中数学 第3题 纠错原因：批卷不正确 处理结果：客服正在飞速确认中，请稍候…… 确认中", texts(row(list, 0), fields));
        assertEquals("课后作业 第7题 纠错原因：没有正确显示我的笔迹 处理结果：已重判 已结束", texts(row(list, 1), fields));
    }

    static void leaveClass(AdapterView<?> list, String password) {
        // The exit button sits on the first class row; its dialog's view is the EditText for the
        // password.
        row(list, 0).findViewById(R.id.exit_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void myClassListAndLeave() throws Exception {
        MyClassActivity a = open(myCenter().findViewById(R.id.myclass_btn), MyClassActivity.class);
        AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.list_view);
        untilRows(list, 1);
        assertEquals("八年级一班 第一中学", texts(row(list, 0), R.id.class_name_txt, R.id.school_name_txt));
        leaveClass(list, "zs000000");
        // A wrong password leaves the class as it was; the right one removes classId from the
        // server record and the session.
        untilToast("密码错误");
        leaveClass(list, "zs123456");
        untilToast("已退出班级");
        untilRows(list, 0);
        // With no rows left, empty_txt shows, and bar_right_btn opens JoinClassActivity.
        assertTrue(a.findViewById(R.id.empty_txt).isShown());
        assertFalse(account.has("classId"));
        assertNull(UserSession.getLoginInfo().getClassId());
        open(a.findViewById(R.id.bar_right_btn), JoinClassActivity.class);
    }

    /** Joining from RegisterSuccessActivity (加入班级) goes on to the main screen. */
    @Test
    public void joinClassAfterRegistration() throws Exception {
        RegisterSuccessActivity registered = Robolectric.buildActivity(RegisterSuccessActivity.class).setup().get();
        JoinClassActivity a = open(registered.findViewById(R.id.join_class_btn), JoinClassActivity.class);
        EditText code = (EditText) a.findViewById(R.id.class_code_txt);
        // An unknown code gets a toast and keeps the screen; C8102 joins class c102.
        code.setText("C9999");
        a.findViewById(R.id.join_btn).performClick();
        untilToast("班级不存在");
        code.setText("C8102");
        a.findViewById(R.id.join_btn).performClick();
        untilToast("加入班级成功");
        assertEquals("c102", account.get("classId").getAsString());
        assertEquals("c102", UserSession.getLoginInfo().getClassId());
        // After the join the main screen is started and the join screen finishes.
        assertEquals(AppMainActivity.class.getName(), nextScreen());
        assertTrue(a.isFinishing());
    }

    @Test
    public void about() throws Exception {
        // The about screen shows the app's version 1.0.
        assertEquals("版本 1.0", texts(open(myCenter().findViewById(R.id.about_btn), AboutUsActivity.class), R.id.version_txt));
    }

    /**
     * What the screens refuse: an empty or too long nickname and new passwords that differ (before
     * any call), a wrong old password, a gender the server refuses in the body (HTTP 200).
     */
    @Test
    public void refusals() throws Exception {
        MyCenterActivity center = myCenter();
        ModifyNicknameActivity nick = open(center.findViewById(R.id.nick_name_btn), ModifyNicknameActivity.class);
        EditText name = (EditText) nick.findViewById(R.id.new_nick_name_txt);
        // Both nickname refusals come before any call: an empty name, then 17 characters against
        // the limit of 16.
        name.setText("");
        nick.findViewById(R.id.bar_right_btn).performClick();
        assertEquals("昵称不能为空", name.getError().toString());
        name.setText("一二三四五六七八九十一二三四五六七");
        nick.findViewById(R.id.bar_right_btn).performClick();
        assertEquals("昵称不能超过16个字符", name.getError().toString());

        ModifyPasswordActivity password = open(center.findViewById(R.id.modify_pass_btn), ModifyPasswordActivity.class);
        // Differing new passwords are refused on the confirm field; a wrong old password is
        // refused by the server with a toast.
        submitPassword(password, "zs123456", "zs654321", "zs999999");
        assertEquals("请输入和新密码相同的密码", ((EditText) password.findViewById(R.id.user_verify_pass_txt)).getError().toString());
        submitPassword(password, "zs000000", "zs654321", "zs654321");
        untilToast("原密码错误");

        LoginInfo login = UserSession.getLoginInfo();
        // The gender change goes out for an account the server does not know, and the body of its
        // answer refuses it.
        login.setAccountId("a9999"); // an account the server doesn't know
        UserSession.setLoginInfo(login);
        ModifyGenderActivity gender = open(center.findViewById(R.id.gender_layout), ModifyGenderActivity.class);
        gender.findViewById(R.id.woman_btn).performClick();
        untilToast("修改性别失败");
        assertFalse(gender.isFinishing());
        // None of the refused changes reached the server: name, sex and password hash are as
        // before.
        assertEquals("小张 男 " + Md5Utils.md5("zs123456"), account.get("userName").getAsString() + " "
                + account.get("sex").getAsString() + " " + account.get("password").getAsString());
    }

    // ---- settings and update

    /**
     * The phone's DownloadManager as this app (targetSdk 23) meets it: Robolectric's cursor gives the
     * byte counts only to getLong, and its Request allows only the standard folders (targetSdk 29+)
     * and resolves "/zxapp/..." from the file system root.
     */
    @Implements(DownloadManager.class)
    public static class PhoneDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // The status column is read as an int as usual; any other column is read
                    // through getLong and cast, so 50 bytes so far read by getInt gives 50.
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // The folder is made under external storage and created before the destination is set
            // within it.
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    /** SettingActivity opened by choosing 设置 in the home screen's menu. */
    static SettingActivity settings() {
        AppMainActivity home = home();
        Menu menu = new RoboMenu(app());
        // RoboMenu is filled by the activity's own onCreateOptionsMenu, and a true from
        // onOptionsItemSelected means the item was handled.
        home.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_settings);
        assertEquals("设置", item.getTitle().toString());
        assertTrue(home.onOptionsItemSelected(item));
        Intent sent = shadowOf(app()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), sent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, sent).setup().get();
    }

    static String nextScreen() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        // null when no activity was started since the last read, which several tests use to show
        // nothing opened.
        return next == null ? null : next.getComponent().getClassName();
    }

    static InitActivity launch() {
        // The launcher intent for the app's package, as the system starts the app.
        return Robolectric.buildActivity(InitActivity.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup().get();
    }

    /** Accepts the update dialog; returns the shadow of the download it enqueued. */
    static ShadowDownloadManager.ShadowRequest acceptUpdate() throws Exception {
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        // The downloads package is installed before the dialog is accepted.
        shadowOf(app().getPackageManager()).installPackage(downloads);
        AlertDialog dialog = untilDialog();
        // The message holds the version and notes set through setUpdate.
        assertEquals("有新版本了！版本号1.1   \n更新内容新增错题本", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDownloadManager manager = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        // The download id is saved under a key holding the current version 1.0, and it names the
        // one enqueued request.
        ShadowDownloadManager.ShadowRequest download = shadowOf(manager.getRequest(VersionUpdatePrefs.getLong(app(), "apkDownloadId_1.0")));
        // The download uri has a time query parameter after the apk path.
        assertTrue(download.getUri().toString().startsWith("http://test.upgrade.example/down/android/zxyxapp.apk?time="));
        return download;
    }

    @Test
    public void checkForUpdateTheSameOrNewer() throws Exception {
        SettingActivity a = settings();
        a.findViewById(R.id.validate_update_btn).performClick();
        // With no newer version on the server the check only toasts the current version 1.0.
        untilToast("目前已经是最新版本.版本号：1.0");
        // Version code 2 is above the app's own, so the next check offers version 1.1.
        standIns.server.setUpdate(2, "1.1", "新增错题本");
        a.findViewById(R.id.validate_update_btn).performClick();
        assertEquals("准星云学", acceptUpdate().getTitle().toString());
        // Accepting the update enqueues the download without closing the settings screen.
        assertFalse(a.isFinishing());
    }

    @Test
    public void rateAboutPasswordAndFeedback() throws Exception {
        SettingActivity a = settings();
        a.findViewById(R.id.rating_btn).performClick();
        Intent market = shadowOf(app()).getNextStartedActivity();
        // The rating button opens the market page for the app's package.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.galtelio.edu.zxapp", market.getAction() + " " + market.getDataString());
        open(a.findViewById(R.id.about_btn), AboutUsActivity.class);
        open(a.findViewById(R.id.modify_pass_btn), ModifyPasswordActivity.class);
        open(a.findViewById(R.id.feedback_btn), FeedbackActivity.class);
    }

    /** The badge follows AppManager key 3 (1: the launch found an update); studentc sees its login name, not the pen. */
    @Test
    public void updateBadgeAndAccountSection() throws Exception {
        assertFalse(settings().findViewById(R.id.update_tip).isShown());
        // Key 3 at 1 shows the badge; at 0 it hides again.
        AppManager.getInstance().put(3, 1);
        SettingActivity a = settings();
        assertTrue(a.findViewById(R.id.update_tip).isShown());
        assertTrue(a.findViewById(R.id.pen_layout).isShown());
        assertFalse(a.findViewById(R.id.account_layout).isShown());
        AppManager.getInstance().put(3, 0);
        // After logging in as lisi the pen section hides, and the account section shows the login
        // name.
        TestSession.logIn("lisi", "ls123456");
        a = settings();
        assertFalse(a.findViewById(R.id.update_tip).isShown());
        assertFalse(a.findViewById(R.id.pen_layout).isShown());
        assertEquals("lisi", texts(a, R.id.account_txt));
    }

    /** With the pen connected, switching pens disconnects it first; its report logs out. */
    @Test
    public void switchPenWithThePenConnected() throws Exception {
        connectPen();
        SettingActivity a = settings();
        a.findViewById(R.id.switch_pen_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更换智能笔需要退出当前帐号并重新登录。", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Right after the confirm nothing is started yet; the logout follows the pen's disconnect
        // report, which arrives on the next idle.
        assertNull(nextScreen());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PenCtrl.getInstance().getConnectedDevice());
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertTrue(a.isFinishing());
    }

    /** A required update keeps the launch screen, follows the download (the test plays it) and installs at 100 %. */
    @Test
    public void requiredUpdateFromTheLaunchScreen() throws Exception {
        standIns.server.setUpdate(2, "1.1", "新增错题本");
        // A required minimum of code 2, above the app's, makes the update required, so the launch
        // screen stays while it downloads.
        standIns.server.state().setRequiredMinCode(2);
        InitActivity init = launch();
        ShadowDownloadManager.ShadowRequest download = acceptUpdate();
        // The launch check sets key 3 to 1, which the settings badge follows.
        assertEquals(1, AppManager.getInstance().get(3));
        byte[] apk = IOUtils.toByteArray(new URL(download.getUri().toString()));
        File file = new File(download.getDestination().getPath());
        // The test writes the server's APK bytes to the request's destination, as the system would
        // have.
        FileUtils.writeByteArrayToFile(file, apk);
        Uri row = ContentUris.withAppendedId(Uri.parse("content://downloads/my_downloads"), download.getId());
        download.setTotalSize(apk.length);
        // Half the bytes and a change notice on the download's row give progress but no install.
        download.setBytesSoFar(apk.length / 2);
        app().getContentResolver().notifyChange(row, null);
        shadowOf(Looper.getMainLooper()).idle(); // the observer runs on the main thread
        assertNull(nextScreen());
        download.setBytesSoFar(apk.length);
        app().getContentResolver().notifyChange(row, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app()).getNextStartedActivity();
        // At full size an install intent is started for the written file.
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", install.getAction() + " " + install.getType());
        assertEquals(file.getCanonicalFile(), new File(install.getData().getPath()).getCanonicalFile());
        assertTrue(init.isFinishing());
    }

    /** The system reports the download's progress on another thread; the dialog takes it on the main thread. */
    @Test
    public void updateProgressReportedOnAnotherThread() throws Exception {
        standIns.server.setUpdate(2, "1.1", "新增错题本");
        standIns.server.state().setRequiredMinCode(2);
        launch();
        final ShadowDownloadManager.ShadowRequest download = acceptUpdate();
        download.setTotalSize(100);
        download.setBytesSoFar(50);
        Thread binder = new Thread() {
            public void run() {
                // The change notice comes from another thread, as the system's report would.
                app().getContentResolver().notifyChange(ContentUris.withAppendedId(InitActivity.downloadsUri, download.getId()), null);
            }
        };
        binder.start();
        binder.join();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        // The dialog's progress changes only when the main looper runs; with 50 of 100 bytes it
        // shows 50 and "50%".
        assertEquals(0, progress.getProgress()); // untouched until the main thread runs
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50 50%", progress.getProgress() + " " + shadowOf(progress).getMessage());
    }

    @Test
    public void cancellingTheUpdateClosesTheLaunchScreen() throws Exception {
        standIns.server.setUpdate(2, "1.1", "新增错题本");
        InitActivity init = launch();
        // Cancelling a non-required update finishes the launch screen without starting another.
        untilDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(init.isFinishing());
        assertNull(nextScreen());
    }
}
