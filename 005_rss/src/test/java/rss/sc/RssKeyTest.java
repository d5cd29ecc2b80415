package rss.sc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class RssKeyTest {

    /**
     * Two lowercase hex digits per UTF-8 byte, so "ab" becomes "6162".
     */
    private static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    void parsesFlagsPortsPermKeyAndV2HostnameAndKeywords() {
        // flags 0x53: secure port, server port, perm key, https registration; then the password modifier "ab"
        RssKey key = new RssKey(" 12345653" + "0016" + "1ED2" + "ab" + hex("gk.example.test\tsite,lab") + " ");
        assertTrue(key.parse());
        assertEquals("1", key.getVersion());
        assertEquals(22, key.getSecurePort());
        assertEquals(7890, key.getServerPort());
        assertTrue(key.getIsPermKey());
        assertTrue(key.getUseHttpsRegistration());
        assertFalse(key.isUpgradeKey());
        // The key without its hex hostname part, in lowercase, so "1ED2" comes back as "1ed2".
        assertEquals("1234565300161ed2ab", key.getVersionOneRssKey());
        assertEquals("gk.example.test", key.getHostname());
        assertEquals("site,lab", key.getKeywords());

        // user number and no password modifier (flag 8); a v1 key has no hostname
        RssKey v1 = new RssKey("0123450c" + "007");
        assertTrue(v1.parse());
        assertEquals("01", v1.getVersion());
        assertEquals(7, v1.getUserNum());
        // No secure port was given, so the value is -1.
        assertEquals(-1, v1.getSecurePort());
        assertEquals("0123450c007", v1.getVersionOneRssKey());
        assertNull(v1.getHostname());
    }

    @Test
    void rejectsMalformedKeys() {
        assertFalse(new RssKey("2123456700").parse());
        assertFalse(new RssKey("00123456").parse());
        // Too short to hold the key's fixed start.
        assertFalse(new RssKey("1234").parse());
        // Not hexadecimal.
        assertFalse(new RssKey("123456zz").parse());
        // A null key is rejected by returning false, without throwing.
        assertFalse(new RssKey(null).parse());
    }
}
