/*
 * Robolectric tests for the workbook screens, which load book and section lists from the server
 * and open a section's web page. Helpers start each screen, poll the main looper until its rows or
 * done/total counts appear, and flatten every list row into its visible texts so a whole list
 * compares as strings. Clicks go through performItemClick followed by a short looper idle, and
 * each next screen is built from the Intent the previous one started. Some tests edit the server's
 * book JSON through section() before a screen loads, to see how the lists treat missing fields.
 */
package com.galtelio.edu.zxapp.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.StandIns;
import com.galtelio.edu.zxapp.TestSession;
import com.galtelio.edu.zxapp.android.activity.BookSectionActivity;
import com.galtelio.edu.zxapp.android.activity.BookSectionActivityV2;
import com.galtelio.edu.zxapp.android.activity.StudentBook2Activity;
import com.galtelio.edu.zxapp.android.activity.StudentBookActivity;
import com.galtelio.edu.zxapp.android.activity.WebViewActivity;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The workbook jobs: the shelf grid -> chapter tree -> section page, and the pager -> expandable
 * chapters -> section page, against the stand-in server (seed student zhangsan, books b01 and b02).
 */
@RunWith(RobolectricTestRunner.class)
public class WorkbookJobsTest {

    /**
     * The tree as first shown for b01: chapter one open with its two sections and their done/total
     * counts, chapter two closed.
     */
    private static final List<String> B01_FIRST_OPEN = Arrays.asList("第一章 三角形 x 0", "1.1 三角形的边 3/6",
            "1.2 三角形的角 2/6", "第二章 全等三角形 x 0");

