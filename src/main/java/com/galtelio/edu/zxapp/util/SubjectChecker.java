/*
 * True only when UserSession holds a non-null, non-empty array of pen serial numbers.
 */
package com.galtelio.edu.zxapp.util;

public class SubjectChecker {

    public static boolean hasPenSerialNumbers() {
        String[] serialNumbers = UserSession.getPenSerialNumbers();
        return serialNumbers != null && serialNumbers.length > 0;
    }
}
