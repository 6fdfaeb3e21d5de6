/*
 * Cancels an AsyncTask and interrupts its thread if it is running; a null or already-cancelled
 * task is ignored.
 */
package com.galtelio.edu.zxapp.util;

import android.os.AsyncTask;

/**
 * 异步任务工具类
 *
 */
public class AsyncTaskUtils
{
    public static void cancelTask(AsyncTask task)
    {
        if(task !=null && !task.isCancelled())
        {
            task.cancel(true);
        }
    }
}
