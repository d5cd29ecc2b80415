/*
 * Reads the ignore-upgrades properties file in the context directory, where each key is a version
 * and its boolean value marks whether that version is ignored.
 */
package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import java.util.Iterator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class IgnoreUpgradesProperties extends AbstractProperties {
    @Autowired
    IgnoreUpgradesProperties(@Value("${contextDir}") String contextDir) {
        super(RssUtil.appendFileSeparator(contextDir) + GatekeeperConstants.IGNORE_UPGRADES, true);
    }

    public String getIgnoredVersions() {
        // Joins the keys whose value is true with commas, in the order the configuration yields
        // them: 1.2=true, 1.3=false, 1.4=true give "1.2,1.4", and no true key gives an empty
        // string.
        Iterator<String> versions = configuration.getKeys();
        StringBuilder sb = new StringBuilder();
        String separator = "";
        while (versions.hasNext()) {
            String version = versions.next();
            if (this.isVersionIgnored(version)) {
                sb.append(separator).append(version);
                separator = ",";
            }
        }
        return sb.toString();
    }

    public boolean isVersionIgnored(String version) {
        return this.getBoolean(version);
    }
}
