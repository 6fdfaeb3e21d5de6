/*
 * A ListView that draws a copy of the current section header across its top edge. On each onScroll
 * the internal listener finds the nearest header at or above the first visible row. It builds a
 * fresh view for it when the section changes and works out how far the next visible header pushes
 * it up. dispatchDraw paints it after the rows. A touch on the painted header is held until it
 * becomes a drag, replayed to the list, or a tap, which clicks the header's position.
 */
package com.galtelio.edu.commons.controlle;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组标题悬停的 ListView：适配器标为 pinned 的类型的行是分组标题，当前分组的标题一直画在列表顶部，
 * 下一个标题上来时把它顶上去。点悬停的标题等于点那一行。
 */
public class PinnedSectionListView extends ListView {

    /**
     * 适配器说明哪种 view type 的行是分组标题
     */
    public interface PinnedSectionAdapter extends ListAdapter {
        /**
         * Takes a view type from getItemViewType, not a position; true marks rows of that type as
         * section headers.
         */
        boolean isItemPinned(int viewType);
    }

    /**
     * The caller's listener, called before the pinned header is updated.
     */
    private OnScrollListener delegateScrollListener;

    /** 悬停的标题视图及其在列表中的位置，-1 表示没有 */
    private View pinnedView;
    private int pinnedPosition = -1;
    /** 被下一个标题顶上去的距离（≤0） */
    private int translateY;

    /**
     * The adapter the observer is registered on, kept so setAdapter can unregister it.
     */
    private ListAdapter observedAdapter;
    /**
     * A copy of the down event on the header, owned by this view until it is replayed or recycled.
     */
    private MotionEvent pinnedDownEvent;
    private final int touchSlop;

    /**
     * Resetting pinnedPosition makes the next onScroll build a new header view even when the
     * section position is unchanged; the old view stays drawn until then.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // 数据变了，标题要按新数据重建
            pinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            pinnedPosition = -1;
        }
    };

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (delegateScrollListener != null) {
                delegateScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (delegateScrollListener != null) {
                delegateScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // The header is recomputed on every scroll callback, after the caller's listener.
            updatePinnedSection(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Installed through super so the override below does not store it as the delegate.
        super.setOnScrollListener(scrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Never passed to super, so the internal listener stays installed and the caller's
        // listener runs beside it.
        this.delegateScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // Drops the header built from the previous adapter.
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }

    private boolean isPinned(PinnedSectionAdapter adapter, int position) {
        return adapter.isItemPinned(adapter.getItemViewType(position));
    }

    private void updatePinnedSection(int firstVisibleItem, int visibleItemCount) {
        ListAdapter listAdapter = getAdapter();
        // getAdapter must return the PinnedSectionAdapter itself. Any other adapter, or no visible
        // rows, clears the header.
        if (!(listAdapter instanceof PinnedSectionAdapter) || visibleItemCount == 0) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        PinnedSectionAdapter adapter = (PinnedSectionAdapter) listAdapter;

        // 当前分组：第一个可见行及其之前最近的标题
        int sectionPosition = -1;
        // Scans back from the first visible row, clamped to the last item: with headers at 0 and
        // 5, first row 3 picks 0 and first row 5 picks 5.
        for (int i = Math.min(firstVisibleItem, adapter.getCount() - 1); i >= 0; i--) {
            if (isPinned(adapter, i)) {
                sectionPosition = i;
                break;
            }
        }
        if (sectionPosition < 0) {
            pinnedView = null;
            pinnedPosition = -1;
            invalidate();
            return;
        }

        // Rebuilt only when the section changes or after a reset. getView gets no convertView, so
        // no recycled row view is offered.
        if (sectionPosition != pinnedPosition || pinnedView == null) {
            pinnedView = adapter.getView(sectionPosition, null, this);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            ViewGroup.LayoutParams params = pinnedView.getLayoutParams();
            // A positive fixed height in the view's params is used exactly; otherwise the view
            // measures to its content. The width is the list's inner width.
            int heightSpec = (params != null && params.height > 0)
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            // Laid out at 0,0; dispatchDraw supplies the on-screen offset.
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
            pinnedPosition = sectionPosition;
        }

        // 下一个标题进到悬停标题的范围时把它顶上去
        translateY = 0;
        int pinnedHeight = pinnedView.getHeight();
        // Only the first header after the top row matters. getChildAt(i - firstVisibleItem) maps
        // an adapter position to a child, taking the first child to be row firstVisibleItem.
        for (int i = firstVisibleItem + 1; i < firstVisibleItem + visibleItemCount && i < adapter.getCount(); i++) {
            if (isPinned(adapter, i)) {
                View next = getChildAt(i - firstVisibleItem);
                if (next != null) {
                    int top = next.getTop() - getPaddingTop();
                    if (top < pinnedHeight) {
                        // With header height 60 and the next header 20 px below the padding,
                        // translateY is -40, so the pinned header's bottom meets the next header's
                        // top.
                        translateY = top - pinnedHeight;
                    }
                }
                break;
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the rows so it covers them.
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + translateY);
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }

    private boolean isOnPinnedView(MotionEvent ev) {
        if (pinnedView == null) {
            return false;
        }
        float top = getPaddingTop() + translateY;
        // Only the vertical band is checked, so the header spans the full width. With translateY
        // -40 and height 60, y from -40 up to 20 relative to paddingTop counts.
        return ev.getY() >= top && ev.getY() < top + pinnedView.getHeight();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // ACTION_MASK strips the pointer index so secondary-pointer actions compare by type.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN && isOnPinnedView(ev)) {
            // 先按住不发：是点标题还是拖列表，要等手指动了才知道
            clearPinnedTouch();
            // obtain copies the event because ev is not ours to keep; clearPinnedTouch, or the
            // replay below, recycles the copy.
            pinnedDownEvent = MotionEvent.obtain(ev);
            // Consuming the down keeps the rest of the gesture coming to this view.
            return true;
        }
        if (pinnedDownEvent != null) {
            // Movement within touchSlop is swallowed, so a slightly shaky tap still counts as a
            // tap.
            if (action == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - pinnedDownEvent.getY()) > touchSlop) {
                // 拖动：补发按下事件，交给列表滚动
                MotionEvent down = pinnedDownEvent;
                pinnedDownEvent = null;
                // The saved down is replayed first so the list sees a complete gesture.
                // pinnedDownEvent is now null, so later events go straight to super.
                super.dispatchTouchEvent(down);
                down.recycle();
                return super.dispatchTouchEvent(ev);
            } else if (action == MotionEvent.ACTION_UP) {
                clearPinnedTouch();
                // Clicks only if the finger is still over the header; the listener receives the
                // pinned copy as its view.
                if (isOnPinnedView(ev)) {
                    performItemClick(pinnedView, pinnedPosition, getAdapter().getItemId(pinnedPosition));
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                clearPinnedTouch();
            }
            // Other actions during a held touch, such as a second pointer going down, are
            // consumed.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void clearPinnedTouch() {
        if (pinnedDownEvent != null) {
            pinnedDownEvent.recycle();
            pinnedDownEvent = null;
        }
    }
}
