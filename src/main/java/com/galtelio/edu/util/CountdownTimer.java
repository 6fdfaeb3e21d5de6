/*
 * Reports elapsed steps on the main thread by reposting one Runnable through a Handler. start
 * schedules the first tick one step later. Each tick advances elapsed, reposts itself until count
 * is reached, and reports the value from before the advance. cancel removes pending ticks but does
 * not reset elapsed or finished.
 */
package com.galtelio.edu.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * 倒计时：每隔 step 个 unit 在主线程回调一次 onTick(elapsed)，elapsed 依次为 0, step, 2*step ...
 * 直到 count（不含）。最后一次回调之后 isFinished() 为 true。
 */
public class CountdownTimer {

    public interface CountdownListener {
        void onTick(int elapsed);
    }

    private final int count;
    private final int step;
    private final long stepMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CountdownListener listener;
    private int elapsed;
    private boolean finished;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            int current = elapsed;
            elapsed += step;
            // Example: count 10, step 3 ticks with 0, 3, 6 and 9; after 9 is reported, elapsed is
            // 12 and nothing is reposted.
            if (elapsed >= count) {
                finished = true;
            } else {
                handler.postDelayed(this, stepMillis);
            }
            // The flag and the next post are set before onTick, so a listener sees isFinished true
            // during the last call and can cancel the pending tick from within onTick.
            if (listener != null) {
                listener.onTick(current);
            }
        }
    };

    public CountdownTimer(int count, TimeUnit unit, int step) {
        this.count = count;
        this.step = step;
        this.stepMillis = unit.toMillis(step);
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.postDelayed(tick, stepMillis);
    }

    public void cancel() {
        handler.removeCallbacks(tick);
    }

    public boolean isFinished() {
        return finished;
    }
}
