/*
 * Shows and hides the soft keyboard for an activity through the InputMethodManager system service.
 */
package com.galtelio.edu.zxapp.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static InputMethodManager getInputMethodManager(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Does nothing when no view has focus, because hiding needs a window token taken from a view.
     */
    public static void hideKeyboardFromFocus(Activity activity) {
        View focusView = activity.getCurrentFocus();
        if (null != focusView) {
            hideSoftInput(activity, focusView);
        }
    }

    public static void hideSoftInput(Activity activity, View view) {
        getInputMethodManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 显示键盘
     */
    public static void showSoftInput(Activity activity, View view) {
        // Focus comes first because the input method shows the keyboard only for the focused view.
        view.requestFocus();
        getInputMethodManager(activity).showSoftInput(view, 0);
    }

}
