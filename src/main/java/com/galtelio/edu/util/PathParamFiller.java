/*
 * Replaces :name placeholders in a path with values taken from a map or from alternating name and
 * value arguments.
 */
package com.galtelio.edu.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 替换路径中的 :name 参数。只替换 map 中有的名字，所以 http:// 与端口号 :8080 保持原样。
 */
public class PathParamFiller {

    private static final Pattern PARAM = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)");

    public static String fill(String path, Map<String, String> params) {
        Matcher matcher = PARAM.matcher(path);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String value = params.get(matcher.group(1));
            // quoteReplacement keeps $ and \ in values literal, and an unknown name is written
            // back as matched. Example: "/users/:id" with id=7 gives "/users/7".
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * keyValuePairs: name1, value1, name2, value2 ...
     */
    public static String fill(String path, String... keyValuePairs) {
        Map<String, String> params = new HashMap<String, String>();
        // An odd trailing argument has no value and is ignored; for a repeated name, the later
        // value wins.
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            params.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return fill(path, params);
    }
}
