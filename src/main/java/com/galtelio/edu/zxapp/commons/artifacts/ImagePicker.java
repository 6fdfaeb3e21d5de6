/*
 * Wraps the three image intents the app launches for a result from one activity. Each method only
 * builds and starts an intent; the caller matches the result by its own requestCode in
 * onActivityResult.
 */
package com.galtelio.edu.zxapp.commons.artifacts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 拍照、相册选图、裁剪图片。结果都回到 activity 的 onActivityResult。
 */
public class ImagePicker {

    private Activity activity;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * 拍照，照片写入 output。
     */
    public void captureImage(Uri output, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the camera writes the image to output instead of returning it in
        // the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 从相册选一张图片，结果的 getData() 是图片的 Uri。
     */
    public void pickFromAlbum(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 裁剪成 1:1 的小图，结果的 "data" extra 是裁剪后的 Bitmap。
     */
    public void cropImage(Uri source, int requestCode) {
        // Relies on some installed activity handling this action string.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // Output is 200 by 200 px. With return-data set, the bitmap comes back inside the result
        // intent, which keeps it small.
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, requestCode);
    }
}
