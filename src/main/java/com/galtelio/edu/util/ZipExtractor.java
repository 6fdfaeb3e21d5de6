package com.galtelio.edu.util;

import com.galtelio.edu.commons.date.DateFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * zip解压类
 */
public class ZipExtractor {

    /**
     * Read and write errors are only printed, not thrown; only a zip file that cannot be opened
     * reaches the caller as FileNotFoundException.
     */
    public static void unzip(String zipFile, String targetDir) throws FileNotFoundException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry zipEntry = null;
        try {
            // Numbering goes on after what is already in targetDir: another offline file of the same
            // page may have been unpacked there within the same millisecond.
            int index = new File(targetDir).list().length;
            while ((zipEntry = zis.getNextEntry()) != null) {
                // A folder entry has no content of its own.
                if (zipEntry.isDirectory()) {
                    continue;
                }

                String entryName = buildEntryName(zipEntry, index++);

                // Every entry is written straight into targetDir under a new name, so folder paths
                // inside the archive are dropped.
                OutputStream output = new FileOutputStream(new File(targetDir, entryName));
                try {
                    // 将当前条目的内容复制到输出文件
                    org.apache.commons.io.IOUtils.copy(zis, output);

                    // The entry is closed before its output file.
                    zis.closeEntry();
                } finally {
                    output.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                zis.closeEntry();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 以当前时间戳加序号命名，保留原扩展名
    private static String buildEntryName(ZipEntry zipEntry, int index) {
        // For "img/a.png" this gives the "yyyyMMddHHmmssSSS" timestamp, then the index, then
        // ".png"; a file name without a dot gives no extension.
        String name = zipEntry.getName();
        name = name.substring(name.lastIndexOf("/") + 1);
        return DateFormatter.format(new Date(), "yyyyMMddHHmmssSSS") + index + (name.contains(".") ? name.substring(name.lastIndexOf(".")) : "");
    }
}
