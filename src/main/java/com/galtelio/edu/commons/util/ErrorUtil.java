/*
 * Turns an exception's printed stack trace into a String by printing it into an in-memory writer.
 */
package com.galtelio.edu.commons.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorUtil {

    /**
     * The exception's stack trace, causes included, as text.
     */
    public static String describe(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
