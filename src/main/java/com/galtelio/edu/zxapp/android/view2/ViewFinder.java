/*
 * Caches a row's child views in a SparseArray stored as the row's tag, so repeated lookups of the
 * same id skip findViewById. The row's tag must be unset or already such an array; any other tag
 * object makes the cast throw.
 */
package com.galtelio.edu.zxapp.android.view2;

import android.util.SparseArray;
import android.view.View;

public class ViewFinder {
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View convertView, int resId) {
        SparseArray<View> views = (SparseArray<View>) convertView.getTag();
        if (views == null) {
            views = new SparseArray<View>();
            convertView.setTag(views);
        }

        View v = views.get(resId);
        if (v == null) {
            v = convertView.findViewById(resId);
            views.put(resId, v);
        }
        return (T) v;
    }
}
