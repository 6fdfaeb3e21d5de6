/*
 * Robolectric tests for the app's background work: the crash handler writing crash files and
 * passing exceptions on, the launch screen moving log and crash files to a waiting folder and
 * uploading them, error reports, the network monitor reacting to connectivity broadcasts, a login
 * kept through a reopened object cache, and the bitmap caches in memory and on disk. Each test
 * starts a fresh StandIns in setUp and stops it in tearDown, and setUp also wipes static caches so
 * every test begins like a new process. Results that arrive later are awaited by polling helpers
 * that advance the main looper's clock between checks, and the server's recorded state is read
 * under a lock on that state object.
 */
package com.galtelio.edu.zxapp.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.galtelio.edu.commons.cache.BitmapCache;
import com.galtelio.edu.commons.cache.CacheManager;
import com.galtelio.edu.commons.digest.Md5Utils;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.Background;
import com.galtelio.edu.zxapp.StandIns;
import com.galtelio.edu.zxapp.TestSession;
import com.galtelio.edu.zxapp.android.activity.AppMainActivity;
import com.galtelio.edu.zxapp.android.activity.InitActivity;
import com.galtelio.edu.zxapp.android.activity.image.AvatarLoader;
import com.galtelio.edu.zxapp.android.receive.NetworkStateRecevie;
import com.galtelio.edu.zxapp.android.view.NetworkMonitorView;
import com.galtelio.edu.zxapp.api.ErrorLogApi;
import com.galtelio.edu.zxapp.api.remote.AccountServiceImpl;
import com.galtelio.edu.zxapp.api.remote.StudentServiceImpl;
import com.galtelio.edu.zxapp.commons.CrashHandler;
import com.galtelio.edu.zxapp.commons.ObjectCache;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;
import com.galtelio.edu.zxapp.util.NetworkUtils;
import com.galtelio.edu.zxapp.util.StoragePaths;
import com.galtelio.edu.zxapp.util.UserSession;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import roboguice.RoboGuice;

