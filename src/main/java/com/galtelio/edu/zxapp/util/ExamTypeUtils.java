/*
 * Classifies homework: one method maps a type string to a lower-case canonical name, the other
 * builds a bit mask of the homework kinds present in a list.
 */
package com.galtelio.edu.zxapp.util;

import com.galtelio.edu.zxapp.model.Examination;
import com.galtelio.edu.zxapp.model.Exerh;

import java.util.List;

public class ExamTypeUtils {

    /**
     * exame exerh exerc不分大小写
     */
    public static String normalizeExamType(String type) {
        if (type == null) {
            return null;
        }
        // Matching is by prefix after lower-casing: "EXAMINATION" gives "exam" and "Exerh2" gives
        // "exerh". Any unmatched string, such as "quiz", falls back to "exam"; only null returns
        // null.
        type = type.toLowerCase();
        String tempType;
        if (type.startsWith("exam")) {
            tempType = "exam";
        } else if (type.startsWith("exerh")) {
            tempType = "exerh";
        } else if (type.startsWith("exerc")) {
            tempType = "exerc";
        } else if (type.startsWith("train")) {
            tempType = "train";
        } else if (type.startsWith("exert")) {
            tempType = "exert";
        } else {
            tempType = "exam";
        }
        return tempType;
    }

    /**
     * exame =2 exerh =1
     */
    public static int examTypeMask(List<Object> homeWorks) {
        if (homeWorks == null || homeWorks.size() == 0) {
            return 0;
        } else {
            // Examination sets bit 2 and Exerh sets bit 1, and other objects are ignored. A list
            // holding both gives 3, and a null or empty list gives 0.
            int examMask = 0;
            for (Object obj : homeWorks) {
                if (obj instanceof Examination) {
                    examMask |= 2;
                } else if (obj instanceof Exerh) {
                    examMask |= 1;
                }
            }
            return examMask;
        }
    }


}
