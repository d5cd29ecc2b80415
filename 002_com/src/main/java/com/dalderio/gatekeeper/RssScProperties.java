package com.dalderio.gatekeeper;

import ch.qos.logback.classic.Level;

import org.mindrot.jbcrypt.BCrypt;
import com.dalderio.util.RssUtil;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import rss.message.RssLogin;
import rss.sc.monitor.PortMonitorConfig;

/** Properties for properties specific to RSS SLE. Common properties are in {@link ServerProperties} or
 * {@link ProxyProperties}. */
@Service
public class RssScProperties extends AbstractProperties {
    /**
     * setLogger switches the loggers of these package names between DEBUG and INFO, which covers
     * every logger beneath them.
     */
    private static final List<String> LOG_PACKAGES = Arrays.asList("rss", "com.dalderio");
    
    static final String SERVER_HOST = "serverHost";
    static final String SERVER_PORT = "serverPort";
    static final String SERVER_LPORT = "serverLPort";
    static final String CONNECT_MGR_LPORT = "sleConnectMgrLPort";
    static final String SECURE_PORT = "securePort";
    static final String LOCAL_HTTP_PORT = "localHttpPort";
    static final String POLL_INTERVAL = "pollInterval";
    static final String HTTP_TUNNEL_METHOD = "httptunnel.method";
    static final String NEW_METHOD = "new";
    static final String OLD_METHOD = "old";
    static final String CIPHER = "ssh.cipher";
    static final String DEBUG_FLAG = "debugFlag";
    static final String DEFAULT_CIPHER = "aes128-ctr";
    static final String PROXY_DISABLED = "proxyDisabled";
    static final String ROTATE_KEY_ON_STARTUP = "rotateKeyOnStartup";
    static final String KEY_ROTATION_TIMESTAMP = "connectKeyLastRotated";
    static final String KEY_ROTATION_PERIOD = "connectKeyRotationHours";
    static final String SITE_ALERT_DISABLE = "disableSiteAlerts";
    static final String DISABLE_KEY_ROTATION = "disableKeyRotation";
    static final String DAYS_TO_KEEP_BACKUPS = "daysToKeepBackups";
    static final String MIGRATE_HOST_RETRY_INTERVAL = "migrateHostRetryIntervalMinutes";
    static final String SUPPORTS_EC_KEYS = "supportsEcKeys";

    public static final int DEFAULT_DAYS_TO_KEEP_BACKUPS = 90;

    static final String PASSWORD = "password";
    static final int DEFAULT_KEY_ROTATION_HOURS = 720;
    /** Key rotation stays disabled unless the property explicitly enables it. */
    private static final boolean KEY_ROTATION_DISABLED_BY_DEFAULT = true;
    static final List<String> VALID_CIPHERS = Arrays.asList("aes128-ctr", "aes192-ctr", "aes256-ctr");

    private static final Logger LOG = LoggerFactory.getLogger(RssScProperties.class);

    private final ServerProperties serverProperties;
    private final ProxyProperties proxyProperties;
    private final String contextDir;

    @Autowired
    RssScProperties(
            ServerProperties serverProperties,
            ProxyProperties proxyProperties,
            @Value("${contextDir}") String contextDir
    ) {
        // The separator is added so that the file name lands inside contextDir and is not glued
        // onto the directory name.
        this(RssUtil.appendFileSeparator(contextDir) + GatekeeperConstants.RSSSC_PROPS, serverProperties, proxyProperties);
    }

    RssScProperties(String propertyFilePath, ServerProperties serverProperties, ProxyProperties proxyProperties) {
        super(propertyFilePath, true);
        this.serverProperties = serverProperties;
        this.proxyProperties = proxyProperties;

        // A path with no parent, such as a bare file name, fails here with a NullPointerException,
        // because getParentFile returns null for it.
        File parentFile = Objects.requireNonNull(new File(propertyFilePath).getParentFile(),
                "There is not an accessible parent directory of " + propertyFilePath);

        // The field holds the property file's absolute parent directory with a trailing separator,
        // not the injected contextDir value. The file paths built below rely on that trailing
        // separator.
        contextDir = RssUtil.appendFileSeparator(parentFile.getAbsolutePath());

        // Applies the stored debug flag to the logger levels as soon as the file is loaded.
        setLogger(getDebugFlag());

        if (!configuration.containsKey(KEY_ROTATION_TIMESTAMP)) {
            // No rotation time recorded yet: treat the current connect keys as just rotated.
            setConnectKeyLastRotated(ZonedDateTime.now());
        }
    }

