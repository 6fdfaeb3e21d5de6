/*
 * Header view for pull-to-refresh that inflates its layout into itself and shows a label, an
 * arrow, a loading indicator and an "updated" time. The owner drives it through the show calls:
 * showPull resets to the arrow with the pull label, showRelease flips the arrow down with the
 * release label, showPullBack flips it back, and showRefreshing swaps the arrow for the indicator.
 * The label setters only store strings, so new text appears on the next show call. setUpdateat
 * formats the time elapsed since lastUpdateTime, which the caller stores separately through
 * setLastUpdateTime.
 */
package com.galtelio.edu.zxapp.android.controls.resfresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.MessageFormat;

public class RefreshHeaderView extends FrameLayout {

    private final TextView text;
    private final ImageView arrowImage;
    private final AVLoadingIndicatorView progressBar;
    private final TextView updateAtText;

    /**
     * flipDown turns the arrow from 0 to -180 degrees about its centre and flipUp turns it back;
     * fillAfter keeps the end angle, so the two alternate instead of snapping back after 150 ms.
     */
    private final Animation flipDownAnimation;
    private final Animation flipUpAnimation;

    /**
     * Not final because the setters replace them; the visible text changes only when a show method
     * next runs.
     */
    private String releaseLabel;
    private String pullLabel;
    private String refreshingLabel;

    /**
     * Null means no earlier update is recorded, and setUpdateat then shows a fixed string instead
     * of an elapsed time.
     */
    private Long lastUpdateTime = null;

    public RefreshHeaderView(Context context, int headerType, String releaseLabel,
                             String pullLabel, String refreshingLabel) {
        super(context);

        LayoutInflater inflater=LayoutInflater.from(context);
        // Passing this as the root attaches the inflated layout to this FrameLayout, so the child
        // lookups below search the header itself.
        ViewGroup headerView=(ViewGroup) inflater.inflate(
                R.layout.pull_to_refresh_header, this);
        text = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
        arrowImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
        progressBar = (AVLoadingIndicatorView) headerView.findViewById(R.id.pull_to_refresh_progress);
        updateAtText = (TextView) headerView.findViewById(R.id.pull_to_updateat);

        final LinearInterpolator interpolator = new LinearInterpolator();
        flipDownAnimation = new RotateAnimation(0, -180,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        flipDownAnimation.setInterpolator(interpolator);
        flipDownAnimation.setDuration(150);
        flipDownAnimation.setFillAfter(true);
        flipUpAnimation = new RotateAnimation(-180, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        flipUpAnimation.setInterpolator(interpolator);
        flipUpAnimation.setDuration(150);
        flipUpAnimation.setFillAfter(true);

        this.releaseLabel = releaseLabel;
        this.pullLabel = pullLabel;
        this.refreshingLabel = refreshingLabel;

        // headerType 2 selects the up arrow; every other value gets the down arrow.
        switch (headerType) {
            case 2:
                arrowImage.setImageResource(R.mipmap.pulltorefresh_up_arrow);
                break;
            default:
                arrowImage.setImageResource(R.mipmap.pulltorefresh_down_arrow);
                break;
        }
    }

    public void showRefreshing() {
        text.setText(refreshingLabel);
        // Clearing the animation drops any fillAfter rotation before the arrow is hidden, so the
        // indicator takes its place.
        arrowImage.clearAnimation();
        arrowImage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }


    public void setPullLabel(String pullLabel) {
        this.pullLabel = pullLabel;
    }

    public void setRefreshingLabel(String refreshingLabel) {
        this.refreshingLabel = refreshingLabel;
    }

    public void setReleaseLabel(String releaseLabel) {
        this.releaseLabel = releaseLabel;
    }

    /**
     * Restores the idle state; the indicator is set GONE rather than INVISIBLE, so it stops taking
     * layout space.
     */
    public void showPull() {
        text.setText(pullLabel);
        arrowImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public void showPullBack() {
        text.setText(pullLabel);
        // Clearing first replaces a flip still running, so a quick pull back starts from a fresh
        // animation.
        arrowImage.clearAnimation();
        arrowImage.startAnimation(flipUpAnimation);
    }

    public void showRelease() {
        text.setText(releaseLabel);
        arrowImage.clearAnimation();
        arrowImage.startAnimation(flipDownAnimation);
    }

    public void setTextColor(int color) {
        text.setTextColor(color);
    }

    /**
     * Elapsed time is split into ranges: under one minute gives a fixed string, under one hour
     * whole minutes, under one day whole hours, and otherwise whole days, each truncated by
     * integer division. A time earlier than lastUpdateTime gives a negative value, which lands in
     * the first range.
     */
    public void setUpdateat(long time) {
        if (lastUpdateTime == null) {
            updateAtText.setText(getResources().getString(R.string.pull_to_updateat));
        } else {
            // For example, 150000 ms elapsed is at least 60000 and below 3600000, so it shows
            // 150000 / 60000 = 2 followed by the minute unit.
            long timer = time - lastUpdateTime;
            if (timer < 60 * 1000) {
                updateAtText.setText(getResources().getString(R.string.ganggang));
            } else if (timer >= 60 * 1000 && timer < 60 * 60 * 1000) {
                updateAtText.setText(MessageFormat.format(getResources().getString(R.string.updated_text),
                        (timer / (60 * 1000)) + getResources().getString(R.string.min)));
            } else if (timer >= 60 * 60 * 1000 && timer < 24 * 60 * 60 * 1000) {
                updateAtText.setText(MessageFormat.format(getResources().getString(R.string.updated_text),
                        (timer / (60 * 60 * 1000)) + getResources().getString(R.string.hour)));
            } else {
                updateAtText.setText(MessageFormat.format(getResources().getString(R.string.updated_text),
                        (timer / (24 * 60 * 60 * 1000)) + getResources().getString(R.string.day)));
            }
        }
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
