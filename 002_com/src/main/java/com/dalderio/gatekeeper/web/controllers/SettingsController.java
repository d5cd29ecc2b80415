/*
 * Exposes the gateway's runtime settings as JSON. Each setting has a GET endpoint that builds a
 * bean from ProxyProperties or RssScProperties, and a POST that writes the bean's fields back; the
 * port monitor also has a PATCH. Every setter ends by calling its matching getter, so the response
 * shows what was actually stored after any clamping or overriding rather than echoing the request.
 * The two property objects are the shared state behind all endpoints; the controller keeps no
 * state of its own.
 */
package com.dalderio.gatekeeper.web.controllers;

import com.dalderio.gatekeeper.ProxyProperties;
import com.dalderio.gatekeeper.RssScProperties;
import com.dalderio.gatekeeper.web.beans.BackupSettingsBean;
import com.dalderio.gatekeeper.web.beans.CipherBean;
import com.dalderio.gatekeeper.web.beans.DebugModeBean;
import com.dalderio.gatekeeper.web.beans.KeyRotationBean;
import com.dalderio.gatekeeper.web.beans.PortMonitorSettingsBean;
import com.dalderio.gatekeeper.web.beans.ProxyDisabledBean;
import com.dalderio.gatekeeper.web.beans.ProxySettingsBean;
import com.dalderio.gatekeeper.web.beans.TunnelingModeBean;
import com.dalderio.gatekeeper.web.beans.ViewOnlyModeBean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import rss.sc.monitor.PortMonitorConfig;

@RestController
class SettingsController {
    /**
     * Mask sent in place of a stored proxy password; a POST that sends back this exact string
     * keeps the stored password unchanged.
     */
    private static final String NOT_A_PASSWORD = "******";
    private final ProxyProperties proxyProperties;
    private final RssScProperties rssScProperties;

    @Autowired
    SettingsController(ProxyProperties proxyProperties, RssScProperties rssScProperties) {
        this.proxyProperties = proxyProperties;
        this.rssScProperties = rssScProperties;
    }

    /**
     * Bundles six setting beans under a single "settings" key; key rotation, backup and view-only
     * settings are left out and are read only through their own endpoints.
     */
    @GetMapping("/settings/all")
    Map<String, List<Object>> getAllSettings() {
        Map<String, List<Object>> allSettings = new HashMap<>();
        allSettings.put("settings", Arrays.asList(
                getPortMonitorSettings(),
                getProxySettings(),
                getProxyDisabled(),
                getCipher(),
                getTunnelingMode(),
                getDebugMode()
            ));
        return allSettings;
    }

    @GetMapping("/settings/portmonitor")
    PortMonitorSettingsBean getPortMonitorSettings() {
        return new PortMonitorSettingsBean(rssScProperties.isPortMonitorEnabled(), rssScProperties.isDynamicMonitoringEnabled(), rssScProperties.getPortMonitorIntervalMs(), rssScProperties.getPortMonitorTimeoutMs());
    }

    /**
     * Builds a new PortMonitorConfig from base and overlays only the bean fields that are
     * non-null, so a null field keeps the base value; the result is stored and then read back from
     * the properties for the reply.
     */
    private PortMonitorSettingsBean updatePortMonitorConfig(PortMonitorSettingsBean portMonitorSettingsBean, PortMonitorConfig base) {
        PortMonitorConfig.Builder builder = PortMonitorConfig.builder().from(base);

        Optional.ofNullable(portMonitorSettingsBean.isEnabled()).ifPresent(builder::portMonitorEnabled);
        Optional.ofNullable(portMonitorSettingsBean.isDynamicMonitoringEnabled()).ifPresent(builder::dynamicMonitoringEnabled);
        Optional.ofNullable(portMonitorSettingsBean.getIntervalMs()).ifPresent(builder::intervalMs);
        Optional.ofNullable(portMonitorSettingsBean.getTimeoutMs()).ifPresent(builder::timeoutMs);
        rssScProperties.setPortMonitorConfig(builder.build());

        return new PortMonitorSettingsBean(rssScProperties.isPortMonitorEnabled(), rssScProperties.isDynamicMonitoringEnabled(), rssScProperties.getPortMonitorIntervalMs(), rssScProperties.getPortMonitorTimeoutMs());
    }

    @PostMapping("/settings/portmonitor")
    PortMonitorSettingsBean setPortMonitorSettings(@RequestBody PortMonitorSettingsBean portMonitorSettingsBean) {
        // The base here is PortMonitorConfig.withMonitoringEnabled(), so a body that sets only the
        // interval resets every other field to that base's values.
        return updatePortMonitorConfig(portMonitorSettingsBean, PortMonitorConfig.withMonitoringEnabled());
    }

    @PatchMapping("/settings/portmonitor")
    PortMonitorSettingsBean updatePortMonitorSettings(@RequestBody PortMonitorSettingsBean portMonitorSettingsBean) {
        // The base here is the current config, so the same interval-only body changes just the
        // interval and leaves the other fields as they were.
        return updatePortMonitorConfig(portMonitorSettingsBean, rssScProperties.getPortMonitorConfig());
    }

    @GetMapping("/settings/proxysettings")
    ProxySettingsBean getProxySettings() {
        // A non-blank stored password is reported only as the mask, and a blank or missing one as
        // null, so the client can tell whether a password is set without seeing it.
        String password = StringUtils.isNotBlank(proxyProperties.getPassword())
                ? NOT_A_PASSWORD
                : null;
        return new ProxySettingsBean(
                proxyProperties.getUser(),
                password,
                proxyProperties.getHost(),
                proxyProperties.getPort());
    }

