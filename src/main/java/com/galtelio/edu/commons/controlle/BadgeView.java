/*
 * A small red label that overlays a corner of another view. The constructor styles it and leaves
 * it hidden. setupBadge then moves the target into a new FrameLayout that takes the target's
 * place, adding the badge after it. show and hide only toggle visibility. Position and margin are
 * read once in setupBadge, so set them before calling it. Call setupBadge only once, since a
 * second call would add a badge that already has a parent.
 */
package com.galtelio.edu.commons.controlle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：盖在目标视图一角的红底白字小标签。setupBadge 把目标视图包进一个 FrameLayout，
 * 角标放在同一个 FrameLayout 里，所以目标视图必须已有父布局。
 */
public class BadgeView extends TextView {

    /**
     * These codes are private, so callers of setBadgePosition pass the raw numbers 1 to 5; any
     * other number centres the badge.
     */
    private static final int POSITION_TOP_LEFT = 1;
    private static final int POSITION_TOP_RIGHT = 2;
    private static final int POSITION_BOTTOM_LEFT = 3;
    private static final int POSITION_BOTTOM_RIGHT = 4;
    private static final int POSITION_CENTER = 5;

    private final View target;
    private int badgePosition = POSITION_TOP_RIGHT;
    /**
     * In pixels, applied to all four sides; zero by default.
     */
    private int badgeMargin;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;

        // Sizes are in dp scaled by density: at density 2 the corner radius is 16 px, the padding
        // 8 px and the minimum width 32 px.
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#E53935"));
        background.setCornerRadius(8 * density);
        setBackgroundDrawable(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        int padding = (int) (4 * density);
        setPadding(padding, 0, padding, 0);
        setMinWidth((int) (16 * density));
        // Hidden until show is called.
        setVisibility(View.GONE);
    }

    public void setBadgePosition(int badgePosition) {
        this.badgePosition = badgePosition;
    }

    public void setBadgeMargin(int badgeMargin) {
        this.badgeMargin = badgeMargin;
    }

    /**
     * 用一个 FrameLayout 在原位置替换目标视图，目标和角标都放进去。
     */
    public void setupBadge() {
        // The target must already sit in a ViewGroup. Its index and layout params are taken before
        // removal so the container can fill the same slot with the same size rules.
        ViewGroup parent = (ViewGroup) target.getParent();
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        int index = parent.indexOfChild(target);
        parent.removeView(target);

        FrameLayout container = new FrameLayout(getContext());
        parent.addView(container, index, targetParams);
        // The target fills the container, so the container's size still follows the target's old
        // layout params.
        container.addView(target, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        switch (badgePosition) {
            case POSITION_TOP_LEFT:
                params.gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case POSITION_TOP_RIGHT:
                params.gravity = Gravity.RIGHT | Gravity.TOP;
                break;
            case POSITION_BOTTOM_LEFT:
                params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case POSITION_BOTTOM_RIGHT:
                params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            default:
                params.gravity = Gravity.CENTER;
                break;
        }
        // With gravity set, only the margins on the anchored sides shift the badge, e.g. top and
        // right for the default position.
        params.setMargins(badgeMargin, badgeMargin, badgeMargin, badgeMargin);
        // Added last so the FrameLayout draws it above the target.
        container.addView(this, params);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
