package com.dalderio.util;

import java.util.Set;

/**
 * Masks secret values in RSS protocol lines ("COMMAND\tname=value\t...") before they are logged.
 */
public final class SanitizeUtils {

    private static final Set<String> SECRET_NAMES = Set.of(
            "password", "rsskey", "permkey", "key", "keys", "ckvalue", "cpk", "private_key", "connectkey");
    private static final String MASK = "*****";

    private SanitizeUtils() {
    }

    public static String sanitizeForLogging(String message) {
        if (message == null) {
            return null;
        }
        String[] fields = message.split("\t", -1);
        for (int i = 1; i < fields.length; i++) {
            int idx = fields[i].indexOf('=');
            if (idx > 0 && SECRET_NAMES.contains(fields[i].substring(0, idx).toLowerCase())) {
                fields[i] = fields[i].substring(0, idx + 1) + MASK;
            }
        }
        return String.join("\t", fields);
    }
}
