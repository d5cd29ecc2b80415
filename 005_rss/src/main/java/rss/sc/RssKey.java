/*
 * Parses a lowercase hex key string into a version, optional port and user-count fields, and
 * boolean flags. The constructor only normalizes the text; parse must be called before the getters
 * return anything but their defaults, and it returns false on any format error. A prefix ending
 * after the flag-driven fields is kept as the short key, and when the HTTPS-registration flag is
 * set any remaining hex is decoded as tab-separated hostname and keywords.
 */
package rss.sc;

import com.dalderio.util.RssUtil;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RssKey {
    public static final String DEFAULT_UPGRADE_KEY = "01234560af";
    private static final Logger LOG = LoggerFactory.getLogger(RssKey.class);

    private final String rssKey;
    private String versionOneRssKey;
    private String version = null;
    private int securePort = -1;
    private int serverPort = -1;
    private int userNum = 1;
    private boolean isPermKey = false;
    private boolean useHttpsRegistration = false;
    private boolean upgradeKey;
    private boolean supportsEcKeys = false;
    private String keywords;
    private String hostname;

    public RssKey(String rssKey) {
        this.rssKey = RssUtil.defaultString(rssKey).trim().toLowerCase();
    }

    public boolean parse() {
        if (rssKey == null) {
            return false;
        }
        try {
            // Accepts only keys starting with "01" or "1"; version then holds that prefix.
            if ((version = rssKey.substring(0, 1)).equals("0")) {
                if (!(version = rssKey.substring(0, 2)).equals("01")) {
                    return false;
                }
            } else if (!version.equals("1")) {
                return false;
            }

            // Characters 6 and 7 hold a hex flag byte; each of the three lowest set bits adds a
            // fixed-width hex field starting at position 8, in bit order.
            int flags = Integer.parseInt(rssKey.substring(6, 8), 16);

            // Example: flags 03 reads securePort from chars 8-11 and serverPort from chars 12-15,
            // leaving flagIndex at 16; with bit 8 clear the short key is then 18 characters long.
            int flagIndex = 8;
            if ((flags & 1) == 1) {
                securePort = Integer.parseInt(rssKey.substring(flagIndex, flagIndex + 4), 16);
                flagIndex += 4;
            }

            if ((flags & 2) == 2) {
                serverPort = Integer.parseInt(rssKey.substring(flagIndex, flagIndex + 4), 16);
                flagIndex += 4;
            }

            if ((flags & 4) == 4) {
                userNum = Integer.parseInt(rssKey.substring(flagIndex, flagIndex + 3), 16);
                flagIndex += 3;
            }

            boolean ignorePasswordModifier = (flags & 8) == 8;

            isPermKey = (flags & 16) == 16;
            upgradeKey = (flags & 32) == 32;
            useHttpsRegistration = (flags & 64) == 64;
            supportsEcKeys = (flags & 0x80) == 0x80;

            // Unless bit 8 is set, two more characters after the optional fields belong to the
            // short key.
            int shortKeyLength = ignorePasswordModifier ? flagIndex : flagIndex + 2;
            versionOneRssKey = rssKey.substring(0, shortKeyLength);
            if (useHttpsRegistration && rssKey.length() > shortKeyLength) {
                String[] v2RssKey = hex2Utf8String(rssKey.substring(shortKeyLength)).split("\t");
                if (v2RssKey.length > 1) {
                    hostname = v2RssKey[0];
                    keywords = v2RssKey[1];
                }
            }
        } catch (Throwable e) {
            // Any parse error, such as a too-short key or non-hex flags, ends here; fields set
            // before the error keep their values.
            LOG.error("Error parsing RssKey={}, {}", rssKey, e.getMessage());
            LOG.debug("", e);
            return false;
        }
        return true;
    }

    private static String hex2Utf8String(String hex) {
        int l = hex.length();
        byte[] data = new byte[l / 2];
        for (int i = 0; i < l; i += 2) {
            // Odd-length input throws when reading the missing second digit, which parse catches;
            // non-hex characters map to -1 without throwing.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    public String getVersion() {
        return version;
    }

    public int getSecurePort() {
        return securePort;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getUserNum() {
        return userNum;
    }

    public boolean getIsPermKey() {
        return isPermKey;
    }

    public boolean getUseHttpsRegistration() {
        return useHttpsRegistration;
    }

    public boolean getSupportsEcKeys() {
        return supportsEcKeys;
    }

    public boolean isUpgradeKey() {
        return upgradeKey;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getHostname() {
        return hostname;
    }

    public String getVersionOneRssKey() {
        return versionOneRssKey;
    }

    public String getRssKey() {
        return rssKey;
    }

    @Override
    public String toString() {
        // Falls back to the full normalized key until parse has set the short key.
        return versionOneRssKey == null ? rssKey : versionOneRssKey;
    }
}
