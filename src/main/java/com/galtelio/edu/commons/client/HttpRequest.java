/*
 * Sends one blocking HTTP request through a Volley queue and keeps its result for reading
 * afterwards. Builder calls first gather query or form params, path params, JSON form fields,
 * multipart parts and headers. Then one of execute, validate or send builds a matching Volley
 * request and enqueues it with a retry policy taken from the timeout. It blocks the calling thread
 * on a RequestFuture. The request callbacks write statusCode and responseBody, which getBody,
 * getStatusCode and parseAs read once the call returns.
 */
package com.galtelio.edu.commons.client;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtelio.edu.commons.date.DateFormatter;
import com.galtelio.edu.net.StringBodyRequest;
import com.galtelio.edu.net.MultipartBuilder;
import com.galtelio.edu.net.JsonMultipartRequest;
import com.galtelio.edu.util.UrlEncoder;
import com.galtelio.edu.util.PathParamFiller;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one URL template and one Volley method. The builder maps stay on the
 * instance, and statusCode and responseBody are never reset, so a repeated call sends the same
 * params again and overwrites the previous result.
 */
public class HttpRequest implements RequestBuilder, FormBuilder {

    private String url;
    private int method;
    /**
     * Timeout in seconds; enqueue converts it to milliseconds for the retry policy.
     */
    private int timeout = 20;
    private String charset = "UTF-8";
    /**
     * Used by execute: encoded into the URL for GET, otherwise returned from getParams as form
     * params; validate also returns them from getParams.
     */
    private Map<String, String> params = new HashMap<String, String>();
    /**
     * Placeholder values that fillPath substitutes into the URL template; filled through addQuery.
     */
    private Map<String, String> pathParams = new HashMap<String, String>();
    /**
     * JSON form fields from addFormField, passed only to the request built by validate.
     */
    private JSONObject jsonParams = new JSONObject();
    private Map<String, String> headers = new HashMap<String, String>();

    private RequestQueue requestQueue;

    /**
     * Multipart parts from addParam and addFile, sent only by send.
     */
    private MultipartBuilder multipartParams = new MultipartBuilder();

    /**
     * Holds the HTTP status of the last response or error, or 40102 for a timeout and 40101 for
     * other failures without a response.
     */
    private int statusCode;
    private String responseBody;
    private String requestBody;

    public HttpRequest(String url, int method, RequestQueue requestQueue) {
        this.url = url;
        this.method = method;
        this.requestQueue = requestQueue;
    }

    @Override
    public RequestBuilder execute() throws RequestException {
        // Builds the URL from the template, so the stored url stays unchanged for later calls and
        // for error messages.
        String url = fillPath(this.url);
        if (this.method == StringRequest.Method.GET) {
            // Uses '?' when the URL has no query yet and '&' otherwise, so "/list?page=1" gets "&"
            // plus the encoded params.
            if (url.indexOf("?") == -1) {
                url = url + "?" + UrlEncoder.encode(this.params, this.charset);
            } else {
                url = url + "&" + UrlEncoder.encode(this.params, this.charset);
            }
        }
        RequestFuture future = newFuture();

        // The future serves as both the success and the error listener, so one get() call sees
        // either the body or the failure.
        StringRequest request = new StringRequest(this.method, url, future, future) {

            //返回请求参数
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley encodes these into the body for POST and PUT, using getParamsEncoding
                // below.
                return HttpRequest.this.params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Records the status here because the success path has no other access to the
                // NetworkResponse.
                HttpRequest.this.statusCode = response.statusCode;
                String contentType = response.headers.get("Content-Type");
                //重写成UTF-8
                response.headers.put("Content-Type", contentType + ";charset=UTF-8");
                // The appended charset parameter makes StringRequest decode the body as UTF-8
                // instead of its default charset.
                return super.parseNetworkResponse(response);
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError err) {
                // Maps the failure into statusCode and responseBody before returning it unchanged,
                // so future.get() still throws ExecutionException and wrapError can report the
                // recorded status.
                Log.e("zxapp_commons", "err", err);
                if (err.networkResponse != null) {
                    try {
                        HttpRequest.this.responseBody = new String(err.networkResponse.data, HttpRequest.this.charset);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("zxapp_commons", "err", e);
                    }
                    HttpRequest.this.statusCode = err.networkResponse.statusCode;
                }else if(err instanceof TimeoutError){
                    HttpRequest.this.responseBody = "time out";
                    HttpRequest.this.statusCode = 40102;
                }else {
                    HttpRequest.this.responseBody = err.getMessage();
                    HttpRequest.this.statusCode = 40101;
                }
                return super.parseNetworkError(err);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //重写getHeaders(),用于添加header参数
                HttpRequest.this.headers.put("Content-Length", String.valueOf(HttpRequest.this.contentLength(this)));
                return HttpRequest.this.headers;
            }

            @Override
            protected String getParamsEncoding() {
                return HttpRequest.this.charset;
            }
        };

