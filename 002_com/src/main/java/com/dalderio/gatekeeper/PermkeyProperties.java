/*
 * Holds the permkey and its anytime expiry in the permkey properties file of the context
 * directory; getters read and setters write through the inherited configuration object.
 */
package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PermkeyProperties extends AbstractProperties {

    static String PERMKEY = "permkey";
    static String ANYTIME_EXPIRY = "anytimeExpiry";

    @Autowired
    PermkeyProperties(@Value("${contextDir}") String contextDir) {
        super(RssUtil.appendFileSeparator(contextDir) + GatekeeperConstants.PERMKEY_PROPS);
    }

    /**
     * A missing permkey reads as null, and a missing expiry reads as 0.
     */
    public String getPermkey() {
        return configuration.getString(PERMKEY, null);
    }

    public void setPermkey(String permkey) {
        configuration.setProperty(PERMKEY, permkey);
    }

    long getAnytimeExpiry() {
        return getLong(ANYTIME_EXPIRY, 0);
    }

    void setAnytimeExpiry(long anytimeExpiry) {
        configuration.setProperty(ANYTIME_EXPIRY, anytimeExpiry);
    }
}
