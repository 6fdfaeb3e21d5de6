/*
 * Opens each study screen directly with the Intent a home tab would send, lets the main looper run
 * until the server data arrives, and checks lists, texts and the URLs the web screens load. await
 * is the common wait: it idles the looper in small steps and also sleeps, because results come
 * from other threads, and it gives up after 20 seconds. Tests edit StandIns' server state (exams,
 * training pages, classes) before opening or refreshing a screen. List screens are driven by pull
 * gestures on the PullToRefreshBase that wraps each GridView. The token saved in setUp is expected
 * at the end of every page URL.
 */
package com.galtelio.edu.zxapp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.StandIns;
import com.galtelio.edu.zxapp.TestSession;
import com.galtelio.edu.zxapp.android.activity.AnalysisCompleteV2Activity;
import com.galtelio.edu.zxapp.android.activity.AnswerStatisticsActivity;
import com.galtelio.edu.zxapp.android.activity.StudentExamListActivity;
import com.galtelio.edu.zxapp.android.activity.TrainingWebViewActivity;
import com.galtelio.edu.zxapp.android.activity.WebViewActivity;
import com.galtelio.edu.zxapp.android.activity.WrongQuestionsActivity;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullToRefreshBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The study screens the home tabs open, with the Intents the tabs send, against the stand-in server.
 * A web screen's result is the URL it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyTabsTest {

    private StandIns standIns;
    private Application app;
    /**
     * Access token of the test login; every page URL below must end with it.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        token = TestSession.logIn("zhangsan", "zs123456").getAccess_token();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Lets the main looper run (AsyncTask results, layout) until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time, not looper time, because the awaited work runs
        // outside the looper.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            // Each round runs 10 ms of looper time, then sleeps 5 ms so other threads can post
            // their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The screen class is set on the intent here, so callers pass only extras.
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
    }

    /** The URL the screen's ProgressWebView was last told to load, once it has one. */
    private static String loadedUrl(Activity screen) throws Exception {
        final WebView web = (WebView) screen.findViewById(R.id.progress_webview);
        // Waits for the first load, since a page URL may be built only after data arrives.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl() != null;
            }
        });
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The page loaded by the screen the last click started, with the Intent it was started with. */
    private String startedPage() throws Exception {
        // Takes the intent the click recorded and opens that class with the same intent, as the
        // system would.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return loadedUrl(open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent));
    }

    /** A finger pulls the list's first (or last) row down (or up) past the slop and twice the header, then lets go. */
    private static void pull(final GridView grid, final boolean down) throws Exception {
        // Scrolls the chosen end row into view and waits for it, so the gesture starts with the
        // list at that edge.
        grid.setSelection(down ? 0 : grid.getCount() - 1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return down ? grid.getFirstVisiblePosition() == 0 : grid.getLastVisiblePosition() == grid.getCount() - 1;
            }
        });
        // The gesture goes to the PullToRefreshBase wrapping the grid, not to the grid itself.
        PullToRefreshBase<?> view = (PullToRefreshBase<?>) grid.getParent();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        int step = down ? 1 : -1;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The first move is just past the slop (slop + 1 px); with an 8 px slop it lands 9 px from
        // the start.
        y += step * (ViewConfiguration.get(view.getContext()).getScaledTouchSlop() + 1);
        // Four moves, each a further header height on; with slop 8 and header 60 they land 9, 69,
        // 129 and 189 px out, and the lift at 249.
        for (int i = 0; i < 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y, 0));
            y += step * view.getHeaderHeight();
        }
        // No idle here, because the caller's await drives whatever refresh follows.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The list holds that many rows, no refresh is running and the first row shows that name (if one is given). */
    private static Callable<Boolean> shows(final GridView grid, final int rows, final String first) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Also needs a laid-out child so row 0 can be read; a null first skips the name
                // check.
                return grid.getCount() == rows && !((PullToRefreshBase<?>) grid.getParent()).isRefreshing()
                        && grid.getChildCount() > 0 && (first == null || text(grid.getChildAt(0), R.id.exam_name_txt).equals(first));
            }
        };
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private JsonObject serverExam(String examId) {
        // Returns the object held in the server state itself, so the tests' changes to it are what
        // later requests see.
        for (JsonElement exam : standIns.server.state().list("exams")) {
            if (examId.equals(exam.getAsJsonObject().get("examId").getAsString())) {
                return exam.getAsJsonObject();
            }
        }
        // An unknown id fails the test with that id as the message.
        throw new AssertionError(examId);
    }

    /** The ranked exams, the server having graded a second one: 期中考试 数学 86.5 of 100, 月考 英语 71.5 of 120. */
    private GridView openRankedExams() throws Exception {
        JsonObject english = serverExam("exam1002");
        // Edited in place before the screen opens, so the first load already shows a second graded
        // exam, ranked 30th with 71.5.
        english.addProperty("offLineStatus", 6);
        english.addProperty("studentScore", 71.5);
        english.addProperty("stuScoreRankInClass", 30);
        Activity screen = open(StudentExamListActivity.class, new Intent());
        GridView grid = (GridView) ((PullToRefreshBase<?>) screen.findViewById(R.id.grid_view)).getRefreshableView();
        // Maths, the original graded exam, stays first.
        await(shows(grid, 2, "期中考试 数学"));
        return grid;
    }

    private static void search(GridView grid, String text) {
        ((TextView) grid.getRootView().findViewById(R.id.search_edit)).setText(text);
    }

    @Test
    public void rankedExamsSearchRefreshAndOpenAnalysisAndPaper() throws Exception {
        GridView grid = openRankedExams();
        View maths = grid.getChildAt(0);
        View english = grid.getChildAt(1);
        assertEquals("第5名", text(maths, R.id.ranking_txt));
        assertEquals("86.5分", text(maths, R.id.score_txt));
        // 86.5 of 100 is 86.5%, so the score keeps plain black.
        assertEquals(Color.BLACK, ((TextView) maths.findViewById(R.id.score_txt)).getCurrentTextColor());
        // 71.5 of 120 is under 60%
        assertEquals("第30名", text(english, R.id.ranking_txt));
        // 71.5 / 120 = 0.596, so the list's red colour is expected.
        assertEquals(app.getResources().getColor(R.color.exam_list_item_red),
                ((TextView) english.findViewById(R.id.score_txt)).getCurrentTextColor());

        // Typing into the screen's search box filters the list down to the one English exam.
        search(grid, "英语");
        await(shows(grid, 1, "月考 英语"));
        Spanned name = (Spanned) ((TextView) grid.getChildAt(0).findViewById(R.id.exam_name_txt)).getText();
        // The highlight span covers characters 3 to 5, the two typed characters after the
        // two-character prefix and its space.
        TextAppearanceSpan span = name.getSpans(0, name.length(), TextAppearanceSpan.class)[0];
        assertEquals(3, name.getSpanStart(span));
        assertEquals(5, name.getSpanEnd(span));

        // The exam's start time on the server is part of both page paths.
        long start = serverExam("exam1002").get("examStartTime").getAsLong();
        grid.getChildAt(0).findViewById(R.id.exam_analysis_btn).performClick();
        assertEquals("http://test.www.learning.example/phone.html#/examination/student/exam1002/" + start
                + "/c101?access_token=" + token, startedPage());
        // The paper page puts class and student before the exam id and start time.
        grid.getChildAt(0).findViewById(R.id.page_detail_btn).performClick();
        assertEquals("http://test.www.campus.example/phone.html#/examination/stu/paper/c101/s1001/exam1002/" + start
                + "?access_token=" + token, startedPage());

        // With status 3 on the server exam1002 drops out, and the refreshed list shows maths alone
        // even though the English search is still typed.
        serverExam("exam1002").addProperty("offLineStatus", 3);
        pull(grid, true);
        await(shows(grid, 1, "期中考试 数学"));
    }

    @Test
    public void aReloadLandingWhileASearchIsTypedShowsTheListItBrought() throws Exception {
        final GridView grid = openRankedExams();
        // Holding the server state's lock keeps the reload from being answered until the search
        // has filtered the old list, so the reload lands afterwards.
        synchronized (standIns.server.state()) {
            pull(grid, true);
            search(grid, "数学");
            await(new Callable<Boolean>() {
                public Boolean call() {
                    // A count of 1 means the search has filtered the old two-row list.
                    return grid.getCount() == 1;
                }
            });
        }
        // Once the lock is released the reload lands and both exams show, with the maths name
        // still highlighted.
        await(shows(grid, 2, "期中考试 数学"));
        assertTrue(((TextView) grid.getChildAt(0).findViewById(R.id.exam_name_txt)).getText() instanceof Spanned);
        assertEquals("月考 英语", text(grid.getChildAt(1), R.id.exam_name_txt));
    }

    /** Completed work with twelve entries on the server, ten on the first page. */
    private GridView openCompletedWork() throws Exception {
        // trainPage starts with two entries; ten copies of the second with fresh ids make twelve.
        JsonArray trainings = standIns.server.state().list("trainPage");
        for (int i = 0; i < 10; i++) {
            // deepCopy makes each copy a separate object carrying its own id.
            JsonObject more = trainings.get(1).getAsJsonObject().deepCopy();
            more.addProperty("examId", "exert20" + i);
            trainings.add(more);
        }
        Activity screen = open(AnalysisCompleteV2Activity.class, new Intent());
        GridView grid = (GridView) ((PullToRefreshBase<?>) screen.findViewById(R.id.grid_view)).getRefreshableView();
        // null accepts any first row; only the ten rows and an idle refresh matter.
        await(shows(grid, 10, null));
        return grid;
    }

    @Test
    public void completedWorkComesTenAPageAndOpensEachPaper() throws Exception {
        GridView grid = openCompletedWork();
        View qPack = grid.getChildAt(0);
        assertEquals(View.VISIBLE, qPack.findViewById(R.id.multi_layout).getVisibility());
        // The tag text puts one character on each line.
        assertEquals("批\n改\n中", text(qPack, R.id.right_tag));
        assertEquals("未知时间", text(qPack, R.id.upload_time_txt));
        View retraining = grid.getChildAt(1);
        assertEquals("错题重练", text(retraining, R.id.exam_name_txt));
        assertEquals("6道", text(retraining, R.id.question_count_Txt));
        assertEquals("批\n改\n完\n成", text(retraining, R.id.right_tag));
        // The upload time reads year.month.day hour:minute, then the upload word.
        assertTrue(text(retraining, R.id.upload_time_txt).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d上传"));

        // Row 0 opens a homework paper page, and row 1 an examination paper page that includes the
        // entry's start time.
        grid.performItemClick(qPack, 0, 0);
        assertEquals("http://test.www.campus.example/phone.html#/homework/stu/paper/p1008/s1001/train1001?access_token=" + token,
                startedPage());
        grid.performItemClick(retraining, 1, 1);
        long start = standIns.server.state().list("trainPage").get(1).getAsJsonObject().get("startTime").getAsLong();
        assertEquals("http://test.www.campus.example/phone.html#/examination/stu/paper/c101/s1001/exert1001/" + start
                + "?access_token=" + token, startedPage());

        // Pulling up past the last row loads the next page, taking 10 rows to 12; pulling down
        // reloads the first page, back to 10.
        pull(grid, false);
        await(shows(grid, 12, null));
        pull(grid, true);
        await(shows(grid, 10, null));
    }

    @Test
    public void aNextPageThatFailedIsAskedForAgain() throws Exception {
        GridView grid = openCompletedWork();
        JsonArray trainings = standIns.server.state().list("trainPage");
        // A bare string in place of the eleventh entry makes the second page fail on the server;
        // the original element is kept so it can be put back.
        JsonElement eleventh = trainings.set(10, new JsonPrimitive("the server fails on this one"));
        pull(grid, false);
        // The failed page leaves the ten rows in place and shows the server error toast.
        await(shows(grid, 10, null));
        assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        trainings.set(10, eleventh);
        // The next pull asks for the same page again instead of skipping it, so all twelve arrive.
        pull(grid, false);
        await(shows(grid, 12, null));
    }

    @Test
    public void answerStatisticsShowTheStudentsCounts() throws Exception {
        final Activity screen = open(AnswerStatisticsActivity.class, new Intent());
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the total of 120; the other counts are checked once it shows.
                return text(screen.getWindow().getDecorView(), R.id.total_question_txt).equals("120");
            }
        });
        assertEquals("96", ((TextView) screen.findViewById(R.id.correct_count_txt)).getText().toString());
        assertEquals("18", ((TextView) screen.findViewById(R.id.error_count_txt)).getText().toString());
        assertEquals("6", ((TextView) screen.findViewById(R.id.unfinished_count_txt)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.unfinsh_count_layout).getVisibility());
    }

    private WrongQuestionsActivity openWrongQuestions(int books) throws Exception {
        final WrongQuestionsActivity screen = open(WrongQuestionsActivity.class, new Intent());
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The progress view going away marks the book list as loaded.
                return screen.findViewById(R.id.progress_view).getVisibility() != View.VISIBLE;
            }
        });
        assertEquals(books, ((GridView) screen.findViewById(R.id.gv_books)).getCount());
        return screen;
    }

    /** Checks a period, asks for the wrong questions and returns the {start, end} of the page loaded. */
    private static long[] query(Activity screen, int period) {
        screen.findViewById(period).performClick();
        screen.findViewById(R.id.query_btn).performClick();
        // The loaded URL is split on / and ?, so the third and second pieces from the end are the
        // start and end times.
        String[] path = shadowOf((WebView) screen.findViewById(R.id.progress_webview)).getLastLoadedUrl().split("[/?]");
        return new long[] {Long.parseLong(path[path.length - 3]), Long.parseLong(path[path.length - 2])};
    }

    @Test
    public void wrongQuestionsOfTheChosenSectionAndPeriod() throws Exception {
        WrongQuestionsActivity screen = openWrongQuestions(2);
        GridView books = (GridView) screen.findViewById(R.id.gv_books);
        // Selects the second book before choosing a period.
        books.performItemClick(books.getChildAt(1), 1, 1);
        long[] period = query(screen, R.id.rb_om);
        assertEquals("http://test.www.learning.example/phone.html#/wrong/stu/s1001/b02-1/" + period[0] + "/" + period[1]
                + "?access_token=" + token, loadedUrl(screen));
        // The summary names the chosen book and section, then the period.
        assertEquals("英语 八下 - Unit 1　近一月", ((TextView) screen.findViewById(R.id.selected_txt)).getText().toString());
        // Querying hides the filter, and onLeftClick brings it back.
        assertEquals(View.GONE, screen.findViewById(R.id.filter_layout).getVisibility());
        screen.onLeftClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filter_layout).getVisibility());
    }

    @Test
    public void periodsCountBackWeeksOrMonthsFromNow() throws Exception {
        WrongQuestionsActivity screen = openWrongQuestions(2);
        // Order matters: indexes 0 and 1 count weeks, 2 and 3 count months, and i % 2 + 1 gives 1
        // or 2 of them.
        int[] periods = {R.id.rb_ow, R.id.rb_tw, R.id.rb_om, R.id.rb_tm};
        for (int i = 0; i < periods.length; i++) {
            long[] period = query(screen, periods[i]);
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(period[1]);
            // For example, i = 3 moves the end back two months, and the loaded start must match it
            // within one second.
            start.add(i < 2 ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, -(i % 2 + 1));
            assertEquals(start.getTimeInMillis(), period[0], 1000);
        }
        // a period of one's own needs both dates picked first
        query(screen, R.id.rb_cu);
        // Without picked dates the query is refused with this toast.
        assertEquals("请选择开始和结束日期", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongQuestionsNeedABookWithSections() throws Exception {
        // An empty book list on the first class leaves no books, so the grid is empty and the
        // no-book message shows.
        standIns.server.state().list("classes").get(0).getAsJsonObject().add("books", new JsonArray());
        WrongQuestionsActivity screen = openWrongQuestions(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_no_book_message).getVisibility());
        screen.findViewById(R.id.query_btn).performClick();
        // The query is refused until a book and section are chosen.
        assertEquals("请先选择练习册和章节", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trainingAndTheKnowledgeMapOpenTheirPagesWithTheLoginToken() throws Exception {
        // The training page builds its address from the student id; the map page keeps the address
        // it was given and only gains the token.
        assertEquals("http://test.www.learning.example/phone.html#/training/stu/s1001?access_token=" + token,
                loadedUrl(open(TrainingWebViewActivity.class, new Intent())));
        Intent map = new Intent().putExtra("url", "http://test.portal.example/phone.html#/knowledge").putExtra("title", "知识图谱");
        assertEquals("http://test.portal.example/phone.html#/knowledge?access_token=" + token,
                loadedUrl(open(WebViewActivity.class, map)));
    }
}
