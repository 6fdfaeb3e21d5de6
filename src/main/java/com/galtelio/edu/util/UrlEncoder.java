/*
 * Joins a map's entries into an application/x-www-form-urlencoded string, encoding each key and
 * value in the given charset.
 */
package com.galtelio.edu.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 把参数编码为 k1=v1&k2=v2
 */
public class UrlEncoder {

    public static String encode(Map<String, String> params, String charset) {
        StringBuilder sb = new StringBuilder();
        try {
            // Pairs follow the map's iteration order. URLEncoder turns a space into + and escapes
            // & and =. A null value would make URLEncoder throw.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(entry.getValue(), charset));
            }
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name becomes an unchecked exception, so callers need not catch
            // UnsupportedEncodingException.
            throw new RuntimeException("Encoding not supported: " + charset, e);
        }
        return sb.toString();
    }
}