    private StandIns standIns;
    private Application app;
    /**
     * The login's access token, which the section page appends to the URL it loads.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        token = TestSession.logIn("zhangsan", "zs123456").getAccess_token();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void shelfOpensTreeAndSectionPage() throws Exception {
        GridView shelf = startShelf();
        // Each shelf cell flattens to its visible texts, one string per book, in shelf order.
        assertEquals(Arrays.asList("数学 八上 八年级上", "英语 八下 八年级下"), rows(shelf));
        Intent toTree = openBook(shelf, 0);
        assertEquals("b01", toTree.getStringExtra("bookId"));

        ListView tree = (ListView) startTree(toTree).get().findViewById(R.id.section_list_view);
        assertEquals(B01_FIRST_OPEN, rows(tree));
        // Row 1 is section 1.1; its left drawable is the star picked for its counts.
        assertEquals(R.drawable.ico_star2, starOf(tree.getChildAt(1)));
        // Row 2 is section 1.2, whose click starts the section page checked next.
        click(tree, 2);
        assertWebPage("1.2 三角形的角", "http://test.www.school.example/phone.html#/homework/stu/section/s1001/b01/b01-1-2");
    }

    @Test
    public void pagerOpensSectionsAndSectionPage() throws Exception {
        ExpandableListView sections = (ExpandableListView) startSections(openPagerBook()).get()
                .findViewById(R.id.section_list_view);
        assertEquals(B01_FIRST_OPEN, rows(sections));
        click(sections, 1);
        assertWebPage("1.1 三角形的边", "http://test.www.school-app.example/phone.html#/homework/stu/section/s1001/b01/b01-1-1");
    }

    @Test
    public void shelfPutsLastOpenedBookFirst() throws Exception {
        // Opening the second book moves it to the head of a freshly started shelf.
        assertEquals("b02", openBook(startShelf(), 1).getStringExtra("bookId"));
        assertEquals("英语 八下 八年级下", rows(startShelf()).get(0));
    }

    @Test
    public void treeKeepsOneChapterOpenAndRemembersOpenRows() throws Exception {
        Intent toTree = openBook(startShelf(), 0);
        ActivityController<BookSectionActivityV2> first = startTree(toTree);
        ListView tree = (ListView) first.get().findViewById(R.id.section_list_view);
        // Row 3 is chapter two; opening it closes chapter one, so only one chapter is ever open.
        click(tree, 3);
        assertEquals(Arrays.asList("第一章 三角形 x 0", "第二章 全等三角形 x 0", "2.1 全等三角形 0/8"), rows(tree));
        // Reopens chapter one, which closes chapter two, then opens section 1.1 to show its
        // exercises.
        click(tree, 0);
        click(tree, 1);
        List<String> open = Arrays.asList("第一章 三角形 x 0", "1.1 三角形的边 3/6", "练习一 2/3", "练习二 1/3",
                "1.2 三角形的角 2/6", "第二章 全等三角形 x 0");
        assertEquals(open, rows(tree));
        first.pause().stop().destroy();

        // Restarted with the same Intent, the tree restores both open rows.
        ActivityController<BookSectionActivityV2> again = startTree(toTree);
        tree = (ListView) again.get().findViewById(R.id.section_list_view);
        assertEquals(open, rows(tree));
        // Closing the chapter forgets both rows: the next visit opens the first chapter only.
        click(tree, 0);
        again.pause().stop().destroy();
        assertEquals(B01_FIRST_OPEN, rows((ListView) startTree(toTree).get().findViewById(R.id.section_list_view)));
    }

    @Test
    public void treeCountsDoneSectionsAndStarsThem() throws Exception {
        ListView tree = (ListView) startTree(openBook(startShelf(), 1)).get().findViewById(R.id.section_list_view);
        assertEquals(Arrays.asList("Unit 1 x 1", "Section A 4/4"), rows(tree));
        // A fully done section, 4/4, gets ico_star1.
        assertEquals(R.drawable.ico_star1, starOf(tree.getChildAt(1)));
    }

    @Test
    public void treeShowsSectionWithoutStatsBare() throws Exception {
        // Removes the count from section 2.1 in the server's data before the screen asks for it.
        section(0, 1, 0).remove("completeCount");
        ListView tree = (ListView) startTree(openBook(startShelf(), 0)).get().findViewById(R.id.section_list_view);
        click(tree, 3);
        assertEquals(Arrays.asList("第一章 三角形 x 0", "第二章 全等三角形 x 0", "2.1 全等三角形"), rows(tree));
        // getCompoundDrawables()[0] is the left drawable; a section without stats gets no star.
        assertNull(((TextView) tree.getChildAt(2).findViewById(R.id.section_name_txt)).getCompoundDrawables()[0]);
    }

    @Test
    public void treeTakesSectionWithoutChildList() throws Exception {
        // Section 1.2 loses its children key; the tree still loads and shows the same rows.
        section(0, 0, 1).remove("children");
        ListView tree = (ListView) startTree(openBook(startShelf(), 0)).get().findViewById(R.id.section_list_view);
        assertEquals(B01_FIRST_OPEN, rows(tree));
    }

    @Test
    public void sectionsShowSectionWithoutStatsBare() throws Exception {
        section(0, 1, 0).remove("completeCount");
        ExpandableListView sections = (ExpandableListView) startSections(openPagerBook()).get()
                .findViewById(R.id.section_list_view);
        click(sections, 3);
        assertEquals(Arrays.asList("第一章 三角形 x 0", "第二章 全等三角形 x 0", "2.1 全等三角形"), rows(sections));
        assertNull(((TextView) sections.getChildAt(2).findViewById(R.id.section_name_txt)).getCompoundDrawables()[0]);
    }

    @Test
    public void sectionsKeepOneGroupOpenAndRememberIt() throws Exception {
        Intent toSections = openPagerBook();
        ActivityController<BookSectionActivity> first = startSections(toSections);
        ExpandableListView sections = (ExpandableListView) first.get().findViewById(R.id.section_list_view);
        click(sections, 3);
        assertEquals(Arrays.asList("第一章 三角形 x 0", "第二章 全等三角形 x 0", "2.1 全等三角形 0/8"), rows(sections));
        first.pause().stop().destroy();

        // The restarted screen reopens group 1, the one left open, instead of the first group.
        sections = (ExpandableListView) startSections(toSections).get().findViewById(R.id.section_list_view);
        assertTrue(sections.isGroupExpanded(1));
        assertFalse(sections.isGroupExpanded(0));
    }

    /** A section as the stand-in server holds it: the book's index, then the index at each level. */
    private JsonObject section(int book, int... path) {
        // Walks the server's live JSON: the first index picks from the book's sections and each
        // further one from a children array, so section(0, 1, 0) is b01's section 2.1; an empty
        // path returns the book, and edits to the result reach the server's later answers.
        JsonObject node = standIns.server.state().list("books").get(book).getAsJsonObject();
        String list = "sections";
        for (int i : path) {
            node = node.getAsJsonArray(list).get(i).getAsJsonObject();
            list = "children";
        }
        return node;
    }

