package com.galtelio.edu.zxapp.android.util;

import com.galtelio.edu.zxapp.model.Examination;
import com.galtelio.edu.zxapp.model.Exerh;
import com.galtelio.edu.zxapp.util.UserSession;

/**
 * 生成各种文案
 */
public class LabelFormatter {

    public static String getSectionLabel(Examination examination) {
        return examination.getParSectionName() + "-" + examination.getSectionName();
    }

    public static String getSectionLabel(Exerh exerh) {
        return exerh.getParSectionName() + "-" + exerh.getSectionName();
    }
    
    public static String getNoDataMessage() {
        return "什么数据都没有发现";
    }

    public static String getNoCorrectionMessage(){
        return UserSession.isStudentClient() ? "暂时没有批改中的作业！" : "暂时没有批改中的作业或考试！";
    }
}
