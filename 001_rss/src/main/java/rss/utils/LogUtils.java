/*
 * Static helpers that pass debug and error messages to an RssLogger, and do nothing when the
 * logger is null.
 */
package rss.utils;

import com.dalderio.util.RssLogger;

import java.util.Objects;

public class LogUtils {
    public static void logDebug(RssLogger log, String message) {
        if (Objects.nonNull(log)) {
            log.debug(message);
        }
    }

    public static void logError(RssLogger log, String message) {
        if (Objects.nonNull(log)) {
            log.error(message);
        }
    }
}
