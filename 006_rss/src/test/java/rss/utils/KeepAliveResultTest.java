package rss.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KeepAliveResultTest {

    @Test
    void refreshAndStalenessFollowTheLastAttemptAndTheLastSend() {
        // Time is passed in as a fixed value, so the test never waits.
        long t = 1_700_000_000_000L;
        KeepAliveResult reset = KeepAliveResult.resetKeepAlive();
        assertTrue(reset.shouldRefresh(t));
        assertFalse(reset.isStale(t), "nothing attempted yet");

        KeepAliveResult sent = reset.newSuccessKeepAlive(t);
        assertFalse(sent.shouldRefresh(t + 54_999));
        // A refresh is due 55 s after the last successful send.
        assertTrue(sent.shouldRefresh(t + 55_000));

        KeepAliveResult failed = sent.newFailedKeepAlive(t + 60_000);
        // After a failure, the next attempt waits at least one second.
        assertFalse(failed.shouldRefresh(t + 60_500), "attempted less than a second ago");
        assertTrue(failed.shouldRefresh(t + 61_001));
        assertFalse(failed.isStale(t + 120_000));
        // Stale only after t + 120,000 ms. A later success clears the staleness.
        assertTrue(failed.isStale(t + 120_001));
        assertFalse(failed.newSuccessKeepAlive(t + 120_001).isStale(t + 120_001));
    }
}
