package rss.message;

import java.time.Instant;

/**
 * A message text (the command, or the whole sanitized line when debugging) and when it was sent or received.
 */
public class TimestampedMessage {

    private final Instant timestamp;
    private final String message;

    public TimestampedMessage(Instant timestamp, String message) {
        this.timestamp = timestamp;
        this.message = message;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }
}
