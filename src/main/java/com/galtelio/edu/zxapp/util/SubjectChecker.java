package com.galtelio.edu.zxapp.util;

public class SubjectChecker {

    public static boolean hasSubjects() {
        String[] subjects = UserSession.getSubjects();
        return subjects != null && subjects.length > 0;
    }
}
