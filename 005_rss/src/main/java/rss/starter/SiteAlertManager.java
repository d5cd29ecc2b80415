package rss.starter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide holder of the site alert connection flags and per-address rate limits for requests
 * without a valid key.
 */
public class SiteAlertManager {
    public static final int RATE_LIMIT_SECONDS = 60;
    public static final int RATE_LIMIT_COUNT = 30;

    private static volatile SiteAlertManager instance = null;

    private boolean connectedForSiteAlert = false;
    private boolean connectingForSiteAlert = false;
    private boolean disconnectForAnytimeAccess = false;
    private final Map<String, RequestRateLimiter> apiRequests = Collections.synchronizedMap(new HashMap<String, RequestRateLimiter>());
    private long timeRemaining;
    private long timeOfLastSentAlert;

    private SiteAlertManager() {
    }

    /**
     * Double-checked locking depends on instance being volatile, so no thread sees a partly
     * constructed object.
     */
    public static SiteAlertManager getInstance() {
        if (instance == null) {
            synchronized (SiteAlertManager.class) {
                if (instance == null) {
                    instance = new SiteAlertManager();
                }
            }
        }
        return instance;
    }

    /**
     * allowRequest answers whether the specified request should be allowed.
     *
     * @param ipAddress String, the address of the requesting client
     * @param hasKey    boolean if the request's key was valid
     * @return boolean true if request is allowed
     */
    public synchronized boolean allowRequest(String ipAddress, boolean hasKey) {
        // Keyed requests bypass the limiter and consume no address's quota.
        if (hasKey) {
            timeOfLastSentAlert = System.currentTimeMillis();
            return true;
        }
        RequestRateLimiter req;
        // Holding the map lock across get and put ensures one address never gets two limiters.
        // Entries are never removed, so there is one per distinct address.
        synchronized (apiRequests) {
            req = apiRequests.get(ipAddress);
            if (req == null) {
                req = new RequestRateLimiter(RATE_LIMIT_COUNT, RATE_LIMIT_SECONDS);
                apiRequests.put(ipAddress, req);
            }
        }
        if (req.sendMessage()) {
            timeOfLastSentAlert = System.currentTimeMillis();
            return true;
        }
        // Updated only on refusal. After a later allowed request it still holds the last refusal's
        // wait, in milliseconds.
        timeRemaining = req.getTimeRemaining();
        return false;
    }

    /**
     * getTimeRemaining answers a long indicating the time remaining in the rate limit bucket.
     *
     * @return long
     */
    public synchronized long getTimeRemaining() {
        return timeRemaining;
    }

    public synchronized boolean getConnectedForSiteAlert() {
        return connectedForSiteAlert;
    }

    public synchronized void setConnectedForSiteAlert(boolean connectedForSiteAlert) {
        this.connectedForSiteAlert = connectedForSiteAlert;
    }

    public synchronized boolean getConnectingForSiteAlert() {
        return connectingForSiteAlert;
    }

    public synchronized void setConnectingForSiteAlert(boolean connectingForSiteAlert) {
        this.connectingForSiteAlert = connectingForSiteAlert;
    }

    public synchronized boolean getDisconnectForAnytimeAccess() {
        return disconnectForAnytimeAccess;
    }

    public synchronized void setDisconnectForAnytimeAccess(boolean disconectForAnytimeAccess) {
        disconnectForAnytimeAccess = disconectForAnytimeAccess;
    }

    public synchronized long getTimeOfLastSentAlert() {
        return timeOfLastSentAlert;
    }

    /**
     * Class RequestRateLimiter provides a thread-safe object for rate limiting.
     */
    class RequestRateLimiter {
        /**
         * Holds the timestamps of the last N allowed messages. The slot after index always holds
         * the oldest one.
         */
        private long[] ringBuffer;
        private long rate;
        private int index = 0;
        private long timeRemaining = 0L;

        /**
         * Creates a rate limit bucket allowing a number of messages per period. For example calling
         * RequestRateLimiter(2, 3) would allow 2 messages per 3 seconds.
         *
         * @param messages int count of messages to allow per
         * @param perSeconds int amount of time in seconds to allow said messages
         */
        public RequestRateLimiter(int messages, int perSeconds) {
            this.ringBuffer = new long[messages];
            // Zeroed slots let the first N calls pass, because current epoch milliseconds far
            // exceed rate.
            java.util.Arrays.fill(this.ringBuffer, 0);
            this.rate = 1000l * perSeconds;
        }

        public synchronized boolean sendMessage() {
            long now = System.currentTimeMillis();
            int next = index + 1 == ringBuffer.length ? 0: index + 1;
            // A call is allowed only if the oldest of the last N allowed sends is more than rate
            // ms old. With 30 per 60 s, the 31st call within 60000 ms of the first is refused.
            if (now > ringBuffer[next] + rate) {
                index = next;
                this.ringBuffer[this.index] = now;
                return true;
            }
            // Milliseconds until the oldest send leaves the window. It is set only on refusal.
            this.timeRemaining = ringBuffer[next] + rate - now;
            return false;
        }

        /**
         * For clients to adjust rates if their limits change for some reason
         *
         * @param messages int
         * @param perSeconds int
         * @param connected boolean
         */
        public synchronized void reset(int messages, int perSeconds, boolean connected) {
            // Replacing the buffer discards all history, so the next N calls pass again.
            this.ringBuffer = new long[messages];
            java.util.Arrays.fill(this.ringBuffer, 0);
            this.rate = 1000l * perSeconds;
            this.index = 0;
        }

        public long getTimeRemaining() {
            return timeRemaining;
        }
    }
}
