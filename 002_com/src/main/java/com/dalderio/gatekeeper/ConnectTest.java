package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;


import java.io.File;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import rss.message.SessionMessage;
import rss.scbase.RssScBase;
import rss.scbase.ScStatus;

@Service
public class ConnectTest {
    
    /**
     * status moves NONE, INPROGRESS, COMPLETE. The per-test fields also take PASSED, FAILED or
     * AUTH_FAILED.
     */
    static final int STAT_NONE = 0;
    static final int STAT_INPROGRESS = 1;
    static final int STAT_COMPLETE = 2;
    static final int STAT_PASSED = 3;
    static final int STAT_FAILED = 4;
    static final int STAT_AUTH_FAILED = 5;

    /**
     * Guards the check-and-set in start() and is the monitor used for wait/notify on status.
     */
    private final Object STATUS_LOCK = new Object();

    private static final Logger LOG = LoggerFactory.getLogger(ConnectTest.class);
    
    private final RssScProperties rssScProperties;
    private final ProxyProperties proxyProperties;
    private final String contextDir;

    private Date date = null;
    private volatile int status = STAT_NONE;
    private volatile int hostStatus = STAT_NONE;
    private volatile int sshStatus = STAT_NONE;
    private volatile int httpStatus = STAT_NONE;
    private volatile int httpsStatus = STAT_NONE;
    private volatile int proxyStatus = STAT_NONE;

    /**
     * Written by connectHTTP and read by checkPreferredHttpTunnelMode, both on the test thread.
     * After a passing HTTP test it names the method that passed.
     */
    private boolean newHttpMethod = false;

    @Autowired
    ConnectTest(
            final RssScProperties rssScProperties,
            final ProxyProperties proxyProperties,
            @Value(value = "${contextDir}")
            final String contextDir) {

        this.rssScProperties = rssScProperties;
        this.proxyProperties = proxyProperties;
        this.contextDir = RssUtil.appendFileSeparator(contextDir);
    }

    /**
     * Start the connection test thread. Some validation of connection data is done and if
     * there is an error the status is set and no thread is started. If everything is OK,
     * a new thread is fired and the status set to in-progress.
     */
    public void start() {
        start(rssScProperties.getServerHost());
    }

    public void start(final String serverHost) {
        // The check and the reset happen under one lock, so concurrent callers can't start two
        // test threads. A call made while a test runs returns without doing anything.
        synchronized (STATUS_LOCK) {
            if (status == STAT_INPROGRESS) {
                return;
            }
            // Set the initial test status. We want it set before we update anything else.
            hostStatus = STAT_INPROGRESS;
            status = STAT_INPROGRESS;
            httpStatus = STAT_NONE;
            sshStatus = STAT_NONE;
            httpsStatus = STAT_NONE;
            proxyStatus = STAT_NONE;
        }

        date = new Date();

        logMsg(null, "==============================================================");
        logMsg(null, "Test Started: " + getFormattedDate());

        // Validate the host and start the new thread if everything is OK.
        if (!RssUtil.isValidHost(serverHost)) {
            logMsg("HOST", "No valid hostname is set");
            hostStatus = STAT_FAILED;
            // An invalid host completes at once with no thread; setStatus wakes any waiters.
            setStatus(STAT_COMPLETE);
        } else {
            // Everything is OK, start the new thread.
            final Thread testThread = new Thread(() -> {
                        // Perform the host connection test; with a proxy configured, continue even if it fails.
                        if (runHostTest(serverHost) || proxyProperties.isConfigured()) {
                            // Perform the SSH test.
                            runTest("SSH", serverHost, this::setSshStatus, TestSc::connectSSH);
                            // Perform the HTTP test.
                            runTest("HTTP", serverHost, this::setHttpStatus, TestSc::connectHTTP);
                            // Perform the HTTPS test.
                            runTest("HTTPS", serverHost, this::setHttpsStatus, TestSc::connectHTTPS);
                            // The proxy test runs last, and only if the host lookup passed or a
                            // proxy is configured.
                            if (proxyProperties.isConfigured()) {
                                runProxyTest(serverHost);
                            }
                        }
                        // Set the test status to complete.
                        setStatus(STAT_COMPLETE);
                        // Runs after COMPLETE is published, so a waiter can see completion before
                        // the preferred tunnel method is updated.
                        checkPreferredHttpTunnelMode();
                    }, "Connect Test Thread");
            testThread.start();
        }
    }

