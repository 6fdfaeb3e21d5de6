/*
 * Shows one child of the activity's frame at a time, chosen by index. The chosen child is made
 * visible and handed the current content mode, style and level through ProgressCallback, and every
 * other child is set invisible. The shown index is remembered for the position checks.
 */
package com.galtelio.edu.zxapp.android.activity.segments;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galtelio.edu.zxapp.android.activity.AppMainActivity;
import com.galtelio.edu.zxapp.android.view.ProgressCallback;

/**
 * 
 * Activity层的视图切换
 * 
 */
public class ActivityViewSwitcher {

    private AppMainActivity activity;
    /** 当前视图索引 */
    private volatile int currentIndex;
    /** 初始化是否完成 */
    private boolean initialized = false;

    private int contentMode;

    private int contentStyle;

    private int contentLevel;

    public ActivityViewSwitcher(AppMainActivity activity) {
        super();
        this.activity = activity;
    }

    public void setContentMode(int contentMode) {
        this.contentMode = contentMode;
    }

    public void showFirst() {
        switchTo(0);
    }

    public void switchTo(int index) {
        RelativeLayout frame = activity.getMyFrame();
        int viewCount = frame.getChildCount();

        // An index past the last child shows a toast and leaves all visibilities unchanged; a
        // negative index matches no child, so every child is hidden.
        if (index >= viewCount) {
            Toast.makeText(activity, "切换的视图不存在,视图索引:" + index, Toast.LENGTH_SHORT).show();
            return;
        }

        for (int i = 0; i < viewCount; i++) {
            if (i == index) {
                // Every child that can be selected must implement ProgressCallback, or the cast on
                // the next line fails after the view is already visible.
                frame.getChildAt(i).setVisibility(View.VISIBLE);
                ((ProgressCallback) frame.getChildAt(i)).onProgress(contentMode, contentStyle, contentLevel);
                // The field is volatile, so the position checks see the latest switch even when
                // they run on another thread.
                currentIndex = i;
            } else {
                frame.getChildAt(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isOnSecondView() {
        // Index 1 is the second child of the frame.
        return currentIndex == 1;
    }

    public boolean isOnThirdView() {
        return currentIndex == 2;
    }
}
