package rss.utils;

import java.util.StringJoiner;

public class KeepAliveResult {
    private static final KeepAliveResult ZERO = new KeepAliveResult(0L, 0L);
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

    public boolean isStale(long currentTime) {
        return lastKeepAliveAttempted > 0 && (currentTime - lastKeepAliveSent) > 120000;
    }

    public boolean shouldRefresh(long currentTime) {
        return (currentTime - lastKeepAliveAttempted) > 1000 && (currentTime - lastKeepAliveSent) >= 55000;
    }

    public static KeepAliveResult resetKeepAlive() {
        return ZERO;
    }

    public KeepAliveResult newSuccessKeepAlive(long currentTime) {
        return new KeepAliveResult(currentTime, currentTime);
    }

    public KeepAliveResult newFailedKeepAlive(long currentTime) {
        return new KeepAliveResult(currentTime, lastKeepAliveSent);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", KeepAliveResult.class.getSimpleName() + "[", "]")
                .add("lastKeepAliveAttempted=" + lastKeepAliveAttempted)
                .add("lastKeepAliveSent=" + lastKeepAliveSent)
                .toString();
    }
}