    /**
     * Gets all property names in this file
     *
     * @return gets iterator of strings
     */
    Iterator<String> getPropertyNames() {
        return configuration.getKeys();
    }

    /**
     * Gets property
     *
     * @param key the property name
     * @return the property value
     */
    @Deprecated
    String getProperty(String key) {
        return configuration.getString(key);
    }

    public boolean isProxyDisabled() {
        return getBoolean(PROXY_DISABLED);
    }

    public void setProxyDisabled(boolean proxyDisabled) {
        configuration.setProperty(PROXY_DISABLED, proxyDisabled);
    }

    /** Get rss server host */
    public String getServerHost() {
        return configuration.getString(SERVER_HOST);
    }

    /** Set rss server host */
    void setServerHost(String serverHost) {
        configuration.setProperty(SERVER_HOST, serverHost);
    }

    /** Get the server port, converting a legacy host:port value and storing the port if needed */
    int getServerPort() {
        // A stored value that does not read as a positive port is treated as a legacy host:port
        // string. The parsed port, or the default when none is found, is written back, so later
        // reads take the plain path.
        String serverPortString = configuration.getString(SERVER_PORT, String.valueOf(RssLogin.SERVER_PORT));
        int serverPort = RssUtil.str2int(serverPortString);
        if (serverPort <= 0) {
            RssUtil.HostPort convertedPort = RssUtil.parseHostPort(serverPortString);
            LOG.info("Converting legacy {}={} value to {}", SERVER_PORT, serverPortString, convertedPort.port);
            serverPort = convertedPort.port > 0 ? convertedPort.port : RssLogin.SERVER_PORT;
            configuration.setProperty(SERVER_PORT, serverPort);
        }
        return serverPort;
    }

    /** Set the server port */
    void setServerPort(int serverPort) {
        configuration.setProperty(SERVER_PORT, serverPort);
    }

    /** Get the server loopback port */
    int getServerLPort() {
        return getInt(SERVER_LPORT, 7895);
    }

    /** Set the connect manager loopback port */
    void setConnectManagerLPort(int connectManagerLPort) {
        configuration.setProperty(CONNECT_MGR_LPORT, connectManagerLPort);
    }

    /** Get the connect manager loopback port */
    int getConnectManagerLPort() {
        return getInt(CONNECT_MGR_LPORT, RssLogin.CONNECTMGR_PORT);
    }

    /** Get the secure ssh port. This is SSH but not "HTTP tunneled" */
    int getSecurePort() {
        return getInt(SECURE_PORT, RssLogin.SECURE_PORT);
    }

    /** Set the secure ssh port. This is SSH but not "HTTP tunneled" */
    void setSecurePort(int securePort) {
        configuration.setProperty(SECURE_PORT, securePort);
    }

    int getLocalHttpPort() {
        return getInt(LOCAL_HTTP_PORT, RssLogin.HTTP_PORT);
    }

    void setLocalHttpPort(int localHttpPort) {
        configuration.setProperty(LOCAL_HTTP_PORT, localHttpPort);
    }

    /** Get the polling interval */
    int getPollInterval() {
        // When unset, the default depends on the server role: 20 for a gateway and 2 otherwise.
        return getInt(POLL_INTERVAL, getDefaultPollInterval());
    }

    /** Set the polling interval */
    void setPollInterval(int pollInterval) {
        configuration.setProperty(POLL_INTERVAL, pollInterval);
    }

    /** Get the HTTP tunneling method. Should be either "new" or "old". */
    public String getHttpTunnelMethod() {
        // The stored string is returned as it is, with no check against NEW_METHOD or OLD_METHOD.
        return configuration.getString(HTTP_TUNNEL_METHOD, "new");
    }

