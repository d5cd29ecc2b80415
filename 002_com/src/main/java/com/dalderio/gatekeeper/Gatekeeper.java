/*
 * A Spring service that registers this component with a remote server, keeps its permanent key and
 * "anytime access" expiry, and runs the connection that results. A gatekeeper runs a single RssSc
 * on an "SC Thread". A gateway runs an SleConnectionManager, and each application directory under
 * apps gets its own RssSc through that manager's local port. The constructor checks the context
 * directory, and init then loads the stored key and starts either a connect test or a connection.
 * A maintenance thread then polls for status, audit messages, auto-registration, key rotation,
 * reconnects and upgrades. The instance monitor guards rssSc and the connection fields,
 * registrationLock serializes registrations, and the audit backlog is guarded by the queue's own
 * monitor.
 */
package com.dalderio.gatekeeper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalderio.gatekeeper.web.beans.ErrorResponse;
import com.dalderio.gatekeeper.web.beans.RegisterRequest;
import com.dalderio.gatekeeper.web.beans.RegisterResponse;
import com.dalderio.util.RssUtil;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import rss.message.RssLogin;
import rss.message.SessionMessage;
import rss.sc.RssKey;
import rss.sc.RssSc;
import rss.sc.ServiceListener;
import rss.scbase.RssScBase;
import rss.scbase.ScStatus;
import rss.starter.SleConnectionManager;
import rss.starter.SleConnectionManagerCallbacks;

/**
 * Passes itself to every RssSc created in runSc through setServiceListener, and hands an
 * SleCommandHandler to each SleConnectionManager so the manager can call back into this class.
 */
@Service
public class Gatekeeper implements ServiceListener, ScStatusProvider, IGatekeeper {

    private static final Logger LOG = LoggerFactory.getLogger(Gatekeeper.class);
    /**
     * Pause in milliseconds taken before unregistering when the server asks for it, in both
     * svcUnregister and SleCommandHandler.unregister.
     */
    private static final int SERVER_DISCONNECT_SLEEP_MS = 5000;

    /**
     * Audit messages waiting to go to the server. The head is removed only after a successful
     * send, so order is kept and a message that fails blocks the later ones until the next
     * attempt. Access is synchronized on the queue itself, not on the Gatekeeper.
     */
    private final Queue<String> syslogMessagesBacklog = new ArrayDeque<>();
    /**
     * The running gatekeeper connection. runSc assigns it on the SC thread and clears it when
     * RssSc.run returns, so being non-null is what isRunning reports.
     */
    private RssSc rssSc = null;
    /**
     * Held by v1RegistrationStepTwo and attemptAutoRegistration so that two registrations never
     * drive startProcess and completeRegistration at the same time.
     */
    private final Object registrationLock = new Object();

    /**
     * Always ends with a file separator (appended in the constructor), so every path below is
     * built by plain concatenation.
     */
    private final String contextDir; // Gives the software Location
    /**
     * Epoch milliseconds: -1 means anytime access is off, 0 means on with no expiry, and a
     * positive value is the deadline after which access lapses.
     */
    private final AtomicLong anytimeExpiry = new AtomicLong(0L);
    /**
     * Set to -1 when startProcess launches a connection and to -3 on unregistering. Otherwise it
     * is replaced by the login status when runSc finishes. Registration code treats 0 as success
     * and -3 or -4 as a rejected key.
     */
    private final AtomicInteger connectStatus = new AtomicInteger(0);

    private final ConnectTest connectTest;
    private final CustomerProperties customerProperties;
    private final RssScProperties rssScProperties;
    private final PermkeyProperties permkeyProperties;
    private final ServerProperties serverProperties;
    private final AutoRegisterProperties autoRegisterProperties;
    private final IgnoreUpgradesProperties ignoreUpgradesProperties;
    private final DownloadThrottler downloadThrottler;
    private final SecureLinkHttpService secureLinkHttpService;
    private final VersionUtils versionUtils;

    private SleConnectionManager sleConnectionManager = null;
    private List<Application> applicationList = null;
    /**
     * Set during shutdown and reconnect so that the end of the connection neither disables anytime
     * access nor triggers an upgrade. startProcess clears it again.
     */
    private volatile boolean prepareShutdown = false;
    /**
     * Covers the gap between startProcess returning and the SC thread publishing rssSc, so a
     * second startProcess in that window does not launch another thread.
     */
    private volatile boolean scStarting = false;

    /**
     * Null means unregistered. It is loaded from permkeyProperties in init, set by
     * completeRegistration or v1RegistrationStepOne, and cleared by unregisterGatekeeper.
     */
    private String permKey = null;

    /**
     * Read by v1RegistrationStepTwo: a value above -1 selects the failure message that includes
     * the port.
     */
    private int actualSecurePortUsedDuringConnect;
    /**
     * Set by a server upgrade command. It lets getUpgradeConnectionMethod use an rssSc that is
     * only waiting in the polling queue, and it is cleared once the upgrade is queued or downloads
     * fail too often.
     */
    private boolean upgradeCommandReceived;
    /**
     * True while downloaded upgrades wait to be applied, or from startup if the doUpgrade file
     * already exists. While true, tryToUpgrade downloads nothing and only tries applyUpdate.
     */
    private boolean restartWithUpdate = false;
    /**
     * Forces the next connection start to generate a new connect key. applyRotateProperties clears
     * it once the key is produced.
     */
    private boolean rotateKeyCommandReceived;
    /**
     * Computed in startProcess and read by the SC thread in runSc. It decides whether the
     * connection requests properties and whether the login's gateway flag is saved.
     */
    private boolean isRegistering = false;
    private final MaintenanceTask maintTask = new MaintenanceTask();
    /**
     * Failure count, as returned by the download throttler, at which downloadFailure gives up on
     * the upgrade command.
     */
    private static final int MAX_DOWNLOAD_ATTEMPTS = 3;

    protected Downloader downloader;
    private final ScStatusMonitor scStatusMonitor;

    /**
     * Key type from the last v2 registration in this process. It is passed to every RssSc created
     * afterwards and stays null until such a registration happens.
     */
    private String keyType = null;

    private final ApplicationCallbacksHelper applicationCallbacksHelper = new ApplicationCallbacksHelper();

    @Autowired
    public Gatekeeper(@Value("${contextDir}") String contextDir,
                      ConnectTest connectTest,
                      CustomerProperties customerProperties,
                      RssScProperties rssScProperties,
                      PermkeyProperties permkeyProperties,
                      ServerProperties serverProperties,
                      AutoRegisterProperties autoRegisterProperties,
                      IgnoreUpgradesProperties ignoreUpgradesProperties,
                      DownloadThrottler downloadThrottler,
                      SecureLinkHttpService secureLinkHttpService,
                      VersionUtils versionUtils,
                      ScStatusMonitor scStatusMonitor) {
        this.connectTest = connectTest;
        this.customerProperties = customerProperties;
        this.rssScProperties = rssScProperties;
        this.permkeyProperties = permkeyProperties;
        this.serverProperties = serverProperties;
        this.autoRegisterProperties = autoRegisterProperties;
        this.ignoreUpgradesProperties = ignoreUpgradesProperties;
        this.downloadThrottler = downloadThrottler;
        this.secureLinkHttpService = secureLinkHttpService;
        this.versionUtils = versionUtils;
        this.scStatusMonitor = scStatusMonitor;

        // Fails bean creation with GatekeeperException("noContextDir") when the path is missing or
        // is a plain file, before any file below can be read.
        File cDir = new File(contextDir);
        if (!cDir.exists() || !cDir.isDirectory()) {
            throw new GatekeeperException("noContextDir", Collections.singletonList(contextDir));
        }
        this.contextDir = RssUtil.appendFileSeparator(contextDir);
    }

