package rss.sc;

import com.dalderio.util.RssUtil;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

import rss.message.RssLogin;
import rss.message.SessionMessage;
import rss.sc.monitor.PortMonitorConfig;
import rss.sc.monitor.PortMonitorManager;
import rss.scbase.RssHelperService;
import rss.scbase.RssScBase;
import rss.scbase.ScStatus;
import rss.utils.MessageConverter;

/**
 * The Secure Connection client: makes the secure connection to the SecureLink server, logs in with its
 * key and serves the session the server runs over it (forwards, services, directory lookups, upgrades,
 * key rotation). In poll mode it waits in the server's queue and reconnects until its expiry.
 */
public class RssSc extends RssScBase implements ServiceCallbacks {
	private static final int VERSION = 118;
	private static final String CONNECT_USER = "rss_connect";
	private static final String REGISTER_USER = "rss_register";
	private static final Map<RssSc, Thread> runningInstances = new ConcurrentHashMap<>();

	private int serverPort = RssLogin.SERVER_PORT;
	private int serverLPort = 0;
	private String serverPortHost = null;
	private String svcWorkDir = null;
	private String componentVersion = null;
	private Properties localComponentVersions = null;
	private ServiceListener serviceListener = null;
	private boolean requestProperties = false;
	private boolean isRegistering = false;
	private String keyType = null;
	private boolean allowMultipleInstances = false;
	private byte[] sessionPrivateKey = null;
	private volatile boolean pollConnectRequest = false;
	private int pollInterval = 2;
	private long pollExpiry = 0;
	private volatile int lastPollStatus = RssLogin.STAT_FAIL;
	protected volatile boolean stopped = false;
	private long lastHostMigration = 0;
	private final PortMonitorManager portMonitorManager = new PortMonitorManager();
	private final MessageConverter messageConverter = new MessageConverter();

	public RssSc(Properties props) {
		super(props, props.getProperty("logFile"));
	}

	public RssSc(Properties props, Logger logger) {
		super(props, logger);
	}

	public static boolean isPermKey(String rssKey) {
		RssKey key = new RssKey(rssKey);
		return key.parse() && key.getIsPermKey();
	}

	/**
	 * Connects, logs in and serves the session; in poll mode reconnects every poll interval
	 * until the expiry. Returns when the connection ends.
	 */
	public void run() {
		// one at a time; a run in the thread of a running one (QuickConnect's retry on EOS) takes over from it
		if (!allowMultipleInstances && runningInstances.values().stream().anyMatch(t -> t != Thread.currentThread())) {
			if (logger != null)
				logger.error("Another Secure Connection is already running.");
			return;
		}
		if (!allowMultipleInstances)
			runningInstances.put(this, Thread.currentThread());
		try {
			setStatus("Connecting to Server...");
			while (!stopped) {
				boolean loggedIn = baseInit() && connect();
				if (loggedIn) {
					processRequests();
				}
				portMonitorManager.stop();
				if (stopped)
					break;
				super.shutdown();
				if (lastPollStatus == RssLogin.STAT_KEY_ROTATION_SUCCESS && handleKeyRotation())
					continue;
				if (!pollConnectRequest || lastPollStatus < RssLogin.STAT_FAIL || isRegistering
						|| (pollExpiry > 0 && System.currentTimeMillis() >= pollExpiry))
					break;
				if (!RssUtil.sleep(Math.max(pollInterval, 1) * 1000L))
					break;
			}
		}
		finally {
			runningInstances.remove(this);
		}
	}

