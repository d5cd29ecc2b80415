package com.dalderio.gatekeeper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * This class prevents flooding the server with unnecessary requests to download updates.
 *
 * Whenever a failure occurs, the next retry will be made according to an incremental back-off system
 */
@Service
public class DownloadThrottler {

    private int failures = 0;
    private long nextDownloadMs = 0L;

    private final long downloadBackOff;

    @Autowired
    public DownloadThrottler(@Value("${downloadBackOff}") long downloadBackOff) {
        this.downloadBackOff = downloadBackOff;
    }

    /**
     * Marks the download as a failure and extends the back-off period.
     * @return the number of failures that have occurred in a row.
     */
    int failDownloadAndAddBackOff() {
        failures++;
        // The back-off grows linearly with consecutive failures. With downloadBackOff 60000 ms,
        // the third failure waits 180000 ms.
        nextDownloadMs = System.currentTimeMillis() + (downloadBackOff * failures);
        return failures;
    }

    /**
     * Restarts the backoff tracker.
     */
    void restartThottler() {
        failures = 0;
        // Zero lets any non-negative timestamp pass isOnDownloadBackOff.
        nextDownloadMs = 0;
    }

    /**
     * Checks if the backoff is currently active.
     * @param timestamp the time at which we are checking.
     * @return true if the backoff is active and thus a download should not be attempted yet.
     */
    boolean isOnDownloadBackOff(long timestamp) {
        // A timestamp equal to nextDownloadMs is no longer on back-off.
        return timestamp < nextDownloadMs;
    }

    @Override
    public String toString() {
        return "{" +
                "failures=" + failures +
                ", nextDownloadMs=" + nextDownloadMs +
                '}';
    }
}
