/*
 * Fluent HTTP request contract. It adds timeout, query, header and field setters to the form
 * contract, plus execute and validate that throw RequestException. The result can be read as body
 * text, status code, or an object parsed via a Gson type.
 */
package com.galtelio.edu.commons.client;

import com.google.gson.reflect.TypeToken;

/**
 * http请求构建器
 */
public interface RequestBuilder extends FormBuilder{

    RequestBuilder execute() throws RequestException;

    RequestBuilder setTimeout(int timeout);

    RequestBuilder addRequestParam(String key, String value);

    <TYPE> TYPE parseAs(TypeToken<TYPE> type);

    <T> T parseAs(Class<T> clazz);

    RequestBuilder validate() throws RequestException;

    RequestBuilder addQuery(String key, String value);

    RequestBuilder addHeader(String key, String value);

    String getBody();

    int getStatusCode();

    RequestBuilder addFormField(String key, String value);
}