	/**
	 * Makes the tunnel, connects to the SecureLink service and sends the INIT.
	 */
	private boolean connect() {
		String keyFile = props.getProperty(isRegistering ? "keyFile.regUser" : "keyFile.connectUser");
		if (keyFile != null && !new File(keyFile).exists())
			keyFile = null;
		if (!isRegistering && keyFile == null && sessionPrivateKey == null)
			cmdSession.setPassword(props.getProperty("rssKey"));
		if (!cmdSession.makeTunnel(isRegistering ? REGISTER_USER : CONNECT_USER, keyFile, keyFile == null ? sessionPrivateKey : null)) {
			lastPollStatus = RssLogin.STAT_FAIL;
			return false;
		}
		if (!rssConnect("RssSc", serverLPort, getDefaultServerPortHost(), isRegistering ? RssLogin.SERVER_REGISTERPORT : serverPort)) {
			lastPollStatus = RssLogin.STAT_FAIL;
			return false;
		}

		rssLogin.setRssKey(props.getProperty("rssKey"));
		String siteCodeFile = props.getProperty("siteCodeFile");
		if (siteCodeFile != null)
			rssLogin.setSiteCode(RssUtil.readTextFile(siteCodeFile));
		if (pollConnectRequest)
			rssLogin.setPollExpiry(pollExpiry);
		rssLogin.setComponentVersion(componentVersion);
		rssLogin.setLocalComponentVersions(localComponentVersions);
		rssLogin.setRequestProperties(requestProperties);
		rssLogin.setIsRegistering(isRegistering);
		rssLogin.setKnownHostsFile(props.getProperty("knownHostsFile"));
		rssLogin.setConnectionKeyFile(props.getProperty("keyFile.connectUser"));
		rssLogin.setKeyType(keyType);
		setKeyRotationValues();

		boolean status = rssLogin.sendInit(VERSION, 101, connectTimeout);
		lastPollStatus = rssLogin.getStatus();
		if (!status) {
			if (lastPollStatus == RssLogin.STAT_INVALIDKEY)
				setStatus("Invalid Code.");
			log.error("Login Failed, Status: " + lastPollStatus);
			return false;
		}
		if (lastPollStatus == RssLogin.STAT_KEY_ROTATION_SUCCESS)
			return false;
		if (lastPollStatus == RssLogin.STAT_QUEUED)
			log.info("Waiting in the Polling Queue.");
		else
			log.info("Connected to Server, Version: " + rssLogin.getServerVersion());

		cmdSession.setUdpServiceAccess(rssLogin.getUdpServiceId(), rssLogin.getUdpServicePort());
		migrateServerHost(rssLogin.getNewServerHost());
		return true;
	}

	private void migrateServerHost(String newServerHost) {
		long retryMs = RssUtil.str2int(props.getProperty("migrateHostRetryIntervalMinutes"), 1440) * 60000L;
		if (newServerHost == null || serviceListener == null || System.currentTimeMillis() - lastHostMigration < retryMs)
			return;
		lastHostMigration = System.currentTimeMillis();
		log.info("Server requested a move to host: " + newServerHost);
		serviceListener.setServerHost(newServerHost, props);
	}

	@Override
	protected boolean processReady(SessionMessage message) {
		userId = message.get("userId", userId);
		portMonitorManager.startMonitor(messageConverter.getPorts(forwardQueue), rssLogin::send, rssLogin.getServerVersion(), 0);
		super.processReady(message);
		setStatus("Connected.");
		try {
			new RssHelperService().register(cmdSession, userId, log);
		}
		catch (Exception e) {
			log.error("Failed to register user with the helper service: " + e);
		}
		return true;
	}

	@Override
	protected boolean processForwardR(SessionMessage message) {
		portMonitorManager.addPort(messageConverter.getPort(message));
		return super.processForwardR(message);
	}

	@Override
	protected boolean processUnForwardR(SessionMessage message) {
		portMonitorManager.removePort(messageConverter.getPort(message));
		return super.processUnForwardR(message);
	}

	@Override
	protected boolean processNonBaseRequest(String command, SessionMessage message) {
		switch (command) {
			case RssLogin.CMD_NOP:
				return true;
			case RssLogin.CMD_UPGRADE:
				if (serviceListener != null)
					serviceListener.svcUpgradeComponentsMessage(message);
				return true;
			case RssLogin.CMD_ROTATE_CONNECT_KEY:
				if (serviceListener != null)
					serviceListener.svcRotateConnectKey(message);
				return true;
			case RssLogin.CMD_UNREGISTER:
				if (serviceListener != null)
					new Thread(serviceListener::svcUnregister, "Unregister Thread").start();
				return true;
			case RssLogin.CMD_PROPERTY:
				Properties siteProperties = message.toProperties();
				if (serviceListener != null && serviceListener.setSiteProperties(siteProperties))
					siteProperties.forEach((name, value) -> rssLogin.sendProperty((String) name, (String) value));
				return true;
			case RssLogin.CMD_SITE_CODE:
				rssLogin.setSiteCode(message.get("siteCode"));
				if (props.getProperty("siteCodeFile") != null)
					RssUtil.writeTextFile(props.getProperty("siteCodeFile"), message.get("siteCode"));
				return true;
			case RssLogin.CMD_AUDIT:
				newAuditSession();
				portConnectAudit.setSendAuditMessages(message.get("enabled", true));
				return true;
			case RssLogin.CMD_SVCSTART:
			case RssLogin.CMD_SVCSTOP:
				return processService(command, message);
			case RssLogin.CMD_AD_LOOKUP:
				SessionMessage response = new SessionMessage(RssLogin.CMD_AD_LOOKUP_RESPONSE);
				response.put(ActiveDirectoryLookupService.CREDID_KEY, message.get(ActiveDirectoryLookupService.CREDID_KEY));
				response.put("__syncId", message.get("__syncId"));
				response.put("status", 0);
				Map<String, String> result = new ActiveDirectoryLookupService().lookupDistinguishedName(
						message.get(ActiveDirectoryLookupService.DOMAIN_KEY, ""),
						message.get(ActiveDirectoryLookupService.USERNAME_KEY),
						message.get(ActiveDirectoryLookupService.PASSWORD_KEY));
				result.forEach(response::put);
				return rssLogin.send(response);
			default:
				return false;
		}
	}

