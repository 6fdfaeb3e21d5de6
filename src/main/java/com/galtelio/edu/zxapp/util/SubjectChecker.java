package com.galtelio.edu.zxapp.util;

public class SubjectChecker {

    public static boolean hasSubjects() {
        String[] subjects = UserSession.getPenSerialNumbers();
        return subjects != null && subjects.length > 0;
    }
}
