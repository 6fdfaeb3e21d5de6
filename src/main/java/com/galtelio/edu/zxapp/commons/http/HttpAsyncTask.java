/*
 * Wraps a subclass's request work in a fixed error-handling frame: doInBackground stores the
 * params and runs runInBackground, turning any exception into a logged error with setError.
 * onPostExecute then marks the task finished and routes to onSuccess or onError. Both framework
 * methods are final, so subclasses supply only the three abstract hooks.
 */
package com.galtelio.edu.zxapp.commons.http;

import com.galtelio.edu.commons.lookup.ErrorAwareTask;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.NetworkUtils;

public abstract class HttpAsyncTask<Params, Progress, Result> extends ErrorAwareTask<Params, Progress, Result> {

    private Params[] params;
    private boolean finished;

    public Params[] getParams() {
        return params;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    protected final Result doInBackground(Params... params) {
        // Stays null when runInBackground throws, so a failed run passes a null result on.
        Result result = null;
        try {
            this.params = params;
            result = runInBackground(params);
        } catch (HttpException e) {
            AppLogger.error("服务端异常, CODE=" + e.getResponse().getCode(), e);
            setError(100000, e);
        } catch(Exception e){
            AppLogger.error("服务端异常", e);
            setError(100000, e);
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Result result) {
        // Set before the callbacks run, so isFinished() already reads true inside onSuccess or
        // onError.
        finished = true;
        if (isFailed()) {
            Exception e = getException();
            if (e != null && e instanceof HttpException) {
                onError(((HttpException) getException()).getResponse(), getException());
            } else {
                // A failure without an HttpException gets a built response instead: code 40103
                // when hasError() is true, otherwise 40101, carrying the possibly null result.
                onError(new HttpResponse<Result>(hasError() ? 40103 : 40101, null, null, null, result), getException());
            }
        } else {
            onSuccess(result);
        }
    }


    @Override
    public boolean hasError() {
        // Network unavailability alone counts as an error, even when the base task recorded none.
        return NetworkUtils.isNetworkUnavailable() || super.hasError();
    }

    protected abstract Result runInBackground(Params... params) throws Exception;

    protected abstract void onSuccess(Result result);

    // HTTP 请求或 runInBackground 失败时回调
    protected abstract void onError(HttpResponse<Result> httpResponse, Exception e);
}
