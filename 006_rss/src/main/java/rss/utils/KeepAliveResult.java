package rss.utils;

import java.time.Instant;
import java.util.StringJoiner;

/**
 * An immutable record of keep-alive times in epoch milliseconds. Every outcome produces a new
 * instance.
 */
public class KeepAliveResult {

    /**
     * Attempted time 0 means no attempt yet, so the ZERO instance is never stale.
     */
    static private final KeepAliveResult ZERO = new KeepAliveResult(0, 0);
    private final long lastKeepAliveAttempted;
    private final long lastKeepAliveSent;

    private KeepAliveResult(long lastKeepAliveAttempted, long lastKeepAliveSent) {
        this.lastKeepAliveAttempted = lastKeepAliveAttempted;
        this.lastKeepAliveSent = lastKeepAliveSent;
    }

    public long getLastKeepAliveAttempted() {
        return lastKeepAliveAttempted;
    }

    public long getLastKeepAliveSent() {
        return lastKeepAliveSent;
    }

    /**
     * Whether the connection is stale.
     * <p>To be stale means to have 
     * <ol>
     * <li>an attempted keep-alive has been made (too soon to decide otherwise) and 
     * <li>the last keep-alive sent is more than 2 min (120000ms) 
     * before the given timestamp.</ol>
     */
    public boolean isStale(long timestamp) {
        // Example: sent at 10000, checked at 130001, gives 120001 > 120000, so it is stale.
        // Checked at 130000, it is not.
        return lastKeepAliveAttempted > 0
                && timestamp - lastKeepAliveSent > 120000L;
    }

    /**
     * Whether it's time to refresh the keep-alive timestamp.
     * <ol>
     * <li>the difference between the given timestamp and the last keep-alive
     * attempted must be greater than 1 sec (1000ms)</li>
     * <li>the difference between the given timestamp and the last keep-alive
     * sent must be greater than or equals to 55 sec (55000ms)</li>
     * </ol>
     */
    public boolean shouldRefresh(long timestamp) {
        // After a failed attempt the sent time stays old, so retries are limited to one per
        // second. Example: sent 0, failed at 60000, then 60500 gives false and 61001 gives true.
        return timestamp - lastKeepAliveAttempted > 1000
                && timestamp - lastKeepAliveSent >= 55 * 1000;
    }

    public static KeepAliveResult resetKeepAlive() {
        return ZERO;
    }

    /**
     * A new instances with both {@code lastKeepAliveAttempted} and
     * {@code lastKeepAliveSent} set as the given timestamp.
     */
    public KeepAliveResult newSuccessKeepAlive(long timestamp) {
        return new KeepAliveResult(timestamp, timestamp);
    }

    /**
     * A new instances with {@code lastKeepAliveAttempted} set as the given
     * timestamp, and the {@code lastKeepAliveSent} remains as is.
     */
    public KeepAliveResult newFailedKeepAlive(long timestamp) {
        return new KeepAliveResult(timestamp, lastKeepAliveSent);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", KeepAliveResult.class.getSimpleName() + "[", "]")
            .add("lastKeepAliveAttempted=" + Instant.ofEpochMilli(lastKeepAliveAttempted))
            .add("lastKeepAliveSent=" + Instant.ofEpochMilli(lastKeepAliveSent))
            .toString();
    }
}