    @PostConstruct
    public void init() {
        LOG.info("Starting Gatekeeper initialization");
        // Both values must be loaded before the anytime and registration checks below, since those
        // checks branch on them.
        anytimeExpiry.set(permkeyProperties.getAnytimeExpiry());
        permKey = permkeyProperties.getPermkey();
        // An existing doUpgrade indicator means an upgrade is already queued, so tryToUpgrade must
        // not download it again.
        restartWithUpdate = new File(contextDir + "upgrade" + File.separator + "doUpgrade").isFile();
        // Startup rotation only makes sense for a registered component. Setting the flag here
        // makes the connection started below (through applyRotateProperties) generate a new key.
        if (rssScProperties.isRotateKeyOnStartup() && isRegistered()) {
            LOG.info("Attempting to rotate the connection key on Gatekeeper startup.");
            rotateKeyCommandReceived = true;
        }

        // Look for the server known hosts file
        File khf = new File(contextDir + ".khf");
        // An empty known-hosts file is removed so that the exists check below reports it as
        // missing.
        if (khf.length() == 0) {
            FileUtils.deleteQuietly(khf);
        }
        if (!khf.exists()) {
            LOG.error("Missing required server host key file; attempting to reacquire on connect.  The Gatekeeper may need to be re-registered.");
        }

        // Any value of 0 or more tries to start a polling connection. enableAnytimeAccess still
        // requires a permanent key, no manager and no gateway role, and it resets an already
        // passed deadline to -1.
        if (anytimeExpiry.get() >= 0) {
            enableAnytimeAccess();
        } else {
            LOG.info("Anytime access is not enabled.");
        }

        // Unregistered: debug logging is forced on, the v1 key file is checked, the server host is
        // taken from the auto-registration key if one is set, and a connect test runs in the
        // background for the maintenance thread to read.
        if (permKey == null) {
            if (!getDebugFlag()) {
                setDebugFlag(true);
            }

            File rkf = new File(contextDir + ".rk");
            if (!rkf.exists()) {
                LOG.warn("Missing required registration key file, can't connect via V1 registration.");
            }
            setServerHostFromAutoRegistrationKey();

            LOG.info("Starting Connectivity Test for Pre-Registration.");
            runConnectTest();
        } else if (getIsGateway()) {
            //
            // CONNECTION MANAGER PROCESS
            //
            startSleConnectionManager(permKey, false);
        }

        // Created before the maintenance thread starts, because that thread's tryToUpgrade path
        // downloads through it.
        downloader = new Downloader(serverProperties.getLocalAutoUpgradePort());

        maintTask.start();
    }

    public void unregisterGatekeeper(String auditMessage) {
        // The audit message is queued while the permanent key still exists, because
        // sendAuditMessages only sends for a registered component and includes permKey in the
        // message.
        sendAuditMessage(auditMessage);
        unregisterGatekeeper();
    }

    /**
     * permKey is cleared first. As a result, disableAnytimeAccess's writePermKeyProperties returns
     * false and does not save the -1 expiry, and the stored key is removed afterwards through
     * setPermkey(null). The key, known-hosts and sitecode files are deleted, failures are only
     * logged, any gateway manager is stopped, and the status monitor is reset.
     */
    private void unregisterGatekeeper() {
        LOG.info("Unregistering Gatekeeper with permkey: {}", permKey);
        permKey = null;
        connectStatus.set(-3);
        disableAnytimeAccess();
        rssSc = null;
        Stream.of("sitecode",
                ".ck",
                ".khf")
                .map(f -> new File(contextDir + f))
                .filter(File::exists)
                .forEach(f -> {
                    if (!FileUtils.deleteQuietly(f)) {
                        LOG.error("Unable to delete {} file after resetting permKey", f);
                    } else {
                        LOG.debug("Deleted {} file", f);
                    }
                });
        permkeyProperties.setPermkey(null);
        if (sleConnectionManager != null) {
            sleConnectionManager.stop();
            sleConnectionManager = null;
        }
        scStatusMonitor.resetStatus();
    }

    private void disableAnytimeAccess() {
        disableAnytimeAccess(Optional.empty());
    }

    /**
     * Synchronized, so it cannot interleave with startProcess or runSc's end-of-connection block.
     * Polling is switched off before stopSc so that a connection in anytime poll mode does not
     * request a new session while it shuts down.
     */
    public synchronized void disableAnytimeAccess(Optional<String> auditMessage) {
        LOG.info("Disabling anytimeAccess.  Old value: {}", anytimeExpiry);
        auditMessage.ifPresent(this::sendAuditMessage);
        anytimeExpiry.set(-1L);
        writePermKeyProperties();

        //
        // If an RssSC process is running we need to set Poll Connect Request
        // to false and shutdown the connection
        if (rssSc != null) {
            LOG.debug("rssSc was running, calling .setPollConnectRequest( false )");
            rssSc.setPollConnectRequest(false);
            stopSc();
        } else {
            LOG.debug("rssSc was not running");
        }

    }

    /**
     * Starts a connection only for a registered gatekeeper with no manager and an expiry that is 0
     * or still in the future. If startProcess returns false because a connection is already
     * running, only that connection's remaining seconds are updated. Otherwise a past deadline is
     * reset to -1 in memory.
     */
    private void enableAnytimeAccess() {
        if (permKey != null && sleConnectionManager == null && !getIsGateway() &&
                (anytimeExpiry.get() == 0L || anytimeExpiry.get() > System.currentTimeMillis())) {

            LOG.info("Calling startProcess: Anytime expiration set to {}", anytimeExpiry);

            if (!startProcess(permKey)) {
                synchronized (this) {
                    if (rssSc != null) {
                        // Rounded to the nearest second. For example, a deadline 89,600 ms away
                        // gives (89,600 + 500) / 1000 = 90 seconds, and 0 means no expiry.
                        rssSc.setExpirySeconds(anytimeExpiry.get() > 0 ? (int) ((anytimeExpiry.get() - System.currentTimeMillis() + 500) / 1000) : 0);
                    }
                }
            }
            LOG.info("Anytime access enabled, {}",
                    anytimeExpiry.get() > 0 ? "expires at: " + new Date(anytimeExpiry.get()) : "no expiration.");

        } else {
            if (permKey == null) {
                LOG.info("No permanent key saved for Anytime Access.");
            }
            LOG.info("Anytime Access time: {}", anytimeExpiry);
            if (anytimeExpiry.get() > 0 && anytimeExpiry.get() < (System.currentTimeMillis())) {

                anytimeExpiry.set(-1L);
                LOG.info("Anytime Access has expired.");
            }
        }

    }

    // **************************************************
    // IGatekeeper Methods
    // **************************************************

    @Override
    public String getPermKey() {
        return permKey;
    }

    @Override
    public synchronized boolean startProcess(String rssKey) {
        //
        // Connection Process - Now that we have a Reg Key We Can Finally Try to Logon
        // or Register
        //

        prepareShutdown = false;

        if (rssKey == null) {
            LOG.warn("rssKey is null, cannot start the server connection. Check the server SSH configuration and/or restart this Gatekeeper/Gateway.");
            return false;
        } else if (isRunning() || scStarting) {
            return false;
        }

        Properties propSc = rssScProperties.toProperties();
        propSc.setProperty("rssKey", rssKey);
        propSc.setProperty("ignoredComponentVersions", ignoreUpgradesProperties.getIgnoredVersions());

        // With a gateway manager that exposes a local port, the connection goes through the
        // manager at the loopback address instead of to the server directly.
        if (sleConnectionManager != null && sleConnectionManager.getLocalHttpPort() > 0) {
            propSc.setProperty("serverHost", "127.0.0.1");
            propSc.setProperty("securePort", String.valueOf(sleConnectionManager.getLocalHttpPort()));
            propSc.remove("localHttpPort");
        }

        // Registration mode applies only to a component without a stored key that starts with a
        // key RssSc.isPermKey accepts.
        isRegistering = this.permKey == null && RssSc.isPermKey(rssKey);
        LOG.info("Attempting to Initiate New Connection with Key: {}", rssKey);
        connectStatus.set(-1);
        scStarting = true; // running from now on, though the SC thread has yet to set rssSc

        new Thread(() -> runSc(propSc), "SC Thread").start();

        return true;
    }

