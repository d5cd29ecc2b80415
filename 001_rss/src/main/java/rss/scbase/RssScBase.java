package rss.scbase;

import com.enexity.tunnelhttp.client.TunnelHttpClient;
import com.dalderio.jsch.JSch;
import com.dalderio.jsch.Monitor;
import com.dalderio.jsch.ProxyHTTP;
import com.dalderio.jsch.UserInfo;
import com.dalderio.util.RssLogger;
import com.dalderio.util.RssUtil;
import com.dalderio.util.classic.ScUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.LayoutManager;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.slf4j.Logger;

import ro.architekt.httptunnel.client.ClientProxy;

import rss.message.RssEndpoint;
import rss.message.RssLogin;
import rss.message.SessionInit;
import rss.message.SessionMessage;
import rss.utils.KeepAliveResult;

/**
 * Simple SSH-based port forwarding core for a SecureLink server component.
 * 
 * This class provides all the basic functionality common to all Secure Connect
 * components, including: Secure Connection (SSH or HTTP tunnel) establishment,
 * Standard SecureLink login, and basic Command Extensions: SendMsg,
 * Local/Remote Port Forwarding, Port Monitoring, and Logout
 */
public abstract class RssScBase implements ScStatusProvider {
	// Constants
	private static final int CONNECT_TIMEOUT = 10000;
	
	// Members
	protected Properties props;                                         // SC configuration properties
	protected SecureConnection cmdSession = null,                        // Command (i.e. non-data) secure connection
							   dataSession = null;                       // Data secure connection
	protected String localHost = null,                                  // Local Network Interface
	                 hostId = null,                                     // Host ID of the SC Service
	                 sessionId = null;                                  // SessionId of the SC connection
	protected RssLogin rssLogin = null;                                 // Helper class for Standard RSS protocol
	protected final PortConnectAudit portConnectAudit = new PortConnectAudit(this);          // Monitor for Auditing connects to local port
    protected RssLogger log = null;                                     // Wrapper class for Logging
	protected String userId = null;                                     // User Name (for logging purposes)
	protected int connectTimeout = CONNECT_TIMEOUT;                     // SSH connection timeout
	protected boolean testMode = false,                                 // Skip routing STDERR to the logger
	                  routeStdErrToLog = true,                          // Route STDERR to the logger
	                  authFailed = false;                               // Authorization failed durring make tunnel
	protected int externalLocalPort = -1;                               // External Tunnel Client Port (for tracking in gateway mode)
	
	protected RssEndpoint  sessionLogin;
	protected Logger logger = null;
	private String   proxyHost = null,                                  // Proxy Server Host
	                 proxyUser = null,                                  // Proxy Username
	                 proxyPassword = null;                              // Proxy Password 
	private int 	 proxyPort;                                         // Proxy Server Port
	private SessionInit    sessionInit;                                 // Handler for the SecureLink message protocol
	private String logFile = null;                                      // Log File Name
	private boolean serverReady = false,                                // Flag to indicate when the backchannel is ready for forwarding
					isConnected = false,                                // Flag to show connection is up
					debugFlag = false;                                  // Debug flag used to turn on development mode debugging
    private int auditSessions = 0;                                      // Number of audits executed against this component
	private Container statFrame = null;                                 // Container where the status text is displayed
	private JLabel statusLabel = null;                                  // Primary status text Label
	protected final List<SessionMessage> forwardQueue = new ArrayList<>();   // Staging queue for forward requests (don't honor requests until the
																		// backchannel is fully synchronized)

	private KeepAliveResult lastKeepAliveResult = KeepAliveResult.resetKeepAlive();
	
    private boolean threadStopped = false;
    
    String CONNECT_MODE_PROPERTY_NAME = "scm.scmConnectMode";
	String CONNECT_MODE_SSH = "ssh";
    String CONNECT_MODE_TUNNELS = "tunnels";
	String CONNECT_MODE_DEFAULT = "default";

    private static final String VIRTUAL_INTERFACE_FLAG = "virtualInterfacesEnabled";
    private static final String VIRTUAL_NETWORK_PROPERTY = "scm.virtualNetwork";
    private NativeMethodProvider nativeMethodProvider;
	private final Map<String, String> virtualInterfaceMap = new HashMap<>();
    
	/**
	 * Constructor for Standalone components.
	 *
	 * @param  props  component configuration properties and commandline overrides
	 * @param  logFile  component output log file
	 */
	public RssScBase(Properties props, String logFile) { this(props, null, logFile); }
	
	/**
	 * Constructor for components invoked from a wrapper instance
	 * 
	 * @param  props  component configuration properties and commandline overrides
	 * @param  logger  instance if called from a wrapper container 
	 */
	public RssScBase(Properties props, Logger logger) { this(props, logger, null); }

	/**
	 * Protected constructor called from child classes.
	 *
	 * @param  props  component configuration properties and commandline overrides
	 * @param  logger  instance if called from wrapper container 
	 * @param  logFile  component output log file
	 */
	protected RssScBase(Properties props, Logger logger, String logFile) {
		this.props = props;
        this.logger = logger;
		this.logFile = logFile;
		RssUtil.initializeBouncyCastle();
	}

    public void setNativeMethodProvider(NativeMethodProvider provider) {
        nativeMethodProvider = provider;
    }
    protected NativeMethodProvider getNativeMethodProvider() {
        return nativeMethodProvider;
    }

	/**
	 * Sends a keep-alive if it is time to send one, and stores the result
	 * as this class's last keep-alive result.
	 */
	protected final void sendKeepAlive() {

         lastKeepAliveResult = sendKeepAlive(rssLogin, lastKeepAliveResult);
	}