    /** The shelf as MainTabView's workbook button starts it, once its books are in. */
    private GridView startShelf() throws InterruptedException {
        Activity shelf = Robolectric.buildActivity(StudentBook2Activity.class,
                new Intent(app, StudentBook2Activity.class)).setup().get();
        GridView grid = shelf.findViewById(R.id.bookShelf);
        // Returns once the grid has child views, or after 30 seconds with whatever is there.
        waitUntilRows(grid);
        return grid;
    }

    private Intent openBook(GridView shelf, int position) {
        // position is used as a child index, so it relies on the first cell being child 0.
        shelf.getChildAt(position).findViewById(R.id.ll_book).performClick();
        return nextStarted(BookSectionActivityV2.class);
    }

    /** StudentBookActivity has no starter in the app; it is started as the shelf is, and its first page tapped. */
    private Intent openPagerBook() throws InterruptedException {
        Activity books = Robolectric.buildActivity(StudentBookActivity.class,
                new Intent(app, StudentBookActivity.class)).setup().get();
        ViewPager pager = books.findViewById(R.id.books_pager);
        long deadline = System.currentTimeMillis() + 30000;
        // findViewWithTag compares with equals, so a page tagged with Integer 0 is found; the loop
        // idles until the pager has built that page.
        while (pager.findViewWithTag(0) == null && System.currentTimeMillis() < deadline) {
            settle();
        }
        View page = pager.findViewWithTag(0);
        assertEquals("数学 八上", ((TextView) page.findViewById(R.id.book_txt)).getText().toString());
        page.performClick();
        return nextStarted(BookSectionActivity.class);
    }

    private ActivityController<BookSectionActivityV2> startTree(Intent intent) throws InterruptedException {
        ActivityController<BookSectionActivityV2> c = Robolectric.buildActivity(BookSectionActivityV2.class, intent).setup();
        // Waits for counts, not just rows, since the counts come with the score map and can show
        // after the rows.
        waitUntilCounts((AbsListView) c.get().findViewById(R.id.section_list_view));
        return c;
    }

    private ActivityController<BookSectionActivity> startSections(Intent intent) throws InterruptedException {
        ActivityController<BookSectionActivity> c = Robolectric.buildActivity(BookSectionActivity.class, intent).setup();
        waitUntilCounts((AbsListView) c.get().findViewById(R.id.section_list_view));
        return c;
    }

    /** The section page: its title, and the URL the web view loads (the section URL plus the login token). */
    private void assertWebPage(String title, String url) {
        Intent toPage = nextStarted(WebViewActivity.class);
        assertEquals(title, toPage.getStringExtra("title"));
        Activity page = Robolectric.buildActivity(WebViewActivity.class, toPage).setup().get();
        // The shadow WebView reports the last URL the page loaded.
        assertEquals(url + "?access_token=" + token,
                shadowOf((android.webkit.WebView) page.findViewById(R.id.progress_webview)).getLastLoadedUrl());
    }

    private Intent nextStarted(Class<?> screen) {
        // getNextStartedActivity takes the Intent off the queue, so each can be read once; if
        // nothing started, the next line throws a NullPointerException.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void click(AbsListView list, int position) {
        // The first visible position is subtracted because a list's children are only the rows on
        // screen.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getAdapter().getItemId(position));
        // Lets the list redraw its rows before the caller reads them.
        settle();
    }

    private static int starOf(View row) {
        TextView name = row.findViewById(R.id.section_name_txt);
        // The shadow tells which drawable resource the star was created from.
        return shadowOf(name.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** Each shown row as its visible texts, joined by spaces. */
    private static List<String> rows(AbsListView list) {
        // Idles first so the rows reflect any pending layout.
        settle();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(list.getChildAt(i), sb);
            // Each text was added with a leading space, so trimming leaves them joined by single
            // spaces, e.g. a name and a count give "1.1 三角形的边 3/6".
            rows.add(sb.toString().trim());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder sb) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An empty TextView adds nothing, and a TextView is never searched further since it is not
        // a ViewGroup.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private static void waitUntilRows(AbsListView list) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (list.getChildCount() == 0 && System.currentTimeMillis() < deadline) {
            settle();
            Thread.sleep(5);
        }
    }

    /** Until the score map is in: some row shows a done/total count. */
    private static void waitUntilCounts(AbsListView list) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        // The joined rows contain "/" once any done/total count shows; rows() itself idles the
        // looper each round.
        while (!rows(list).toString().contains("/") && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
    }

    private static void settle() {
        // Advances the main looper 20 ms of virtual time, running whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
    }
}
