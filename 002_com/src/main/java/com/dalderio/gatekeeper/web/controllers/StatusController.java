/*
 * Assembles the /status snapshot from the gatekeeper's connection state, the configured server
 * host, version data, failed components, monitor statistics and the permkey, building a fresh
 * StatusBean on each call. Component versions and failures are copied from their sources into new
 * String-to-String maps, with listed component names left out.
 */
package com.dalderio.gatekeeper.web.controllers;

import com.dalderio.gatekeeper.FailedComponentService;
import com.dalderio.gatekeeper.Gatekeeper;
import com.dalderio.gatekeeper.PermkeyProperties;
import com.dalderio.gatekeeper.RssScProperties;
import com.dalderio.gatekeeper.VersionUtils;
import com.dalderio.gatekeeper.web.annotations.NoTokenValidation;
import com.dalderio.gatekeeper.web.beans.StatusBean;
import com.dalderio.gatekeeper.web.service.MonitorService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
class StatusController {
    /**
     * Component entries whose key matches this name are dropped from the reported versions.
     */
    private static final Set<String> HIDDEN_COMPONENT_NAMES = Collections.singleton("Restart.bat");

    private final Gatekeeper gatekeeper;
    private final RssScProperties rssScProperties;
    private final MonitorService monitorService;
    private final VersionUtils versionUtils;
    private final FailedComponentService failedComponentService;
    private final PermkeyProperties permkeyProperties;

    @Autowired
    StatusController(Gatekeeper gatekeeper, RssScProperties rssScProperties,
                     MonitorService monitorService, VersionUtils versionUtils,
                     FailedComponentService failedComponentService,
                     PermkeyProperties permkeyProperties) {
        this.gatekeeper = gatekeeper;
        this.rssScProperties = rssScProperties;
        this.monitorService = monitorService;
        this.versionUtils = versionUtils;
        this.failedComponentService = failedComponentService;
        this.permkeyProperties = permkeyProperties;
    }

    @NoTokenValidation
    @GetMapping("/status")
    StatusBean getStatus() {
        // Connected is reported true when either the direct connection or the poll connection is
        // up.
        return new StatusBean(
                gatekeeper.getIsGateway(), rssScProperties.getServerHost(),
                versionUtils.getGatekeeperVersion(),
                gatekeeper.isConnected() || gatekeeper.isPollConnected(), gatekeeper.isRunning(),
                gatekeeper.isRegistered(), gatekeeper.getAnytimeEnabled(),
                componentVersionPropertyMap(), failedComponentsPropertyMap(),
                monitorService.getCurrentStatistics(),
                permkeyProperties.getPermkey());
    }

    /**
     * Keys and values are turned into strings with String.valueOf; if two keys give the same
     * string, the later entry replaces the earlier, so collecting never throws on duplicates.
     */
    private Map<String, String> componentVersionPropertyMap() {
        return versionUtils.getComponentVersions().entrySet().stream()
            .filter(e -> !HIDDEN_COMPONENT_NAMES.contains(String.valueOf(e.getKey())))
            .collect(Collectors.toMap(
                    e -> (String.valueOf(e.getKey())),
                    e -> (String.valueOf(e.getValue())),
                    (a, b) -> b, HashMap::new
            ));
    }

    /**
     * Copies each failure entry into a new map, turning keys and values into plain strings; an
     * empty Properties gives an empty map.
     */
    private Map<String, String> failedComponentsPropertyMap() {
        Properties failures = failedComponentService.getFailedComponents();
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<Object, Object> entry : failures.entrySet()) {
            result.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        return result;
    }
}
