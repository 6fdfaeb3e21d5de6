/*
 * keyOf and toFileName undo each other, so "a/b.png" becomes "{a/b.png}" and back again.
 */
package com.galtelio.edu.zxapp.util;

/**
 * 本地头像的 key：用 {} 包住 assets 中的文件路径
 */
public class ImageKeys {

    public static String keyOf(String assetPath) {
        return "{" + assetPath + "}";
    }

    public static String toFileName(String key) {
        return key.substring(1, key.length() - 1);
    }
}