	/**
	 * Returns whether or not the keep-alives have been stopped based on this class's previousKeepAlive
	 * instance.
	 *
	 * @return whether or not the keep-alives have been stopped
	 */
	protected final boolean isKeepAliveStale() {
		// Staleness is measured against the wall clock each call, so it can turn true even when no
		// keep-alive was attempted.
		if (lastKeepAliveResult.isStale(System.currentTimeMillis())) {
			logClientDebug("Keep-alive is stale. {}", logger, sessionLogin, lastKeepAliveResult);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Indicates whether a keep-alive should be sent.
	 * <p>
	 * This is based on a combination of factors, including:
	 * <ul>
	 *     <li>whether or not this is a gateway</li>
	 *     <li>whether or not we're connected</li>
	 *     <li>whether or not we're in the polling queue</li>
	 * </ul>
	 *
	 * @return whether or not we can send a keep-alive
	 */
	private boolean canSendKeepAlive() {
		// Don't add any checks here without first ensuring all classes that use this code
		// will still keep alive as expected when they should!
        if (rssLogin.getIsGateway() && isConnected()) {
            return true;
        }

        // True when connected or in the polling queue; a gateway that is connected already passes
        // the second test.
        return rssLogin.getIsInPollingQueue() || isConnected();
	}

	/**
	 * Takes in the rssLogin and the lastKeepAlive and returns a new lastKeepAlive.
	 *
	 * <p>Note: if this method returns the same object, the object was not updated.  However, if a new object is returned,
	 * it should be compared with the object passed in.  If the new object from this method is different, it means it was
	 * updated, and it needs to be set.
	 */
	private KeepAliveResult sendKeepAlive(RssLogin rssLogin, KeepAliveResult lastKeepAliveResult) {
		// Each early return hands back the same object, which tells the caller nothing was sent.
		if (rssLogin == null) {
			logClientDebug("Could not send keepAlive: rssLogin is null", logger, sessionLogin);
			return lastKeepAliveResult;
		}

		// The timestamp is taken before sendNop, so the stored send time is when the attempt
		// started.
		long ts = System.currentTimeMillis();
		if (!lastKeepAliveResult.shouldRefresh(ts)) {
			return lastKeepAliveResult;
		}

		if (!canSendKeepAlive()) {
			logClientDebug("Could not send keepAlive: not connected", logger, sessionLogin);
			return lastKeepAliveResult;
		}

		if (rssLogin.sendNop()) {
			return lastKeepAliveResult.newSuccessKeepAlive(ts);
		} else {
			return lastKeepAliveResult.newFailedKeepAlive(ts);
		}
	}

	public KeepAliveResult getLastKeepAliveResult() {
		return lastKeepAliveResult;
	}
	
	protected void logStackTrace(Throwable t) {
		
		if (logger != null) {
			logger.error("", t);
		}
		else {
			t.printStackTrace();
		}
	}
	/**
	 * @return the number of active listening port monitors.
	 */
	public int activePorts() { return portConnectAudit.getPortListSize(); }

	/**
	 * Generic logic for establishing a RSS Connection for all SecureLink components.
	 *
	 * @param  clientName  the SC component type (e.g. RMS, Gateway, etc)
	 * @param  localPort  the local forwarded port
	 * @param  rssHost the remote SecureLink server network address to connect to
	 * @param  rssPort the remote SecureLink server port to connect to
	 * @return success of the operation
	 */
	protected boolean rssConnect(String clientName, int localPort, String rssHost, int rssPort) {
		if (cmdSession == null || !cmdSession.isConnected()) {
			log.error("No secure connection has been established.");
			return false;
		}
		
		log.info("Connecting to SecureLink Services...");
		sessionInit = new SessionInit(clientName);
		if (logger != null) 
			sessionInit.setLogger(logger);
		else {
		    sessionInit.setLogger(log);
		}
		sessionInit.setDebug(debugFlag);
		
		// A null or local server host is always reached as 127.0.0.1.
		if (rssHost == null || RssUtil.isLocalHost(rssHost))
			rssHost = "127.0.0.1";
		
		// Negative localPort connects directly with no SSH forward. A positive externalLocalPort
		// reuses a gateway's existing tunnel port. Otherwise a local forward is opened, with port
		// 0 meaning pick a free port.
		if (localPort < 0)  // Simple HTTP Tunnel
			sessionLogin = sessionInit.connect(rssHost, rssPort);
		else if (externalLocalPort > 0) {  // Gateway mode, connect to external tunnel port
			sessionLogin = sessionInit.connect("127.0.0.1", externalLocalPort);
			cmdSession.enableKeepAlive();
		}
		else { // Establish Secure Tunnel and Connect through the forwarded port
			if (localPort == 0)
				localPort = RssUtil.findLocalPort();
			// A non-local localHost binds the forward to that interface; the login then connects
			// to the same address.
			try {
				if (localHost != null && ! RssUtil.isLocalHost(localHost))
					cmdSession.getSession().setPortForwardingL(localHost, localPort, rssHost, rssPort);
				else
					cmdSession.getSession().setPortForwardingL(localPort, rssHost, rssPort);
			}
			catch (Throwable e) {
				log.error("Failed to Forward Local Port to SecureLink Server: " + localPort + "-->" + rssPort);  
				logStackTrace(e);
				return false;
			}
			
			sessionLogin = sessionInit.connect((localHost != null && ! RssUtil.isLocalHost(localHost)) ? localHost : "127.0.0.1", localPort);
		}
		
		// The login helper and keep-alive state are replaced before the null check, so a failed
		// connect still discards the previous login.
		rssLogin = new RssLogin(sessionLogin);
		lastKeepAliveResult = KeepAliveResult.resetKeepAlive();
		if (sessionLogin == null) {
			log.error("Failed to Connect to SecureLink Service.");
			return false;
		}
		
		rssLogin.setIgnoredComponentVersions(props.getProperty("ignoredComponentVersions"));
		rssLogin.setLocalAddress(cmdSession.getLocalAddress());
		String parentTunnelMethod = props.getProperty("parentTunnelMethod");
		// A parentTunnelMethod property takes precedence over this connection's own mode text.
		rssLogin.setTunnelMethod(parentTunnelMethod != null ? parentTunnelMethod : cmdSession.getModeText());
		// A proxy method is reported only for HTTP/S tunnel modes, never for a direct SSH
		// connection.
		if (cmdSession.getMode() != SecureConnection.MODE_SSH && proxyHost != null) {
			rssLogin.setProxyMethod(proxyUser != null ? "Authenticated" : "Proxied");
		}

		return true;
	}

    private static String wrapLoginId(RssEndpoint sessionLogin) {
		if(sessionLogin != null) {
			return "[" + sessionLogin.getLoginId() + "] ";
		}

		return "[Unknown] ";
	}

	/**
	 * Logs a debug message prefixed with the login id of the given session.
	 */
	public static void logClientDebug(String s, Logger logger, RssEndpoint sessionLogin, Object... args) {		
		// Prepends the login id as the first placeholder. Example: with sessionLogin null, s =
		// "Keep-alive is stale. {}" and args = [r] become "{}Keep-alive is stale. {}" with params
		// ["[Unknown] ", r]. A null args array yields a one-element params array.
		if (logger != null && logger.isDebugEnabled()) {
			Object[] params;
			if (args != null) {
				params = new Object[args.length + 1];
			} else {
				params = new Object[1];
			}
			params[0] = wrapLoginId(sessionLogin);

			if (args != null) {
				System.arraycopy(args, 0, params, 1, args.length);
			}

			String logStr = "{}" + s;
			logger.debug(logStr, params);
		}
	}
	
	/** Tell the processMessages loop to exit at the next iteration */
	protected void stopProcessingMessages() {
		logClientDebug("Stopping message processing", logger, sessionLogin);
        // The field is private and this class never clears it, so once set, every later
        // processRequests call returns false without entering the loop.
        threadStopped = true;
	}

	/**
	 * Listener Loop for the Secure Link message protocol.
	 *  
	 * Handles processing of all generic SecureLink commands, including 
     * port forwarding, virtual interface creation, message sending and logout. 
	 * Other object-specific commands are passed to the component subclasses.
	 * 
	 * @return component reset required status
	 */
	public boolean processRequests() {
		// Loop here until the session closes
		while (! threadStopped) {
			// A keep-alive check runs on every pass, including passes where recv times out with no
			// message. That keeps the connection alive while the server is quiet.
			sendKeepAlive();

			if (isKeepAliveStale()) {
				log.info("Connection Disconnected due to stale keep-alive.");

				return false;
			}

			// Waits up to RssLogin.RECV_TIME seconds; the argument is in milliseconds.
			SessionMessage message = sessionLogin.recv(RssLogin.RECV_TIME * 1000, false);
			if (message == null) {
				continue;
			}

			String command = message.getCommand();
			
			// Perform the requested operation
			if (command.equals("FORWARDL"))  
				processForwardL(message);
			else if (command.equals("UNFORWARDL"))  
				processUnForwardL(message);
			else if (command.equals("FORWARDR"))
				processForwardR(message);
			else if (command.equals("UNFORWARDR"))
				processUnForwardR(message);
			else if (command.equals("READY"))
				processReady(message);
			else if (command.equals("SENDMSG"))
				processSendMsg(message);
			else if (command.equals("EOS")) {
				// EOS ends the loop with processEndOfSession's result: true for a logout, false
				// for a "disconnect" reason.
				return processEndOfSession(message);
			}
			// Child Commands Here
			else if (! processNonBaseRequest(command, message)) {
				// Any command neither this class nor the subclass handles ends the session.
				log.error("Invalid Command: " + command);
				return false;
			}
		}

		// The Session Closed - restart the Client
		return false;
	}

	/**
	 * Sets the appropriate keyrotation properties when a key rotation is in progress
	 */
	protected void setKeyRotationValues() {
		// Rotation values are sent only when all three of cpk, ckf and newCk are present.
		if (props.containsKey("cpk") && props.containsKey("ckf") && props.containsKey("newCk")) {
			rssLogin.setConnectKeyInformation(props.getProperty("cpk"), props.getProperty("ckf"));
		}
	}
	
	/**
	 * Clears cache values for any private keys that have been rotated
	 */
	protected void clearKeyCache() {
		// override in subclass to clear caches for any cached private keys
	}
	
	/**
	 * Writes new key to file
	 * @return rotation was successful or not
	 */
	protected boolean handleKeyRotation() {
		logger.debug("Rotating connect key");
		String ckString = props.getProperty("keyFile.connectUser");
		String newCk = props.getProperty("newCk");
		if (null != newCk && null != ckString) {
			try {
				Path ck = Paths.get(ckString);
				Path ckBak = Paths.get(props.getProperty("keyFile.connectUser") + ".bak");
				// The old key is moved aside to "<keyFile>.bak" before the new one is written. If
				// the write fails, the previous key survives only in the .bak file.
				Files.move(ck, ckBak, StandardCopyOption.REPLACE_EXISTING);
				Files.write(ck, newCk.getBytes(StandardCharsets.UTF_8));
				logger.info("Successfully rotated connect keys");
				return true;
			} catch (IOException e) {
				// After a failed write, the finally block still removes the rotation properties
				// and clears the key cache.
				logger.error("Error writing new connect key to file: {}.  Attempting to reconnect anyway - this will likely fail.", ckString, e);
			} finally {
				// Clear keyrotation props, even in the event of failure
				Stream.of("cpk", "ckf", "newCk").forEach(props::remove);
				// Clear any private Key caches
				clearKeyCache();
			}
		} else {
			logger.error("STAT_KEY_ROTATION_SUCCESS was received, but we did not generate a new .ck -- unable to save private key.  Future connections will likely fail.");
		}
		return false;
	}

	/**
	 * Notification from the server that we're ending the session.
	 * 
	 * Sets state and passes notice to the component runner to close.
	 */
	protected boolean processEndOfSession(SessionMessage message) {
		serverReady = false;
		isConnected = false;
		
		String reason = message.get("reason");
		// Only the exact reason "disconnect" returns false; a missing or different reason counts
		// as a logout.
		if (reason != null && reason.equals("disconnect")) {
			log.info("Disconnect received from server.");
			return false;
		}
		
		log.info("Received Logout from Server.");
        return true;
	}
			
	/**
	 * Utility method: define the monitor for specified connection.
	 * Potential Monitors include:
	 * - DataPortClose - Monitor the data port and close
	 *
	 * @param  message containing the monitor parameters
	 * @return newly created Monitor
	 */
	protected Monitor getMonitor(SessionMessage message) {
		Monitor monitor = null;
		String monitorType = message.get("monitorType"),
			   mappedPortStr = message.get("remotePort");
				
		// No monitorType means no monitor: null is returned.
		if (monitorType != null) {
			log.debug("Creating monitored port, type = " + monitorType + ", port = " + mappedPortStr);
			monitor = new Monitor();
			
			if (monitorType.equals("DataPortClose")) {
				String localPortStr = message.get("localPort");
				String poolPortStr = message.get("poolPort");
					
				// poolPort, when present, replaces localPort as the port the close monitor
				// watches.
				if (poolPortStr == null)
					monitor.setCallback(new MonitorDataPortClose(rssLogin, mappedPortStr, localPortStr));
				else
					monitor.setCallback(new MonitorDataPortClose(rssLogin, mappedPortStr, poolPortStr));
				
				// Marks the monitor as an FTP data monitor; isDataPortMonitor checks this mark.
				monitor.setForFtpData();
			}
			else if (monitorType.equals("FTPAudit")) {
				monitor.setCallback(new MonitorFTPAudit(rssLogin, this, mappedPortStr));
				String monitorUp = message.get("monitorUp");
				monitor.setUpPatterns(monitorUp);
				String monitorDown = message.get("monitorDown");
				monitor.setDownPatterns(monitorDown);
			}
			else
				monitor.setCallback(new MonitorGenericAudit(this, mappedPortStr));
		}
		
		return monitor;
	}

    /**
     * Requires the exact string "true"; "TRUE" or "yes" does not enable creation.
     */
    private boolean isVirtualInterfaceCreationRequired(String virtualInterfaceFlag, String virtualNetwork) {
        return RssUtil.isWindows()
                && RssUtil.isNotEmptyString(virtualNetwork)
                && virtualInterfaceFlag != null && virtualInterfaceFlag.equals("true");
    }

	private String getVirtualInterfaceHost(SessionMessage message) {
        String virtualInterfaceFlag = message.get(VIRTUAL_INTERFACE_FLAG);
		String virtualNetwork = props.getProperty(VIRTUAL_NETWORK_PROPERTY);
		String host = message.get("host");
		String originalLocalHost = message.get("localHost");

		if (host == null) {
			log.debug("Error creating virtual interface: host not available.");
			return originalLocalHost;
		}

		// One virtual interface per requested host, reused for later forwards. Failed creations
		// are not cached, so the next request for the host tries again.
		if (virtualInterfaceMap.containsKey(host)) {
			log.debug("Reusing previously created virtual interface for host " + host);
			return virtualInterfaceMap.get(host);
		}

		// Created only on Windows, with the message flag exactly "true" and a non-empty
		// scm.virtualNetwork property. Every other path falls back to the message's localHost,
		// which may be null.
		if (isVirtualInterfaceCreationRequired(virtualInterfaceFlag, virtualNetwork)) {
            if (nativeMethodProvider == null) {
                log.error("Virtual Interface required but native method provider is not set. Using the original interface.");
                return originalLocalHost;
            }
			log.info("Attempting Virtual Interface creation for host " + host + " on network " + virtualNetwork);
			NativeMethodProvider.VirtualInterfaceOperationResult visResult = nativeMethodProvider.createVirtualInterface(virtualNetwork);
			if (visResult.isSuccess()){
				log.info("Virtual Interface created successfully on IP " + visResult.getResultHost() + " with message: " + visResult.getResultMessage());
				virtualInterfaceMap.put(host, visResult.getResultHost());
				return visResult.getResultHost();
			} else {
				log.error("Error during Virtual Interface creation: " + visResult.getResultMessage());
			}
		}
		log.debug("Not creating virtual interface, using the regular local interface.");
		return originalLocalHost;
	}
	
	/**
	 * Parses and performs a local port forward.
	 * 
	 * Optionally reports back failures to perform the forward to the SecureLink
	 * server
	 * 
	 * @param  message containing the Local Port Forward configuration
     * @return Flag to indicate success or failure
	 */
	private boolean processForwardL(SessionMessage message) {
		// May return a virtual interface address instead of the message's localHost. globalFlag
		// still overrides both and binds 0.0.0.0.
		String lHost = getVirtualInterfaceHost(message);
		int lPort = message.get("localPort", -1);
		String  rHost = message.get("remoteHost", "127.0.0.1");
        int     rPort = message.get("remotePort", -1);
	    String protocol = message.get("protocol", "TCP");
	    boolean globalFlag = message.get("globalFlag", false);

        // Port 0 passes this check; only a missing value (-1) is rejected.
        if (lPort >= 0 && rPort >= 0) {
            log.debug("Forwarding Local Port " + ((lHost != null) ? lHost + ":" : "") + lPort + " to Remote Port " + rHost + ":" + rPort + " (" + protocol + ")");
			final IJSchSession.BindCallback bindCallback = new IJSchSession.BindCallback() {
				@Override
				public void bindStatus(Exception e) {
					if (e != null) {
						log.error("Failed to Forward Local Port " + lPort + " to " + rPort + " (" + protocol + ")");
						logStackTrace(e);
						rssLogin.sendFailFwdL(lHost, lPort, rHost, rPort, protocol, e.getMessage());
					}
				}
			};
			try {
				// "TCP" sets only the SSH forward and "UDP" only the UDP one. Any other protocol
				// value sets both, the UDP half only when a UDP session exists.
				if (! protocol.equals("UDP")) {
					// Define the monitor for the current connection
					Monitor monitor = getMonitor(message);
					// getMonitor returns null when the message has no monitorType, so a plain
					// forward also replaces any monitor set by an earlier request.
					dataSession.getSession().setMonitor(monitor);
					
					if (globalFlag)
						dataSession.getSession().setPortForwardingL("0.0.0.0", lPort, rHost, rPort, bindCallback);
					else if (lHost != null && ! RssUtil.isLocalHost(lHost))
						dataSession.getSession().setPortForwardingL(lHost, lPort, rHost, rPort, bindCallback);
					else
						dataSession.getSession().setPortForwardingL(lPort, rHost, rPort, bindCallback);
				}
				// A UDP-only request on a connection without UDP access binds nothing, yet still
				// returns true.
				if (! protocol.equals("TCP") && dataSession.hasUdpServiceAccess()) {
					if (globalFlag)
						dataSession.getUdpSession().setPortForwardingL("0.0.0.0", lPort, rHost, rPort);
                    else if (lHost != null && ! RssUtil.isLocalHost(lHost))
						dataSession.getUdpSession().setPortForwardingL(lHost, lPort, rHost, rPort);
					else
						dataSession.getUdpSession().setPortForwardingL(lPort, rHost, rPort);
				}
				// Report the virtual interface host back when it differs from the requested one
				if (lHost != null && !lHost.equals(message.get("localHost"))) {
				    // sendFailFwdL with "success" reports the virtual interface address the
				    // forward was bound to when it differs from the requested localHost.
				    rssLogin.sendFailFwdL(lHost, lPort, rHost, rPort, protocol, "success");
                }
				return true;
			}
			catch (Exception e) {
				bindCallback.bindStatus(e);
			}
		}
		else
			log.error("Failed to Parse Local Forward Command.");
		
		return false;
	}

	private boolean processUnForwardL(SessionMessage message) {
		int     lPort = message.get("localPort", -1);
        String lhost = message.get("localHost", localHost);
		String protocol = message.get("protocol", "TCP");

        if (lPort < 0) {
			log.error("Failed to Parse Local UnForward Command.");
			return false;
		}
			
		log.debug("UnForwarding Local Port " + ((lhost != null) ? lhost + ":" : "") + lPort + " (" + protocol + ")");
		try {
			if (! protocol.equals("UDP")) {
				if (lhost != null && ! RssUtil.isLocalHost(lhost))
					dataSession.getSession().delPortForwardingL(lhost, lPort);
				else
					dataSession.getSession().delPortForwardingL(lPort);
			}
			if (! protocol.equals("TCP") && dataSession.hasUdpServiceAccess()) {
				if (lhost != null && ! RssUtil.isLocalHost(lhost))
					dataSession.getUdpSession().delPortForwardingL(lhost, lPort);
				else
					dataSession.getUdpSession().delPortForwardingL(lPort);
			}
		}
		catch (Exception e) {
            log.error("Failed to UnForward Local Port " + lPort + " (" + protocol + ")");
			logStackTrace(e);
			return false;
		}
			
		return true;
	}

	
	/**
	 * Parses and performs a Remote Port Forward.
	 * If the server is not ready yet (reverse connects aren't created until the backchannel
	 * is fully established), the request is queued.
	 * 
	 * @param  message  the forward configuration
     * @return the status of the operation
	 */
	protected boolean processForwardR(SessionMessage message) {
		int     lPort = message.get("localPort", -1),
	    		rPort = message.get("remotePort", -1);
		String  lHost = message.get("localHost"),
				rHost = message.get("remoteHost", "127.0.0.1"),
		        protocol = message.get("protocol", "TCP");
		
		if (lPort < 0 || rPort < 0) {
			log.error("Failed to Parse Remote Forward Command.");
			return false;
		}

		if (lHost == null || RssUtil.isLocalHost(lHost))
			lHost = "127.0.0.1";
			
		if (! serverReady) {
			log.debug("Queueing Forward Request for Remote Port " + rHost + ":" + rPort + " to Local Host '" + lHost + "', Port " + lPort + " (" + protocol + ")");
			forwardQueue.add(message);
			return true;
		}
		else {
			log.debug("Forwarding Remote Port " + rHost + ":" + rPort + " to Local Host '" + lHost + "', Port " + lPort + " (" + protocol + ")");
			try {
				if (! protocol.equals("UDP")) {
					// Define the monitor for the current connection
					Monitor monitor = getMonitor(message);
					dataSession.getSession().setMonitor(monitor);
					dataSession.getSession().setPortForwardingR(rHost, rPort, lHost, lPort);
				}
				if (! protocol.equals("TCP") && dataSession.hasUdpServiceAccess())
					dataSession.getUdpSession().setPortForwardingR(rHost, rPort, lHost, lPort);
				return true;
			}
			catch (Throwable e) {
			    log.error("Failed to Forward Remote Port " + rHost + ":" + rPort + " to " + lHost + ":" + lPort + " (" + protocol + ")");
				logStackTrace(e);
				rssLogin.sendFailFwdR(rPort, protocol, e.getMessage());
			}
		}

		return false;
	}

	protected boolean processUnForwardR(SessionMessage message) {
		int     rPort = message.get("remotePort", -1);
		String protocol = message.get("protocol", "TCP");
		if (rPort < 0) {
			log.error("Failed to Parse Remote UnForward Command.");
			return false;
		}

		log.debug("UnForwarding Remote Port " + rPort + " (" + protocol + ")");
		
		try {
			if (! protocol.equals("UDP"))
				dataSession.getSession().delPortForwardingR(rPort);
			if (! protocol.equals("TCP") && dataSession.hasUdpServiceAccess())
				dataSession.getUdpSession().delPortForwardingR(rPort);
		}
		catch (Throwable e) {
			log.error("Failed to UnForward Remote Port " + rPort + " (" + protocol + ")");
			logStackTrace(e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Received Ready Command from Server.
	 * Process any queued requests, putting the connection into "Active" mode 
     * @return true always
	 */
	protected boolean processReady(SessionMessage message) {
		log.debug("Received Ready Command from Server.");
		serverReady = true;
		
		// serverReady must already be true here. Otherwise processForwardR would queue each
		// replayed message back into the list being iterated. Queued messages are re-parsed from
		// scratch, in arrival order.
		forwardQueue.forEach(this::processForwardR);
		forwardQueue.clear();
        // Only servers reporting version 108 or later get a READY reply.
        if (rssLogin.getServerVersion() >= 108) {
            rssLogin.sendReady();
        }
		// Set last, so keep-alives that depend on isConnected start only after the queued forwards
		// are issued.
		isConnected = true;
        return true;
	}

	/**
	 * Send a text message to the user.
	 * 
	 * @param  message the text to send
     * @return send status
	 */
	private boolean processSendMsg(SessionMessage message) {
		log.debug("Received SendMsg Command from Server.");
		// Relay messages are sent back through the session unchanged, with no local write.
		if (message.get("relayClient") != null) {
			return sessionLogin.send(message);
		}

	    // CRLF is appended and the text is sent as UTF-8. A missing message field becomes the text
	    // "null". Without channelID, channel -1 is used.
	    String newmessage = message.get("message") + "\r\n";
	    byte[] bytes = newmessage.getBytes(StandardCharsets.UTF_8);
		int chID = message.get("channelID", -1);
		if (message.get("writeToServer", false))
			dataSession.getSession().writeToServer(chID, bytes, 0, bytes.length);
		else
			dataSession.getSession().insertMessage(chID, bytes, 0, bytes.length);
        return true;         		
	}
	
	protected abstract boolean processNonBaseRequest(String command, SessionMessage message);
	

    
	/**
	 * Component Initialization.
	 * This should always be called prior to business logic.    
	 */
	protected synchronized boolean baseInit()  {
		// Synchronized with setProps so a re-init sees one consistent props object. A repeat call
		// closes the previous logger before replacing it.
		boolean firstInit = this.log == null;
		if (!firstInit) {
			this.log.close();
		}
		this.log = new RssLogger(this.logger); 


		// The JSch logger is static and process-wide. isEnabled reads debugFlag at each call, so
		// later setDebugFlag changes take effect without re-registering.
		JSch.setLogger(new com.dalderio.jsch.Logger() {
			@Override
			public boolean isEnabled(int level) {
				return debugFlag;
			}

			@Override
			public void log(int level, String message) {
				switch (level) {
					case INFO:
						RssScBase.this.log.info(message);
						break;
					case WARN:
					case ERROR:
					case FATAL:
						RssScBase.this.log.error(message);
						break;
					default:
						RssScBase.this.log.debug(message);
						break;
				}
			}
		});

		// The log is opened only after setBaseRunValues, because that step may override logFile
		// and debugFlag from props.
		if (setBaseRunValues()) {
			this.log.open(logFile, firstInit);
			log.setDebug(debugFlag);
			
			if (! testMode)
				this.log.routeErr(routeStdErrToLog);
			
			return setRunValues();
		}
		else
			return false;
	}

	
	/**
	 * Set the common configuration properties in preparation for connecting.
	 *  
	 * @return status - true if no errors or mandatory properties are missing
	 */
	private boolean setBaseRunValues() {
	    // Command Line/props data
		int securePort = RssUtil.str2int(props.getProperty("securePort"), RssLogin.SECURE_PORT);
		
		String serverHost = props.getProperty("serverHost");
		if (serverHost == null) {
			log.error("Host Name property must be specified.");
			return false;	
		}
		
		log.info("Connecting to Server: " + serverHost + " on port " + securePort);
		// Command and data traffic share one connection object. shutdown and setDebugFlag rely on
		// this and close the second only when it differs.
		cmdSession = dataSession = new SecureConnection(props.getProperty("serverHost"), securePort);
	    cmdSession.setSecurePort(RssUtil.str2int(props.getProperty("securePort"), securePort));
		cmdSession.setLocalHttpPort(RssUtil.str2int(props.getProperty("localHttpPort")));
		
	    String value;
		if ((value = props.getProperty("alternateHttpPort")) != null) 
			cmdSession.setAlternateHttpPort(RssUtil.str2int(value));
	    if ((value = props.getProperty("logFile")) != null) 
			logFile = value;
		
		if ((value = props.getProperty("debugFlag")) != null) 
			debugFlag = value.equalsIgnoreCase("true");
		
		setProxy(); 
		return true;
	}


	/**
	 * Clears all proxy settings 
	 */
	protected void clearProxy() {
		// Port resets to 80, the default setProxy also uses.
		this.proxyHost = null;
		this.proxyPort = 80;
		this.proxyUser = null;
		this.proxyPassword = null;
		this.props.remove("httpProxy");
		this.props.remove("httpProxyUser");
	}
	
	/** 
	 * Define the web proxy settings for the connection.
	 * Specfically parsed from a proxy string (host:port) and optional authentication strings.
	 */
	protected void setProxy() {
	    String value;
		if ((value = props.getProperty("httpProxy")) != null) {
			// "host:port" format. Example: "proxy:8080" gives port 8080, and "proxy" alone gives
			// port 80. Absent properties leave earlier values in place; clearProxy resets them.
			String[] proxy = value.split(":"); 
			this.proxyHost = proxy[0];
			this.proxyPort = proxy.length > 1 ? RssUtil.str2int(proxy[1], 80) : 80;
		}
		
		if ((value = props.getProperty("httpProxyUser")) != null) {
			// Split limit 2, so the password half may itself contain ':'. It is stored mangled and
			// decoded here.
			String[] proxy = value.split(":", 2); 
			proxyUser = proxy[0];
			if (proxy.length > 1) 
			    proxyPassword = RssUtil.demangle(proxy[1]);
		}				
	}
	
	protected String getProxy() {
		return (proxyHost != null) ? proxyHost + ":" + proxyPort : null;
	}
		
	public void resetProxy() {
		log.debug("Resetting Current Proxy Settings.");
		clearProxy();
		loadProxy();
	}

	protected boolean loadProxy() {
		String proxyFile = props.getProperty("proxyFile", "proxy.properties");
		// The proxy file is merged into props, then re-parsed by setProxy.
		if (RssUtil.loadProperties(props, proxyFile)) {
			setProxy(); 
			log.debug("Loaded Proxy Settings from file: " + proxyFile);
			return true;
		}
		
		log.debug("Failed to load proxy file: " + proxyFile);
		return false;
	}
	
    /**
	 * Parse properties specific to an individual component during initialization. 
	 *  
	 * @return status - true if no errors or mandatory properties are missing
	 */
	protected abstract boolean setRunValues();

	/**
	 * Close all communications sessions
	 */
	public void shutdown() {
		if (log != null) 
			log.info("Shutting Down...");
		// Flags drop first, so a concurrent request loop stops treating the connection as live.
		serverReady = false;
		isConnected = false;
		portConnectAudit.clearPortList();

		if (nativeMethodProvider != null && RssUtil.isWindows()) {
			for (Iterator<String> it = virtualInterfaceMap.values().iterator(); it.hasNext();) {
				String virtualInterface = it.next();
				log.debug("Cleaning up Virtual Interface: " + virtualInterface);
				NativeMethodProvider.VirtualInterfaceOperationResult result = nativeMethodProvider.deleteVirtualInterface(virtualInterface);
				if (result.isSuccess()) {
					log.debug("Virtual Interface: " + virtualInterface + " deleted successfully.");
					// Only deleted interfaces leave the map, so failed ones are retried by a later
					// shutdown.
					it.remove();
				} else {
				    log.debug("Failed to delete virtual interface: " + virtualInterface + ". Error: " + result.getResultMessage());
                }
			}
		}

		if (rssLogin != null) {
			// Logout errors are ignored so the sessions are still closed.
			try {
                rssLogin.logout();
            } catch (Throwable t) {

			}
		}
		if (cmdSession != null) {
			cmdSession.close();
			if (dataSession != cmdSession) 
			    dataSession.close();
		}

		// The log closes last so every earlier step can still write to it.
		if (log != null) {
            log.close();
        }
	}
	
	
	/*
	 *  Simple Getters/Setter methods
	 */ 
	public boolean isConnected() { return isConnected; }
	public Properties getProps() { return props; }
	public RssLogin getRssLogin() { return rssLogin; }
	public JSchSession getSession() { return dataSession != null ? dataSession.getSession() : null; }
	public RssLogger getLog() { return log; }
	public boolean getAuthFailed() { return authFailed; }
	public boolean getDebugFlag() { return debugFlag; }
	public String getSessionId() { return sessionId; }
	public String getServerComponentVersion() { return rssLogin != null ? rssLogin.getServerComponentVersion() : null; }
	public void setServerComponentVersions(SessionMessage message) { if (rssLogin != null) rssLogin.setServerComponentVersions(message); }
	public int getServerHttpPort() { return rssLogin != null ? rssLogin.getServerHttpPort() : -1; }
	public void setDebugFlag(boolean debugFlag) {
        // Propagates only on a real change, so repeated calls don't re-log the debug notice.
        if (this.debugFlag != debugFlag) {
            this.debugFlag = debugFlag;
            if (sessionInit != null) sessionInit.setDebug(debugFlag);
			if (cmdSession != null) {
                cmdSession.setDebugFlag(debugFlag);
                dataSession.setDebugFlag(debugFlag);
            }
            if (log != null) {
                log.setDebug(debugFlag);
                log.debug("Component Debug is Enabled.");
            }
        }
	}
	private boolean isDataPortMonitor(Monitor monitor) { return (monitor != null) && monitor.forftpdata; }
	public synchronized void setProps(Properties props) { this.props = props; }
	
	/**
	 * Increment the number of audits performed by this component
	 */
	public void newAuditSession() { auditSessions++; }
	public void resetAuditSessions() { auditSessions = 0; }
	public int getAuditSessions() { return auditSessions; }
	public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }
	
	/**
	 * Set the UI Container where status messages should be displayed
	 */
	public void setContainer(Container container) { 
		statFrame = container; 
		statFrame.setVisible(true);
	}
	public Container getContainer() { return statFrame; }

	/**
	 * Set the primary status text for the UI container
	 * Removing and replacing the main message element, except for any persistent banner controls
	 */
	public synchronized void setStatus(String statusText) { 
		if (statFrame == null) 
			return;
		
		// The first call removes whatever occupies the CENTER of a BorderLayout container. Later
		// calls replace only this label, so other controls stay.
		if (statusLabel != null) 
			statFrame.remove(statusLabel);
		else  {	
			LayoutManager layout = statFrame.getLayout();
			if (layout instanceof BorderLayout) {
 			    BorderLayout l = (BorderLayout) layout;
 			    Component c = l.getLayoutComponent(statFrame, BorderLayout.CENTER);
 			    if (c != null) 
 			        statFrame.remove(c);
			}
		}
		
		statusLabel = new JLabel(statusText, SwingConstants.CENTER);
		statFrame.add(statusLabel, BorderLayout.CENTER);
		statFrame.validate();
		statFrame.repaint();
	}
	public synchronized void setStatus(String statusText, String htmlColor) { 
		// statusText and htmlColor are inserted into the HTML as is.
		setStatus("<html><font color='" + htmlColor + "'>" + statusText + "</font>"); 
	}

    /**
     * Set individual properties in the configuration properties
     */
	public void setProperty(String key, String value) {
		props.setProperty(key, value);
	}

	/**
	 * Set the Test Mode. If true, Disables redirection of STDERR to the log.
	 * Used in TestHarness style runners.
	 */
	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}
	
	public void setRouteStdErrToLog(boolean routeStdErrToLog) {
		this.routeStdErrToLog = routeStdErrToLog;
	}	 
	
	/**
	 * If a local Tunnel port has already been created and connected, connect
	 * through it instead of creating one
	 * 
	 * @param  externalLocalPort the local HTTP tunnel to use
	 */
	public void setExternalLocalPort(int externalLocalPort) { this.externalLocalPort = externalLocalPort; }
	
	
	/** @return Active SecureShell Command Port Number  */
	public int getCommandSessionSecurePort() { return (null == cmdSession)?-1:cmdSession.getSecurePort(); }
	
	public JSchSession createSession(JSch jsch, String user, String host, int port) throws Exception {
		return new JSchSession(jsch.getSession(user, host, port));
	}
	
	/**
	 * @return whether the proxy should be used in favor of a native connection to the given host
	 */
	protected boolean preferProxyConnection(String host) {
		// Requires a proxy, preferProxyConnection exactly "true", and a host that is not a local
		// address.
		return proxyHost != null && "true".equals(props.getProperty("preferProxyConnection"))
				&& !RssUtil.isLocalAddress(host);
	}
    
    /**
     * Represents a secure connection using either SSH directly or through an
     * HTTP or HTTPS tunnel.
     */ 
	protected class SecureConnection {
		public static final int MODE_UNKNOWN = 0,
				 				MODE_SSH = 1,
				 				MODE_HTTP = 2,
		                        MODE_OLDHTTP = 3,
		                        MODE_HTTPS = 4;
		
		// Currently Hardcoded Settings
		private static final int SERVER_KEEPALIVE_MILLIS = 5 * 60 * 1000;
		
		// Connection information for a secure connection 
		private final String host;
		/**
		 * Defaults apply until setBaseRunValues sets them. A positive localHttpPort makes
		 * makeTunnel skip native SSH.
		 */
		private int port = RssLogin.SECURE_PORT,
                    localHttpPort = 0,
                    alternateHttpPort = RssLogin.HTTP_PORT; /** HTTP Tunnel Port for the Web Proxy server */
		private TunnelHttpClient tunnelHttpClient = null;
		private ClientProxy clientProxy = null;
		private JSchSession session = null;
		private UdpSession udpSession = null;
		private int mode = MODE_UNKNOWN;    /** Connection mode - one of the MODE_ values */
		/**
		 * Read once, when the connection object is built; later props changes need the setters.
		 */
		private String knownHostKey = props.getProperty("knownHostKey"),
					   sshCipher = props.getProperty("ssh.cipher"),
					   password = null;
		
		
		public SecureConnection(String serverHost) { this.host = serverHost; }
		public SecureConnection(String serverHost, int securePort) { this(serverHost); port = securePort; }
		
		public SecureConnectionStatus getStatus() {
			return new SecureConnectionStatus(getServerHost(), getSecurePort(), 
					getModeText(), isConnected(), hasUdpServiceAccess());
		}
		
		
		public boolean makeTunnel(String secureUser, String keyFile) { return makeTunnel(secureUser, keyFile, null); }
		public boolean makeTunnel(String secureUser, String keyFile, byte[] privKey) {
			// Starts from the configured local tunnel port; 0 or less means no tunnel is forced.
			int httpPort = localHttpPort;
            boolean status = false;
			authFailed = false;

			String connectMode = props.getProperty(CONNECT_MODE_PROPERTY_NAME, CONNECT_MODE_DEFAULT);
			log.info("Using connect mode preference: " + connectMode);

			// Reuse an existing HTTP tunnel if one is already open
			if (isHttpTunnelOpen()) {
				// Reuses the open tunnel: JSch connects to the local tunnel listener on
				// localHttpPort instead of the server.
				log.debug("Reusing existing HTTP/S Tunnel");
				status = makeJschTunnel(RssUtil.defaultString(localHost, "127.0.0.1"), httpPort, secureUser, keyFile, privKey, false);
				if (! status)
					log.error("Failed to Connect to SecureLink Server through existing HTTP tunnel.");
				return status;
			}
			// When preferred, the HTTP tunnel on alternateHttpPort is used and both native
			// attempts are skipped.
			boolean preferProxyConnection = preferProxyConnection(host);
			if(preferProxyConnection){
				log.debug("Skipping Native Jsch Connection (" + host + ":" + port + ") in favor of an HTTP/S proxy (" + proxyHost + ")");
				httpPort = alternateHttpPort;
			}

			// First, try a regular ssh port connection (depending on the order of the native and tunnel conditions)
			if (httpPort <= 0 && !preferProxyConnection) {
				if (!connectMode.equals(CONNECT_MODE_TUNNELS)) {
					log.debug("Attempting Native Jsch Connection (" + host + ":" + port + ") if no HTTP Tunnel Required");
					status = makeJschTunnel(host, port, secureUser, keyFile, privKey, false);
					if (!status && proxyHost != null) {
						log.info("Attempt Failed, Try Proxied Native Connection");
						status = makeJschTunnel(host, port, secureUser, keyFile, privKey, true);
					}
					if (!status && connectMode.equals(CONNECT_MODE_DEFAULT)) {
						httpPort = alternateHttpPort;
						log.debug("Native Attempts Failed, Try HTTP Tunnel: httpPort=" + httpPort);
					}
				} else {
					httpPort = alternateHttpPort;
				}
			}

			// Next, attempt to use an HTTP Tunnel on the configured port
			if (httpPort > 0 && !connectMode.equals(CONNECT_MODE_SSH)) {
				// An unset httptunnel.alternateModes defaults to true only when httptunnel.method
				// is also unset. With both absent the default string is "true"; any explicit
				// httptunnel.method turns the fallback off unless alternateModes is set.
				boolean alternateModes = Boolean.parseBoolean(
						props.getProperty("httptunnel.alternateModes", 
						String.valueOf(props.getProperty("httptunnel.method") == null && 
						props.getProperty("httptunnel.alternateModes") == null)));
	
				// With alternate modes on, the ladder always starts from the new method, whatever
				// method was stored earlier.
				if (alternateModes) {
				    props.setProperty("httptunnel.method", "new");
				}

				int numTries = 0;
				boolean unknownUser = proxyUser == null;
				boolean newMethod = props.getProperty("httptunnel.method", "new").equalsIgnoreCase("new");
				boolean useHttps = false;
		                		
				// Retry ladder, in order: new method over HTTP, then new method over HTTPS, then
				// the old method over HTTP (only when alternateModes is set), then give up. Each
				// rung resets numTries. A failed proxy login first retries the same rung up to
				// twice more, with the proxy user cleared.
				while (true){
					log.debug("Proxy Attempt: method=" + props.getProperty("httptunnel.method"));
					status = makeHTTPTunnel(httpPort, newMethod, useHttps);
					if (status) {
						status = makeJschTunnel(RssUtil.defaultString(localHost, "127.0.0.1"), httpPort, secureUser, keyFile, privKey, false);
						if (!status) {	
							// A tunnel whose SSH login failed is shut down before the next try.
							// The tunnel objects are nulled, so the mode check after the loop only
							// sees the tunnel that worked.
							closeHTTPTunnel();
							// Retries only when authFailed was set by makeJschTunnel, no proxy
							// user was configured when this call began, and RssAuthenticator has
							// since filled one in. Clearing proxyUser makes the authenticator ask
							// again on the next try.
							if (++numTries < 3 && authFailed  && unknownUser && (proxyUser != null)) {
                                proxyUser = null;
								RssUtil.sleep(1000);
                                continue;
							}
						}
					}

					if (status){
						break;
					} else if (newMethod && !useHttps) {
						useHttps = true;
						numTries = 0;
					} else if (alternateModes) {
						// Stored in props so a later makeTunnel call starts straight from the old
						// method.
						props.setProperty("httptunnel.method", "old");
						newMethod = false;
						alternateModes = false;
						numTries = 0;
					} else {
						break;
					}
				}
			}

			// Both connection attempts failed...  :(
			if (! status) {
				log.error("Failed to Connect to SecureLink Server.");
                return false;
			}
			
			// The mode comes from whichever tunnel object is left. HTTPS is known only from the
			// new-method client; the old method always reports MODE_OLDHTTP.
			if (tunnelHttpClient != null) {
				mode = tunnelHttpClient.getIsHttps() ? MODE_HTTPS : MODE_HTTP;
			} else if (clientProxy != null) {
                mode = MODE_OLDHTTP;
	        } else {
				mode = MODE_SSH;
            }
            // Cleared on success so a stale proxy failure doesn't force a credential prompt on the
            // next tunnel.
            authFailed = false;
			return true;
		}
	
		
		public boolean makeHTTPTunnel(int httpPort, boolean newMethod, boolean useHttps) {
			Properties prop = System.getProperties();

            // Always re-set the proxy values in the System properties
			if (proxyHost != null) {
				// These are process-wide JVM properties. They are cleared when no proxy is set so
				// an earlier proxy doesn't linger.
				prop.setProperty("http.proxyHost", proxyHost); 
				prop.setProperty("http.proxyPort", String.valueOf(proxyPort));
			}
			else {
				prop.remove("http.proxyHost");
				prop.remove("http.proxyPort");
			}
			
			// Installs a process-wide default Authenticator that serves every proxy challenge in
			// the JVM.
			Authenticator.setDefault(new RssAuthenticator());

            log.info("Building " + ((newMethod && useHttps) ? "HTTPS" : "HTTP") + " Tunnel on Local Port " + httpPort + (newMethod?", Method: New":"") + 
						     ((proxyHost == null) ? "" 
								 : ", Proxy: " + ((proxyUser != null) ? proxyUser + "@" : "") + proxyHost + ":" + proxyPort));
        
            try {
                if (newMethod){
                	tunnelHttpClient = new TunnelHttpClient(httpPort, new URL((useHttps ? "https://" : "http://") + host + "/tunnelhttp/tunnel"));
                	tunnelHttpClient.setListenAddress(localHost);
	                tunnelHttpClient.setDebug(debugFlag);
                	tunnelHttpClient.startup();
                } else {
                	clientProxy = new ClientProxy(httpPort, new URL("http://" + host + "/httptunnel/tunnel"));
	                clientProxy.setDebug(debugFlag);
    	            clientProxy.startup();
                }
            }
            catch (Throwable e) {
                log.info("Failed to Create HTTP Tunnel to Host '" + host + "' from Port " + ((newMethod && localHost != null) ? (localHost + ":") : "") + httpPort);
                log.info("Connect Failure: " + e);
				tunnelHttpClient = null;
				clientProxy = null;
                return false;
            }
			// The port is recorded only after the wait, so the reuse path in makeTunnel connects
			// to the port the tunnel listens on.
			RssUtil.sleep(2000); // Give the tunnel time to initialize.
            localHttpPort = httpPort;	
			return true;
		}

		public boolean makeJschTunnel(String host, int port, String user, String keyFile, byte[] privKey, boolean useProxy) {
			log.info("Connecting to Secure Service on " + host + ":" + port);
			
			checkSshCipher();
			// JSch.setConfig is static, so the key exchange, MAC and cipher lists set here apply
			// to every session created afterwards.
			JSch.setConfig("kex", "diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha1,diffie-hellman-group-exchange-sha256,ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521");
			
			String mac = "hmac-sha2-256,hmac-sha1,hmac-sha1-etm@openssh.com,hmac-sha2-256-etm@openssh.com,hmac-sha2-512-etm@openssh.com";
			JSch.setConfig("mac.c2s", mac);
			JSch.setConfig("mac.s2c", mac);
			
			try {
				JSch jsch = new JSch();
				checkKnownHostKey(jsch, host);
				if (privKey != null) {
				    jsch.addIdentity(keyFile, privKey, null, null);
                } else if (keyFile != null){
				    jsch.addIdentity(keyFile);
                }  
			    session = createSession(jsch, user, host, port);
			} 
			catch (Throwable e) {
				log.info("Failed to Get Secure Session: " + user + "@" + host + ":" + port);
				log.info("Connect Failure: " + e);
				return false;
			}
			
			if (useProxy && proxyHost != null) {
				log.info("Connecting through Proxy - " + ((proxyUser != null) ? proxyUser + "@" : "") + proxyHost + ":" + proxyPort);
				ProxyHTTP proxy = new ProxyHTTP(proxyHost, proxyPort);
				if (proxyUser != null) 
				    proxy.setUserPasswd(proxyUser, proxyPassword);		
				session.setProxy(proxy);
			}
			
			MyUserInfo ui = new MyUserInfo();
			session.setUserInfo(ui);
			// When no key file was given and the server asked for a password, a connect exception
			// is not reported. The method then still returns true.
			try {
				// Gives 120000 ms when connecting through a local tunnel with a status container
				// set. That is the case where RssAuthenticator may show a modal credential dialog
				// during the connect.
				session.connect(RssUtil.isLocalHost(host) && (statFrame != null) ? 120000 : connectTimeout);
			} 
			catch (Throwable e) {
                // If no keyfile was used, it is expected that authentication will fail on first attempt
                if (keyFile != null || !ui.passwordRequested) {
	                // Proxy authentication failures are told apart from SSH failures via the
	                // tunnel clients. authFailed then drives the retry in makeTunnel and the
	                // re-prompt in RssAuthenticator.
	                if (((tunnelHttpClient != null) && tunnelHttpClient.getAuthFailed()) ||
			                ((clientProxy != null) && clientProxy.getAuthFailed())) {
	                	authFailed = true;
						log.error("Proxy Authentication Failed: " + ((proxyUser != null) ? "Invalid User/Password" : "User/Password Required"));
	                }
	                else {
						log.info("Failed to Create Secure Tunnel: " + host + ":" + port + " (" + e + ")");
						if (debugFlag)
	                    	logStackTrace(e);
					}
					
					return false;
				}
			}
		
			return true;
		}

		private void checkSshCipher() {
			// Define default allowed ciphers for each connection
			String ciphers = "aes128-ctr,aes256-ctr,aes192-ctr,aes128-cbc,aes256-cbc,aes192-cbc";
			Hashtable<String, String> cipherOptions = new Hashtable<>();
			ArrayList<String> cipherList = RssUtil.str2list(ciphers);
			// If an Alternate Cipher was specified, always use that in preference to the defaults
			if (!RssUtil.isEmptyString(sshCipher)) {
				// The configured cipher goes first so it is negotiated in preference to the
				// defaults.
				cipherList.add(0, sshCipher);
			}
			// Spaces are stripped so JSch receives a plain comma-separated list.
			String cipherStr = RssUtil.replaceAll(RssUtil.list2str(cipherList), " ", "");
			cipherOptions.put("cipher.s2c", cipherStr);
			cipherOptions.put("cipher.c2s", cipherStr);					
			log.debug("Using Cipher List: " + cipherStr);
			JSch.setConfig(cipherOptions);
		}

		private void checkKnownHostKey(JSch jsch, String host) {
			try {
				// Read from knownHostsFile only while no key is held. Once read, the key is kept
				// for later connections.
				if (knownHostKey == null) {
					String knownHostsFile = props.getProperty("knownHostsFile");
					if (knownHostsFile != null && (knownHostKey = RssUtil.readTextFile(knownHostsFile)) == null) {
						log.error("Failed to read known hosts file: " + knownHostsFile);
					}
				}
				if (knownHostKey != null) {
					// Builds a single known_hosts line "<host> ssh-rsa <key>", so the stored key
					// is matched as an RSA host key for that host only.
					jsch.setKnownHosts(new ByteArrayInputStream((host + " ssh-rsa " + knownHostKey).getBytes(StandardCharsets.UTF_8)));
					JSch.setConfig("StrictHostKeyChecking", "yes");
				} else {
					JSch.setConfig("StrictHostKeyChecking", "ask");
				}
	
			}
			catch (Throwable t) {
				log.error("Failed to determine known host key: " + t);
			}
		}
		
		public void enableKeepAlive() {
			if (session != null)
				try {
					// SERVER_KEEPALIVE_MILLIS is 5 * 60 * 1000 = 300000 ms.
					session.setServerAliveInterval(SERVER_KEEPALIVE_MILLIS);
				}
			    catch (Throwable t) { logStackTrace(t); }
		}
		
		private boolean hasUdpServiceAccess() { return udpSession != null; } 
		public boolean isConnected() { return (session != null) && session.isConnected(); }
		
		public void close() {
			closeJschTunnel();
			closeHTTPTunnel();
			if (udpSession != null)
			    udpSession.disconnect();
		}
		
		/**
		 * Returns false both when there is no session and when disconnect throws; the failure path
		 * waits one second first.
		 */
		public boolean closeJschTunnel() {
			if (session != null) {
				try {
					session.disconnect();
				}
				catch (Throwable e) {
					RssUtil.sleep(1000);
					return false;
				}
				return true;
			} else {
                return false;
            }
		}
		
		/**
		 * Only one tunnel is shut down per call; each path waits one second so the listener port
		 * is released.
		 */
		public boolean closeHTTPTunnel() {
			if (clientProxy != null) {
				clientProxy.shutdown();
				clientProxy = null;
				RssUtil.sleep(1000);
				return true;
			}
			if (tunnelHttpClient != null) {
				tunnelHttpClient.shutdown();
				tunnelHttpClient = null;
				RssUtil.sleep(1000);
				return true;
			}
            return false;
		}

		private boolean isHttpTunnelOpen() { return (tunnelHttpClient != null || clientProxy != null); }
		
		// Setters and Getters
		public void setDebugFlag(boolean debug) {
			if (clientProxy != null)
                clientProxy.setDebug(debugFlag);
			else if (tunnelHttpClient != null)
			    tunnelHttpClient.setDebug(debugFlag);	
   		} 

		public String getServerHost() { return host; }
		public int getSecurePort() { return port; }
		public void setSecurePort(int securePort) { port = securePort; }
		public int getLocalHttpPort() { return localHttpPort; }
		public void setLocalHttpPort(int localHttpPort) { this.localHttpPort = localHttpPort; }
		public JSchSession getSession() { return session; }
		public UdpSession getUdpSession() { return udpSession; }
		public void setUdpServiceAccess(String udpServiceId, String udpServicePort) {
			if (udpServicePort != null) {
				// Needs an established SSH session; calling it before makeTunnel fails on the null
				// session. A null port leaves UDP access off.
				udpSession = new UdpSession(session.getSession(), udpServiceId, udpServicePort);
				udpSession.setLocalInterface(localHost);
				udpSession.setUserId(userId);
			}
		}

		public InetAddress getLocalAddress() {
			InetAddress localAddress = null;
			
			// Old-method tunnels and unknown modes have no address of their own. They, like the
			// wildcard address, fall back to the local host address, which is null if that lookup
			// fails.
			if (mode == MODE_SSH)
				localAddress = session.getLocalAddress();
			else if (mode == MODE_HTTP || mode == MODE_HTTPS)
				localAddress = tunnelHttpClient.getLocalAddress();
			
			if ((localAddress == null) || localAddress.isAnyLocalAddress()) {
				try {
					localAddress = InetAddress.getLocalHost();
				}
				catch (Throwable e) {}
			}
		    return localAddress;
		}
		
		public int getMode() { return mode; }

		public String getModeText() {
			switch (mode) {
				case MODE_SSH:
					return "SSH";
				case MODE_HTTP:
					return "HTTP";
				case MODE_OLDHTTP:
					return "oldHTTP";
                case MODE_HTTPS:
                    return "HTTPS";
			}
			return "Unknown";
		}

		public int getAlternateHttpPort() { return alternateHttpPort; }
		public void setAlternateHttpPort(int alternateHttpPort) { this.alternateHttpPort = alternateHttpPort; }
		public void setKnownHostKey(String knownHostKey) { this.knownHostKey = knownHostKey; }
		public void setSshCipher(String sshCipher) { this.sshCipher = sshCipher; }
		public void setPassword(String password) { this.password = password; }

		/**
		 * Supplies the password set through setPassword and records whether the server asked for
		 * one. makeJschTunnel uses that record to decide whether a failed connect is reported.
		 */
		class MyUserInfo implements UserInfo {
			private boolean passwordRequested = false;

			public String getPassword() { return password; }
			public String getPassphrase() { return null; }
			public boolean promptPassphrase(String message) {
				return true;
			}
			
			public boolean promptPassword(String message){
				passwordRequested = true;
				return true;
			}
			
			public boolean promptYesNo(String str){ 
				log.debug("Answering YES to String: " + str);
				return true;
			}
			
			public void showMessage(String message){ 
				log.info("Received Message: " + message);
			}
		}
	}
	
	/**
	 * Proxy credentials for HTTP tunnels. Prompting happens only when no proxy user is known and a
	 * status container is set.
	 */
	class RssAuthenticator extends Authenticator {
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			if ((proxyUser == null) && (statFrame != null)) {
				String scProxyFile = props.getProperty("scProxyFile");
				if (scProxyFile != null) {
					// The file holds the user on its first line and the mangled password on its
					// second; read errors are ignored.
					try (BufferedReader in = new BufferedReader(new FileReader(scProxyFile))) {
						proxyUser = in.readLine();
						proxyPassword = RssUtil.demangle(in.readLine());
					} 
					catch (Throwable e) { }
				}
					
				// Prompts again when the last attempt failed, even if the file supplied a user,
				// and saves the new entry.
				if (RssUtil.isEmptyString(proxyUser) || authFailed) {
					promptForCredentials();
					ScUtil.saveProxyFile(scProxyFile, proxyUser, proxyPassword);
				}
			}
			
			log.info("Providing Proxy Authorization for User: " + proxyUser);
			// Null means no credentials are offered. A null password is sent as empty.
			return (proxyUser == null ? null : 
				new PasswordAuthentication(proxyUser, proxyPassword == null ? "".toCharArray() : proxyPassword.toCharArray()));
		}

		private void promptForCredentials() {
			// Field Panes
			JTextField userName = new JTextField();
			userName.setColumns(15);
			if (proxyUser != null) 
				userName.setText(proxyUser);
			
			JPasswordField password = new JPasswordField();
			password.setColumns(15);
			
			// Label Panel
			JPanel optionPane = new JPanel();
			optionPane.setLayout(new BoxLayout(optionPane, BoxLayout.Y_AXIS));
			optionPane.add(new JLabel("User Name:"));
			optionPane.add(Box.createVerticalStrut(30));
			optionPane.add(new JLabel("Password:"));
		
			// TextField Panel
			JPanel optionPane2 = new JPanel();
			optionPane2.setLayout(new BoxLayout(optionPane2, BoxLayout.Y_AXIS));
			optionPane2.add(userName);
			JLabel label = new JLabel("(syntax: name or domain\\name)");
			label.setFont(new Font(null, Font.PLAIN, 12));
			optionPane2.add(label);
			optionPane2.add(Box.createVerticalStrut(10));
			optionPane2.add(password);
			
			// Overall Render Panel
			JPanel finalPane = new JPanel();
			finalPane.setLayout(new BoxLayout(finalPane, BoxLayout.X_AXIS));
			finalPane.add(optionPane);
			finalPane.add(Box.createHorizontalStrut(15));
			finalPane.add(optionPane2);
			
			// Put it all together...
			JOptionPane pane = new JOptionPane();
			pane.setMessage(finalPane);
			JDialog dialog = pane.createDialog(null, authFailed ? "Incorrect User or Password Specified" : "Proxy Authorization Required");
			try {
				dialog.setAlwaysOnTop(true); 
				userName.requestFocusInWindow();
			}
			catch (Throwable e) {}
			// Blocks until the dialog closes; the fields are read whatever button closed it.
			dialog.show();
			pane.getValue();
			
			proxyUser = userName.getText();
			proxyPassword = new String(password.getPassword());
		}
	}
}
