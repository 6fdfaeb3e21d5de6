package com.galtelio.edu.zxapp.android.view2;

import android.util.SparseArray;
import android.view.View;

public class ViewFinder {
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View convertView, int resId) {
        SparseArray<View> vhs = (SparseArray<View>) convertView.getTag();
        if (vhs == null) {
            vhs = new SparseArray<View>();
            convertView.setTag(vhs);
        }

        View v = vhs.get(resId);
        if (v == null) {
            v = convertView.findViewById(resId);
            vhs.put(resId, v);
        }
        return (T) v;
    }
}