/** The jobs that run beside the screens: crash log, log upload, error reports, network state, session and image caches. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Holds the server the app talks to during a test; its state() records uploaded log files and
     * error reports.
     */
    private StandIns standIns;
    private Application app;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // Robolectric keeps the app's statics from test to test; a process starts without them.
        clearStatic(NetworkStateRecevie.class, "instance");
        clearStatic(CacheManager.class, "cache");
        clearStatic(BitmapCache.class, "memoryCache");
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void anUncaughtExceptionWritesTheCrashFileThenGoesToThePreviousHandlerOrEndsTheProcess() throws Exception {
        // The crash handler writes its files to external storage, so the test marks that storage
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Throwable[] passedOn = new Throwable[1];
        // The default handler is JVM-wide; keeping the original lets the finally block restore it
        // so later tests are unaffected.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    passedOn[0] = e;
                }
            });
            // init runs while the recording handler is the default, so the crash handler has it to
            // pass the exception on to.
            CrashHandler.getInstance().init(app, app);
            crashAThread();
            // The handler passes on a Throwable whose cause is the thrown exception, so the
            // message is read from getCause(); with a previous handler present, the process is not
            // killed.
            assertEquals("pen buffer overrun", passedOn[0].getCause().getMessage());
            assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

            // With no default handler set, the second init has nothing to pass to, so the crash
            // must end the process instead.
            Thread.setDefaultUncaughtExceptionHandler(null);
            CrashHandler.getInstance().init(app, app);
            crashAThread();
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        File[] crashes = new File(Environment.getExternalStorageDirectory(), "zxapp/cache/crashs").listFiles();
        // One file per crash, so the two crashes above give exactly two files.
        assertEquals(2, crashes.length);
        // The name is error-, a year and five two-digit time fields, then a number, as in
        // error-YYYY-MM-DD-hh-mm-ss-<millis>.log.
        assertTrue(crashes[0].getName(), crashes[0].getName().matches("error-\\d{4}(-\\d\\d){5}-\\d+\\.log"));
        String report = FileUtils.readFileToString(crashes[0], "UTF-8");
        // Only crashes[0] is read; both crashes threw the same exception, so either file must pass
        // these checks.
        assertTrue(report, report.startsWith("DATE TIME=") && report.contains("\nversionName=1.0\n"));
        assertTrue(report, report.contains("MODEL=" + Build.MODEL));
        assertTrue(report, report.contains("IllegalStateException: pen buffer overrun"));
    }

    /**
     * join waits until the worker has died, and the uncaught handler runs on the worker before
     * that, so its effects are visible when this returns.
     */
    private static void crashAThread() throws InterruptedException {
        Thread worker = new Thread() {
            @Override
            public void run() {
                throw new IllegalStateException("pen buffer overrun");
            }
        };
        worker.start();
        worker.join();
    }

    @Test
    public void theLaunchMovesLogAndCrashFilesToTheWaitingFolderAndUploadsThemThroughQiniu() throws Exception {
        // Logging in supplies the login name that ends each upload key.
        TestSession.logIn("zhangsan", "zs123456");
        File root = new File(Environment.getExternalStorageDirectory(), "zxapp");
        // A crash file and a rotated log file are placed in the folders the launch screen collects
        // from.
        File crash = new File(root, "cache/crashs/error-2024-05-06-07-08-09-1714950489000.log");
        FileUtils.writeStringToFile(crash, "java.lang.IllegalStateException: pen buffer overrun", "UTF-8");
        File log = new File(root, "logs/app.txt.1");
        FileUtils.writeStringToFile(log, "INFO 上传完成", "UTF-8");

        Robolectric.buildActivity(InitActivity.class).setup();
        final File waiting = new File(root, "waiting_for_upload");
        // Files are moved into waiting_for_upload and leave it once uploaded, so an empty folder
        // means every upload finished.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return waiting.list().length == 0;
            }
        });
        assertFalse(crash.exists() || log.exists());
        Map<String, byte[]> uploaded;
        // The server thread writes logFiles; copying it under the state lock gives a stable
        // snapshot to iterate.
        synchronized (standIns.server.state()) {
            uploaded = new HashMap<String, byte[]>(standIns.server.state().logFiles());
        }
        // bucket:name_<time>_<versionName>[<loginName>]
        Pattern key = Pattern.compile("log-trace:(.+)_\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d_1\\.0\\[zhangsan\\]");
        // Every key must match, and group(1), the original file name, maps to the uploaded text;
        // the crash file, for example, arrives as log-trace:<its name>_<time>_1.0[<login>].
        Map<String, String> byName = new HashMap<String, String>();
        for (Map.Entry<String, byte[]> file : uploaded.entrySet()) {
            Matcher m = key.matcher(file.getKey());
            assertTrue(file.getKey(), m.matches());
            byName.put(m.group(1), new String(file.getValue(), "UTF-8"));
        }
        // Each file's content arrives unchanged under its original name.
        assertEquals("java.lang.IllegalStateException: pen buffer overrun", byName.get(crash.getName()));
        assertEquals("INFO 上传完成", byName.get("app.txt.1"));
    }

    @Test
    public void anErrorReportReachesTheErrorLogServer() throws Exception {
        // The API comes from the RoboGuice injector, so it is built with the app's own bindings.
        ErrorLogApi api = RoboGuice.getInjector(app).getInstance(ErrorLogApi.class);
        api.uploadErrorLog("s1001", "张三", "e1", "期中数学", "java.io.IOException: 上传失败", "1.0");
        // This is the server's live list, polled under the state lock until the report lands.
        final List<JsonObject> logs = standIns.server.state().errorLogs();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (standIns.server.state()) {
                    return logs.size() == 1;
                }
            }
        });
        JsonObject report = logs.get(0);
        assertEquals("张三", report.get("studentName").getAsString());
        assertEquals("期中数学", report.get("examName").getAsString());
        // Besides the passed fields, the report carries a fixed service type and the device model
        // as the terminal.
        assertEquals("android", report.get("serviceType").getAsString());
        assertEquals(Build.MODEL, report.get("terminal").getAsString());
        assertEquals("java.io.IOException: 上传失败", report.get("errorStack").getAsString());
    }

    @Test
    public void aConnectivityChangeReachesTheHomeScreensMonitorAfterTheLaunchScreenHasGone() throws Exception {
        TestSession.logIn("zhangsan", "zs123456");
        // LaunchScreen is used instead of InitActivity so the receivers it registers can be
        // removed once it is destroyed.
        ActivityController<LaunchScreen> launch = Robolectric.buildActivity(LaunchScreen.class).setup();
        // Logged in, the launch screen goes on to the main screen; its Intent is kept so that
        // screen starts as the app would start it.
        Intent next = nextStartedActivity();
        launch.pause().stop().destroy();
        // A phone drops what was registered on a destroyed activity; Robolectric doesn't.
        for (BroadcastReceiver receiver : launch.get().receivers) {
            app.unregisterReceiver(receiver);
        }
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, next).setup().get();
        NetworkMonitorView monitor = (NetworkMonitorView) main.findViewById(R.id.view_monitor);
        // Idling lets the monitor pick up the current network state before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's network is a 2G mobile one
        assertEquals("当前网速较慢", monitor.getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity broadcast must switch the monitor to its
        // not-connected text; only the main screen's receivers are still registered to get it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络未连接", monitor.getText().toString());
    }

    /** The launch screen, noting what is registered on it. */
    public static class LaunchScreen extends InitActivity {
        /**
         * Every receiver registered through this activity, kept so the test can unregister them
         * after destroy.
         */
        final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            receivers.add(receiver);
            return super.registerReceiver(receiver, filter);
        }
    }

    @Test
    public void theLoginSurvivesARestartAndTheNextLaunchOpensTheMainScreen() throws Exception {
        TestSession.logIn("zhangsan", "zs123456");
        // A new process opens the object cache afresh on the same folder.
        ObjectCache.init(new File(StoragePaths.getAppFilesPath(app, "/obj")), NetworkUtils.getPackageInfo(app).versionCode);
        // The saved login is found on launch, so the app goes straight to AppMainActivity and
        // UserSession holds the stored login name.
        Robolectric.buildActivity(InitActivity.class).setup();
        assertEquals(AppMainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals("zhangsan", UserSession.getLoginInfo().getLoginName());
    }

    @Test
    public void theHeadImageComesFromTheServerAndIsKeptInMemoryAndOnDisk() throws Exception {
        final LoginInfo login = TestSession.logIn("zhangsan", "zs123456");
        // A 6x4 PNG, whose width of 6 tells the server's image apart from anything else the view
        // may show.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] image = png.toByteArray();
        // The upload and the student lookup run through Background.call, which returns the student
        // info carrying the new head image path.
        StudentInfo student = Background.call(new Callable<StudentInfo>() {
            public StudentInfo call() throws Exception {
                new AccountServiceImpl().uploadAvatar(login.getAccess_token(), login.getAccountId(), new ByteArrayInputStream(image));
                return new StudentServiceImpl().getStudentInfo(login.getAccess_token(), login.getStudentId());
            }
        });

        final ImageView fromServer = new ImageView(app);
        AvatarLoader.loadHeadImage(app, fromServer, student);
        // widthOf is -1 for a missing or non-bitmap drawable, so the wait lasts until the
        // downloaded image is set.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return widthOf(fromServer.getDrawable()) == 6;
            }
        });
        // Set at once on a new view, so the bitmap came from the memory cache.
        assertEquals(6, widthOf(loadedAtOnce(student)));
        // With memory emptied, the same immediate result must now come from the disk cache.
        clearStatic(BitmapCache.class, "memoryCache");
        clearStatic(CacheManager.class, "cache");
        assertEquals(6, widthOf(loadedAtOnce(student)));

        // An avatar just uploaded is cached under the URL it will be read from.
        Bitmap cropped = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        student.setHeadImage("avatar/s1001_next.png");
        AvatarLoader.cacheHeadImage(student, cropped);
        // assertSame shows the very Bitmap object was stored and returned, not a decoded copy.
        assertSame(cropped, ((BitmapDrawable) loadedAtOnce(student)).getBitmap());
    }

    @Test
    public void imagesStayInMemoryWhenTheDiskCacheCannotOpen() throws Exception {
        // Clearing the static disk cache makes the new BitmapCache try to open its own.
        clearStatic(BitmapCache.class, "diskCache");
        File notAFolder = new File(app.getCacheDir(), "image");
        // A plain file at the cache path means the disk cache cannot use it as a folder.
        assertTrue(notAFolder.createNewFile());
        BitmapCache cache = new BitmapCache(notAFolder, 1);
        Bitmap bitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        cache.putBitmap("http://test.www.school.example/file/a.png", bitmap);
        // The bitmap is still served from memory, and an unknown URL is a miss rather than an
        // error.
        assertSame(bitmap, cache.getBitmap("http://test.www.school.example/file/a.png"));
        assertNull(cache.getBitmap("http://test.www.school.example/file/b.png"));
    }

    @Test
    public void aDiskEntryThatDoesNotDecodeIsAMiss() throws Exception {
        // Robolectric otherwise turns any bytes into a bitmap; turning that off lets the broken
        // entry fail to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File folder = new File(app.getCacheDir(), "image");
        String url = "http://test.www.school.example/file/a.png";
        new BitmapCache(folder, 1).putBitmap(url, Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888));
        // Overwrites the entry just written, named by the URL's md5 plus .0, with bytes that are
        // not an image.
        FileUtils.writeStringToFile(new File(folder, Md5Utils.md5(url) + ".0"), "cut");
        // Empties memory so the read has to go to disk.
        clearStatic(BitmapCache.class, "memoryCache");
        assertNull(new BitmapCache(folder, 1).getBitmap(url));
    }

    /** What the avatar shows right after the call, before any answer from the network. */
    private Drawable loadedAtOnce(StudentInfo student) {
        ImageView view = new ImageView(app);
        AvatarLoader.loadHeadImage(app, view, student);
        return view.getDrawable();
    }

    /**
     * -1 stands for no bitmap, a width no real image has.
     */
    private static int widthOf(Drawable drawable) {
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    private Intent nextStartedActivity() throws InterruptedException {
        // Polls for up to 30 seconds, advancing the looper clock 50 ms a round so delayed posts
        // can fall due, then fails if nothing started.
        long deadline = System.currentTimeMillis() + 30000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no screen started", next);
        return next;
    }

    /**
     * Fails with "timed out" after 30 seconds; each round advances the looper 10 ms of virtual
     * time and sleeps 5 ms so other threads can progress.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /**
     * Sets a static field to null through reflection even if it is private; a missing field name
     * throws NoSuchFieldException.
     */
    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
