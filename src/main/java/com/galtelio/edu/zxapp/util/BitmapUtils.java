/*
 * Encodes any bitmap as a JPEG at quality 100 into a new byte array, whatever format it came from.
 */
package com.galtelio.edu.zxapp.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
