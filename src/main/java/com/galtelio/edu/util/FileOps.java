/*
 * Renames a file by path and returns File.renameTo's success flag instead of throwing.
 */
package com.galtelio.edu.util;

import java.io.File;

public class FileOps {

    public static boolean rename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }
}
