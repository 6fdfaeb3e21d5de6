/*
 * Segmented control that makes every segment's text white once the library has restyled its
 * backgrounds, so white replaces whatever text color the parent set.
 */
package com.galtelio.edu.zxapp.android.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * 
 * 用于修改SegmentedGroup的一些问题 <br/>
 * 1、所有按钮文字使用白色 <br/>
 * 
 */
public class SegmentedGroupAdvanced extends SegmentedGroup {

    public SegmentedGroupAdvanced(Context context) {
        super(context);
    }

    public SegmentedGroupAdvanced(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateBackground() {
        super.updateBackground();
        int count = super.getChildCount();
        for (int i = 0; i < count; i++) {
            // Each child must be a Button; any other view type throws ClassCastException.
            Button button = (Button) getChildAt(i);
            button.setTextColor(Color.WHITE);
        }
    }

}