    /**
     * Set Http Tunnel method
     *
     * @param httpTunnelMethod either "new" or "old"
     */
    public void setHttpTunnelMethod(String httpTunnelMethod) {
        configuration.setProperty(HTTP_TUNNEL_METHOD, httpTunnelMethod);
    }

    public String getSshCipher() {
        String cipher = configuration.getString(CIPHER, DEFAULT_CIPHER);
        // A stored value outside VALID_CIPHERS also falls back to the default on read, so a
        // hand-edited file can only yield one of the listed ciphers.
        return VALID_CIPHERS.contains(cipher) ? cipher : DEFAULT_CIPHER;
    }

    /**
     * Set the ssh cipher algorithm
     *
     * @param sshCipher the algorithm name
     */
    public void setSshCipher(String sshCipher) {
        // A null or unlisted name is replaced by the default with a warning, not rejected.
        if (!VALID_CIPHERS.contains(sshCipher)) {
            LOG.warn("Invalid sshCipher: {}, falling back on default: {}", sshCipher, DEFAULT_CIPHER);
            sshCipher = DEFAULT_CIPHER;
        }
        configuration.setProperty(CIPHER, sshCipher);
    }

    public boolean isRotateKeyOnStartup() {
        return getBoolean(ROTATE_KEY_ON_STARTUP);
    }

    public void setRotateKeyOnStartup(boolean rotateKeyOnStartup) {
        configuration.setProperty(ROTATE_KEY_ON_STARTUP, rotateKeyOnStartup);
    }

    public int getConnectKeyRotationHours() {
        return getInt(KEY_ROTATION_PERIOD, DEFAULT_KEY_ROTATION_HOURS); // Default to 30 days
    }

    public void setConnectKeyRotationHours(int rotationHours) {
        configuration.setProperty(KEY_ROTATION_PERIOD, rotationHours);
    }

    public Optional<ZonedDateTime> getConnectKeyLastRotated() {
        // A missing value reads as -1, and any value of zero or below counts as never rotated.
        long rotationTimestamp = getLong(KEY_ROTATION_TIMESTAMP, -1);
        if (rotationTimestamp > 0) {
            // The value is stored in epoch seconds and is interpreted in the system default zone.
            return Optional.of(Instant.ofEpochSecond(rotationTimestamp).atZone(ZoneId.systemDefault()));
        }
        return Optional.empty();
    }

    public void setConnectKeyLastRotated(ZonedDateTime date) {
        // Only whole epoch seconds are kept. The sub-second part and the zone of the argument are
        // dropped.
        configuration.setProperty(KEY_ROTATION_TIMESTAMP, date.toInstant().getEpochSecond());
    }

    /**
     * Hash the given password and store the hash
     * @param password the password to store
     */
    public void setPassword(String password) {
        // Cost 12 with a fresh salt on every call, so storing the same password twice gives two
        // different hashes. A null password stores null in place of a hash.
        String salt = BCrypt.gensalt(12);
        configuration.setProperty(PASSWORD, password == null ? null : BCrypt.hashpw(password, salt));
    }
    
    public boolean checkPassword(String password) {
        String passwordHash = configuration.getString(PASSWORD, "");
        return StringUtils.isBlank(passwordHash) || BCrypt.checkpw(password, passwordHash);
    }

    /**
     * Get whether debug messages should be included in logs
     */
    public boolean getDebugFlag() {
        return getBoolean(DEBUG_FLAG);
    }

    /**
     * Set whether debug messages should be included in logs
     *
     * @param debugFlag if true debug messages should be included
     */
    public void setDebugFlag(boolean debugFlag) {
        configuration.setProperty(DEBUG_FLAG, debugFlag);
        // The logger levels change immediately, not only at the next start.
        setLogger(debugFlag);
    }

    /**
     * View only is marked by a marker file in the SLinkSW directory
     *
     * @return whether this is a view only GK
     */     
     public boolean getViewOnlyFlag() {
        // The flag is the existence of <contextDir>SLinkSW/view_only, not a property in this file.
        File viewOnlyMarkerFile = new File(contextDir + "SLinkSW" + File.separator + "view_only");
        return viewOnlyMarkerFile.exists();
    }
    
