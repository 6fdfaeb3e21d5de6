/*
 * Builds the Chinese display strings for exam, exercise and empty-list screens. Section labels
 * join the parent and section names with "-", and the empty-list texts for exams and corrections
 * change wording when UserSession reports a student client.
 */
package com.galtelio.edu.zxapp.android.util;

import com.galtelio.edu.zxapp.model.Examination;
import com.galtelio.edu.zxapp.model.Exerh;
import com.galtelio.edu.zxapp.util.UserSession;

import roboguice.util.Strings;

/**
 * 生成各种文案
 */
public class LabelFormatter {

    public static String getSectionLabel(Examination examination) {
        // Plain concatenation: parent "第一章" and section "第二节" give "第一章-第二节"; a null name appears
        // as the text "null".
        return examination.getParSectionName() + "-" + examination.getSectionName();
    }

    /**
     * 家庭版学生的列表：有章节时显示"父章节-章节"，没有章节时显示考试名称
     */
    public static String getExamLabel(Examination examination) {
        return Strings.isEmpty(examination.getSectionName()) ? examination.getExamName() : getSectionLabel(examination);
    }

    public static String getSectionLabel(Exerh exerh) {
        return exerh.getParSectionName() + "-" + exerh.getSectionName();
    }
    
    public static String getNoDataMessage() {
        return "什么数据都没有发现";
    }

    public static String getNoExamMessage() {
        // Student clients see homework-only wording; other clients are told about homework or
        // exams.
        return UserSession.isStudentClient() ? "暂时没有进行中的作业！" : "暂时没有进行中的作业或考试！";
    }

    public static String getNoTrainMessage() {
        return "暂时没有训练记录！";
    }

    public static String getNoCorrectionMessage(){
        return UserSession.isStudentClient() ? "暂时没有批改中的作业！" : "暂时没有批改中的作业或考试！";
    }
}
