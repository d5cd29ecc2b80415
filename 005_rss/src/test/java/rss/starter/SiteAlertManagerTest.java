package rss.starter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SiteAlertManagerTest {

    @Test
    void limitsKeylessRequestsPerAddress() {
        // One shared instance, so each test uses its own addresses to keep the buckets apart.
        SiteAlertManager manager = SiteAlertManager.getInstance();
        for (int i = 0; i < SiteAlertManager.RATE_LIMIT_COUNT; i++) {
            assertTrue(manager.allowRequest("192.0.2.10", false), "request " + i);
        }
        assertFalse(manager.allowRequest("192.0.2.10", false));
        // Milliseconds until the window frees a slot, never more than the whole window.
        assertTrue(manager.getTimeRemaining() > 0 && manager.getTimeRemaining() <= SiteAlertManager.RATE_LIMIT_SECONDS * 1000L);
        assertFalse(manager.allowRequest("192.0.2.10", false));

        // another address has its own bucket, and a request with a valid key is never limited
        assertTrue(manager.allowRequest("192.0.2.11", false));
        assertTrue(manager.allowRequest("192.0.2.10", true));
    }

    @Test
    void aRejectedRequestLeavesTheBucketAsItWas() throws InterruptedException {
        // An inner class, so it needs the manager instance. It allows 2 messages per 1 second.
        SiteAlertManager.RequestRateLimiter limiter = SiteAlertManager.getInstance().new RequestRateLimiter(2, 1);
        assertTrue(limiter.sendMessage());
        Thread.sleep(500);
        assertTrue(limiter.sendMessage());
        assertFalse(limiter.sendMessage());
        Thread.sleep(700); // the first message has left the last second, the second has not
        // At 1.2 s the first message at 0 s has left the window, freeing one slot. Had the
        // rejected try at 0.5 s counted, this would fail.
        assertTrue(limiter.sendMessage());
    }
}