    /**
     * Runs on the SC thread. The connection is configured and published, and scStarting is
     * cleared, in one synchronized block, so isRunning never sees a gap. RssSc.run then blocks,
     * outside the lock, until the connection ends, after which the results are copied and rssSc is
     * cleared under the lock.
     */
    private void runSc(Properties propSc) {
        // Key rotation is applied before the connection object reads its properties, so the new
        // key pair is used by this connection.
        applyRotateProperties(propSc);

        RssSc rssSc;
        synchronized (this) {
            //
            // Create the connection object
            rssSc = new RssSc(propSc, LoggerFactory.getLogger(RssSc.class));
            rssSc.setSvcWorkDir(contextDir);
            rssSc.setComponentVersion(versionUtils.getGatekeeperVersion());
            rssSc.setLocalComponentVersions(versionUtils.getComponentVersions());
            rssSc.setServiceListener(this);
            rssSc.setRequestProperties(isRegistering); // request props if we're in the registration process
            rssSc.setIsRegistering(isRegistering);
            rssSc.setKeyType(keyType);
            // Gateway: the connection polls with interval 0 and uses the manager's external
            // command port. Otherwise it polls at the configured interval only when anytime access
            // is enabled.
            if (sleConnectionManager != null) {
                //
                // External local port
                rssSc.setExternalLocalPort(sleConnectionManager.getExternalCommandPort());
                rssSc.setPollConnectRequest(true);
                rssSc.setPollInterval(0);

            } else if (getAnytimeEnabled()) {
                //
                // If anytime access is enabled (we have a permanent key and an expiry time of at least zero)
                // then we start poll mode with our configured poll interval
                rssSc.setPollConnectRequest(true);
                rssSc.setPollInterval(rssScProperties.getPollInterval());
                // The same rounding as in enableAnytimeAccess. With no deadline (0), no expiry is
                // set on the connection.
                if (anytimeExpiry.get() > 0 && anytimeExpiry.get() > System.currentTimeMillis()) {
                    rssSc.setExpirySeconds((int) ((anytimeExpiry.get() - System.currentTimeMillis() + 500) / 1000));
                }
            }

            this.rssSc = rssSc;
            scStarting = false;
        }

        //
        // Start the connection
        rssSc.run();

        synchronized (this) {
            //
            // update connect status

            if (rssSc.getRssLogin() != null) {
                connectStatus.set(rssSc.getRssLogin().getStatus());
                if (isRegistering) {
                    // The server's gateway flag is stored only during registration, which also
                    // decides how later reconnects run.
                    serverProperties.setGateway(rssSc.getRssLogin().getIsGateway());
                }
            }

            if (rssSc.getAuthFailed()) {
                LOG.warn("Authentication Failed");
            }

            actualSecurePortUsedDuringConnect = rssSc.getCommandSessionSecurePort();
            LOG.trace("Actual port used during connect: {}", actualSecurePortUsedDuringConnect);

            // Cleared before handleEndOfConnection so that a stopSc reached from
            // disableAnytimeAccess sees no running connection.
            this.rssSc = null;
            handleEndOfConnection();
        }

        LOG.info("Connection has been Closed ({})", connectStatus);
        LOG.info("No Connections Currently Active.");
    }

    /**
     * Runs with the monitor held, at the end of runSc. A status of -3 or -4, or a deadline already
     * passed (for example, expiry one second before now), disables anytime access for a
     * gatekeeper. Gateways keep it. A set prepareShutdown suppresses both the disabling and the
     * warning.
     */
    private void handleEndOfConnection() {
        int status = connectStatus.get();
        boolean isKeyInvalidForConnection = status == -3 ||
                status == -4 || anytimeExpiry.get() > 0 && anytimeExpiry.get() <= System.currentTimeMillis(); // or access expired
        if (!prepareShutdown && isKeyInvalidForConnection && !getIsGateway()) {
            LOG.info("Disabling anytime access due to status {}", status);
            disableAnytimeAccess();
        } else if (!prepareShutdown) {
            LOG.warn("Connection ended unexpectedly.");
        }
    }

    /**
     * Only asks the connection to shut down. The SC thread clears rssSc when run returns, and the
     * 2 s pause after releasing the inner lock gives it time to do so.
     */
    void stopSc() {
        synchronized (this) {
            if (isRunning()) {
                LOG.info("Shutting Down the GK Connection.");
                rssSc.shutdown();
            }
        }
        RssUtil.sleep(2000);
    }

    /**
     * Unlike stopSc, this drops the manager reference right away, so a following
     * startSleConnectionManager builds a fresh one.
     */
    private void stopGw() {
        synchronized (this) {
            if (sleConnectionManager != null) {
                LOG.info("Shutting Down the GW Connection.");
                sleConnectionManager.stop();
                sleConnectionManager = null;
            }
        }
        RssUtil.sleep(2000);
    }

    //
    // Shutdown Method used to cleanly close all connections
    // **************************************************
    @PreDestroy
    synchronized void shutdown() {
        maintTask.stop();
        if (this.prepareShutdown) {
            return;
        }
        prepareShutdown = true;
        LOG.info("Shutting Down Gatekeeper");

        if (sleConnectionManager != null) {
            sleConnectionManager.stop();
            sleConnectionManager = null;
        }

        if (rssSc != null) {
            rssSc.setPollConnectRequest(false); /* disable anytime access first */
            stopSc();
        }
    }

    /**
     * Owns the single maintenance thread. start and stop synchronize on this object and do nothing
     * when it is already in the requested state.
     */
    private class MaintenanceTask {
        private Thread task = null;

        public synchronized void start() {
            if (task != null) {
                LOG.debug("Maintenance task already started");
                return;
            }
            task = new Thread(this::maintTask, "Maintenance Thread");
            task.start();
        }

        /**
         * Waits up to 15 s for the thread to finish. The reference is cleared even if the wait
         * times out, so a later start creates a new thread.
         */
        public synchronized void stop() {
            if (task == null) {
                LOG.debug("Maintenance task already stopped");
                return;
            }
            task.interrupt();
            try {
                task.join(15000L);
            } catch (InterruptedException e) {
                LOG.error("Interrupted while waiting for maintenance task to stop", e);
            }
            task = null;
        }

        /**
         * Each pass sleeps 10 s. Every 3rd cycle (about 30 s) it checks status, audit messages,
         * auto-registration, rotation and reconnection. Every 180th cycle (about 30 min) it reruns
         * the connect test when auto-registration waits on connectivity, and upgrades run every
         * cycle. Cycle 0 runs everything, and cycle only advances after a pass that throws
         * nothing.
         */
        private void maintTask() {
            int cycle = 0;
            int errors = 0;
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    boolean everyThirtyMinutes = (cycle % 180) == 0;
                    boolean everyThirtySeconds = (cycle % 3) == 0;
                    if (everyThirtyMinutes &&
                            autoRegisterProperties.isAutoRegisterEnabled() &&
                            !connectTest.getCanConnect()) {
                        runConnectTest();
                    }

                    if (everyThirtySeconds) {
                        scStatusMonitor.checkScStatus();
                        sendAuditMessages();
                        attemptAutoRegistration();
                        rotateConnectKey();
                        checkConnection();
                    }
                    tryToUpgrade();
                    cycle++;
                } catch (Throwable e) {
                    //
                    // Only the first errors are logged so that a recurring failure
                    // does not fill the log file.
                    if (++errors < 10) {
                        if (rssScProperties.getDebugFlag()) {
                            LOG.error("Caught exception in Maintenance Task", e);
                        } else {
                            LOG.error("Caught exception in Maintenance Task: {}", e.getMessage());
                        }
                    }
                }
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    LOG.info("Interrupting maintenance task, exiting");
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * A received command rotates unless rotation is disabled. Otherwise rotation is due once the
     * last-rotated time plus the configured hours has passed, for example last rotated at 10:00
     * with 24 hours gives true after 10:00 the next day. Zero or negative hours map to null, which
     * Optional.map turns into empty, so the result is false, as it is when no rotation time is
     * stored.
     */
    private boolean isTimeToRotateKey() {
        if (rssScProperties.isKeyRotationDisabled()) {
            return false;
        } else {
            return rotateKeyCommandReceived ||
                    rssScProperties.getConnectKeyLastRotated()
                            .map(zdt -> {
                                int rotationHours = rssScProperties.getConnectKeyRotationHours();
                                return rotationHours > 0 ? zdt.plusHours(rotationHours) : null;
                            })
                            .map(expiryTime -> ZonedDateTime.now().isAfter(expiryTime))
                            .orElse(false);
        }
    }

    private void rotateConnectKey() {
        // Rotation never interrupts an active session. A pending command stays set and is acted on
        // in a later 30 s cycle once the session ends.
        if (isConnected()) {
            if (rotateKeyCommandReceived) {
                LOG.debug("Received a rotate key command, but an active session is in progress.");
            }
            return;
        }
        if (isRegistered() && isTimeToRotateKey()) {
            LOG.info("Reconnecting to rotate the Connect Key");
            // The new key itself is generated by applyRotateProperties when reconnect starts the
            // next connection or manager.
            reconnect();
        }
    }

    /**
     * A gateway's manager is stopped and restarted with the stored key. For a gatekeeper,
     * prepareShutdown keeps handleEndOfConnection from disabling access and polling is turned off
     * before stopping. The field is cleared so startProcess's isRunning check passes even if the
     * SC thread has not cleared it yet, and startProcess resets prepareShutdown.
     */
    private void reconnect() {
        if (getIsGateway()) {
            stopGw();
            startSleConnectionManager(permKey, false);
        } else {
            if (isRunning()) {
                synchronized (this) {
                    prepareShutdown = true;
                    if (rssSc != null) {
                        rssSc.setPollConnectRequest(false);
                    }
                }
                stopSc();
                this.rssSc = null;
            }
            startProcess(permKey);
        }
    }

