/*
 * Callback that receives the view on which a refresh was requested.
 */
package com.galtelio.edu.zxapp.android.controls.resfresh;

import android.view.View;

public interface RefreshCallback {
    public void onRefresh(View v);
}
