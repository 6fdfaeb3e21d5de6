/*
 * Generic subclass of HttpRequest; T is not used in the class body. Both static hooks are empty,
 * so calling them in any order has no effect.
 */
package com.galtelio.edu.zxapp.commons.http;

import com.android.volley.RequestQueue;
import com.galtelio.edu.commons.client.HttpRequest;

/**
 * 应用的 HTTP 请求，即 HttpRequest 加上调用方用到的成员。
 */
public class ApiClient<T> extends HttpRequest {

    public ApiClient(String url, int method, RequestQueue requestQueue) {
        super(url, method, requestQueue);
    }

    /**
     * Nothing to set up beyond HttpRequest's own defaults (20 s, UTF-8, no retries).
     */
    public static void initDefaults() {
    }

    /**
     * Nothing to prepare: every request is built on HttpManager's shared queue.
     */
    public static void prepare() {
    }

    /**
     * Exposes the body from HttpRequest's getBody under a public name.
     */
    public String getRawBody() {
        return getBody();
    }
}
