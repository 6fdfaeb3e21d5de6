/*
 * A centred dialog that cannot be cancelled by the user, does not dim the screen, and shows an
 * AVLoadingIndicatorView whose indicator style can be switched by reflection. It can also stay on
 * screen while an AsyncTask runs. The position and indicator id must be set before show.
 * executeTask shows the dialog, stores the task and starts it, and cancelling the dialog cancels
 * that task.
 */
package com.galtelio.edu.zxapp.android.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class LoadingDialog extends Dialog {
    private AVLoadingIndicatorView indicator;
    /**
     * -1 keeps the indicator from the layout, and show only applies values from 0 to 27.
     */
    private int indicatorId = -1;
    private AsyncTask task;

    private int posX;
    private int posY;

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public LoadingDialog(Context context) {
        this(context, R.style.ProgressDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_animation_progress, null);
        indicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading);
        setContentView(view);

        // Back presses and outside touches do not cancel the dialog, so the cancel listener below
        // runs only when cancel() is called directly.
        setCancelable(false);

        // 设置背景位置
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;

        // 背景不要变暗
        params.dimAmount = 0;
        params.alpha = 1.0f;

        // 在中心点偏移
        params.x = posX;
        // posX and posY are read only here, and Dialog runs onCreate once on the first show, so
        // calling setPosition after that first show has no effect. Because gravity is CENTER, the
        // offsets are measured from the centre.
        params.y = posY;

        getWindow().setAttributes(params);

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (task != null) {
                    // Passes true so that a running doInBackground may be interrupted.
                    task.cancel(true);
                }
            }
        });
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public void setIndicatorId(int indicatorId) {
        this.indicatorId = indicatorId;
    }

    @Override
    public void show() {
        // super.show creates the dialog on first use, which sets indicator before the reflection
        // below uses it.
        super.show();

        try {
            // 只接受 0 到 27 之间的指示器编号
            if (indicatorId > -1 && indicatorId < 28) {
                // Writes the private mIndicatorId field and calls applyIndicator only when the id
                // changes, so repeated shows with the same id skip the rebuild.
                Field f = indicator.getClass().getDeclaredField("mIndicatorId");
                f.setAccessible(true);

                int currIndicatorId = (Integer) f.get(indicator);
                if (currIndicatorId != indicatorId) {
                    f.set(indicator, indicatorId);

                    Method m = indicator.getClass().getDeclaredMethod("applyIndicator");
                    m.setAccessible(true);
                    m.invoke(indicator);
                }
            }

            // Restarts the indicator animation on every show. Any reflection failure is logged as
            // a warning and the dialog stays visible.
            Method m = indicator.getClass().getDeclaredMethod("applyAnimation");
            m.setAccessible(true);
            m.invoke(indicator);
        } catch (Exception e) {
            AppLogger.warn("show progress bar warn", e);
        }
    }

    public <X, Y, Z> void executeTask(AsyncTask<X, Y, Z> task, X... params) {
        this.show();

        this.task = task;
        // The dialog is shown before the task starts, so it is on screen before onPreExecute or
        // any background work runs.
        task.execute(params);
    }

}
