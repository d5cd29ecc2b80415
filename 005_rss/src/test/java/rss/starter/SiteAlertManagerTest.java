package rss.starter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SiteAlertManagerTest {

    @Test
    void limitsKeylessRequestsPerAddress() {
        SiteAlertManager manager = SiteAlertManager.getInstance();
        for (int i = 0; i < SiteAlertManager.RATE_LIMIT_COUNT; i++) {
            assertTrue(manager.allowRequest("192.0.2.10", false), "request " + i);
        }
        assertFalse(manager.allowRequest("192.0.2.10", false));
        assertTrue(manager.getTimeRemaining() > 0 && manager.getTimeRemaining() <= SiteAlertManager.RATE_LIMIT_SECONDS * 1000L);
        assertFalse(manager.allowRequest("192.0.2.10", false));

        // another address has its own bucket, and a request with a valid key is never limited
        assertTrue(manager.allowRequest("192.0.2.11", false));
        assertTrue(manager.allowRequest("192.0.2.10", true));
    }
}