    /**
     * Set to true to make view only
     *
     * @param viewOnlyFlag set to true to make view only
     */
    public void setViewOnlyFlag(boolean viewOnlyFlag) {
        File viewOnlyMarkerFile = new File(contextDir + "SLinkSW" + File.separator + "view_only");
       
        // The file system is only touched when the requested state differs from the current one.
        // Failures are logged and not rethrown.
        if(viewOnlyFlag && !getViewOnlyFlag()) {
            try {
                // Creates the SLinkSW directory first when it does not exist yet.
                viewOnlyMarkerFile.getParentFile().mkdirs();
                viewOnlyMarkerFile.createNewFile();
            } catch(Exception e) {
                LOG.error("Could not create view only marker file");
            }
        }
        else if(!viewOnlyFlag && getViewOnlyFlag()) {
            try {
                viewOnlyMarkerFile.delete();
            } catch(Exception e) {
                LOG.error("Could not delete view only marker file");
            }
        }
    }

    /**
     * Set port monitor configuration values
     * @param portMonitorConfig for the local SC
     */
    public void setPortMonitorConfig(PortMonitorConfig portMonitorConfig) {
        // The four values are written one at a time through the individual setters.
        setPortMonitorEnabled(portMonitorConfig.isPortMonitorEnabled());
        setDynamicMonitoringEnabled(portMonitorConfig.isDynamicMonitoringEnabled());
        setPortMonitorIntervalMs(portMonitorConfig.getIntervalMs());
        setPortMonitorTimeoutMs(portMonitorConfig.getTimeoutMs());
    }

    public PortMonitorConfig getPortMonitorConfig() {
        // Built from toProperties, so values that are not set come back as their defaults.
        return PortMonitorConfig.from(toProperties());
    }

    public boolean isPortMonitorEnabled() {
        // Defaults: monitoring enabled, dynamic monitoring off, interval 180000 ms (3 minutes),
        // timeout 3000 ms (3 seconds).
        return configuration.getBoolean("portMonitor.enabled", true);
    }

    public void setPortMonitorEnabled(boolean enabled) {
        configuration.setProperty("portMonitor.enabled", enabled);
    }

    public boolean isDynamicMonitoringEnabled() {
        return configuration.getBoolean("portMonitor.dynamicMonitoringEnabled", false);
    }

    public void setDynamicMonitoringEnabled(boolean enabled) {
        configuration.setProperty("portMonitor.dynamicMonitoringEnabled", enabled);
    }

    public int getPortMonitorIntervalMs() {
        return getInt("portMonitor.intervalMs", 180000);
    }

    public void setPortMonitorIntervalMs(int intervalMs) {
        configuration.setProperty("portMonitor.intervalMs", intervalMs);
    }

    public int getPortMonitorTimeoutMs() {
        return getInt("portMonitor.timeoutMs", 3000);
    }

    public void setPortMonitorTimeoutMs(int timeoutMs) {
        configuration.setProperty("portMonitor.timeoutMs", timeoutMs);
    }

    /** Sets our logging level to debug when the flag is true*/
    private void setLogger(boolean debugFlag) {
        LOG.info("Debug flag set to {}", debugFlag);
        LOG_PACKAGES.forEach(logPackage -> {
            // The cast assumes SLF4J is bound to Logback. Any other binding throws
            // ClassCastException here.
            ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(logPackage);
            logger.setLevel(debugFlag ? Level.DEBUG : Level.INFO);
        });
    }

    /** Sets the server loopback port */
    void setServerLport(int serverLport) {
        configuration.setProperty(SERVER_LPORT, serverLport);
    }

