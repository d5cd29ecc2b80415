/*
 * Decides at construction whether auto-registration applies. The auto-register file must exist
 * under the context directory, PermkeyProperties must hold no perm key, and the file's autoRegCode
 * must parse as an RssKey that reports itself a perm key. If any check fails, the file is deleted
 * and the feature stays disabled. On success, the key's hostname fills the server host in
 * RssScProperties when that is not set.
 */
package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import java.io.File;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import rss.sc.RssKey;

@Service
class AutoRegisterProperties {
    
    static final String AUTO_REGCODE = "autoRegCode";
    private final Logger LOG = LoggerFactory.getLogger(AutoRegisterProperties.class);
    private final RssScProperties rssScProperties;
    private final File autoRegisterFile;
    private boolean autoRegisterEnabled;
    /**
     * Always true; it is final and no code path changes it.
     */
    private final boolean trustAllSsl = true;
    /**
     * Stays null when auto-registration is ruled out before the key is built.
     */
    private RssKey rssKey;
    
    @Autowired
    AutoRegisterProperties(@Value("${contextDir}") String contextDir, 
        RssScProperties rssScProperties,
        PermkeyProperties permkeyProperties) {
        this.rssScProperties = rssScProperties;
        this.autoRegisterFile = new File(RssUtil.appendFileSeparator(contextDir) + GatekeeperConstants.AUTOREG_PROPS);        
        // Do initial verification
        autoRegisterEnabled = autoRegisterFile.exists() && permkeyProperties.getPermkey() == null;
        if (!autoRegisterEnabled) {
            deleteQuietly();
            return;
        }
        Properties properties = new Properties();
        RssUtil.loadProperties(properties, autoRegisterFile.getAbsolutePath());
        // A blank value such as "  " becomes null and is reported as "Undefined" below.
        String regCode = StringUtils.trimToNull(properties.getProperty(AUTO_REGCODE));
        // Validate that there is a valid permkey regcode specified
        rssKey = new RssKey(regCode);
        // Because of short-circuiting, getIsPermKey is consulted only when parse succeeds.
        autoRegisterEnabled = rssKey.parse() && rssKey.getIsPermKey();
        if (!autoRegisterEnabled) {
            LOG.error("Auto-registration key " + (StringUtils.isBlank(regCode) ? "Undefined" : regCode) + " is not a valid PermKey.  Ignoring this value.");
            deleteQuietly();
            return;
        }
        // If the rss key has a hostname field, and the server host is not currently defined in RssScProperties,
        // then use the hostname to populate the server host property for RssScProperties
        if (rssKey.getHostname() != null && rssScProperties.getServerHost() == null) {
            rssScProperties.setServerHost(rssKey.getHostname());
        }
    }
    
    /**
     * Removes the file, ignoring a missing file or a failed delete, and always clears the flag.
     */
    void deleteQuietly() {
        FileUtils.deleteQuietly(autoRegisterFile);
        autoRegisterEnabled = false;
    }

    boolean isAutoRegisterEnabled() {
        return autoRegisterEnabled;
    }
    
    RssKey getRssKey() {
        return rssKey;
    }
    
    public boolean getTrustAllSsl() {
        return trustAllSsl;
    }
}