        try {
            Log.i("zxapp","加载"+url + DateFormatter.format(new Date(),"yyyy-MM-dd HH:mm:ss:SSS"));
            enqueue(request);
            // Blocks until the queue delivers the response or the error; the cast matches the
            // String result of StringRequest.
            HttpRequest.this.responseBody = (String) future.get();
            Log.i("zxapp","加载完成" + url + DateFormatter.format(new Date(),"yyyy-MM-dd HH:mm:ss:SSS"));
            // Cancels the finished request so that Volley drops it.
            finishRequest(request);
            return this;
        } catch (ExecutionException ex) {
            // Every failure, including ClassCastException or logging errors, becomes a
            // RequestException that carries this instance.
            throw wrapError(ex);
        } catch (InterruptedException ex) {
            throw wrapError(ex);
        } catch (Exception ex) {
            throw wrapError(ex);
        }
    }

    private void finishRequest(Request request){
        request.cancel();
    }
    private String fillPath(String path) {
        return PathParamFiller.fill(path, pathParams);
    }

    @Override
    public RequestBuilder validate() throws RequestException {
        String url = fillPath(this.url);
        RequestFuture future = newFuture();
        // One-element array because the anonymous request can only capture effectively final
        // locals, yet must report back whether it wrapped the body.
        final boolean[] success = new boolean[1];
        StringBodyRequest request = new StringBodyRequest(this.method, url, jsonParams, requestBody, future, future) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return HttpRequest.this.params;
            }

            // 用 jsonobject.message 包装一下结果
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                HttpRequest.this.statusCode = response.statusCode;
                Response<JSONObject> parsed;
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, HttpRequest.this.charset));
                    parsed = super.parseNetworkResponse(response);
                    // A 200 whose body the parent cannot parse as JSON is not treated as an error.
                    // The raw text is wrapped, so body "OK" becomes {"message":"OK"} and the
                    // future succeeds. A non-200 response with the same body stays an error.
                    if (HttpRequest.this.statusCode == 200 && parsed.error != null) {
                        try {
                            success[0] = true;
                            JSONObject originFull = new JSONObject();
                            originFull.put("message", jsonString);
                            parsed = Response.success(originFull,
                                    HttpHeaderParser.parseCacheHeaders(response));
                        } catch (JSONException je) {
                            // Failing to build the wrapper leaves a ParseError, which surfaces
                            // from future.get() as ExecutionException.
                            parsed = Response.error(new ParseError(je));
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    parsed = Response.error(new ParseError(e));
                }
                return parsed;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError err) {
                Log.e("zxapp_commons", "err", err);
                if (err.networkResponse != null) {
                    try {
                        HttpRequest.this.responseBody = new String(err.networkResponse.data, HttpRequest.this.charset);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("zxapp_commons", "err", e);
                    }
                    HttpRequest.this.statusCode = err.networkResponse.statusCode;
                }else if(err instanceof TimeoutError){
                    HttpRequest.this.responseBody = "time out";
                    HttpRequest.this.statusCode = 40102;
                }else {
                    HttpRequest.this.responseBody = err.getMessage();
                    HttpRequest.this.statusCode = 40101;
                }
                return super.parseNetworkError(err);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HttpRequest.this.headers.put("Content-Length", String.valueOf(HttpRequest.this.contentLength(this)));
                return HttpRequest.this.headers;
            }

            @Override
            protected String getParamsEncoding() {
                return HttpRequest.this.charset;
            }

        };

        try {
            Log.i("zxapp","加载"+url + DateFormatter.format(new Date(),"yyyy-MM-dd HH:mm:ss:SSS"));
            enqueue(request);
            JSONObject res = (JSONObject) future.get();
            Log.i("zxapp","res === " + res);
            Log.i("zxapp","加载完成" + url + DateFormatter.format(new Date(),"yyyy-MM-dd HH:mm:ss:SSS"));
            finishRequest(request);
            // Unwraps the raw text for wrapped responses; real JSON is stored as its serialized
            // string.
            if (success[0]) {
                HttpRequest.this.responseBody = res.getString("message");
            } else {
                HttpRequest.this.responseBody = res.toString();
            }
            return this;
        } catch (ExecutionException ex) {
            throw wrapError(ex);
        } catch (InterruptedException ex) {
            throw wrapError(ex);
        } catch (Exception ex) {
            throw wrapError(ex);
        }

    }

    @Override
    public RequestBuilder send() throws RequestException {
        String url = fillPath(this.url);
        RequestFuture future = newFuture();
        final boolean[] success = new boolean[1];
        // The body comes from multipartParams, so the params, jsonParams and requestBody used by
        // the other calls are ignored here.
        JsonMultipartRequest request = new JsonMultipartRequest(multipartParams, url, future, future) {

            // 用 jsonobject.message 包装一下结果
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                HttpRequest.this.statusCode = response.statusCode;
                Response<JSONObject> parsed;
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, HttpRequest.this.charset));
                    parsed = super.parseNetworkResponse(response);
                    // Same fallback as validate: a non-JSON 200 body is wrapped under "message"
                    // and unwrapped again after get().
                    if (HttpRequest.this.statusCode == 200 && parsed.error != null) {
                        try {
                            success[0] = true;
                            JSONObject originFull = new JSONObject();
                            originFull.put("message", jsonString);
                            parsed = Response.success(originFull,
                                    HttpHeaderParser.parseCacheHeaders(response));
                        } catch (JSONException je) {
                            parsed = Response.error(new ParseError(je));
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    parsed = Response.error(new ParseError(e));
                }
                return parsed;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError err) {
                Log.e("zxapp_commons", "err", err);
                if (err.networkResponse != null) {
                    try {
                        HttpRequest.this.responseBody = new String(err.networkResponse.data, HttpRequest.this.charset);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("zxapp_commons", "err", e);
                    }
                    HttpRequest.this.statusCode = err.networkResponse.statusCode;
                }else if(err instanceof TimeoutError){
                    HttpRequest.this.responseBody = "time out";
                    HttpRequest.this.statusCode = 40102;
                }else {
                    HttpRequest.this.responseBody = err.getMessage();
                    HttpRequest.this.statusCode = 40101;
                }
                return super.parseNetworkError(err);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HttpRequest.this.headers.put("Content-Length", String.valueOf(HttpRequest.this.contentLength(this)));
                return HttpRequest.this.headers;
            }

            @Override
            protected String getParamsEncoding() {
                return HttpRequest.this.charset;
            }

        };

        try {
            // Logs the unfilled URL template, unlike the other two calls, which log the filled
            // URL.
            Log.i("zxapp","上传"+this.url + DateFormatter.format(new Date(),"yyyy-MM-dd HH:mm:ss:SSS"));
            enqueue(request);
            JSONObject res = (JSONObject) future.get();

            Log.i("zxapp","上传完成"+this.url + DateFormatter.format(new Date(),"yyyy-MM-dd HH:mm:ss:SSS"));
            finishRequest(request);
            if (success[0]) {
                HttpRequest.this.responseBody = res.getString("message");
            } else {
                HttpRequest.this.responseBody = res.toString();
            }
            return this;
        } catch (ExecutionException ex) {
            throw wrapError(ex);
        } catch (InterruptedException ex) {
            throw wrapError(ex);
        } catch (Exception ex) {
            throw wrapError(ex);
        }

    }

    @Override
    public RequestBuilder addParam(final String name, final String value) {
        // Adds a text part, which reaches the server only through send.
        multipartParams.addStringPart(name, value);
        return this;
    }

    @Override
    public RequestBuilder addFile(final String name, final InputStream stream, final String contentType) {
        // Adds a file part, read from the stream with the given content type, which only send
        // uses.
        multipartParams.addFilePart(name, stream, contentType);
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    @Override
    public RequestBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Only POST gets a real length; any other method, or an exception while building the body,
     * yields 0. getBody builds the body here a second time, apart from the copy Volley sends.
     */
    private long contentLength(Request request) {
        if (request.getMethod() == StringRequest.Method.POST) {
            try {
                return request.getBody().length;
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    private RequestException wrapError(Exception ex) {
        Log.i("zxapp","加载失败"+url + DateFormatter.format(new Date(),"yyyy-MM-dd HH:mm:ss:SSS"));
        // Interruption gets its own message. Any other failure reports the last recorded
        // statusCode, which is 0 if no status was ever recorded, plus the URL template.
        return ex instanceof InterruptedException ? new RequestException("线程被中断,取消请求", ex, this)
                : new RequestException(String.format("request failure %d %s", statusCode, getUrl()), ex, this);
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    public String getCharset() {
        return charset;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getPathParams() {
        return pathParams;
    }

    public String getRequestBody() {
        return requestBody;
    }

    /**
     * Returns the response body, not the request body.
     */
    @Override
    public String getBody() {
        return responseBody;
    }

    @Override
    public <T> T parseAs(Class<T> clazz) {
        // Goes through parseJson so that a subclass can swap the parser; the TypeToken overload
        // below uses Gson directly and bypasses it.
        return parseJson(clazz, getBody());
    }

    @Override
    public <TYPE> TYPE parseAs(TypeToken<TYPE> type) {
        Gson gson = new Gson();
        return gson.fromJson(getBody(), type.getType());
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public RequestBuilder addRequestParam(String name, String value) {
        // Stored in params, which execute puts into the query string or form body.
        params.put(name, value);
        return this;
    }

    @Override
    public RequestBuilder addQuery(final String name, final String value) {
        // Stored as a path placeholder value for fillPath, not as a query-string entry.
        pathParams.put(name, value);
        return this;
    }

    @Override
    public RequestBuilder addHeader(final String name, final String value) {
        headers.put(name, value);
        return this;
    }

    @Override
    public RequestBuilder addFormField(final String name, final String value) {
        try {
            // A JSONException is only logged, so the field is skipped and chaining continues.
            jsonParams.put(name, value);
        } catch (JSONException e) {
            Log.e("zxapp_commons", "err", e);
        }
        return this;
    }

    public JSONObject getJsonParams() {
        return jsonParams;
    }

    // 子类可以自定义解析器
    protected <T> T parseJson(Class<T> clazz, String jsonStr) {
        Gson gson = new Gson();
        return gson.fromJson(jsonStr, clazz);
    }

    private void enqueue(Request request) throws ExecutionException, InterruptedException {
        // Converts the timeout to milliseconds, so the default 20 gives 20000 ms. Zero retries and
        // a backoff multiplier of 1.0 mean each request is tried exactly once within that limit.
        int downTime = (int) TimeUnit.SECONDS.toMillis(getTimeout());
        request.setRetryPolicy(new DefaultRetryPolicy(downTime, 0, 1.0F));
        // Only queues the request; the caller waits for the result on the future.
        requestQueue.add(request);
    }

    private RequestFuture newFuture() {
        return RequestFuture.newFuture();
    }


}