	private boolean processService(String command, SessionMessage message) {
		Service service = Service.defineService(message.get("service"), message.get("cmdStart"), message.get("cmdStop"), svcWorkDir);
		if (command.equals(RssLogin.CMD_SVCSTOP)) {
			service.stop(this);
			return true;
		}
		try {
			service.start(this);
		}
		catch (Exception e) {
			log.error("Failed to Start Service " + service.getName() + ": " + e);
			rssLogin.sendSvcStop(service.getName(), -1);
		}
		return true;
	}

	public boolean stillActive() {
		return !stopped && cmdSession != null && cmdSession.isConnected();
	}

	public void serviceExited(Service service, int exitStatus) {
		if (rssLogin != null)
			rssLogin.sendSvcStop(service.getName(), exitStatus);
	}

	@Override
	protected boolean setRunValues() {
		loadProxy();
		String value = props.getProperty("serverPort");
		if (value != null) {
			int at = value.indexOf('@');
			if (at >= 0 && serverPortHost == null)
				serverPortHost = value.substring(at + 1);
			serverPort = RssUtil.str2int(at < 0 ? value : value.substring(0, at), serverPort);
		}
		serverLPort = RssUtil.str2int(props.getProperty("serverLPort"), serverLPort);
		portMonitorManager.setConfig(PortMonitorConfig.from(props));
		return true;
	}

	@Override
	public void shutdown() {
		stopped = true;
		stopProcessingMessages();
		portMonitorManager.stop();
		super.shutdown();
	}

	@Override
	public ScStatus getScStatus() {
		return ScStatus.newScStatus(this, pollConnectRequest && !stopped, isRegistering, isConnected());
	}

	public String getDefaultServerPortHost() {
		return serverPortHost != null ? serverPortHost : "127.0.0.1";
	}

	public void setExpirySeconds(int expirySeconds) {
		pollExpiry = expirySeconds > 0 ? System.currentTimeMillis() + expirySeconds * 1000L : 0;
		if (rssLogin != null && isConnected())
			rssLogin.sendExpireSession(expirySeconds);
	}

	public boolean isInPollingQueue() { return rssLogin != null && rssLogin.getIsInPollingQueue(); }
	public int getLastPollStatus() { return lastPollStatus; }
	public void setPollConnectRequest(boolean pollConnectRequest) { this.pollConnectRequest = pollConnectRequest; }
	public void setPollInterval(int pollInterval) { this.pollInterval = pollInterval; }
	public void setServerPortHost(String serverPortHost) { this.serverPortHost = serverPortHost; }
	public void setSessionPrivateKey(byte[] sessionPrivateKey) { this.sessionPrivateKey = sessionPrivateKey; }
	public void setSvcWorkDir(String svcWorkDir) { this.svcWorkDir = svcWorkDir; }
	public void setComponentVersion(String componentVersion) { this.componentVersion = componentVersion; }
	public void setLocalComponentVersions(Properties localComponentVersions) { this.localComponentVersions = localComponentVersions; }
	public void setServiceListener(ServiceListener serviceListener) { this.serviceListener = serviceListener; }
	public void setRequestProperties(boolean requestProperties) { this.requestProperties = requestProperties; }
	public void setIsRegistering(boolean isRegistering) { this.isRegistering = isRegistering; }
	public void setKeyType(String keyType) { this.keyType = keyType; }
	public void setAllowMultipleInstances(boolean allowMultipleInstances) { this.allowMultipleInstances = allowMultipleInstances; }
}
