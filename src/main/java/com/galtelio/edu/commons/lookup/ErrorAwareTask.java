/*
 * Extends AsyncTask with failure state that a task's background code records through setError and
 * callers read afterwards: a failed flag, an error code, a message and the exception.
 */
package com.galtelio.edu.commons.lookup;

import android.os.AsyncTask;

import com.galtelio.edu.util.AppInitializer;

/**
 * 异步任务管理
 * 扩展AsyncTask，增加了出错信息处理
 */
public abstract class ErrorAwareTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private boolean failed;
    private int errorCode;
    private String errorMessage;
    private Exception exception;

    public boolean isFailed() {
        return failed;
    }

    /**
     * Looks only at the stored exception as judged by AppInitializer, not at the failed flag.
     */
    public boolean hasError(){
        return AppInitializer.isNetworkError(exception);
    }


    public void setError(int errorCode, String errorMessage, Exception e) {
        failed=true;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.exception = e;
    }

    /**
     * Leaves errorMessage as it was, so it stays null unless an earlier call set it.
     */
    public void setError(int errorCode, Exception e) {
        failed=true;
        this.errorCode = errorCode;
        this.exception = e;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Exception getException() {
        return exception;
    }

}