    @PostMapping("/settings/proxysettings")
    ProxySettingsBean setProxySettings(@RequestBody ProxySettingsBean proxySettingsBean) {
        // If the client echoes the mask back, the stored password is reused; any other value,
        // including null or an empty string, replaces it.
        String password = NOT_A_PASSWORD.equals(proxySettingsBean.getProxyPass())
                ? proxyProperties.getPassword()
                : proxySettingsBean.getProxyPass();
        proxyProperties.setProxyValues(
                proxySettingsBean.getProxyHost(),
                proxySettingsBean.getProxyPort(),
                proxySettingsBean.getProxyUser(),
                password);
        return getProxySettings();
    }

    @GetMapping("/settings/proxydisabled")
    ProxyDisabledBean getProxyDisabled() {
        // Reports disabled when the flag is set or when the proxy is not configured, so an
        // unconfigured proxy always reads as disabled.
        return new ProxyDisabledBean(rssScProperties.isProxyDisabled() || !proxyProperties.isConfigured());
    }

    @PostMapping("/settings/proxydisabled")
    ProxyDisabledBean setProxyDisabled(@RequestBody ProxyDisabledBean proxyDisabledBean) {
        boolean isDisabled = proxyDisabledBean.isProxyDisabled();
        // Without a configured proxy the stored flag is forced to false, yet the response still
        // shows disabled because getProxyDisabled also treats an unconfigured proxy as disabled.
        if (!proxyProperties.isConfigured()) {
            isDisabled = false;
        }
        rssScProperties.setProxyDisabled(isDisabled);
        return getProxyDisabled();
    }

    @GetMapping("/settings/tunnelingmode")
    TunnelingModeBean getTunnelingMode() {
        return new TunnelingModeBean(rssScProperties.getHttpTunnelMethod());
    }

    @PostMapping("/settings/tunnelingmode")
    TunnelingModeBean setTunnelingMode(@Valid @RequestBody TunnelingModeBean tunnelingModeBean) {
        rssScProperties.setHttpTunnelMethod(tunnelingModeBean.getTunnelingMode());
        return getTunnelingMode();
    }

    @GetMapping("/settings/keyrotation")
    KeyRotationBean getKeyRotation() {
        return new KeyRotationBean(
            rssScProperties.getConnectKeyLastRotated().orElse(null),
            rssScProperties.getConnectKeyRotationHours(),
            rssScProperties.isRotateKeyOnStartup(), rssScProperties.isKeyRotationDisabled());
    }

    @PostMapping("/settings/keyrotation")
    KeyRotationBean setKeyRotation(@Valid @RequestBody KeyRotationBean keyRotationBean) {
        int hours = keyRotationBean.getConnectKeyRotationHours();
        // A positive interval is raised to at least 24 hours, so 6 becomes 24 while 48 stays 48;
        // zero or a negative value is stored unchanged.
        if (hours > 0) {
            hours = Math.max(hours, 24);
        }
        rssScProperties.setConnectKeyRotationHours(hours);
        rssScProperties.setRotateKeyOnStartup(keyRotationBean.isRotateKeyOnStartup());
        return getKeyRotation();
    }

    @GetMapping("/settings/backup")
    BackupSettingsBean getBackupSettings() {
        // When pruning is reported off, the stored day count is not shown and the default is
        // displayed instead, together with the disable flag.
        int displayDays = rssScProperties.isBackupPruningEnabled()
                ? rssScProperties.getDaysToKeepBackups()
                : RssScProperties.DEFAULT_DAYS_TO_KEEP_BACKUPS;
        return new BackupSettingsBean(displayDays, !rssScProperties.isBackupPruningEnabled());
    }

    @PostMapping("/settings/backup")
    BackupSettingsBean setBackupSettings(@Valid @RequestBody BackupSettingsBean backupSettingsBean) {
        int days = backupSettingsBean.getDaysToKeepBackups();
        // Disabling the purge stores -1 in place of the submitted day count, so any days sent
        // along with the flag are discarded.
        if (backupSettingsBean.getDisableBackupPurge()) {
            days = -1;
        }
        rssScProperties.setDaysToKeepBackups(days);
        return getBackupSettings();
    }

    @GetMapping("/settings/cipher")
    CipherBean getCipher() {
        return new CipherBean(rssScProperties.getSshCipher());
    }

    @PostMapping("/settings/cipher")
    CipherBean setCipher(@Valid @RequestBody CipherBean cipherBean) {
        rssScProperties.setSshCipher(cipherBean.getCipher());
        return getCipher();
    }

    @GetMapping("/settings/debugflag")
    DebugModeBean getDebugMode() {
        return new DebugModeBean(rssScProperties.getDebugFlag());
    }

    @PostMapping("/settings/debugflag")
    DebugModeBean setDebugMode(@RequestBody DebugModeBean debugModeBean) {
        rssScProperties.setDebugFlag(debugModeBean.isDebugFlag());
        return getDebugMode();
    }

    @GetMapping("/settings/viewOnly")
    ViewOnlyModeBean getViewOnlyFlag() {
        return new ViewOnlyModeBean(rssScProperties.getViewOnlyFlag());
    }

    @PostMapping("/settings/viewOnly")
    ViewOnlyModeBean setViewOnlyMode(@RequestBody ViewOnlyModeBean viewOnlyModeBean) {
        rssScProperties.setViewOnlyFlag(viewOnlyModeBean.isViewOnlyFlag());
        return getViewOnlyFlag();
    }

}
