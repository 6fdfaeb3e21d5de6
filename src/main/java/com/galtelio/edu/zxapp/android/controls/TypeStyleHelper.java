/*
 * Maps an exam type string to an icon or a background colour. Null or blank types get the unknown
 * icon or grey. Other types are first normalised by ExamTypeUtils and then compared with "exam"
 * and "exerh".
 */
package com.galtelio.edu.zxapp.android.controls;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.util.ExamTypeUtils;

public class TypeStyleHelper {
    public static void setIconByType(ImageView imageView, String type) {
        if (null == type || "".equals(type.trim())) {
            imageView.setImageResource(R.drawable.ico_homework_unknown);
        } else {
            String t = ExamTypeUtils.normalizeExamType(type);
            if ("exam".equals(t)) {
                imageView.setImageResource(R.drawable.icon_exam);
            }
            else if ("exerh".equals(t)) {
                imageView.setImageResource(R.drawable.icon_homework);
            }
            else {
                // Any normalised type other than "exam" or "exerh" gets the training icon.
                imageView.setImageResource(R.drawable.icon_training);
            }
        }
    }


    public static void setBackgroundByType(View view, String type) {
        if (null == type || "".equals(type.trim())) {
            view.setBackgroundColor(Color.parseColor("#BBBBBB"));
        } else {
            String t = ExamTypeUtils.normalizeExamType(type);
            if ("exam".equals(t)) {
                view.setBackgroundColor(Color.parseColor("#FFCC66"));
            }
            else if ("exerh".equals(t)) {
                view.setBackgroundColor(Color.parseColor("#48A0DC"));
            }
            else {
                // Unmatched types use the same grey as a null or blank type.
                view.setBackgroundColor(Color.parseColor("#BBBBBB"));
            }
        }
    }
}
