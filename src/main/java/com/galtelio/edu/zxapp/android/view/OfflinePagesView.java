/*
 * Home-page panel that shows how many offline handwriting pages wait for upload, with a notice
 * line and two buttons. onProgress stores the count, and openUpload later uses it to choose
 * between a normal upload and resubmitting earlier pending content. The notice text comes from the
 * hosting AppMainActivity's battery and network checks. The tips popup is built on the first click
 * and kept in mPopupWindow, so later clicks show the same window again.
 */
package com.galtelio.edu.zxapp.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.AppMainActivity;
import com.galtelio.edu.zxapp.android.activity.UploadSubmitActivity;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.commons.upload.ExamUploader;

/**
 * 首页 myFrame 的第一个视图：显示离线笔迹的份数(笔中的笔记本加上手机里的离线文件，即 onProgress 的第一个参数)，
 * “上传”打开提交页面；“特色功能”弹出功能说明，首页 onResume 时通过反射读取 mPopupWindow 关掉它。
 */
public class OfflinePagesView extends RelativeLayout implements ProgressCallback, View.OnClickListener {

    private TextView countText;
    private TextView descText;
    private TextView noticeText;
    private View uploadButton;
    private View tipsButton;
    /** 特色功能说明，名字不能改：AppMainActivity.hidePopupTips 按名字读取 */
    private PopupWindow mPopupWindow;

    /**
     * Last count from onProgress. It is zero until the first call, so a click before any progress
     * takes the no-offline branch in openUpload.
     */
    private int offlineCount;

    public OfflinePagesView(Context context) {
        super(context);
        initViews();
    }

    public OfflinePagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflating with this view as root attaches the layout, so the findViewById calls below
        // search it; every later method relies on these fields being non-null.
        LayoutInflater.from(getContext()).inflate(R.layout.view_offline_pages, this);
        countText = (TextView) findViewById(R.id.offline_count_txt);
        descText = (TextView) findViewById(R.id.offline_desc_txt);
        noticeText = (TextView) findViewById(R.id.offline_notice_txt);
        uploadButton = findViewById(R.id.offline_upload_btn);
        tipsButton = findViewById(R.id.offline_tips_btn);
        uploadButton.setOnClickListener(this);
        tipsButton.setOnClickListener(this);
    }

    /**
     * @param count 离线笔迹份数
     */
    @Override
    public void onProgress(int count, int firstProgress, int secondProgress) {
        offlineCount = count;
        countText.setText(String.valueOf(count));
        // Only the count drives the text; firstProgress and secondProgress are not used here.
        descText.setText(count > 0 ? "份离线笔迹等待上传" : "份离线笔迹，暂时不需要上传");

        // 电量低、网速差时提醒一下，这两项由首页判断
        String notice = null;
        // Battery outranks network: when both are flagged, only the battery notice shows. When the
        // context is anything other than AppMainActivity, no notice shows.
        if (getContext() instanceof AppMainActivity) {
            AppMainActivity main = (AppMainActivity) getContext();
            if (main.isBatteryLow()) {
                notice = "智能笔电量不足，请及时充电";
            } else if (main.isNetworkSlow()) {
                notice = "当前网速较慢，上传可能需要较长时间";
            }
        }
        noticeText.setText(notice);
        // A null notice hides the line with GONE, so it takes no space in the layout.
        noticeText.setVisibility(notice != null ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        // Compares view identity, so only the two buttons wired in initViews are handled; a click
        // from any other view does nothing.
        if (v == uploadButton) {
            openUpload();
        } else if (v == tipsButton) {
            showTips();
        }
    }

    /**
     * 有离线笔迹时从笔同步后上传；没有时只提交以前整理好但还没上传成功的内容
     */
    private void openUpload() {
        Intent intent = new Intent(getContext(), UploadSubmitActivity.class);
        // Example: a count of 0 with nothing pending gives a toast and no navigation; a count of 0
        // with pending uploads opens the page with uploadBefor set to true; any count above 0
        // opens it without the extra.
        if (offlineCount == 0) {
            if (!ExamUploader.hasPendingUploads()) {
                AlertHelper.showShortToast(getContext(), "没有需要上传的笔迹");
                return;
            }
            intent.putExtra("uploadBefor", true);
        }
        getContext().startActivity(intent);
    }

    private void showTips() {
        // Built once and reused. The true focusable argument lets the popup take touches while it
        // is open.
        if (mPopupWindow == null) {
            View content = LayoutInflater.from(getContext()).inflate(R.layout.popup_offline_tips, null);
            mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // 有背景时点外面才会关掉
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mPopupWindow.setOutsideTouchable(true);
        }
        mPopupWindow.showAsDropDown(tipsButton);
    }
}
