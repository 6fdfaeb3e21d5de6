/*
 * Shows a search bar popup just below the status bar and passes every edit of its text field to a
 * SearchBarListener. The popup is inflated on the first show and reused after that. Each show dims
 * the activity window to 0.7 alpha and calls onPopupShow, and dismissing restores full alpha and
 * calls onPopupDismiss. About 200 ms after the popup appears, the text field takes focus and the
 * soft keyboard opens.
 */
package com.galtelio.edu.zxapp.android.controls;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.util.DisplayUtils;
import com.galtelio.edu.zxapp.util.KeyboardUtils;

public class SearchBarPopup implements TextWatcher {
    private Activity activity;
    private SearchBarListener listener;

    private PopupWindow popup;
    private View contentView;
    private EditText searchEdit;

    public SearchBarPopup(Activity activity) {
        this.activity = activity;
    }

    public void setListener(SearchBarListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (contentView == null) {
            // contentView marks whether the popup has been built. The text field and its watcher
            // are attached only once, so text typed earlier is still there on the next show.
            contentView = LayoutInflater.from(activity).inflate(R.layout.view_search_bar, null);

            popup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
            popup.setBackgroundDrawable(activity.getResources().getDrawable(android.R.color.transparent));
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);

            searchEdit = (EditText) contentView.findViewById(R.id.search_edit);
            searchEdit.addTextChangedListener(this);

            // Cancel only dismisses the popup, and the dismiss listener then restores the alpha
            // and notifies the listener.
            contentView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });

            popup.setAnimationStyle(android.R.style.Animation_Dialog);
        }

        // Skipping this while the popup is visible avoids dimming the window again and registering
        // a second dismiss listener.
        if (!popup.isShowing()) {
            final Window window = activity.getWindow();

            // 弹出时设置为半透明
            LayoutParams params = window.getAttributes();
            params.alpha = 0.7f;
            window.setAttributes(params);

            // 弹出列表时回调方法
            listener.onPopupShow(popup, contentView);

            // 关闭列表时回调方法
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    LayoutParams params = window.getAttributes();
                    params.alpha = 1.0f;
                    window.setAttributes(params);

                    listener.onPopupDismiss(popup, contentView);
                }
            });

            // 设置弹窗显示位置
            popup.showAtLocation(window.getDecorView(), Gravity.NO_GRAVITY, 0,
                DisplayUtils.getStatusBarHeight(activity));

            // The Handler binds to the Looper of the calling thread, so show must run on a thread
            // that has one, normally the main thread. The 200 ms delay lets the popup window
            // attach before focus is requested and the keyboard opened.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    searchEdit.setFocusable(true);
                    searchEdit.setFocusableInTouchMode(true);
                    searchEdit.requestFocus();

                    KeyboardUtils.showSoftInput(activity, searchEdit);
                }
            }.sendEmptyMessageDelayed(0, 200);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Fires after every change with the whole current text, including an empty string when the
        // field is cleared, not just the part that changed.
        listener.onQueryChanged(s.toString());
    }

    /***** 弹窗事件定义接口 *****/
    public interface SearchBarListener {
        void onPopupShow(PopupWindow popupWindow, View contentView);
        void onQueryChanged(String value);
        void onPopupDismiss(PopupWindow popup, View contentView);
    }
}
