/*
 * Turns a relative path into an absolute path, either under external storage or under the app's
 * external files directory.
 */
package com.galtelio.edu.zxapp.util;

import android.content.Context;
import android.os.Environment;

import roboguice.util.Strings;

public class StoragePaths {

    public static String getExternalPath(String path) {
        // A null or empty path is returned unchanged. A missing leading "/" is added, so "logs"
        // and "/logs" give the same result.
        if (!Strings.isEmpty(path)) {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            path = Environment.getExternalStorageDirectory() + path;
        }
        return path;
    }

    public static String getAppFilesPath(Context context, String path) {
        if (!Strings.isEmpty(path)) {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            path = context.getExternalFilesDir(null) + path;
        }
        return path;
    }

}
