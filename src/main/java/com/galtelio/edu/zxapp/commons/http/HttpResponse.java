/*
 * Holds one request's outcome fields, which are set only through the five-argument constructor.
 * The no-argument constructor leaves code at 0 and every reference null.
 */
package com.galtelio.edu.zxapp.commons.http;

/**
 * 失败请求的结果：code 为 40101（无响应）、40102（超时）、40103（网络不可用）或服务端状态，inform 为服务端提示。
 */
public class HttpResponse<T> {

    private int code;
    private String inform;
    private String message;
    private String body;
    private T result;

    public HttpResponse() {
    }

    public HttpResponse(int code, String inform, String message, String body, T result) {
        this.code = code;
        this.inform = inform;
        this.message = message;
        this.body = body;
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public String getInform() {
        return inform;
    }
}
