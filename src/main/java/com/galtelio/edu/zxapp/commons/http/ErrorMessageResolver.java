/*
 * Singleton lookup that init builds from two parallel string arrays, pairing server message keys
 * with display texts by index. getInstance returns null until init runs.
 */
package com.galtelio.edu.zxapp.commons.http;

import android.content.Context;

import com.galtelio.edu.zxapp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 把服务端返回的英文错误信息转换为给用户看的中文提示（res/values/errors.xml）。
 */
public class ErrorMessageResolver {

    private static ErrorMessageResolver instance;

    private final Map<String, String> messages = new HashMap<String, String>();

    private ErrorMessageResolver(Context context) {
        String[] keys = context.getResources().getStringArray(R.array.server_error_keys);
        String[] texts = context.getResources().getStringArray(R.array.server_error_texts);
        // Pairs by position, so keys[i] maps to texts[i]; a later duplicate key overwrites the
        // earlier text.
        for (int i = 0; i < keys.length; i++) {
            messages.put(keys[i], texts[i]);
        }
    }

    public static void init(Context context) {
        instance = new ErrorMessageResolver(context);
    }

    public static ErrorMessageResolver getInstance() {
        return instance;
    }

    /**
     * Null and unknown messages both give false, and resolve returns null for them, so check here
     * first.
     */
    public boolean canResolve(String message) {
        return message != null && messages.containsKey(message);
    }

    public String resolve(String message) {
        return messages.get(message);
    }
}
