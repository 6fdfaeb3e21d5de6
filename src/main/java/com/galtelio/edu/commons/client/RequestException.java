/*
 * Checked exception for a failed request. It keeps the RequestBuilder involved, so a handler can
 * read that request's status code or body through getResponse().
 */
package com.galtelio.edu.commons.client;

public class RequestException extends Exception {

    private RequestBuilder response;

    public RequestException(String message, RequestBuilder response) {
        super(message);
        this.response = response;
    }

    public RequestException(String message, Throwable cause, RequestBuilder response) {
        super(message, cause);
        this.response = response;
    }

    public RequestBuilder getResponse() {
        return response;
    }

}
