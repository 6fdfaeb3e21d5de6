/*
 * Chainable contract for adding file and text parameters to a form request and sending it.
 */
package com.galtelio.edu.commons.client;

import java.io.InputStream;

/**
 * 构造表单对象
 */
public interface FormBuilder {

    RequestBuilder addFile(String key, InputStream stream, String fileName);

    RequestBuilder send() throws RequestException;

    RequestBuilder addParam(String key, String value);

}
