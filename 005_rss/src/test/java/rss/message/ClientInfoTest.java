package rss.message;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClientInfoTest {

    /** The client info as the server reads it from the client's INIT message. */
    private static ClientInfo received(String componentVersion, String javaRuntimeVersion, String ignored) {
        // Built the way the client's INIT message arrives, so this goes through fetchMsgInfo's
        // parsing.
        SessionMessage init = new SessionMessage("INIT");
        init.put("componentVersion", componentVersion);
        init.put("javaRuntimeVersion", javaRuntimeVersion);
        init.put("ignoredComponentVersions", ignored);
        ClientInfo info = new ClientInfo();
        info.fetchMsgInfo(init);
        return info;
    }

    @Test
    void needsUpgradeOnlyForANewerVersionThatIsNotIgnoredOrBlocked() {
        ClientInfo info = received("9.4.2", "17.0.9", "10.0.0, 10.0.1");
        // Versions compare part by part as numbers: 9.10.0 is newer than 9.4.2, though not as a
        // string.
        assertTrue(info.needsUpgrade("9.10.0"));
        assertTrue(info.needsUpgrade("10.0.2"));
        assertFalse(info.needsUpgrade("9.4.2"));
        assertFalse(info.needsUpgrade("9.3.99"));
        // Listed in the ignored versions, which are separated by ", ".
        assertFalse(info.needsUpgrade("10.0.1"));
        // An empty offered version never asks for an upgrade.
        assertFalse(info.needsUpgrade(""));

        // rolled back from 10.1.0: that version is skipped, a later one is not
        ClientInfo rolledBack = received("9.4.2-ROLLBACK-10.1.0", "17.0.9", null);
        assertFalse(rolledBack.needsUpgrade("10.1.0"));
        assertTrue(rolledBack.needsUpgrade("10.1.1"));

        // Java 7 and older can't take 200.0.0 or later; dev builds are never upgraded
        ClientInfo java7 = received("150.0.0-NO-UPGRADE-JAVA1.7.0_80", null, null);
        assertFalse(java7.needsUpgrade("200.0.0"));
        // Just below 200.0.0, so the Java 7 client may still take it.
        assertTrue(java7.needsUpgrade("199.1.0"));
        assertFalse(received("DEV-9.4.2", "17.0.9", null).needsUpgrade("99.0.0"));
    }
}
