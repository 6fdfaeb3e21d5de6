/*
 * Dismisses a dialog only when its activity exists, is not finishing, and the dialog is showing.
 */
package com.galtelio.edu.zxapp.android.controls;

import android.app.Activity;
import android.app.Dialog;

public class DialogUtils {
    public static void dismissSafely(Activity activity, Dialog dialog) {
        if (activity != null
            && !activity.isFinishing()
            && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