    /**
     * Converts properties to a Java Properties object. Used for parts of the system that expect properties in
     * the old LegacyGkProperties format.
     * 
     * @return java.util.Properties object
     */
    Properties toProperties() {
        Properties props = new Properties();
        // The host is left out when unset, because Properties rejects null values.
        if (getServerHost() != null) {
            props.setProperty(SERVER_HOST, getServerHost());
        }
        // getServerPort can rewrite a legacy host:port value as a side effect of this call.
        props.setProperty(SERVER_PORT, String.valueOf(getServerPort()));
        props.setProperty(SECURE_PORT, String.valueOf(getSecurePort()));
        props.setProperty(CIPHER, getSshCipher());
        // All file paths sit directly under contextDir, which already ends with a separator.
        props.setProperty("siteCodeFile", contextDir + "sitecode");
        // The proxyFile key is present only when a proxy is configured and not disabled.
        if (isProxyConfiguredAndNotDisabled()) {
            props.setProperty("proxyFile", contextDir + "proxy.properties");
        }
        props.setProperty("knownHostsFile", contextDir + ".khf");
        props.setProperty("keyFile.regUser", contextDir + ".rk");
        props.setProperty("keyFile.connectUser", contextDir + ".ck");
        props.setProperty(DEBUG_FLAG, String.valueOf(getDebugFlag()));
        
        // Getter values are used, so the consumer sees the defaults for keys that are not stored.
        props.setProperty(CONNECT_MGR_LPORT, String.valueOf(getConnectManagerLPort()));
        props.setProperty(SERVER_LPORT, String.valueOf(getServerLPort()));

        props.setProperty(MIGRATE_HOST_RETRY_INTERVAL, String.valueOf(getMigrateHostRetryInterval()));

        // Port monitor properties
        props.setProperty("portMonitor.enabled", String.valueOf(isPortMonitorEnabled()));
        props.setProperty("portMonitor.dynamicMonitoringEnabled", String.valueOf(isDynamicMonitoringEnabled()));
        props.setProperty("portMonitor.intervalMs", String.valueOf(getPortMonitorIntervalMs()));
        props.setProperty("portMonitor.timeoutMs", String.valueOf(getPortMonitorTimeoutMs()));

        return props;
    }

    /**
     * Checks whether proxy properties have been configured AND disable flag is false.
     */
    public boolean isProxyConfiguredAndNotDisabled() {
        return !isProxyDisabled() && proxyProperties.isConfigured();
    }

    /** When this is true, we should not send site alerts for gatekeeper events such as connection, login success/failure */
    public boolean isSiteAlertsDisabled() {
        return getBoolean(SITE_ALERT_DISABLE);
    }

    public boolean isKeyRotationDisabled() {
        try {
            // An unset property leaves key rotation disabled
            return configuration.getBoolean(DISABLE_KEY_ROTATION, KEY_ROTATION_DISABLED_BY_DEFAULT);
        } catch (RuntimeException e) {
            // A value that can't be read as a boolean also leaves key rotation disabled
            return true;
        }
    }

    public boolean isBackupPruningEnabled() {
        // -1 means pruning is off. Zero or more means backups are pruned after that many days.
        return getDaysToKeepBackups() > -1;
    }

    public int getDaysToKeepBackups() {
        // Anything below -1 is clamped to -1, e.g. -5 becomes -1, so every negative value disables
        // pruning. The default is 90 days.
        return Math.max(getInt(DAYS_TO_KEEP_BACKUPS, DEFAULT_DAYS_TO_KEEP_BACKUPS), -1);
    }

    public void setDaysToKeepBackups(int daysToKeepBackups) {
        // The same clamp is applied on write, so values below -1 are never stored.
        configuration.setProperty(DAYS_TO_KEEP_BACKUPS, Math.max(daysToKeepBackups, -1));
    }
    
    private int getDefaultPollInterval() {
        return serverProperties.isGateway() ? 20 : 2;
    }

    /**
     * Checks if the SLE provisioned server host is valid
     */
    public boolean isValidHostnameSet() {
        return RssUtil.isValidHost(getServerHost());
    }

    public int getMigrateHostRetryInterval() {
        return getInt(MIGRATE_HOST_RETRY_INTERVAL, 1440); // 24 hours if not set 
    }

    public void setSupportsEcKeys(boolean supportsEcKeys) {
        configuration.setProperty(SUPPORTS_EC_KEYS, supportsEcKeys);
    }

    public boolean getSupportsEcKeys() {
        // An unset value counts as false.
        return configuration.getBoolean(SUPPORTS_EC_KEYS, false);
    }
}