    /**
     * Get the resulting HTTP tunnel method that passed all connectivity tests and
     *  reconfigure the "preferred" method.
     */
    private void checkPreferredHttpTunnelMode() {
        if (status == STAT_COMPLETE && httpStatus == STAT_PASSED) {
            String method = rssScProperties.getHttpTunnelMethod();
            // Writes only when the stored method disagrees with the one that passed. null or "old"
            // counts as old and any other value as new. For example, passing with the new method
            // while the stored value is null stores "new".
            if (newHttpMethod == (method == null || method.equalsIgnoreCase("old"))) {
                method = newHttpMethod ? "new" : "old";
                ConnectTest.LOG.info("Resetting default HTTP Tunnel Method to: " + method);
                rssScProperties.setHttpTunnelMethod(method);
            }
        }
    }

    /**
     * Run host name lookup test that lookups the specified host name.
     * This is the first test, which defines if the test can proceed.
     *
     * @param serverHost
     *            The host to lookup.
     *
     * @return True if the host lookup succeeded.
     */
    boolean runHostTest(final String serverHost) {
        // Set that host test is in progress.
        hostStatus = STAT_INPROGRESS;
        boolean succeeded = false;
        try {
            logMsg("HOST", "Attempting to Lookup Host Name: " + serverHost);
            // Any Throwable, not just a lookup failure, is treated as a failed lookup.
            final InetAddress addr = InetAddress.getByName(serverHost);
            if (addr == null) {
                logMsg("HOST", "Host Name Lookup Failed.");
                succeeded = false;
            } else {
                succeeded = true;
                logMsg("HOST", "Host Name Lookup Succeeded: " + addr.getHostAddress());
            }
        } catch (final Throwable e) {
            succeeded = false;
            logMsg("HOST", "Host Name Lookup Failed: " + e);
        } finally {
            // Test is complete, set status to passed or failed.
            hostStatus = succeeded ? STAT_PASSED : STAT_FAILED;
        }
        return succeeded;
    }

    private boolean runProxyTest(final String serverHost) {
        // Set that proxy test is in progress.
        setProxyStatus(STAT_INPROGRESS);
        // proxyStatus is INPROGRESS here, so this puts the overall status back to INPROGRESS and
        // notifies waiters.
        setStatus(proxyStatus);

        // Start test.
        logMsg("HOST", "Starting HTTP Proxy test");

        // Proxy to test against.
        final SocketAddress addr = new InetSocketAddress(proxyProperties.getHost(), proxyProperties.getPort());
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);

