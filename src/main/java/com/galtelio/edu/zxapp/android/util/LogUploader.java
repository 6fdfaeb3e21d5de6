/*
 * Gathers app and crash log files from the zxapp folder on external storage into a
 * "waiting_for_upload" folder, renaming each with a time, app version and login suffix. It then
 * uploads that folder to Qiniu cloud storage on a background thread. A file is deleted locally
 * only after its upload succeeds, so failed files stay queued for the next call. collectLogs
 * performs the moves on the caller's thread and only then starts the upload.
 */
package com.galtelio.edu.zxapp.android.util;

import android.os.Environment;

import com.galtelio.edu.commons.date.DateFormatter;
import com.galtelio.edu.zxapp.android.ZxApplication;
import com.galtelio.edu.zxapp.commons.http.ApiClient;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.NetworkUtils;
import com.galtelio.edu.zxapp.util.UserSession;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.qiniu.common.QiniuException;
import com.qiniu.http.Response;
import com.qiniu.storage.UploadManager;
import com.qiniu.util.Auth;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * 收集日志
 *
 */
public class LogUploader {

    public static void collectLogs() {
        // uploadPendingLogs rebuilds this same root path, so both methods use one pending
        // directory.
        String rootDir = Environment.getExternalStorageDirectory() + File.separator + "zxapp" + File.separator;
        File logsDir = new File(rootDir + "logs");
        File crashsDir = new File(rootDir + "cache/crashs");
        File pendingDir = new File(rootDir + "waiting_for_upload");

        AppLogger.info("move app logs form dir " + logsDir.getAbsolutePath());
        // App logs are moved before crash logs into the same pending folder; each archiveLogs call
        // stamps its own suffix.
        archiveLogs(logsDir, pendingDir);

        AppLogger.info("move crash logs form dir " + crashsDir.getAbsolutePath());
        archiveLogs(crashsDir, pendingDir);

        AppLogger.configure();
        ApiClient.prepare();

        //异步上传日志
        new Thread() {
            @Override
            public void run() {
                try {
                    // Uploading does network I/O, which Android does not allow on the main thread;
                    // an IOException here is only logged.
                    uploadPendingLogs();
                } catch (IOException e) {
                    AppLogger.error("err", e);
                }
            }
        }.start();
    }

    private static void archiveLogs(File logsDir, File pendingDir) {
        // A missing source folder, or a plain file at that path, means there is nothing to
        // archive.
        if (!logsDir.exists() || !logsDir.isDirectory()) {
            return;
        }

        if (!pendingDir.exists()) {
            pendingDir.mkdirs();
        }

        // The suffix is built once per call, so every file moved in one call gets the same
        // "_<yyyy-MM-dd HH:mm:ss>_<versionName>" tail, plus "[loginName]" when a user is logged
        // in; for example "app.log" becomes "app.log_<time>_<version>[<login>]".
        StringBuffer buffer = new StringBuffer("_")
                .append(DateFormatter.format(new Date(), "yyyy-MM-dd HH:mm:ss"))
                .append("_")
                .append(NetworkUtils.getPackageInfo(ZxApplication.getInstance()).versionName);
        LoginInfo loginInfo = UserSession.getLoginInfo();
        if (loginInfo != null) {
            buffer.append("[" + loginInfo.getLoginName() + "]");
        }
        String postfix = buffer.toString();


        for (File logFile : logsDir.listFiles()) {
            // Only non-empty regular files are moved; subfolders and zero-length files stay where
            // they are.
            if (logFile.isFile() && logFile.length() > 0) {
                try {
                    File toFile = new File(pendingDir, logFile.getName() + postfix);
                    // A failed move is logged and the loop continues with the next file.
                    FileUtils.moveFile(logFile, toFile);
                } catch (IOException e) {
                    AppLogger.error("err", e);
                }
            }
        }
    }

    public static void uploadPendingLogs() throws IOException {
        try {
            // One token for the "log-trace" bucket is created per run and reused for every file.
            String token = Auth.create("YOUR_ACCESS_KEY", "YOUR_SECRET_KEY")
                    .uploadToken("log-trace");

            UploadManager uploadManager = new UploadManager();
            String rootDir = Environment.getExternalStorageDirectory() + File.separator + "zxapp" + File.separator;
            File pendingDir = new File(rootDir + "waiting_for_upload");

            // 目录不存在或无法读取时没有可上传的文件
            File[] pendingFiles = pendingDir.listFiles();
            if (pendingFiles == null) {
                return;
            }

            for (File file : pendingFiles) {
                // The file's name, including its archive suffix, becomes its object key.
                Response response = uploadManager.put(file, file.getName(), token);
                AppLogger.info(response.bodyString());
                // Only a successful response deletes the local file; any other response leaves it
                // for a later run.
                if (response.isOK()) {
                    file.delete();
                    AppLogger.info("删除日志文件" + file.getName());
                }
            }

        } catch (QiniuException e) {
            // A QiniuException from any upload ends the loop and leaves that file and the rest in
            // the folder; the error response, if present, is logged along with its body.
            Response res = e.response;
            AppLogger.error(res == null ? "err" : res.toString(), e);
            if (res != null) {
                try {
                    AppLogger.error(res.bodyString());
                } catch (QiniuException e2) {
                    AppLogger.error("err", e2);
                }
            }
        }

    }

}
