package com.galtelio.edu.zxapp.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 笔纸序列号：离线文件名 <section>_<owner>_<note>_<page>_<time>.zip 的前四段
 */
public class LicenseUtil {

    /**
     * Example: "s_o_n_p_t.zip" gives "s_o_n_p". A name with fewer than four underscore-separated
     * parts throws ArrayIndexOutOfBoundsException.
     */
    public static String normalizeLicense(String offlineFileName) {
        String[] parts = offlineFileName.split("_");
        return parts[0] + "_" + parts[1] + "_" + parts[2] + "_" + parts[3];
    }

    public static String[] normalizeLicenses(String[] offlineFileNames) {
        // LinkedHashSet drops duplicate licenses but keeps first-seen order, so two files from the
        // same page give one entry.
        Set<String> licenses = new LinkedHashSet<String>();
        for (String fileName : offlineFileNames) {
            licenses.add(normalizeLicense(fileName));
        }
        return licenses.toArray(new String[licenses.size()]);
    }

    public static boolean matches(String offlineFileName, String license) {
        return normalizeLicense(offlineFileName).equals(license);
    }
}
