/*
 * Decodes an image stored in the app's assets into a Bitmap.
 */
package com.galtelio.edu.zxapp.util;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * 装载asset的资源图片方法
 *
 */
public class AssetBitmapLoader {

    /**
     * Returns null when the asset cannot be opened, which is logged as an error, or when
     * BitmapFactory cannot decode its bytes.
     */
    public static Bitmap loadAssetBitmap(Resources resources, String fileName) {
        AssetManager assetManager = resources.getAssets();
        InputStream inputStream = null;

        Bitmap bitmap = null;

        try {
            inputStream = assetManager.open(fileName);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            AppLogger.error("in asserts not found "+fileName, e);
        }

        return bitmap;
    }
}
