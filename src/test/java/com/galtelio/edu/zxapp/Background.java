/*
 * Lets a test run a call that blocks on main-looper delivery. call hands the work to a pooled
 * worker thread, and idleUntil drains Robolectric's main looper on the test thread until the
 * future is done or 30 seconds pass. The result, or the worker's own exception, is then taken from
 * the future.
 */
package com.galtelio.edu.zxapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs a blocking call (HttpRequest waits on Volley, which delivers through the main looper) on a
 * worker thread while the test thread keeps the main looper going.
 */
public final class Background {

    /**
     * A cached pool gives each concurrent call its own thread and reuses idle threads between
     * calls.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static <T> T call(Callable<T> work) throws Exception {
        Future<T> future = EXECUTOR.submit(work);
        idleUntil(future);
        try {
            return future.get();
        } catch (ExecutionException e) {
            // Rethrows the work's own exception, so a caller can catch RequestException directly;
            // a cause that is an Error stays wrapped in the ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    public static void idleUntil(Future<?> future) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        // The 5 ms sleep gives the worker time to run between idles. At the 30 s deadline the loop
        // ends even if the work has not finished.
        while (!future.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
