package com.dalderio.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static String replace(String s, char oldChar, char newChar) {
        return (s == null) ? null : s.replace(oldChar, newChar);
    }
}
