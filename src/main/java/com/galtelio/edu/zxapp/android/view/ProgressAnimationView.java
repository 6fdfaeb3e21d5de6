/*
 * Progress overlay on top of the load-fault view: show() reveals both the progress layout and the
 * chosen fault or no-data panel, while hideProgress() removes only the progress layer.
 */
package com.galtelio.edu.zxapp.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.galtelio.edu.zxapp.R;

public class ProgressAnimationView extends LoadDataFaultView {

    private View progressView;
    public ProgressAnimationView(Context context) {
        super(context);
        initProgressView();
    }

    public ProgressAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initProgressView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ProgressAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initProgressView();
    }

    /**
     * Runs after the superclass constructor has inflated the fault layout; adding at the end of
     * the child list makes the progress view draw above those panels.
     */
    private void initProgressView() {
        progressView = LayoutInflater.from(getContext()).inflate(R.layout.layout_progress_animation, this, false);
        addView(progressView, getChildCount());
    }

    public void hideProgress() {
        progressView.setVisibility(GONE);
    }

    @Override
    public void show() {
        progressView.setVisibility(VISIBLE);
        super.show();
    }
    
}