    /**
     * Runs only when anytime access is enabled. The monitor is reset whenever it asks for a
     * reconnect, even when there is no key to reconnect with.
     */
    private void checkConnection() {
        if (!getAnytimeEnabled()) {
            LOG.debug("Skipping connection check. Anytime access is not enabled.");
            return;
        }
        if (scStatusMonitor.shouldReconnect()) {
            //
            // Prevent GK from trying to reconnect too often
            scStatusMonitor.resetStatus();
            if (permKey == null) {
                LOG.error("No permkey found, cannot reconnect.  Resetting the status monitor.");
            } else {
                LOG.warn("Reconnecting due to previous disconnection");
                reconnect();
            }
        }
    }

    /**
     * The command flag is consumed and the rotation time stamped as soon as keys are generated,
     * before the connection has used them. The connection gets the public key, the fingerprint and
     * the new private key through the three properties.
     */
    private void applyRotateProperties(Properties propSc) {
        if (isTimeToRotateKey()) {
            rotateKeyCommandReceived = false;
            rssScProperties.setConnectKeyLastRotated(ZonedDateTime.now());
            boolean supportsEcKeys = rssScProperties.getSupportsEcKeys();

            SshKeyGeneratorWrapper.SshKeyParts parts = SshKeyGeneratorWrapper.generate(supportsEcKeys);
            propSc.setProperty("cpk", parts.publicKey);
            propSc.setProperty("ckf", parts.fingerprint);
            propSc.setProperty("newCk", parts.privateKey);
        }
    }

    //
    // Save permanent key properties
    // **************************************************
    private synchronized boolean writePermKeyProperties() {

        if (this.permKey == null) {
            return false;
        }
        permkeyProperties.setPermkey(permKey);
        permkeyProperties.setAnytimeExpiry(anytimeExpiry.get());
        return true;
    }

    //
    // Downloads the required component upgrades while a connection is available
    // and queues them to be applied once no session is active.
    //

    protected synchronized void tryToUpgrade() {

        if (!restartWithUpdate) {
            if (downloadThrottler.isOnDownloadBackOff(System.currentTimeMillis())) {
                return;
            }
            RssScBase connectionMethod = getUpgradeConnectionMethod();
            if (connectionMethod == null) {
                return;
            }

            List<RssLogin.Component> components = versionUtils.getRequiredComponentUpgrades(connectionMethod);
            if (components.isEmpty()) {
                return;
            }

            // getUpgradeConnectionMethod has just stored serverPortHost on the connection's
            // properties, which is read back here as the forwarding target.
            if (downloadComponentUpgrade(connectionMethod, connectionMethod.getProps().getProperty("serverPortHost"), components)) {
                LOG.info("Download of upgrade complete. ");
                restartWithUpdate = true;
            }
        }

        applyUpdate();
    }

    /**
     * The gatekeeper connection is preferred when connected, or when an upgrade command arrived
     * while it only sits in the polling queue, and it forwards to its default server host. A
     * connected gateway manager forwards to the loopback address. Null means no download is
     * possible now.
     */
    protected RssScBase getUpgradeConnectionMethod() {
        RssScBase cm = null;

        if (rssSc != null && (rssSc.isConnected() || (upgradeCommandReceived && rssSc.isInPollingQueue()))) {
            cm = rssSc;
            cm.setProperty("serverPortHost", rssSc.getDefaultServerPortHost());
        } else if (sleConnectionManager != null && sleConnectionManager.isConnected()) {
            cm = sleConnectionManager;
            cm.setProperty("serverPortHost", "127.0.0.1");
        }

        return cm;
    }

    /**
     * Waits until no session is active and no shutdown or reconnect is under way. Both flags are
     * cleared before the indicator file is written.
     */
    private void applyUpdate() {
        if (restartWithUpdate && !isConnected() && !prepareShutdown) {
            upgradeCommandReceived = false;
            restartWithUpdate = false;
            createUpgradeInidicatorFile();
        }
    }

    private void createUpgradeInidicatorFile() {
        try {
            // createNewFile returns false when the indicator already exists, so the queueing
            // message is logged only the first time.
            if (new File(contextDir + "upgrade" + File.separator + "doUpgrade").createNewFile()) {
                LOG.info("Queueing component upgrade.");
            }
        } catch (IOException e) {
            LOG.error("Unable to queue upgrade: ", e);
        }
    }

