package kr.neolab.sdk.pen.offline;

import java.io.File;

/**
 * Stand-in for the NeoLAB pen SDK's offline file settings (the SDK is not served): the folder the
 * pen's offline files are written into. The path is given back with a trailing separator, since
 * callers append file names to it directly.
 */
public class OfflineFile {

    private static String offlineFilePath;

    public static void setOfflineFilePath(String path) {
        offlineFilePath = path;
    }

    /** The folder with a trailing separator, or null when none was set. */
    public static String getOfflineFilePath() {
        if (offlineFilePath == null || offlineFilePath.endsWith(File.separator)) {
            return offlineFilePath;
        }
        return offlineFilePath + File.separator;
    }
}
