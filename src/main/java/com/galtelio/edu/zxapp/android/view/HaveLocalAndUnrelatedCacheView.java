/*
 * Shows a single line telling how many offline pen-stroke records are still waiting to upload,
 * updated through ProgressCallback. Only the count argument of onProgress is used.
 */
package com.galtelio.edu.zxapp.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;

/**
 * 提示笔中和本地还有多少份离线笔迹没有上传。可作为首页 myFrame 的子视图，数量由 onProgress 的
 * 第一个参数给出；断开笔时 reset 清掉。
 */
public class HaveLocalAndUnrelatedCacheView extends LinearLayout implements ProgressCallback {

    private TextView cacheText;

    public HaveLocalAndUnrelatedCacheView(Context context) {
        super(context);
        initViews();
    }

    public HaveLocalAndUnrelatedCacheView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_have_cache, this);
        cacheText = (TextView) findViewById(R.id.cache_txt);
        // Runs after inflation so cacheText exists; the view starts with the empty message.
        reset();
    }

    @Override
    public void onProgress(int count, int firstProgress, int secondProgress) {
        // Zero or negative counts show the empty message through reset.
        if (count > 0) {
            cacheText.setText("有" + count + "份离线笔迹未上传");
        } else {
            reset();
        }
    }

    public void reset() {
        cacheText.setText("没有未上传的离线笔迹");
    }
}
