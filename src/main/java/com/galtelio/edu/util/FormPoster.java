/*
 * Builds one POST request on the shared HttpManager queue, adds form fields to it in call order,
 * and sends it with post. HttpManager.init must have run first, since create reads the queue.
 */
package com.galtelio.edu.util;

import com.android.volley.Request;
import com.galtelio.edu.commons.client.HttpRequest;
import com.galtelio.edu.commons.client.RequestException;

/**
 * 表单 POST：FormPoster.create(url).addField(k, v)...post()
 */
public class FormPoster {

    private final HttpRequest request;

    private FormPoster(String url) {
        // the fields go as the form body
        request = new HttpRequest(url, Request.Method.POST, HttpManager.requestQueue);
    }

    public static FormPoster create(String url) {
        return new FormPoster(url);
    }

    public FormPoster addField(String name, String value) {
        request.addRequestParam(name, value);
        return this;
    }

    public void post() throws RequestException {
        request.execute();
    }
}
