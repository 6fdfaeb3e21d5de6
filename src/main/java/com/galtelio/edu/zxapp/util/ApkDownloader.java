/*
 * Downloads an update APK through the system DownloadManager and later hands it to the package
 * installer. The id of the current download is stored in VersionUpdatePrefs under a key built from
 * appVersionName, so a new instance with the same key still finds the same download. startDownload
 * removes any earlier download under that key before it enqueues a new one. isRunning,
 * isDownloaded and getProgress all read that stored id, and -1, the getLong default, means no
 * download is recorded. install opens the file at the path the request wrote to.
 */
package com.galtelio.edu.zxapp.util;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;

public class ApkDownloader {
    private DownloadManager.Request request;
    private Context context;
    private DownloadManager downloadManager;
    private String fileName;
    private String relativeDir;
    private String url;
    private String title;
    private String description;
    /**
     * The prefs key for this download, e.g. appVersionName "1.2" gives "apkDownloadId_1.2".
     */
    private String downloadIdKey;

    public ApkDownloader(Context context, String url, String title, String description, String appVersionName, String versionName, int versionCode){
        fileName = "zxyxapp.apk";
        this.context = context;
        this.url = url;
        this.title = title;
        this.description = description;
        this.downloadIdKey = "apkDownloadId_"+appVersionName;

        downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        // versionName "1.2" and versionCode 5 give "/zxapp/cache/apk_1.2_5". getApkPath must
        // rebuild the same location that setDestinationInExternalPublicDir uses, or install will
        // not find the file.
        relativeDir = "/zxapp/cache/apk_"+versionName+"_"+versionCode;
    }

    /**
     * Any state other than the disabled ones, including the default state, counts as enabled.
     */
    private static boolean isDownloadManagerEnabled(Context context){
        PackageManager pm = context.getPackageManager();
        int state = pm.getApplicationEnabledSetting("com.android.providers.downloads");
        // Above JELLY_BEAN_MR2, the state "disabled until used" also counts as disabled.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
                    state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                    state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } else {
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
                    state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
    }

    /** False when the system's download service is disabled: only the user may enable it, on the page opened here. */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean startDownload(){
        if (!isDownloadManagerEnabled(context)) {
            context.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.android.providers.downloads")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return false;
        }

        // Removing the old download and its stored id keeps exactly one download per key, so the
        // status checks never look at a stale request.
        long exists = VersionUpdatePrefs.getLong(context, downloadIdKey);
        if (exists != -1){
            downloadManager.remove(exists);
            VersionUpdatePrefs.remove(context, downloadIdKey);
        }

        request = new DownloadManager.Request(Uri.parse(url));//url
        request.setTitle(title);
        request.setDescription(description);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setVisibleInDownloadsUi(true);

        // relativeDir is passed as the public-directory type, so the file lands under relativeDir
        // inside external storage.
        request.setDestinationInExternalPublicDir(relativeDir, fileName);

        // The MIME type comes from the URL's extension; for a URL without an extension the lookup
        // can yield null.
        String mimeString = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        request.setMimeType(mimeString);

        long downloadId = downloadManager.enqueue(request);

        // The id is stored only after enqueue succeeds; the other methods depend on it.
        VersionUpdatePrefs.putLong(context, downloadIdKey, downloadId);
        return true;
    }

    public boolean isRunning(){
        long exists = VersionUpdatePrefs.getLong(context, downloadIdKey);
        if (exists == -1){
            return false;
        } else {
            int status = queryStatus(downloadManager, exists);
            return status == DownloadManager.STATUS_RUNNING;
        }
    }

    /**
     * Both checks are needed, because the DownloadManager row can report success after the file
     * itself has been deleted.
     */
    public boolean isDownloaded(){
        long exists = VersionUpdatePrefs.getLong(context, downloadIdKey);
        if (exists == -1){
            return false;
        } else {
            int status = queryStatus(downloadManager, exists);
            return status == DownloadManager.STATUS_SUCCESSFUL && fileExists(getApkPath());
        }
    }

    private boolean fileExists(String apkPath) {
        return new File(apkPath).exists();
    }

    /**
     * Returns -1 when no row matches the id, for example after the download was removed, so
     * neither isRunning nor isDownloaded can match that value.
     */
    private int queryStatus(DownloadManager downloadManager, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if(c!=null&&c.moveToFirst()){
                return c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if(c!=null){
                c.close();
            }
        }
        return -1;
    }

    /**
     * Returns null when no id is stored and {0, 0} when the row is gone; otherwise {bytes so far,
     * total bytes}.
     */
    public int[] getProgress(){
        long exists = VersionUpdatePrefs.getLong(context, downloadIdKey);
        if (exists == -1){
            return null;
        }
        int[] result = new int[2];
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(exists)   ;
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if(c!=null&&c.moveToFirst()){
                result[0] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                result[1] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            }
        } finally {
            if(c!=null){
                c.close();
            }
        }
        return result;
    }

    private boolean openApk(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File currentFile = new File(filePath);
        if (currentFile != null && currentFile.length()>0 && currentFile.exists() && currentFile.isFile()) {
            intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    public boolean install(){
        return openApk(context, getApkPath());
    }

    private String getApkPath(){
        return new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append(File.separator).append(relativeDir)
                .append(File.separator).append(fileName).toString();
    }
}
