package com.telledex.dpc.common;

/**
 * Null-safe string checks used across the app.
 */
public class Strings {

    /**
     * True for null, "" and strings made only of whitespace.
     */
    public static boolean isEmptyOrWhitespace(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * True if the string is not empty and holds only the digits 0-9.
     */
    public static boolean isNumeric(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Only the ASCII digits 0-9 count, so a sign such as '-' or '+', a space or a decimal
            // point makes the result false.
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }
}