        try {
            // These JDK properties control which proxy authentication schemes are allowed; they
            // are logged to help diagnose auth failures.
            logMsg("PROXY", "jdk.http.auth.tunneling.disabledSchemes: "
                    + System.getProperty("jdk.http.auth.tunneling.disabledSchemes"));

            logMsg("PROXY", "jdk.http.auth.proxying.disabledSchemes: "
                    + System.getProperty("jdk.http.auth.proxying.disabledSchemes"));


            // An HTTPS URL through an HTTP proxy makes the connection tunnel through the proxy.
            final URL url = new URL(String.format("https://%s/rss-servlet/", serverHost));

            // Set Authenticator.
            if (proxyProperties.getUserPassString() != null) {
                // Create authenticator.
                final Authenticator authenticator = new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(proxyProperties.getUser(),
                                proxyProperties.getPassword().toCharArray());
                    }
                };
                // setDefault is JVM-wide and affects every authenticated connection in the
                // process. The credentials are read each time the JVM asks for them.
                Authenticator.setDefault(authenticator);
            }

            // Open connection and attempt to connect.
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy);
            // Each timeout is 2 seconds, so a silent proxy fails within a few seconds rather than
            // hanging the test thread.
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            conn.connect();
            final int responseCode = conn.getResponseCode();
            conn.disconnect();
            // Only 200 passes. 407 means the proxy rejected or lacked credentials, and any other
            // code is a plain failure.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    // Setup successful.
                    setProxyStatus(STAT_PASSED);
                    return true;
                case HttpURLConnection.HTTP_PROXY_AUTH:
                    // Incorrect or missing authentication.
                    setProxyStatus(STAT_AUTH_FAILED);
                    return false;
                default:
                    setProxyStatus(STAT_FAILED);
                    return false;
            }
        } catch (final Throwable t) {
            logMsg("PROXY", "Error during proxy settings test: " + t.getMessage());
            // Classifies by message text, matched case-sensitively; a null message counts as a
            // plain failure.
            if (StringUtils.contains(t.getMessage(), "Authentication")) {
                setProxyStatus(STAT_AUTH_FAILED);
            } else {
                setProxyStatus(STAT_FAILED);
            }
            return false;
        } finally {
            // Reset the default authenticator.
            if (!(rssScProperties.isProxyConfiguredAndNotDisabled() && proxyStatus == STAT_PASSED)) {
                Authenticator.setDefault(null);
            }
        }
    }

    private boolean runTest(
            final String test,
            final String serverHost,
            final Consumer<Integer> testStatus,
            final Function<TestSc, Boolean> testRun) {

        // Set that the test is in progress.
        testStatus.accept(STAT_INPROGRESS);
        // Each sub-test sets the overall status to INPROGRESS again, which also wakes waiters.
        setStatus(STAT_INPROGRESS);
        boolean succeeded = true;
        boolean authFailed = false;
        try {
            // Start test.
            logMsg(test, "Attempting to Connect.");
            final TestSc testSc = new TestSc(serverHost);
            // Attempt to create a tunnel.
            succeeded = testRun.apply(testSc);
            // Read only when the test returns normally. An exception gives FAILED, never
            // AUTH_FAILED.
            authFailed = testSc.getAuthFailed();
        } catch (final Throwable e) {
            succeeded = false;
            logMsg(test, "Failed to Connect: " + e);
        } finally {
            // Test is complete, set status to passed, failed or failed on authentication.
            testStatus.accept(succeeded
                    ? STAT_PASSED
                    : authFailed ? STAT_AUTH_FAILED : STAT_FAILED);
            logMsg(test, "Connectivity Test " + (succeeded ? "Succeeded" : "Failed"));
        }
        return succeeded;
    }

    /**
     * Wait for the status of the connection test to change while it is STAT_INPROGRESS.
     * This is a blocking method call.
     *
     * @return True if the connection test is still in progress when woken.
     */
    public boolean waitForStatus() {
        // Waits for one notification only. Every sub-test notifies, and spurious wakeups are
        // possible, so callers loop while this returns true.
        synchronized (STATUS_LOCK) {
            if (status == STAT_INPROGRESS) {
                try {
                    STATUS_LOCK.wait();
                    return status == STAT_INPROGRESS;
                } catch (final Throwable e) {
                    // Restores the interrupt flag so the caller can still see the interruption.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    LOG.error("Error in waitForStatus", e);
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Logs a message, prefixed with the test name if one is given.
     *
     * @param testName
     *            The test name, or null.
     * @param logMsg
     *            The message to log.
     */
    private void logMsg(final String testName, final String logMsg) {
        // Log to the log file. LOG is thread safe.
        LOG.info((testName != null ? testName + ": " : "") + logMsg);
    }

    public boolean getIsInProgress() {
        return status == STAT_INPROGRESS;
    }

    public boolean getIsComplete() {
        return status == STAT_COMPLETE;
    }

    public boolean getCanConnect() {
        // Any one passing tunnel is enough; the host and proxy results are not considered.
        return status == STAT_COMPLETE
                && (sshStatus == STAT_PASSED || httpStatus == STAT_PASSED || httpsStatus == STAT_PASSED);
    }

    private String getFormattedDate() {
        return DateFormat.getDateTimeInstance().format(date);
    }

    int getStatus() {
        return status;
    }

    /**
     * Only status changes notify; the per-test setters never wake waiters.
     */
    private void setStatus(final int status) {
        synchronized (STATUS_LOCK) {
            this.status = status;
            STATUS_LOCK.notifyAll();
        }
    }

    public int getHostStatus() {
        return hostStatus;
    }

    @SuppressWarnings ("unused")
    private void setHostStatus(final int hostStatus) {
        this.hostStatus = hostStatus;
    }

    public int getSshStatus() {
        return sshStatus;
    }

    private void setSshStatus(final int sshStatus) {
        this.sshStatus = sshStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    private void setHttpStatus(final int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public int getHttpsStatus() {
        return httpsStatus;
    }

    private void setHttpsStatus(final int httpsStatus) {
        this.httpsStatus = httpsStatus;
    }

    public boolean isAuthFailed() {
        // Covers the tunnel and proxy tests; the host lookup can't fail on authentication.
        return IntStream.of(sshStatus, httpsStatus, httpStatus, proxyStatus).anyMatch(i -> i == STAT_AUTH_FAILED);
    }

    public int getProxyStatus() {
        return proxyStatus;
    }

    private void setProxyStatus(final int proxyStatus) {
        this.proxyStatus = proxyStatus;
    }

    private class TestSc extends RssScBase {

        private final String validateUser;
        private final String regKeyFilePath;

        TestSc(final String serverHost) {
            // serverHost is overridden below, so the tested host can differ from the configured
            // one.
            super(ConnectTest.this.rssScProperties.toProperties(), LoggerFactory.getLogger(TestSc.class));

            props.setProperty("serverHost", serverHost);
            props.setProperty("debugFlag", Boolean.TRUE.toString());

            // Initializes command session
            baseInit();

            // When a .rk file is present, the test connects as "rss_register" with that key file;
            // otherwise it uses "validate" with no key file.
            final String regKeyFilePath = contextDir + ".rk";
            if (new File(regKeyFilePath).exists()) {
                this.regKeyFilePath = regKeyFilePath;
                validateUser = "rss_register";
            } else {
                validateUser = "validate";
                this.regKeyFilePath = null;
            }
            logger.debug("Connect Test is using {} to test connectivity", validateUser);
        }

        boolean connectSSH() {
            // Attempt SSH connection first. Try direct first and if fails then try through proxy.
            // If proxy is not configured attempt will be immediate failure.
            if (cmdSession.makeJschTunnel(cmdSession.getServerHost(),
                    cmdSession.getSecurePort(), validateUser, regKeyFilePath, null, false)) {
                // SSH connection succeeded.
                return true;
            } else {
                // Reset tunnel in order to retry through proxy.
                resetProxy();
                if (proxyProperties.isConfigured()) {
                    logMsg("SSH", "Attempting to Connect through Proxy.");
                    return cmdSession.makeJschTunnel(cmdSession.getServerHost(),
                            cmdSession.getSecurePort(), validateUser, regKeyFilePath, null, true);
                } else {
                    return false;
                }
            }
        }

        boolean connectHTTP() {
            final int httpPort = rssScProperties.getLocalHttpPort();
            boolean status;
            // The property and newHttpMethod must change together, so newHttpMethod always names
            // the method just attempted.
            props.setProperty("httptunnel.method", "new");
            newHttpMethod = true;
            try {
                // Attempt HTTP connection. Try the new method first and if it fails then try the old method.
                status = cmdSession.makeHTTPTunnel(httpPort, true, false);
                if (status) {
                    status = cmdSession.makeJschTunnel("localhost",
                            httpPort, validateUser, regKeyFilePath, null, false);
                }
                if (!status) {
                    // Attempt failed. Try reconnect using the other method.
                    logMsg("HTTP", "New method Failed, attempting Old method.");
                    props.setProperty("httptunnel.method", "old");
                    newHttpMethod = false;
                    // Preserve current authFailed state in case of new failure.
                    final boolean tmpAuthFailed = authFailed;
                    // Closed first because the old method reuses the same local port.
                    cmdSession.closeHTTPTunnel();
                    status = cmdSession.makeHTTPTunnel(httpPort, false, false);
                    if (status) {
                        status = cmdSession.makeJschTunnel("localhost",
                                httpPort, validateUser, regKeyFilePath, null, false);
                        if (!status) {
                            logMsg("HTTP", "Old method Failed to connect.");
                            // The new method has priority, should not change auth status on failure.
                            authFailed = (authFailed || tmpAuthFailed);
                        }
                    }
                }
                return status;
            } catch (final Throwable e) {
                logMsg("HTTP", "Failed to Connect: " + e);
                return false;
            } finally {
                // Always closes the tunnel, because the HTTPS test reuses the same local port.
                cmdSession.closeHTTPTunnel();
            }
        }

        boolean connectHTTPS() {
            final int httpPort = rssScProperties.getLocalHttpPort();
            boolean status;
            // newHttpMethod is not touched here, so the preferred method reflects only the HTTP
            // test.
            props.setProperty("httptunnel.method", "new");
            try {
                // Attempt HTTPS connection. Try the new method only.
                status = cmdSession.makeHTTPTunnel(httpPort, true, true);
                if (status) {
                    status = cmdSession.makeJschTunnel("localhost",
                            httpPort, validateUser, regKeyFilePath, null, false);
                }
                return status;
            } catch (final Throwable e) {
                logMsg("HTTPS", "Failed to Connect: " + e);
                return false;
            } finally {
                cmdSession.closeHTTPTunnel();
            }
        }

        @Override
        protected boolean processNonBaseRequest(final String command, final SessionMessage message) {
            // Connect tests ignore non-base requests and report them as handled.
            return true;
        }

        @Override
        protected boolean setRunValues() {
            props.setProperty("serverLPort", String.valueOf(rssScProperties.getServerLPort()));
            return true;
        }

        @Override
        public ScStatus getScStatus() {
            return ScStatus.newScStatus(this,
                    false,
                    false,
                    isConnected());
        }

    }
}
