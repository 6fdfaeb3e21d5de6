/*
 * Unchecked exception carrying the HttpResponse of a failed request, which HttpAsyncTask reads to
 * hand the real response to onError.
 */
package com.galtelio.edu.zxapp.commons.http;

public class HttpException extends RuntimeException {

    private HttpResponse response;

    public HttpException(HttpResponse response) {
        this.response = response;
    }

    public HttpException(String msg, HttpResponse response) {
        super(msg);
        this.response = response;
    }

    public HttpResponse getResponse() {
        return response;
    }
}
