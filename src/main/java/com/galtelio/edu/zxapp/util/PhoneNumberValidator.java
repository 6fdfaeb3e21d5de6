/*
 * Accepts only non-empty strings of exactly eleven digits.
 */
package com.galtelio.edu.zxapp.util;

import java.util.regex.Pattern;

import roboguice.util.Strings;

public class PhoneNumberValidator {
    public static boolean isValidPhoneNumber(String phoneNum) {
        if (Strings.isEmpty(phoneNum)) return false;
        // The match covers the whole string, so a ten-digit string, or one with spaces or a
        // leading plus, is rejected.
        if (!Pattern.matches("^\\d{11}$", phoneNum)) return false;
        return true;
    }
}
