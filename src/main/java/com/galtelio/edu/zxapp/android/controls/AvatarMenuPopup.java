/*
 * Shows a popup menu at the bottom of the screen with camera, album and system image choices for
 * an avatar, and passes the tapped choice to an AvatarMenuListener. The popup and its views are
 * inflated on the first show and reused after that. While the popup is visible, the whole activity
 * window is dimmed to half alpha, and the dismiss listener sets it back to full alpha. A choice
 * first dismisses the popup and then calls the matching listener method.
 */
package com.galtelio.edu.zxapp.android.controls;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.PopupWindow;

import com.galtelio.edu.zxapp.R;

public class AvatarMenuPopup implements View.OnClickListener {
    private Activity activity;
    private AvatarMenuListener listener;

    /**
     * Created lazily in show, together with contentView, and stays null until the first show call,
     * so onClick and the cancel handler depend on show having run.
     */
    private PopupWindow popup;
    private View contentView;
    private View cameraButton;
    private View albumButton;
    private View systemImageButton;

    public AvatarMenuPopup(Activity activity) {
        this.activity = activity;
    }

    public void setListener(AvatarMenuListener listener) {
        this.listener = listener;
    }

    public void show() {
        // contentView also serves as the "already built" flag, so inflating and wiring the views
        // happen only once per instance.
        if (contentView == null) {
            contentView = LayoutInflater.from(activity).inflate(R.layout.layout_modify_head_menu, null);

            popup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
            popup.setBackgroundDrawable(activity.getResources().getDrawable(android.R.color.transparent));
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);

            // Cancel only closes the popup and calls no listener method.
            contentView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });

            cameraButton = contentView.findViewById(R.id.camera_btn);
            albumButton = contentView.findViewById(R.id.album_btn);
            systemImageButton = contentView.findViewById(R.id.system_image_btn);

            cameraButton.setOnClickListener(this);
            albumButton.setOnClickListener(this);
            systemImageButton.setOnClickListener(this);

            // 弹出动画
            popup.setAnimationStyle(R.style.popwindow_anim_style);
        }

        // Skips a second show while the popup is visible, which would dim the window again and
        // register a new dismiss listener.
        if (!popup.isShowing()) {
            final Window window = activity.getWindow();

            // 弹出时设置为半透明
            LayoutParams params = window.getAttributes();
            params.alpha = 0.5f;
            window.setAttributes(params);

            // 关闭列表时设置为不透明
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    LayoutParams params = window.getAttributes();
                    params.alpha = 1.0f;
                    window.setAttributes(params);
                }
            });

            // 设置弹窗显示位置
            popup.showAtLocation(window.getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Dismissing first fires the dismiss listener, so the window alpha is back to 1.0 before
        // the listener callback runs.
        popup.dismiss();

        // Views are compared by identity with the fields set in show, and a click from any other
        // view only dismisses the popup.
        if (v == cameraButton) {
            // The listener is called without a null check, so setListener must be called before
            // the user can tap a choice.
            listener.onCameraClick(popup, v);
        } else if (v == albumButton) {
            listener.onAlbumClick(popup, v);
        } else if (v == systemImageButton) {
            listener.onSystemImageClick(popup, v);
        }
    }

    /***** 弹窗事件定义接口 *****/
    public interface AvatarMenuListener {
        void onCameraClick(PopupWindow popup, View v);

        void onAlbumClick(PopupWindow popup, View v);

        void onSystemImageClick(PopupWindow popup, View v);
    }
}
