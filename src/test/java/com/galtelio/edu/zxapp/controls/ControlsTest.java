/*
 * Drives the custom widgets inside a bare Robolectric activity and checks what they do. The
 * pull-to-refresh containers receive synthetic finger gestures from pull. The emoji-refusing field
 * receives text through its own input connection. The round image draws onto a canvas whose circle
 * history is read back. The calendar grid's cell backgrounds are inspected after the main looper
 * is idled. The refreshes list is shared between the listener that show installs and the pull
 * tests' assertions, so show must run before any pull on that view.
 */
package com.galtelio.edu.zxapp.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.CalendarGrid;
import com.galtelio.edu.zxapp.android.controls.CircleImageView;
import com.galtelio.edu.zxapp.android.controls.DateView;
import com.galtelio.edu.zxapp.android.controls.DisableEmojiEditText;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullDownToRefreshListView;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullToRefreshBase;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullUpDownToRefreshGridView;
import com.galtelio.edu.zxapp.model.Exerh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/** Pull-to-refresh, the emoji-refusing text field, the round image's border and the calendar's days. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ControlsTest {

    /**
     * Rebuilt before each test, so each test gets a fresh window whose content view it replaces.
     */
    private Activity activity;
    /** The mode each onRefresh saw, in order. */
    private final List<Integer> refreshes = new ArrayList<Integer>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so any view set as its
        // content is attached and can be measured and laid out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void pullsRefreshInTheirDirectionAndCompleteResets() {
        // The up-down grid accepts pulls both ways; the assertions below show a downward pull
        // reports mode 1 and an upward pull mode 2.
        final PullUpDownToRefreshGridView grid = show(new PullUpDownToRefreshGridView(activity));
        // Computed after show, because the header height is known only once the view is laid out.
        int far = far(grid);

        // Half of far is one and a half headers plus one slop; the assertions show this fires no
        // refresh and the view springs back to scroll 0.
        pull(grid, far / 2);
        assertEquals(Arrays.<Integer>asList(), refreshes);
        assertEquals(0, grid.getScrollY());

        pull(grid, far);
        assertEquals(Arrays.asList(1), refreshes);
        assertTrue(grid.isRefreshing());
        // While a refresh runs, an opposite pull is ignored and the count stays at one.
        pull(grid, -far);
        assertEquals("no pull while refreshing", 1, refreshes.size());

        // onRefreshComplete clears the refreshing state and scrolls back to 0, which is what lets
        // the next pull through.
        grid.onRefreshComplete();
        assertFalse(grid.isRefreshing());
        assertEquals(0, grid.getScrollY());
        pull(grid, -far);
        assertEquals(Arrays.asList(1, 2), refreshes);
        assertTrue(grid.isPullUp());
    }

    @Test
    public void pullsOutsideTheModeOrDisabledDoNothing() {
        // A list that refreshes only downward, built with no attribute set.
        PullDownToRefreshListView list = show(new PullDownToRefreshListView(activity, null));
        int far = far(list);
        // An upward pull is outside this list's mode, so nothing is recorded.
        pull(list, -far);
        assertEquals(Arrays.<Integer>asList(), refreshes);

        // Once pulling is disabled, even a downward pull in its own mode records nothing.
        list.setPullToRefreshEnabled(false);
        pull(list, far);
        assertEquals(Arrays.<Integer>asList(), refreshes);
    }

    @Test
    public void emojiFieldRefusesAnEmojiTypedOrOverASelection() {
        DisableEmojiEditText field = new DisableEmojiEditText(activity);
        activity.setContentView(field);
        // b and c are selected, so an accepted emoji would replace them.
        field.setText("abcdef");
        field.setSelection(1, 3);
        // commitText goes through the field's own input connection, the path a soft keyboard uses;
        // the two escapes form one emoji as a surrogate pair.
        field.onCreateInputConnection(new EditorInfo()).commitText("\uD83D\uDE00", 1);
        // The refused emoji leaves every character unchanged, the selected ones included, and a
        // toast gives the reason.
        assertEquals("abcdef", field.getText().toString());
        assertEquals("暂不支持输入表情符号", ShadowToast.getTextOfLatestToast());

        // Caret at the end with nothing selected: the emoji is still refused.
        field.setSelection(6);
        field.onCreateInputConnection(new EditorInfo()).commitText("\uD83D\uDE00", 1);
        assertEquals("abcdef", field.getText().toString());
        // Non-ASCII characters that are not emoji are accepted and appended at the caret.
        field.onCreateInputConnection(new EditorInfo()).commitText("中文", 1);
        assertEquals("abcdef中文", field.getText().toString());
    }

    @Test
    public void circleImageTakesItsBorderFromItsAttrs() {
        // The border width and colour come only from this attribute set, given as a pixel
        // dimension and an ARGB colour.
        CircleImageView image = new CircleImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.circular_border_width, "10px")
                .addAttribute(R.attr.circular_border_color, "#ffff0000")
                .build());
        image.setImageDrawable(new ColorDrawable(Color.BLUE));
        // Exact 100 by 100 specs and a matching layout fix the bounds the radius is derived from.
        image.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 100, 100);
        // A bitmap-backed canvas lets the shadow canvas record each drawCircle call.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        image.draw(canvas);

        // Circle 0 is the first circle drawn, which the test treats as the border.
        ShadowCanvas.CirclePaintHistoryEvent border = shadowOf(canvas).getDrawnCircle(0);
        assertEquals(10f, border.paint.getStrokeWidth(), 0f);
        assertEquals(Color.RED, border.paint.getColor());
        // 45 is half of 100 minus half of the 10 px stroke, 50 − 5, so the stroke, which is
        // centred on the radius, ends at the view's edge.
        assertEquals(45f, border.radius, 0f);
    }

    @Test
    public void aCalendarDayWithoutExamsShowsNoExamLine() {
        DateView days = new DateView(activity);
        // Seven columns give one week per row.
        days.setNumColumns(7);
        activity.setContentView(days);
        days.setDate(2024, 4);
        // Tags every day with a one-item list of Exerh, so each cell has exam data to show.
        for (int i = 0; i < days.getCount(); i++) {
            ((CalendarGrid.CalendarDay) days.getItemAtPosition(i)).setTag(Arrays.asList(new Exerh()));
        }
        days.setAvailables(null);
        // Idling runs the pending layout, so the children exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Child 10 shows the bitmap background while its day carries exams.
        assertTrue(days.getChildAt(10).findViewById(R.id.frame_view).getBackground() instanceof BitmapDrawable);
        // The new month's days were never tagged, so afterwards no child may still show the bitmap
        // background.
        days.setDate(2024, 5);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < days.getChildCount(); i++) {
            assertFalse(days.getChildAt(i).findViewById(R.id.frame_view).getBackground() instanceof BitmapDrawable);
        }
    }

    /**
     * Installs the listener that records the mode each refresh starts in, fills the inner view
     * with three rows, then attaches and lays out the whole view so its size and header height are
     * known.
     */
    private <V extends PullToRefreshBase<?>> V show(final V view) {
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes.add(view.getCurrentMode());
            }
        });
        // Only GridView and ListView are handled; any other inner view fails the cast.
        View inner = view.getRefreshableView();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                Arrays.asList("一", "二", "三"));
        if (inner instanceof android.widget.GridView) {
            ((android.widget.GridView) inner).setAdapter(adapter);
        } else {
            ((android.widget.ListView) inner).setAdapter(adapter);
        }
        activity.setContentView(view);
        // Idling runs the pending layout passes before the caller reads heights.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** Far enough to pass the touch slop and then pull the header out past its own height. */
    private int far(PullToRefreshBase<?> view) {
        // Example: a 60 px header and an 8 px slop give 3 × 60 + 2 × 8 = 196 px.
        return 3 * view.getHeaderHeight() + 2 * ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    /** A finger put down mid-view and moved by dy (down when positive) in ten steps, then lifted. */
    private static void pull(View view, int dy) {
        // All events share one down time, as one gesture must, and each move comes 10 ms after the
        // last.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dy/10 each; for dy 196 that is 19.6, 39.2 … 196 px, so the last move lands
        // exactly dy away.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        // The lift comes at the final point, 110 ms after the down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Idling lets the release animation and any refresh callback run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
