/*
 * Wraps a scrolling child view in a vertical LinearLayout so that dragging past either end scrolls
 * the whole layout and reveals a hidden header or footer that can start a refresh. Subclasses
 * supply the child through createView and report through isReadyForPullStart and isReadyForPullEnd
 * whether it is already at the top or bottom. onInterceptTouchEvent takes over the gesture once
 * checkDragStart sees a vertical move at a pullable end. onTouchEvent then turns each move into a
 * scroll offset in pullEvent and, on release, either starts the refresh or snaps back. The
 * listener must call onRefreshComplete when done, because both touch handlers ignore every event
 * while the state is REFRESHING.
 */
package com.galtelio.edu.zxapp.android.controls.resfresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 下拉/上拉刷新的基类。纵向排列：头部（下拉时露出）、可刷新的视图、尾部（上拉时露出）。
 * 头部和尾部用负的上下内边距藏起来，拖动时整体滚动把它们拉出来。
 *
 * mode 1 只下拉，2 只上拉，3 两者都可以。手指拖过头部高度的两倍（头部露出超过自身高度）后松开即开始刷新，
 * getCurrentMode() 在 onRefresh() 之前就被设为这次手势的方向。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * States of one gesture: PULL_TO_REFRESH until the panel is pulled past its height,
     * RELEASE_TO_REFRESH while it is past, and REFRESHING from the release until
     * onRefreshComplete.
     */
    private static final int PULL_TO_REFRESH = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;

    /** 手指移动距离与头部露出距离之比 */
    private static final float FRICTION = 2.0f;

    /**
     * Created inside the super constructor call, so subclass fields are still unset when
     * createView runs; subclass overrides of createView may use only their parameters.
     */
    protected T refreshableView;

    private RefreshHeaderView headerView;
    private RefreshHeaderView footerView;
    /**
     * Both the negative padding that hides a panel and the pull distance that arms a refresh.
     */
    private int headerHeight;

    private int mode;
    private int currentMode;
    private int state = PULL_TO_REFRESH;
    private boolean pullToRefreshEnabled = true;

    /**
     * Minimum finger travel in pixels before a move counts as a drag, taken from the platform's
     * scaled touch slop.
     */
    private int touchSlop;
    private boolean isBeingDragged;
    /**
     * Y at which the drag started; pullEvent measures the pull from here.
     */
    private float initialMotionY;
    /**
     * Set on ACTION_DOWN so checkDragStart can measure travel. While dragging, lastMotionY is
     * updated on every move.
     */
    private float lastMotionX;
    private float lastMotionY;

    private OnRefreshListener onRefreshListener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        this(context, attrs, 1);
    }

    public PullToRefreshBase(Context context, int mode) {
        super(context);
        init(context, null, mode);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs, int mode) {
        super(context, attrs);
        init(context, attrs, mode);
    }

    private void init(Context context, AttributeSet attrs, int mode) {
        setOrientation(LinearLayout.VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.mode = mode;
        // With both directions allowed, pull-down is assumed until a drag decides otherwise.
        currentMode = (mode == 3) ? 1 : mode;

        // 子类的强转依赖于此处就已建好的 refreshableView
        refreshableView = createView(context, attrs);
        // 布局里的 visibility 只管外层，否则外层再显示时里面仍是隐藏的
        refreshableView.setVisibility(View.VISIBLE);
        // Index -1 appends. The height of 0 with a weight of 1 lets the child take whatever space
        // the header and footer leave.
        super.addView(refreshableView, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

        String pullLabel = "下拉刷新";
        String releaseLabel = "松开刷新";
        String refreshingLabel = "正在刷新...";

        if (mode == 1 || mode == 3) {
            headerView = new RefreshHeaderView(context, 1, releaseLabel, pullLabel, refreshingLabel);
            // Index 0 places the header above the child. The footer is appended below it with
            // index -1.
            super.addView(headerView, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            headerView.showPull();
            headerHeight = measureHeight(headerView);
        }
        if (mode == 2 || mode == 3) {
            footerView = new RefreshHeaderView(context, 2, releaseLabel, "上拉加载", refreshingLabel);
            super.addView(footerView, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            footerView.showPull();
            headerHeight = measureHeight(footerView);
        }

        // 头部在上方、尾部在下方各自藏在可见区域之外
        setPadding(0, headerView != null ? -headerHeight : 0, 0, footerView != null ? -headerHeight : 0);
    }

    /**
     * Measures with no limits in either direction because the view has not been laid out yet
     * during construction; the result is the view's natural height.
     */
    private static int measureHeight(View view) {
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return view.getMeasuredHeight();
    }

    protected abstract T createView(Context context, AttributeSet attrs);

    /**
     * Subclasses return true when the child is at its top, so a downward drag pulls the header
     * instead of scrolling the content.
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * Subclasses return true when the child is at its bottom, so an upward drag pulls the footer.
     */
    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    /**
     * 1 下拉，2 上拉；两者都可时为最近一次手势的方向
     */
    public int getCurrentMode() {
        return currentMode;
    }

    public boolean isRefreshing() {
        return state == REFRESHING;
    }

    /**
     * While disabled, both touch handlers return false for every event and the child gets the
     * whole gesture.
     */
    public void setPullToRefreshEnabled(boolean enabled) {
        this.pullToRefreshEnabled = enabled;
    }

    /**
     * Gives both panels the same label and also resets them to the pull state.
     */
    public void setPullLabel(String pullLabel) {
        if (headerView != null) {
            headerView.setPullLabel(pullLabel);
            headerView.showPull();
        }
        if (footerView != null) {
            footerView.setPullLabel(pullLabel);
            footerView.showPull();
        }
    }

    /**
     * 结束刷新：头部复位并收起，记下更新时间。没有在刷新时什么也不做。
     */
    public void onRefreshComplete() {
        if (state == REFRESHING) {
            state = PULL_TO_REFRESH;
            // One timestamp is shared so header and footer show the same update time.
            Long now = System.currentTimeMillis();
            if (headerView != null) {
                headerView.showPull();
                headerView.setLastUpdateTime(now);
            }
            if (footerView != null) {
                footerView.showPull();
                footerView.setLastUpdateTime(now);
            }
            // Scroll 0 hides both panels again behind the negative padding.
            scrollTo(0, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, the child keeps getting every touch and the panel stays shown.
        if (!pullToRefreshEnabled || state == REFRESHING) {
            return false;
        }
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Up or cancel clears the drag flag here so the next gesture starts fresh.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            isBeingDragged = false;
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && isBeingDragged) {
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            onDown(event);
        } else if (action == MotionEvent.ACTION_MOVE) {
            checkDragStart(event);
        }
        // Returning true makes the platform send ACTION_CANCEL to the child and route the rest of
        // the gesture to onTouchEvent.
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pullToRefreshEnabled || state == REFRESHING) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onDown(event);
                // Reached when no child took the DOWN. The gesture is claimed only if a drag could
                // start in an allowed direction; otherwise later moves are not delivered here.
                return ((mode == 1 || mode == 3) && isReadyForPullStart())
                        || ((mode == 2 || mode == 3) && isReadyForPullEnd());
            case MotionEvent.ACTION_MOVE:
                if (!isBeingDragged) {
                    // 没有子视图接住 DOWN 时，拖动从这里开始
                    checkDragStart(event);
                } else {
                    lastMotionY = event.getY();
                    pullEvent();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isBeingDragged) {
                    isBeingDragged = false;
                    // Without a listener no refresh starts and the panel snaps back even when
                    // pulled far enough.
                    if (state == RELEASE_TO_REFRESH && onRefreshListener != null) {
                        // setRefreshing runs before onRefresh, so isRefreshing() is already true
                        // inside the listener.
                        setRefreshing();
                        onRefreshListener.onRefresh();
                    } else {
                        state = PULL_TO_REFRESH;
                        scrollTo(0, 0);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Records the touch point only. isBeingDragged stays false until a move passes the slop.
     */
    private void onDown(MotionEvent event) {
        lastMotionX = event.getX();
        lastMotionY = event.getY();
        isBeingDragged = false;
    }

    /**
     * 纵向移动超过 touchSlop、且在可拉的一端时开始拖动，并定下这次拖动的方向。
     */
    private void checkDragStart(MotionEvent event) {
        float y = event.getY();
        float dy = y - lastMotionY;
        float xDiff = Math.abs(event.getX() - lastMotionX);
        // The move must be longer vertically than horizontally, so sideways swipes stay with the
        // child. Example: with a slop of 8, dy 12 and dx 5 starts a drag, but dy 12 and dx 15 does
        // not.
        if (Math.abs(dy) > touchSlop && Math.abs(dy) > xDiff) {
            if ((mode == 1 || mode == 3) && dy > 0 && isReadyForPullStart()) {
                startDrag(1, y);
            } else if ((mode == 2 || mode == 3) && dy < 0 && isReadyForPullEnd()) {
                startDrag(2, y);
            }
        }
    }

    /**
     * Every new pull starts from PULL_TO_REFRESH. initialMotionY is the point after the slop, so
     * the slop distance itself does not count as pull.
     */
    private void startDrag(int direction, float y) {
        currentMode = direction;
        isBeingDragged = true;
        initialMotionY = y;
        lastMotionY = y;
        state = PULL_TO_REFRESH;
        RefreshHeaderView view = getActiveHeader();
        view.showPull();
        view.setUpdateat(System.currentTimeMillis());
    }

    /**
     * Returns the footer when pulling up, otherwise the header. The mode checks in checkDragStart
     * ensure the chosen panel was created.
     */
    private RefreshHeaderView getActiveHeader() {
        return currentMode == 2 ? footerView : headerView;
    }

    /**
     * Turns finger travel into a scroll offset that is negative when pulling down and positive
     * when pulling up. It is clamped at 0, so moving back past the start point cannot scroll the
     * other way. Example: with a 60-pixel header and the finger 150 px below initialMotionY,
     * round(-150 / 2) = -75; since 75 > 60 the state becomes RELEASE_TO_REFRESH. Moving back to
     * 100 px gives -50 and returns to PULL_TO_REFRESH.
     */
    private void pullEvent() {
        int newScroll;
        if (currentMode == 2) {
            newScroll = Math.round(Math.max(initialMotionY - lastMotionY, 0) / FRICTION);
        } else {
            newScroll = Math.round(Math.min(initialMotionY - lastMotionY, 0) / FRICTION);
        }
        scrollTo(0, newScroll);

        RefreshHeaderView view = getActiveHeader();
        int pulled = Math.abs(newScroll);
        // The panel is redrawn only when the state changes, not on every move.
        if (state == PULL_TO_REFRESH && pulled > headerHeight) {
            state = RELEASE_TO_REFRESH;
            view.showRelease();
        } else if (state == RELEASE_TO_REFRESH && pulled <= headerHeight) {
            state = PULL_TO_REFRESH;
            view.showPullBack();
        }
    }

    private void setRefreshing() {
        state = REFRESHING;
        getActiveHeader().showRefreshing();
        // Holds the panel exactly fully shown: -headerHeight reveals the header, +headerHeight
        // reveals the footer.
        scrollTo(0, currentMode == 2 ? headerHeight : -headerHeight);
    }

    /**
     * Called from the touch handler right after a release past the panel height; the implementer
     * must later call onRefreshComplete.
     */
    public static interface OnRefreshListener {
        void onRefresh();
    }
}
