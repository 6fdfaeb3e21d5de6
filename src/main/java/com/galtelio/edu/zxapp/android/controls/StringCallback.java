/*
 * Callback that receives a single string once the text is ready.
 */
package com.galtelio.edu.zxapp.android.controls;

public interface StringCallback {
  void onTextReady(String word);
}
