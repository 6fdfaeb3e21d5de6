/*
 * Callback that receives a phase number and two progress values.
 */
package com.galtelio.edu.zxapp.android.view;

public interface ProgressCallback {
    void onProgress(int phase, int firstProgress, int secondProgress);
}
