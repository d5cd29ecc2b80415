/*
 * Tracks when the secure connection last showed activity and decides when a reconnection should be
 * forced. checkScStatus pulls a status snapshot from the provider, copies its registering and
 * polling flags, and folds its keepalive and message timestamps into lastActivity. It also logs a
 * status summary, at most every five minutes unless debug logging is on. shouldReconnect compares
 * that shared state and lastReset against the current time, and resetStatus clears the state and
 * restarts the grace window. checkScStatus must run regularly for shouldReconnect to see fresh
 * activity.
 */
package com.dalderio.gatekeeper;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import rss.message.TimestampedMessage;
import rss.scbase.ScStatus;
import rss.scbase.SecureConnectionStatus;
import rss.utils.KeepAliveResult;

/**
 * Monitors the Secure Connection Handler's (SCH) status and records when it was last seen with
 * activity. Call checkScStatus() frequently e.g. each polling cycle or sooner.
 */
@Service
public class ScStatusMonitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScStatusMonitor.class);
    static final int CHECK_FREQUENCY_MS = 30000;
    // Force a reconnection attempt if there's been no activity for this many minutes.
    static final int FORCE_RECONNECTION_AFTER_MINUTES = 10;

    private final ScStatusProvider scStatusProvider;
    private final ServerProperties serverProperties;

    /**
     * setStatus also restarts this, so each reset gives a fresh ten-minute grace before a
     * never-active connection is forced to reconnect.
     */
    private Instant lastReset; // Record when we last reset the status so we don't instantly reconnect at startup
    private Instant lastStatPrinted = null;
    /**
     * Null until a check finds any timestamp. After that, checks only move it forward, while
     * setStatus can overwrite it, including with null.
     */
    private Instant lastActivity = null;
    private boolean registering = false;
    /**
     * Both flags are overwritten from the latest status on every checkScStatus call.
     */
    private boolean reconnectionOrPollingActive = false;

    @Autowired
    public ScStatusMonitor(@Lazy ScStatusProvider scStatusProvider, ServerProperties serverProperties) {
        this.lastReset = Instant.now();
        this.scStatusProvider = scStatusProvider;
        this.serverProperties = serverProperties;
    }

    /**
     * Returns the latest of the previous activity and the status timestamps, ignoring null inputs,
     * so the result never moves earlier than previousLastActivity. Example: previous 10:00,
     * keepalive 10:02, sent 10:01, received absent gives 10:02.
     */
    private Instant getLastInstant(Instant previousLastActivity,
                                   KeepAliveResult lastKeepAlive,
                                   TimestampedMessage lastMessageSent,
                                   TimestampedMessage lastMessageReceived) {

        Instant last = previousLastActivity;
        // A keepalive time of zero or less means none was sent, so it does not count as activity.
        if ((lastKeepAlive != null) && lastKeepAlive.getLastKeepAliveSent() > 0) {
            Instant keepAlive = Instant.ofEpochMilli(lastKeepAlive.getLastKeepAliveSent());
            last = laterInstant(last, keepAlive);
        }
        if (lastMessageSent != null) {
            last = laterInstant(last, lastMessageSent.getTimestamp());
        }
        if (lastMessageReceived != null) {
            last = laterInstant(last, lastMessageReceived.getTimestamp());
        }
        return last;
    }

    /**
     * Null-tolerant maximum: returns the non-null one if only one is set, and a when both are
     * equal.
     */
    private static Instant laterInstant(Instant a, Instant b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        } else {
            return (a.isBefore(b)) ? b : a;
        }
    }

    /** Call this frequently to record last activity */
    public void checkScStatus() {
        // The flags are taken straight from this snapshot, but activity only advances from it.
        ScStatus status = scStatusProvider.getScStatus();
        this.registering = status.isRegistering();
        this.reconnectionOrPollingActive = status.isReconnectionOrPollingActive();

        Instant newLastActivity = getLastInstant(
            lastActivity,
            status.getLastKeepAliveResult(),
            status.getLastMessageSent(),
            status.getLastMessageReceived()
        );

        // only print the status message every 5 minutes, unless debug is enabled
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Connection status: {}", getStatusString(status));
            lastStatPrinted = Instant.now();
        } else if (lastStatPrinted == null || Instant.now().minus(5, ChronoUnit.MINUTES).isAfter(lastStatPrinted)) {
            LOGGER.info("Connection status: {}", getStatusString(status));
            lastStatPrinted = Instant.now();
        }

        lastActivity = newLastActivity;
    }

    private String getStatusString(ScStatus status) {
        // The zone is attached because formatting a bare Instant with date and time fields fails
        // without one.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
        Optional<SecureConnectionStatus> sshStatus = Optional.ofNullable(status.getCmdSessionStatus());
        Optional<KeepAliveResult> kaResult = Optional.ofNullable(status.getLastKeepAliveResult());
        Optional<TimestampedMessage> lastMessageSentOpt = Optional.ofNullable(status.getLastMessageSent());
        Optional<TimestampedMessage> lastMessageReceivedOpt = Optional.ofNullable(status.getLastMessageReceived());
        String connectedText = serverProperties.isGateway() ? "Gateway Instance Connection Manager active" : "Gatekeeper session active";
        // The leading newline starts the summary on its own line after the log prefix. The ssh
        // session shows "active" only when a command session exists and reports itself connected.
        return String.format(
                """
                \n\t%s: %b
                \tssh session: %s
                \thost: %s
                \tproxy: %s
                \tregistering: %b
                \treconnectionOrPollingActive: %b
                \tmode: %s
                \tlast keepalive sent: %s
                \tlast message sent: %s
                \tlast message received: %s""",
                connectedText,
                status.isConnected(),
                sshStatus.map(SecureConnectionStatus::isConnected).filter(b -> b).map(b -> "active").orElse("not active"),
                sshStatus.map(s -> s.getHost() + ":" + s.getPort()).orElse("N/A"),
                status.getProxy(),
                status.isRegistering(),
                status.isReconnectionOrPollingActive(),
                sshStatus.map(SecureConnectionStatus::getMode).orElse("N/A"),
                kaResult.filter(k -> k.getLastKeepAliveSent() > 0)
                        .map(k -> formatter.format(Instant.ofEpochMilli(k.getLastKeepAliveSent())))
                        .orElse("Never"),
                lastMessageSentOpt.map(m -> formatTimestampedMessage(m, formatter)).orElse("Never"),
                lastMessageReceivedOpt.map(m -> formatTimestampedMessage(m, formatter)).orElse("Never")
        );
    }

    /**
     * The timestamp is an Instant, so it is rendered through the zoned formatter.
     */
    private String formatTimestampedMessage(TimestampedMessage message, DateTimeFormatter formatter) {
        return formatter.format(message.getTimestamp()) + " => " + message.getMessage();
    }

    /** Checks if reconnection process is needed based on latest records */
    public boolean shouldReconnect() {
        // Checks run in order. No activity since more than ten minutes after lastReset gives true,
        // and less time gives false. Activity older than ten minutes gives true even while
        // registering or polling. Registering or polling gives false. Activity older than 60
        // seconds gives true. Example: idle 90 s with no polling gives true, idle 5 min while
        // polling gives false, idle 11 min while polling gives true.
        Instant now = Instant.now();
        // Reading the field once makes every branch test the same value.
        Instant lastActivity = this.lastActivity;
        if ((lastActivity == null) && lastReset.plus(FORCE_RECONNECTION_AFTER_MINUTES, ChronoUnit.MINUTES).isBefore(now)) {
            LOGGER.info("Gatekeeper has never reported activity after {} minutes. Forcing a restart now", FORCE_RECONNECTION_AFTER_MINUTES);
            return true;
        } else if (lastActivity == null) {
            // Don't force reconnection during the first 10 minutes
            LOGGER.debug("No activity reported yet, and less than {} minutes have elapsed. Not forcing reconnection", FORCE_RECONNECTION_AFTER_MINUTES);
            return false;
        } else if (lastActivity.plus(FORCE_RECONNECTION_AFTER_MINUTES, ChronoUnit.MINUTES).isBefore(now)) {
            LOGGER.info("{} minutes have elapsed after the last activity was recorded. Forcing a restart now", FORCE_RECONNECTION_AFTER_MINUTES);
            return true;
        } else if (this.registering || this.reconnectionOrPollingActive) {
            return false;
        } else if (lastActivity.plus(60000L, ChronoUnit.MILLIS).isBefore(now)) {
            // If last activity is over two polling cycles ago then restart
            LOGGER.info("Last activity is over two polling cycles ago and no reconnection or polling is active. Forcing a restart now");
            return true;
        }
        return false;
    }

    public boolean isReconnectionOrPollingActive() {
        return reconnectionOrPollingActive;
    }

    public boolean isRegistering() {
        return registering;
    }

    public Instant getLastActivity() {
        return lastActivity;
    }

    /** Reset status and recorded time */
    public void resetStatus() {
        LOGGER.debug("Resetting status");
        // Clearing lastActivity sends shouldReconnect back to its never-active branch, with a new
        // ten-minute grace from now.
        setStatus(false, false, null);
    }

    /**
     * Sets all three fields and restarts lastReset together.
     */
    void setStatus(boolean isRegistering, boolean isPolling, Instant lastActivity) {
        this.registering = isRegistering;
        this.reconnectionOrPollingActive = isPolling;
        this.lastActivity = lastActivity;
        lastReset = Instant.now();
    }
}