    /**
     * The local auto-upgrade port is forwarded to the server's HTTP port through whichever session
     * is connected, the gatekeeper's first. A failure whose message ends with "is already
     * registered." means the forward already exists and counts as success. Any other error, or no
     * connected session, returns false.
     */
    public boolean portForwardForSiteAlert() {
        try {
            synchronized (this) {
                try {
                    if (rssSc != null && rssSc.getSession() != null && rssSc.getSession().isConnected()) {
                        rssSc.getSession().setPortForwardingL(serverProperties.getLocalAutoUpgradePort(),
                                rssSc.getDefaultServerPortHost(), rssSc.getServerHttpPort());
                    } else if (sleConnectionManager != null && sleConnectionManager.getSession() != null && sleConnectionManager.getSession().isConnected()) {
                        sleConnectionManager.getSession().setPortForwardingL(serverProperties.getLocalAutoUpgradePort(), "127.0.0.1",
                                sleConnectionManager.getServerHttpPort());
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    if (!e.getMessage().endsWith("is already registered.")) {
                        throw e;
                    }
                }
            }
            LOG.debug("Port {} forwarded to remote port for server API access",
                    serverProperties.getLocalAutoUpgradePort());
            RssUtil.sleep(1000);
            return true;
        } catch (Throwable e) {
            LOG.error("Error forwarding port for Site Alert(s)", e);
            return false;
        }
    }

    /**
     * The forward is set up once, followed by a 2 s pause, and then components download in order
     * until the first rejected path or failed download. The forward is always removed at the end.
     * Each failure feeds the throttler through downloadFailure. Components that carry a version
     * are marked ".pending" after renaming, and the return is true only if every file arrived.
     */
    protected boolean downloadComponentUpgrade(RssScBase cm, String serverPortHost, List<RssLogin.Component> components) {
        if (cm == null || cm.getSession() == null) {
            LOG.debug("Attempted to download gk upgrade, but no session is active");
            return false;
        }

        int localAutoUpgradePort = serverProperties.getLocalAutoUpgradePort();

        LOG.info("Forwarding local port " + localAutoUpgradePort + " to remote port " + cm.getServerHttpPort() + " for upgrade.");

        try {
            cm.getSession().setPortForwardingL(localAutoUpgradePort, serverPortHost, cm.getServerHttpPort());
        } catch (Throwable e) {
            LOG.debug("Caught Exception during Upgrade: " + e);
            return false;
        }

        RssUtil.sleep(2000);  //  Give the portforwarding time to get established

        boolean downloadsSuccessful = true;
        for (RssLogin.Component component : components) {
            String downloadFile = component.getFile();
            String localDestination = contextDir + "upgrade";
            if (!isInsideDirectory(localDestination, downloadFile)) {
                LOG.error("Rejecting upgrade file outside the upgrade directory: " + downloadFile);
                downloadFailure();
                downloadsSuccessful = false;
                break;
            }
            LOG.info("Downloading upgrade file: " + downloadFile);
            if (!downloader.downloadFile(downloadFile, localDestination)) {
                // A partial file left by a failed download is deleted so it is not mistaken for a
                // finished upgrade.
                RssUtil.deleteFile(localDestination + File.separator + downloadFile);
                downloadFailure();
                downloadsSuccessful = false;
                break;
            }
            versionUtils.renameComponentToUniversalName(component);
            if (component.getVersion() != null) {
                versionUtils.setComponentStatus(component, ".pending");
            }
        }
        try {
            //  remove port forwarding
            cm.getSession().delPortForwardingL(localAutoUpgradePort);
        } catch (Exception e) {
            LOG.error("Could not delete port forward: " + localAutoUpgradePort, e);
        }
        return downloadsSuccessful;
    }

    /**
     * For a base of /ctx/upgrade: "lib/a.jar" resolves inside and returns true. "../a.jar"
     * normalizes to /ctx/a.jar and returns false. "." equals the base and returns false, and an
     * absolute "/etc/a" replaces the base when resolved and also returns false. Null, empty or
     * unparsable names return false.
     */
    private static boolean isInsideDirectory(String baseDir, String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        try {
            Path base = Paths.get(baseDir).toAbsolutePath().normalize();
            Path target = base.resolve(fileName).normalize();
            return !target.equals(base) && target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    private void downloadFailure() {
        // When the throttler's returned failure count reaches 3, the upgrade command is dropped.
        // Below that, the throttler's back-off delays the next attempt in tryToUpgrade.
        if (downloadThrottler.failDownloadAndAddBackOff() >= MAX_DOWNLOAD_ATTEMPTS) {
            LOG.error("Cancelling upgrade download after max download failures");
            upgradeCommandReceived = false;
        } else {
            LOG.info("Download failed. Status: " + downloadThrottler);
        }
    }

    /**
     * Does nothing unless this is a gateway. A new manager replaces the current one only when
     * there is none (treated as status 2), or when its status is negative or exactly 2. The return
     * is true whenever any manager exists, including an unchanged running one.
     */
    private boolean startSleConnectionManager(String regCode, boolean registerSCM) {
        //
        // Create an SLE_Connection Manager Thread if this is a Gateway
        if (getIsGateway()) {

            //  if already running, and status has not gone negative...do nothing
            int scmStatus = sleConnectionManager != null ? sleConnectionManager.getStatus() : 2;
            if (scmStatus < 0 || scmStatus == 2) {
                Properties propSc = rssScProperties.toProperties();
                applyRotateProperties(propSc);

                sleConnectionManager = new SleConnectionManager(new SleCommandHandler(), regCode, propSc, LoggerFactory.getLogger(SleConnectionManager.class));
                sleConnectionManager.setComponentVersion(versionUtils.getGatekeeperVersion());
                sleConnectionManager.setLocalComponentVersions(versionUtils.getComponentVersions());
                // Building the key list loads the application list, which
                // SleCommandHandler.appCreate later adds to directly.
                sleConnectionManager.setKeyList(getAppKeyList());
                sleConnectionManager.start(registerSCM);
            }
        }

        return sleConnectionManager != null;
    }

    /**
     * Blocks the caller until the connect test finishes. The configured host, and the given
     * properties if any, change only when the test succeeds, and the return reports that result.
     */
    public boolean setServerHost(String serverHost, Properties propSc) {
        LOG.info("Testing connectivity to server host: {}", serverHost);
        this.connectTest.start(serverHost);
        while (this.connectTest.waitForStatus()) {
            //  wait to finish
        }
        if (!this.connectTest.getCanConnect()) {
            LOG.error("Connectivity test failed for server host: {}", serverHost);
            return false;
        }
        LOG.info("Connectivity test successful for server host: {} - updating configuration", serverHost);
        this.rssScProperties.setServerHost(serverHost);
        if (propSc != null) {
            propSc.setProperty("serverHost", serverHost);
        }
        return true;
    }

    /**
     * Built once from the apps directory and cached. Each entry "name-site" splits on "-":
     * "pos-12" gives name "pos" and site id str2int("12"), and a name without "-" gets site id -1.
     * Entries whose key file is missing or empty are logged and skipped. The copy-on-write list
     * lets callbacks add and remove entries while others iterate it.
     */
    private List<Application> getApplicationList() {
        if (applicationList == null) {
            ArrayList<Application> appList = new ArrayList<>();

            String[] apps = (new File(contextDir + "apps")).list();

            for (int i = 0; apps != null && i < apps.length; i++) {
                String[] dirName = apps[i].split("-");
                Properties props = new Properties();
                try {
                    String permKey = retrieveAndValidatePermKeyFromFile(props,
                            contextDir + "apps" + File.separator + apps[i] + File.separator + "permkey.properties");
                    appList.add(new Application(dirName[0], dirName.length > 1 ? RssUtil.str2int(dirName[1]) : -1, permKey));
                } catch (Throwable t) {
                    LOG.error("Failed to read permkey.properties file for Application: " + apps[i], t);
                }
            }
            applicationList = new CopyOnWriteArrayList<>(appList);
        }
        return applicationList;
    }

    /**
     * Loads into the supplied Properties and rejects a missing or empty permKey with
     * IllegalArgumentException, so every Application holds a non-null key.
     */
    private String retrieveAndValidatePermKeyFromFile(Properties props, String path) throws IOException {
        RssUtil.loadProperties(props, path);
        String permKey = props.getProperty("permKey");
        if (permKey == null || permKey.length() == 0) {
            throw new IllegalArgumentException("Invalid permkey file");
        }
        return permKey;
    }

    private List<String> getAppKeyList() {
        return getApplicationList().stream()
                .map(app -> app.permKey)
                .collect(Collectors.toList());
    }

    @Override
    public Application findApplication(String pKey) {
        return getApplicationList().stream()
                .filter(app -> app.permKey.equals(pKey))
                .findFirst()
                .orElse(null);
    }

    //
    // SetSiteProperties - Copies the connection properties, except the
    // application and server ones, into the given site properties.
    // **************************************************

    public boolean setSiteProperties(Properties siteProperties) {
        if (siteProperties == null) {
            return false;
        }

        synchronized (this) {
            for (Iterator<String> propNames = rssScProperties.getPropertyNames(); propNames.hasNext(); ) {
                String propName = propNames.next();

                if (propName.startsWith("application.") || propName.startsWith("server.")) {
                    continue;
                }
                siteProperties.put(propName, rssScProperties.getProperty(propName));
            }
        }

        return true;
    }

    public synchronized boolean svcUpgradeComponentsMessage(SessionMessage upgradeMessage) {
        // A version marked as ignored only produces a warning, and the upgrade is still accepted.
        // Without a running gatekeeper connection nothing is recorded, though true is still
        // returned.
        String version = upgradeMessage.get("serverComponentVersion");
        if (this.ignoreUpgradesProperties.isVersionIgnored(version)) {
            LOG.warn("The gatekeeper has a version marked as 'ignore', but the server has issued an upgrade anyway: {}",
                    version);
        }
        if (this.rssSc != null) {
            this.rssSc.setServerComponentVersions(upgradeMessage);
            // Restarting the throttler clears earlier back-off, so a new server command downloads
            // on the next cycle.
            downloadThrottler.restartThottler();
            this.upgradeCommandReceived = true;
        }
        return true;
    }

    /**
     * Only records the request. The maintenance cycle performs the rotation once no session is
     * active.
     */
    public boolean svcRotateConnectKey(SessionMessage message) {
        if (rssScProperties.isKeyRotationDisabled()) {
            LOG.warn("Server command received for a Key Rotation, but Key Rotation is disabled");
            return false;
        }
        rotateKeyCommandReceived = true;
        return true;
    }

    public boolean svcUnregister() {
        // Blocks the calling thread for 5 s before the unregister runs.
        RssUtil.sleep(Gatekeeper.SERVER_DISCONNECT_SLEEP_MS);
        unregisterGatekeeper();
        return true;
    }

    public synchronized boolean isRunning() {
        return this.rssSc != null;
    }

    public boolean isRegistered() {
        return this.permKey != null;
    }

    /**
     * A gatekeeper connection decides alone. Otherwise the result is whether any application
     * connection is up. The manager's own state only triggers a warning when it disagrees, and the
     * first call may scan the apps directory.
     */
    public synchronized boolean isConnected() {
        if (rssSc != null) {
            return this.rssSc.isConnected();
        }

        final boolean sleConnectionManagerConnected = sleConnectionManager != null && sleConnectionManager.isConnected();
        long connectedApplicationCount = getApplicationList().stream()
                .filter(Application::isConnected)
                .count();
        final boolean isApplicationConnected = connectedApplicationCount > 0;
        if (!sleConnectionManagerConnected && isApplicationConnected) {
            LOG.warn("Invalid state: sleConnectionManager.isConnected=false and connectedApplicationCount={}; isConnected=true",
                    connectedApplicationCount);
        }
        LOG.trace("{} Applications are connected", connectedApplicationCount);
        return isApplicationConnected;
    }

    @Override
    public ScStatus getScStatus() {
        if (this.rssSc != null) {
            return this.rssSc.getScStatus();
        } else if (this.sleConnectionManager != null) {
            return this.sleConnectionManager.getScStatus();
        } else {
            return ScStatus.emptyScStatus();
        }
    }

    public synchronized boolean isPollConnected() {
        if (this.rssSc != null) {
            // Any poll status of 0 or more counts as connected.
            return this.rssSc.getLastPollStatus() >= 0;
        } else {
            return this.sleConnectionManager != null && this.sleConnectionManager.isConnected();
        }
    }

    public boolean getIsGateway() {
        return serverProperties.isGateway();
    }

    public boolean getDebugFlag() {
        return rssScProperties.getDebugFlag();
    }

    /**
     * The setting is persisted first and then pushed to whichever connection exists. The gateway
     * path also updates every application connection through updateDebugFlag.
     */
    public synchronized void setDebugFlag(boolean debugFlag) {
        rssScProperties.setDebugFlag(debugFlag);
        synchronized (this) {
            if (rssSc != null) {
                rssSc.setDebugFlag(debugFlag);
            } else if (sleConnectionManager != null) {
                sleConnectionManager.setDebugFlag(debugFlag);
                getApplicationList().forEach(Application::updateDebugFlag);
            }
        }
        LOG.debug("Debug Mode has been Enabled.");
    }

    public boolean getAnytimeEnabled() {
        // A gateway that is registered and has a manager counts as enabled whatever the expiry
        // holds. A gatekeeper needs an expiry of 0 or more.
        return permKey != null && (anytimeExpiry.get() >= 0 || sleConnectionManager != null);
    }

    /**
     * Only runs when auto-registration is on and its key names a host. A failed connectivity test
     * leaves the configured host unchanged.
     */
    private void setServerHostFromAutoRegistrationKey() {
        if (!autoRegisterProperties.isAutoRegisterEnabled()) {
            return;
        }
        RssKey rKey = autoRegisterProperties.getRssKey();
        if (rKey.getHostname() != null) {
            setServerHost(rKey.getHostname(), null);
        }
    }

    //
    // registerGatekeeper is the method that finally commences
    // the interaction with the server.
    // **************************************************
    public String registerGatekeeper(RssKey rssKey, Optional<String> keywordsOverride, Optional<String> hostnameOverride,
            boolean trustAllSsl) throws GatekeeperException {

        boolean isValidPermkey = rssKey.parse() && rssKey.getIsPermKey();
        if (!isValidPermkey) {
            //  no permkey found = invalid credentials
            // ...registration attempt has failed; don't try this key again.
            autoRegisterProperties.deleteQuietly();
            throw new GatekeeperException("invalidKey");
        }

        LOG.debug("Registering: rssKey = {}", rssKey.getVersionOneRssKey());

        // See if there is a hostname or IP address in the key. If so, use it...
        String hostname = StringUtils.trimToNull(hostnameOverride.orElseGet(rssKey::getHostname));

        if (hostname != null && !Objects.equals(rssScProperties.getServerHost(), hostname)) {
            if (!setServerHost(hostname, null)) {
                throw new GatekeeperException("invalidHostname");
            }
        }

        // HTTPS (v2) registration is used when there is no v1 key file or the key asks for it.
        // Otherwise the two-step v1 flow runs and returns the key it ends with.
        if (!new File(contextDir + ".rk").exists() || rssKey.getUseHttpsRegistration()) {

            return v2Registration(rssKey.getVersionOneRssKey(), keywordsOverride.orElseGet(rssKey::getKeywords),
                    hostname, trustAllSsl, rssKey.getSupportsEcKeys());
        } else {
            String v1RssKey = v1RegistrationStepOne(rssKey.getVersionOneRssKey());
            v1RegistrationStepTwo(v1RssKey);
            return v1RssKey;
        }
    }

    /**
     * A new key pair is sent with the registration request. Status 0 stores the company details
     * and gateway role, writes the private key to .ck and the server host key to .khf, removes
     * .rk, and stamps the rotation time so rotation is counted from now. It then starts the
     * gateway manager if needed and stores the key. Statuses -4 and -3 become "keyInUse" and
     * "invalidKey", and any other status fails with the status.
     */
    private String v2Registration(String rssKey, String keywords, String hostname, boolean trustAllSsl, boolean supportsEcKeys) {
        try {
            SshKeyGeneratorWrapper.SshKeyParts parts = SshKeyGeneratorWrapper.generate(supportsEcKeys);

            this.rssScProperties.setSupportsEcKeys(supportsEcKeys);
            this.keyType = parts.type;

            RegisterRequest registerRequest = new RegisterRequest(
                    rssKey, keywords, parts.publicKey, parts.fingerprint,
                    versionUtils.getGatekeeperVersion(), parts.type);

            RegisterResponse registerResponse;
            try {
                registerResponse = secureLinkHttpService.postRegister(
                        trustAllSsl,
                        hostname,
                        registerRequest,
                        !rssScProperties.isProxyDisabled());
            } catch (WebClientResponseException e) {
                LOG.error("A web error occurred attempting to register the gatekeeper: {}", e.getMessage());
                ObjectMapper objectMapper = new ObjectMapper();
                // An error body that does not parse makes readValue throw, and the outer catch
                // turns that into "unableToRegister".
                ErrorResponse secureLinkErrorResponse = objectMapper.readValue(
                        e.getResponseBodyAsByteArray(), ErrorResponse.class);
                String exceptionMessage = Optional.ofNullable(secureLinkErrorResponse)
                        .map(ErrorResponse::getReason)
                        .orElse(e.getMessage());
                throw new GatekeeperException("unableToRegister", exceptionMessage);
            }

            switch (registerResponse.getRegistrationStatus()) {
                case -4:
                    throw new GatekeeperException("keyInUse");

                case -3:
                    throw new GatekeeperException("invalidKey");

                case 0:
                    this.customerProperties.setProductName(registerResponse.getProductName());
                    this.customerProperties.setCompanyName(registerResponse.getCompanyName());
                    this.serverProperties.setGateway(registerResponse.isGateway());
                    FileUtils.writeStringToFile(
                            new File(contextDir + ".ck"),
                            parts.privateKey, StandardCharsets.UTF_8);
                    FileUtils.writeStringToFile(
                            new File(contextDir + ".khf"),
                            registerResponse.getKnownHostsFile(), StandardCharsets.UTF_8);
                    FileUtils.deleteQuietly(new File(contextDir + ".rk"));
                    this.rssScProperties.setConnectKeyLastRotated(ZonedDateTime.now());
                    this.rotateKeyCommandReceived = false;
                    announceRegistrationAndStart(rssKey);
                    // Does nothing when a key is already stored, so enableAccess runs only on a
                    // first registration.
                    if (completeRegistration(rssKey)) {
                        enableAccess();
                    }
                    break;

                default:
                    throw new GatekeeperException("unableToRegisterStatus", registerResponse.getRegistrationStatus());
            }

            return rssKey;

        } catch (GatekeeperException gatekeeperException) {
            // Rethrown as is, so the generic handler below does not wrap the specific reasons
            // thrown above.
            throw gatekeeperException;
        } catch (Throwable t) {
            // Only the direct cause is checked. Deeper unknown-host or TLS failures end up as
            // "unableToRegister".
            if (t.getCause() instanceof UnknownHostException) {
                throw new GatekeeperException("invalidHostname");
            }
            if (t.getCause() instanceof SSLHandshakeException) {
                throw new GatekeeperException("invalidSslCert", hostname);
            }
            LOG.error("Unexpected error registering the gatekeeper", t);
            throw new GatekeeperException("unableToRegister", t.getMessage());
        }
    }

    /**
     * Under registrationLock, a connection is started with the key if none is up. Any non-zero
     * connectStatus while still unconnected becomes an exception, and the connection is stopped in
     * finally. The key the server returned in the login, if any, is then stored as the permanent
     * key.
     */
    private void v1RegistrationStepTwo(String rssKey) {
        //
        // Start the process with the supplied key
        synchronized (registrationLock) {
            if (!isConnected() && rssKey != null) {
                // In this case, there is a key given, whether it is a reg key or a permanent key
                if (startProcessFirstTime(rssKey)) {
                    announceRegistrationAndStart(rssKey);
                }
            }

            // The mapping: -3 gives "invalidKey", -4 gives "keyInUse", -8 gives "invalidHostKey".
            // Any other failure gives a session failure message that includes the port when one
            // was recorded.
            if (!isConnected() && connectStatus.get() != 0) {
                try {
                    if (connectStatus.get() == -3
                            || connectStatus.get() == -4) {
                        throw new GatekeeperException(connectStatus.get() == -3
                                ? "invalidKey" : "keyInUse");
                    } else if (connectStatus.get() == -8) {
                        throw new GatekeeperException("invalidHostKey");
                    } else if (actualSecurePortUsedDuringConnect > -1) {
                        throw new GatekeeperException("activateSessionFailedWithSecurePort",
                                actualSecurePortUsedDuringConnect);
                    } else {
                        throw new GatekeeperException("activateSessionFailed");
                    }
                } finally {
                    //  Terminate the process
                    stopSc();
                }
            }

            // The returned gk reg key can be different than the original key
            rssKey = Optional.ofNullable(getRssLogin()).map(RssLogin::getRssKey).orElse(rssKey);

            if (completeRegistration(rssKey)) {
                enableAccess();
            }
        }
    }

    /**
     * Only gateways need the manager started here. A gatekeeper's connection is started later by
     * enableAccess.
     */
    private void announceRegistrationAndStart(String rssKey) {
        if (getIsGateway()) {
            LOG.info("Registered as a Gateway with regcode: {}", rssKey);
            if (sleConnectionManager == null) {
                startSleConnectionManager(rssKey, false);
            }
        } else {
            LOG.info("Registered Gatekeeper with regcode: {}", rssKey);
        }
    }

    /**
     * Does nothing beyond logging for a gatekeeper. A gateway starts its manager in registration
     * mode and checks its status every second for up to 60 s while it stays 0. Status 1 makes the
     * key permanent, -1 fails with the status, and -2 or -3 delete the auto-registration settings
     * and fail as invalid or in-use. Any other status, including a 0 that persists past 60 s,
     * returns the key unchanged.
     */
    private String v1RegistrationStepOne(String rssKey) throws GatekeeperException {
        LOG.debug("Version one registration: {}", rssKey);

        if (getIsGateway()) {
            int regStatus = 0;
            connectStatus.set(-1);

            if (startSleConnectionManager(rssKey, true)) {
                //
                // Wait for the Session Manager thread to initiate the server connection

                for (int i = 0; i < 60 && regStatus == 0; i++) {
                    RssUtil.sleep(1000);
                    regStatus = sleConnectionManager != null ? sleConnectionManager.getStatus() : -1;
                }

                if (regStatus == -1) {
                    throw new GatekeeperException("unableToRegisterStatus", regStatus);
                }
                this.actualSecurePortUsedDuringConnect = sleConnectionManager.getCommandSessionSecurePort();
                LOG.trace("Actual port used during connect: {}", actualSecurePortUsedDuringConnect);

                if (regStatus == 1) {
                    //
                    // Registration succeeded; the key becomes the permanent key
                    // and is written to the perm key properties
                    permKey = rssKey;
                    writePermKeyProperties();
                    setDebugFlag(false);
                    return permKey;
                }
                if (regStatus == -2 || regStatus == -3) {
                    // ...registration attempt has failed; don't try this key again.
                    autoRegisterProperties.deleteQuietly();
                    throw new GatekeeperException(regStatus == -2
                            ? "invalidKey" : "keyInUse");
                }
            }
        }
        return rssKey;
    }

    /**
     * Waits up to 60 s, stopping early when the connection thread has ended or the connection is
     * up, then pauses 1 s more. startProcess sets connectStatus to -1 and only runSc's end
     * replaces it, so the result is true only when a finished or earlier connection left status 0.
     * A -3 or -4 end deletes the auto-registration settings.
     */
    private boolean startProcessFirstTime(String rssKey) {
        //
        // Start a connection with the supplied key and wait up to a minute
        // for it to connect or to end.
        startProcess(rssKey);

        for (int i = 0; i < 60; i++) {
            RssUtil.sleep(1000);
            //
            // If the connection has ended at any point in this process,
            // break out as the connection was canceled or rejected
            if (!isRunning()) {
                if (connectStatus.get() == -3
                        || connectStatus.get() == -4) {
                    // ...registration attempt has failed; don't try this key again.
                    autoRegisterProperties.deleteQuietly();
                    return false;
                }
                break;
            } else if (isConnected()) {
                // Connection succeeded
                break;
            }
        }

        RssUtil.sleep(1000);
        return connectStatus.get() == 0;
    }

    /**
     * Acts only on the first registration with a permanent key. The temporary connection is
     * stopped, then the key is stored before enableAnytimeAccess and writePermKeyProperties, since
     * both need a non-null key. The expiry is set to 0, meaning no expiry, and the
     * auto-registration settings are deleted.
     */
    private boolean completeRegistration(String rssKey) {
        if (permKey == null && RssSc.isPermKey(rssKey)) {
            setDebugFlag(false);
            stopSc();
            this.permKey = rssKey;
            this.anytimeExpiry.set(0L);
            enableAnytimeAccess();
            writePermKeyProperties();
            this.autoRegisterProperties.deleteQuietly();
            return true;
        }
        return false;
    }

    private void enableAccess() {
        enableAccess(Optional.empty());
    }

    public void enableAccess(Optional<String> auditMessage) {
        // Runs when access is off or has a deadline, and switches it to no expiry. For example, a
        // registered component already at 0 is left alone and its audit message is not sent. The 5
        // s pause gives the connection started by enableAnytimeAccess time to come up before the
        // audit message is queued and sent.
        if (!getAnytimeEnabled() || anytimeExpiry.get() > 0) {
            anytimeExpiry.set(0L);
            enableAnytimeAccess();
            writePermKeyProperties();
            RssUtil.sleep(5000);
            auditMessage.ifPresent(this::sendAuditMessage);
        }
    }

    /**
     * Sends only while a connection exists and the component is registered. Messages go oldest
     * first and are removed only after sendLogSystem reports success. The first failure, thrown
     * exception or missing login stops the loop. The return is true only when the backlog has
     * emptied.
     */
    private boolean sendAuditMessages() {
        boolean isRunning = (sleConnectionManager != null && sleConnectionManager.isConnected()) || isRunning();
        if (isRunning && isRegistered()) {
            synchronized (syslogMessagesBacklog) {
                while (!syslogMessagesBacklog.isEmpty()) {
                    String msg = syslogMessagesBacklog.element();
                    try {
                        RssLogin rssLogin = getRssLogin();
                        if (rssLogin != null &&
                                rssLogin.sendLogSystem("INFO", getIsGateway() ? "Gateway" : "Gatekeeper", permKey, msg)) {
                            LOG.info("Sent audit message to server:\n{}", msg);
                            syslogMessagesBacklog.remove();
                            continue;
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                }
                return syslogMessagesBacklog.isEmpty();
            }
        }
        return false;
    }

    private void sendAuditMessage(String msg) {
        synchronized (syslogMessagesBacklog) {
            syslogMessagesBacklog.add(msg);
        }
        // A message that cannot be sent now stays queued, and the maintenance thread retries it
        // every 30 s.
        if (!sendAuditMessages()) {
            LOG.warn("Could not send audit message to server.  Will attempt to send later if possible:\n{}", msg);
        }
    }

    /**
     * Runs only for an unregistered component with auto-registration enabled and a connect test
     * that succeeded. On a successful first connection the registration is completed: a gateway
     * gets its manager started, and a gatekeeper enables access and stops the connection if it is
     * not connected. Exceptions are logged, so the next 30 s cycle can try again while the
     * conditions hold.
     */
    private void attemptAutoRegistration() {
        if (permKey != null || !autoRegisterProperties.isAutoRegisterEnabled() || !connectTest.getCanConnect()) {
            return;
        }

        String rssKey = autoRegisterProperties.getRssKey().getVersionOneRssKey();
        synchronized (registrationLock) {
            LOG.info("Attempting to auto-register the gatekeeper with regcode: {}", rssKey);
            try {
                rssKey = registerGatekeeper(
                        autoRegisterProperties.getRssKey(),
                        Optional.empty(),
                        Optional.empty(),
                        autoRegisterProperties.getTrustAllSsl());
                if (startProcessFirstTime(rssKey)) {
                    completeRegistration(rssKey);
                    if (getIsGateway()) {
                        LOG.info("Auto-registered as a Gateway with regcode: {}", rssKey);
                        if (sleConnectionManager == null) {
                            startSleConnectionManager(rssKey, false);
                        }
                    } else {
                        enableAccess();
                        LOG.info("Auto-registered gatekeeper with regcode: {}", rssKey);
                        if (!isConnected()) {
                            stopSc();
                        }
                    }
                } else {
                    LOG.error("Invalid Key used with gatekeeper auto-registration: " + rssKey);
                }
            } catch (GatekeeperException e) {
                LOG.error("Error during gatekeeper auto-registration: {}, regcode: {}", e.getMessage(), rssKey);
            }
        }
    }

    /**
     * Starts a test only when none is in progress. A helper thread waits for it to finish, and
     * callers read the outcome later through getCanConnect.
     */
    private void runConnectTest() {
        if (!this.connectTest.getIsInProgress()) {
            this.connectTest.start();
            new Thread(() -> {
                while (connectTest.waitForStatus()) {
                    // wait for connection test to complete;  will be stored in canConnect
                }
            }).start();
        }
    }

    /**
     * Gateways report the manager's login and gatekeepers the connection's login. Null when the
     * relevant object is absent.
     */
    public synchronized RssLogin getRssLogin() {
        return getIsGateway() ? (sleConnectionManager == null ? null : sleConnectionManager.getRssLogin()) :
                (rssSc == null ? null : rssSc.getRssLogin());
    }

    //  Callbacks to be implemented by GK/GW systems
    private class SleCommandHandler implements SleConnectionManagerCallbacks {

        public boolean appCreate(String appName, int siteId, String pKey) {
            //  Restrict name to alpha nums using underscore for other characters.
            appName = appName.replaceAll("[^a-zA-Z0-9]", "_");
            String appDirectory = RssUtil.appendFileSeparator(contextDir) + "apps" +
                    File.separator + appName + "-" + siteId;

            try {
                (new File(appDirectory)).mkdirs();
            } catch (Throwable t) {
                LOG.error("Failed to create Application directory: " + appDirectory, t);
                return false;
            }

            //  Store permkey in the application directory
            Properties props = new Properties();
            props.setProperty("permKey", pKey);
            String permKeyPropsPath = appDirectory + File.separator + "permkey.properties";
            if (!RssUtil.storeProperties(props, permKeyPropsPath, "Permanent Key Properties")) {
                LOG.error("Failed to Store Permanent Key File in directory: " + appDirectory);
                RssUtil.deleteFile(permKeyPropsPath);
                return false;
            }

            // The stored file is read back and validated before the application is listed. An
            // empty key throws IllegalArgumentException from the validation, which this catch does
            // not handle. The add goes straight to applicationList, which
            // startSleConnectionManager has already loaded.
            try {
                String permKey = retrieveAndValidatePermKeyFromFile(props, permKeyPropsPath);
                applicationList.add(new Application(appName, siteId, permKey));
                return true;
            } catch (IOException e) {
                LOG.error("Failed to Retrieve Permanent Key File in file: " + permKeyPropsPath, e);
            }
            return false;
        }

        /**
         * Returns false when no application has the key. Otherwise it is removed from the list
         * before its connection is stopped, so isConnected and lookups stop seeing it. Its
         * directory is then deleted, and a failed delete returns false.
         */
        public boolean appDelete(String pKey) {

            Application app = findApplication(pKey);
            if (app == null) {
                return false;
            }

            applicationList.remove(app);

            app.stop();

            try {
                File appDirectory = new File(RssUtil.appendFileSeparator(contextDir) + "apps" +
                        File.separator + app.name + "-" + app.siteId);
                FileUtils.deleteDirectory(appDirectory);
            } catch (Throwable t) {
                LOG.error("Failed to delete Application directory: " + app.name + "(" + t + ")");
                return false;
            }
            return true;
        }

        public boolean connect(final String pKey, String serverLocalInterface, byte[] sessionPrivateKey) {
            return applicationCallbacksHelper.connect(Gatekeeper.this, pKey, serverLocalInterface, sessionPrivateKey);
        }

        /**
         * Same sequence as svcUnregister, for requests arriving through the gateway manager.
         */
        public boolean unregister() {
            RssUtil.sleep(SERVER_DISCONNECT_SLEEP_MS);
            unregisterGatekeeper();
            return true;
        }

    }

    /**
     * One per application directory of a gateway. Each runs its own RssSc on its own thread and
     * reaches the server through the gateway manager.
     */
    private class Application implements IApplication {

        private final String name;
        private final int siteId;
        private final String permKey;
        private final String appPath;

        private RssSc appSc = null;
        private Thread appScThread = null;
        private Properties props = null;
        private String serverLocalInterface = null;
        private byte[] sessionPrivateKey = null;

        private Application(String name, int siteId, String permKey) {
            this.name = name;
            this.siteId = siteId;
            this.permKey = permKey;
            // Uses a literal "/" rather than File.separator, and ends with one so file names are
            // appended directly.
            this.appPath = contextDir + "apps/" + name + "-" + siteId + "/";
        }

        @Override
        public synchronized boolean start(String serverLocalInterface, byte[] sessionPrivateKey) {
            if (appScThread != null) {
                LOG.warn("Application {}, permKey: {} already running. Exiting", name, permKey);
                return false;
            }

            this.serverLocalInterface = serverLocalInterface;
            this.sessionPrivateKey = sessionPrivateKey;

            this.props = new Properties();

            setProperties(rssScProperties.toProperties(), new String[]{
                    "proxyFile",

                    // Connection properties
                    "debugFlag",

                    "keyFile.connectUser",
                    "knownHostsFile",

                    // SSH connectivity properties
                    "serverHost",
                    "securePort",
                    "localHttpPort",
                    "httptunnel.method",
                    "ssh.cipher",

                    "portMonitor.enabled",
                    "portMonitor.dynamicMonitoringEnabled",
                    "portMonitor.intervalMs",
                    "portMonitor.timeoutMs",
            });

            props.setProperty("rssKey", permKey);

            props.setProperty("auditFile", appPath + "rssaudit.txt");
            props.setProperty("siteCodeFile", appPath + "siteCode");
            // Disable VNC
            props.setProperty("vncListenPort", "-1");

            // No static port forwarding
            props.setProperty("serverLPort", "0");

            // When the manager exposes a local port, the application connects through it at the
            // loopback address and reuses the manager's tunnel method.
            if (sleConnectionManager.getLocalHttpPort() > 0) {
                //  Connect to server via GW
                props.setProperty("serverHost", "127.0.0.1");
                props.setProperty("securePort", String.valueOf(sleConnectionManager.getLocalHttpPort()));
                props.setProperty("parentTunnelMethod", sleConnectionManager.getRssLogin().getTunnelMethod());

                props.remove("localHttpPort");
            }

            LOG.info("Attempting to Initiate New Connection with Key: {} on Interface: {}",
                    permKey, serverLocalInterface);

            appScThread = new Thread(this::runAppSc, name + ":SC Thread");
            appScThread.start();

            return true;
        }

        /**
         * Runs on the application's thread. Polling uses interval 0, several RssSc instances may
         * run in one process, and the server host and session key are the ones given by the
         * connect callback. The finally block clears both fields, so start can run again after the
         * connection ends or fails.
         */
        private void runAppSc() {
            try {
                // Create the connection object
                appSc = new RssSc(props, LoggerFactory.getLogger(RssSc.class));
                appSc.setSvcWorkDir(contextDir);
                appSc.setComponentVersion(versionUtils.getGatekeeperVersion());
                appSc.setPollConnectRequest(true);
                appSc.setPollInterval(0);
                appSc.setRequestProperties(true);
                appSc.setAllowMultipleInstances(true);
                appSc.setServerPortHost(serverLocalInterface);
                appSc.setSessionPrivateKey(sessionPrivateKey);
                appSc.setRouteStdErrToLog(false);
                appSc.setKeyType(keyType);

                appSc.run();
                LOG.info("Connection closed with status: " +
                        (appSc.getRssLogin() != null ? appSc.getRssLogin().getStatus() : "Can't connect"));
            } catch (Exception e) {
                LOG.error("Exception caught exiting Application run loop: " + e);
            } finally {
                appSc = null;
                appScThread = null;
            }
        }

        /**
         * Returns false when no connection is running. The 2 s pause gives the connection time to
         * close, and runAppSc's finally clears the thread reference.
         */
        private synchronized boolean stop() {
            if (appSc == null) {
                return false;
            }

            try {
                LOG.info("Shutting Down Application: " + name);
                appSc.shutdown();
                RssUtil.sleep(2000);
            } catch (Exception e) {
                LOG.error("Exception caught shutting down application: " + e);
            }
            return true;
        }

        /**
         * Copies only names that have a value in the source, so any name missing there stays unset
         * in this application's properties.
         */
        private void setProperties(Properties properties, String[] propNames) {
            for (String propName : propNames) {
                String propValue = properties.getProperty(propName);
                if (propValue != null) {
                    this.props.setProperty(propName, propValue);
                }
            }
        }

        private boolean isConnected() {
            return appSc != null && appSc.isConnected();
        }

        /**
         * Uses the global setting already stored by setDebugFlag. Has no effect when the
         * application connection is not running.
         */
        private void updateDebugFlag() {
            if (appSc != null) {
                appSc.setDebugFlag(rssScProperties.getDebugFlag());
            }
        }
    }

}
