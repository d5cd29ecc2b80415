/*
 * Wraps one RssEndpoint connection and speaks a command-based session protocol over it. The client
 * builds named SessionMessage objects, sends them through the endpoint, and for a few calls reads
 * the reply. sendInit is the handshake. It fills ClientInfo, adds the site, polling, registration
 * and component fields, waits for an INIT reply, and stores what the server returned. That covers
 * status, server version, key, host key, nonce and the server's component list. Setters must run
 * before sendInit for their values to be sent. Later calls read serverVersion and status from the
 * last handshake.
 */
package rss.message;

import com.dalderio.util.RssUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rss.starter.SiteAlertManager;

public class RssLogin
{
	private static final Logger LOG = LoggerFactory.getLogger(RssLogin.class);
	
	/**
	 * Copied into RESTRICTED_PORTS for fast lookup. availLocalPort never suggests any of these
	 * ports.
	 */
	public static final List<Integer> HTTP_RESTRICTED_PORTS = Arrays.asList(1719, 1720, 1723, 2049, 3659, 4045, 5060, 5061, 6000, 6566, 6665, 6666, 6667, 6668, 6669, 6697, 10080);
	private static final Set<Integer> RESTRICTED_PORTS = new HashSet<>(HTTP_RESTRICTED_PORTS);
	
	/**
	 * Offset from the failed local port to the first alternative tried, so a failed forward on
	 * 5900 first tries 15900.
	 */
	private static final int PORT_INCREMENT = 10000;
	/**
	 * Step used to move past a restricted port, so a first try of 6000 moves on to 6100.
	 */
	private static final int RESTRICTED_PORT_INCREMENT = 100;

	public static final int SECURE_PORT = 22;
	public static final int SERVER_PORT = 7890;
	public static final int SERVER_UPORT = 7891;
	public static final int SERVER_REGISTERPORT = 7892;
	public static final int SEAMLESS_PORT = 7893;
	public static final int CONNECTMGR_PORT = 7894;
	public static final int HTTP_PORT = 7896;
	public static final int SEAMLESS_HTTP_PORT = 7897;
	public static final int HOOKING_IOPORT = 7898;
	public static final int ELEVATE_IOPORT = 7889;
	public static final int UPDPROXY_PORT = 7899;
	public static final int KEEPALIVE_TIME = 60;
	public static final int RECV_TIME = 30;

	/**
	 * Protocol version that the shorter sendInit overloads put in the INIT message's "version"
	 * field.
	 */
	private static final int DEFAULT_MINVERSION = 101;

	/**
	 * Each string is the command name of a SessionMessage. The command of a received message is
	 * compared against these with equals.
	 */
	public static final String CMD_INIT = "INIT",
	CMD_SITE_CODE = "SCODE",
	CMD_PROPERTY = "PROP",
	CMD_READY = "READY",
	CMD_FORWARDL = "FORWARDL",
	CMD_FORWARDR = "FORWARDR",
	CMD_UNFORWARDL = "UNFORWARDL",
	CMD_UNFORWARDR = "UNFORWARDR",
	CMD_ATTACH = "ATTACH",
	CMD_DETACH = "DETACH",
	CMD_AUDIT = "AUDIT",
	CMD_VNC = "VNC",
	CMD_XVNC = "XVNC",
	CMD_SVCLISTEN = "SVCLISTEN",
	CMD_SVCSTART = "SVCSTART",
	CMD_SVCSTOP = "SVCSTOP",
	CMD_SVCSPEC = "SVCSPEC",
	CMD_SVCCREATE = "SVCCREATE",
	CMD_SVCENABLE = "SVCENABLE",
	CMD_SVCEDIT = "SVCEDIT",
	CMD_SVCDISABLE = "SVCDISABLE",
	CMD_SVCDELETE = "SVCDELETE",
	CMD_SVCPORTCREATE = "SVCPORTCREATE",
	CMD_SVCPORTENABLE = "SVCPORTENABLE",
	CMD_SVCPORTEDIT = "SVCPORTEDIT",
	CMD_SVCPORTDISABLE = "SVCPORTDISABLE",
	CMD_SVCPORTDELETE = "SVCPORTDELETE",
	CMD_SVCHOSTCREATE = "SVCHOSTCREATE",
	CMD_SVCHOSTEDIT = "SVCHOSTEDIT",
	CMD_SVCHOSTDELETE = "SVCHOSTDELETE",
	CMD_SVCCREDCREATE = "SVCCREDCREATE",
	CMD_SVCCREDEDIT = "SVCCREDEDIT",
	CMD_SVCCREDDELETE = "SVCCREDDELETE",
	CMD_FTPFIXREQ = "FTPFIXREQ",
	CMD_FTPDATACLOSE = "FTPDATACLOSE",
	CMD_SENDMSG = "SENDMSG",
	CMD_RULEUPDATE = "RULEUPDATE",
	CMD_EXPIRESESSION = "EXPIRE",
	CMD_LAUNCH = "LAUNCH",
	CMD_APORTOPEN = "APORTOPEN",
	CMD_APORTCLOSE = "APORTCLOSE",
	CMD_APORTFILE = "APORTFILE",
	CMD_AUDITLOG = "AUDITLOG",
	CMD_MAPHOST = "MAPHOST",
	CMD_UNMAPHOST = "UNMAPHOST",
	CMD_AD_LOOKUP = "ADLOOKUP",
	CMD_AD_LOOKUP_RESPONSE = "ADLOOKUP_RESPONSE",
	CMD_NOP = "NOP",
	CMD_SEAMLESSCONNECTREQUEST = "SEAMLESSCONNECTREQUEST",
	CMD_SEAMLESSCONNECT = "SEAMLESSCONNECT",
	CMD_SEAMLESSDISCONNECT = "SEAMLESSDISCONNECT",
	CMD_SEAMLESSATTACH = "SEAMLESSATTACH",
	CMD_SEAMLESSDETACH = "SEAMLESSDETACH",
	CMD_SEAMLESSAPPLIST = "SEAMLESSAPPLIST",
	CMD_SEAMLESSREADY = "SEAMLESSREADY",
	CMD_SEAMLESSPROFILE = "SEAMLESSPROFILE",
	CMD_SEAMLESSPORTFORWARD = "SEAMLESSPORTFORWARD",
	CMD_SEAMLESSDBSYNC = "SEAMLESSDBSYNC",
	CMD_SEAMLESSSERVICEACCESS = "SEAMLESSSERVICEACCESS",
	CMD_SEAMLESSOVERRIDECREDENTIAL = "SEAMLESSOVERRIDECREDENTIAL",
	CMD_SEAMLESSDBITEMSYNCSAVE = "SEAMLESSDBITEMSYNCSAVE",
	CMD_SEAMLESSDBITEMSYNCDELETE = "SEAMLESSDBITEMSYNCDELETE",
	CMD_SEAMLESSSERVERSTATUS = "SEAMLESSSERVERSTATUS",	
	CMD_SEAMLESSSITESTATUS = "SEAMLESSSITESTATUS",
	CMD_SEAMLESSSYNCSESSIONS = "SEAMLESSSYNCSESSIONS",
	CMD_SEAMLESSREQUESTINFO = "SEAMLESSREQUESTINFO",
	CMD_ADDUSERPORT = "ADDUSERPORT",
	CMD_ADDUSERPORTSUCCEEDED = "ADDUSERPORTSUCCEEDED",
	CMD_ADDUSERPORTFAILED = "ADDUSERPORTFAILED",
	CMD_REMOVEUSERPORT = "REMOVEUSERPORT",
	CMD_FLUSH = "FLUSH";

	/**
	 * Command names of the replies that report a failed local or remote port forward.
	 */
	public static final String RPLY_FAILFWDL = "FAILFWDL";
	public static final String RPLY_FAILFWDR = "FAILFWDR";

	public static final String CMD_RUNELEVATE = "RUNELEVATE";
	public static final String CMD_RUNELEVATE_RESPOSNE = "RUNELEVATE_RESPOSNE";
	public static final String CMD_GETMAPPEDHOST = "GETMAPPEDHOST";

	public static final String CMD_SYSLOG = "SYSLOG",
	CMD_LOGUSER = "LOGUSER",
	CMD_LOGSYSTEM = "LOGSYSTEM";

	@Deprecated
	public static final String CMD_MONITORING = "MONITORING";

	public static final String 
    CMD_UNREGISTER = "UNREGISTER",
    CMD_UPGRADE = "UPGRADE",
	CMD_APPLICATION_STATUS = "APPLICATIONSTATUS",
	CMD_ROTATE_CONNECT_KEY = "ROTATECONNECTKEY",
	CMD_PORT_STATUS_UPDATE = "PORTSTATUSUPDATE",
	CMD_SEAMLESSPORTSTATUSUPDATE = "SEAMLESSPORTSTATUSUPDATE";

	/**
	 * Values of the INIT reply's "status" field. A negative value makes sendInit return false.
	 * Zero or above lets the handshake continue, except for STAT_NOREQUESTS.
	 */
	public static final int STAT_SUCCESS = 0,
	STAT_QUEUED = 1, 
	STAT_PRECONNECT = 2, 
	STAT_NOREQUESTS = 3, // returned when login is not authorized to attach to any hosts at the server
	STAT_EULA_ACCEPT = 4,
	STAT_REQ_APPROVAL = 5,
	STAT_REQ_SITE_APPROVAL = 6,
	STAT_KEY_ROTATION_SUCCESS = 7,
	STAT_FAIL = -1,
	STAT_BADVERSION = -2,
	STAT_INVALIDKEY = -3,
	STAT_KEYINUSE = -4,
	LEGACY_STAT_REQ_APPROVAL_NOT_USED = -5,
	STAT_REQ_APPROVAL_REQUESTED = -6,
	STAT_VALIDATION_FAILURE = -7,
	STAT_HOST_KEY_MISMATCH = -8,
	STAT_DISCONNECTED = -99;    //  this one is not returned by the server

	/**
	 * Message keys are built as component name plus suffix, so component "agent" is sent as
	 * "agentComponentVersion".
	 */
	public static final String COMPONENT_VERSION_SUFFIX = "ComponentVersion";
	public static final String COMPONENT_FILE_SUFFIX = "ComponentFile";

	/**
	 * Every send and receive goes through this endpoint. Only close and getStatus check it for
	 * null.
	 */
	private final RssEndpoint sessionLogin;
	private String siteCode = null;
	/**
	 * Absolute time in epoch milliseconds. -1 means no poll connect. Used only when a registration
	 * code is set.
	 */
	private long pollExpiry = -1;
	/**
	 * Stays 0 until an INIT reply is read. It gates sendJsonProperties and getSvcMessage.
	 */
	private int serverVersion = 0;

	/**
	 * Collects client details that putMsgInfo writes into the INIT message. Server values such as
	 * the key and product name are stored back into it.
	 */
	private final ClientInfo clientInfo = new ClientInfo();
	private String serverComponentVersion = null;
	private Properties localComponentVersions;
	private final Map<String, Component> components = new HashMap<>();
	/**
	 * Kept at 8080 unless the server reply carries "serverHttpPort".
	 */
	private int serverHttpPort = 8080;
	private InetAddress localAddress = null;
	private boolean requestProperties = false;
	private boolean isRegistering = false;
	private String newServerHost = null;
	private boolean isGateway = false;
	private boolean isInPollingQueue = false;
	private String siteProfile = null;
	private String knownHostsFile = null;
	/**
	 * File that receives the server's "ckValue" when registering.
	 */
	private String connectionKeyFile = ".ck";
	private String knownHostKey = null;
	private boolean requestServerLocalInterface = false;
	private String serverLocalInterface = null;
	private String clientNonce = null;
	/**
	 * Result of the last handshake. It is set on every failing path of sendInit and read through
	 * getStatus.
	 */
	private int status = STAT_SUCCESS;
	public static final String RSS_MONITOR_AUDIT_LINKING = "RSS_MONITOR";
	private String connectPublicKey;
	private String connectKeyFingerprint;

	/**
	 * Both values must be non-null, or sendInit leaves out "cpk" and "ckf".
	 */
	public void setConnectKeyInformation(String connectPublicKey, String connectKeyFingerprint)
	{
		this.connectPublicKey = connectPublicKey;
		this.connectKeyFingerprint = connectKeyFingerprint;
	}

	private String keyType = null;
	/**
	 * Fallback ports already handed out by availLocalPort, so the same fallback is not suggested
	 * twice during this login.
	 */
	private final Set<Integer> previouslySuggestedLocalPorts = new HashSet<>();

	/**
	 * Immutable record of one server component. equals and hashCode cover all three fields.
	 */
	public static class Component
	{
		private final String name;
		private final String version;
		private final String file;

		public Component (String name, String version, String file)
		{
			this.name = name;
			this.version = version;
			this.file = file;
		}

		public String getName ()
		{
			return name;
		}

		public String getVersion ()
		{
			return version;
		}

		public String getFile ()
		{
			return file;
		}

		@Override
		public boolean equals (Object object)
		{
			if (this == object) return true;
			if (object == null || getClass () != object.getClass ()) return false;
			Component component = (Component) object;
			return Objects.equals (name, component.name) &&
				Objects.equals (version, component.version) &&
				Objects.equals (file, component.file);
		}

		@Override
		public int hashCode ()
		{
			return Objects.hash (name, version, file);
		}

		@Override
		public String toString ()
		{
			return "Component{" +
				"name='" + name + '\'' +
				", version='" + version + '\'' +
				", file='" + file + '\'' +
				'}';
		}
	}

	/**
	 * Shared site-alert state. sendInit reads it to flag the INIT and updates it when the server
	 * confirms a site-alert connection.
	 */
	private final SiteAlertManager manager = SiteAlertManager.getInstance();

	public RssLogin (RssEndpoint sessionLogin)
	{
		this.sessionLogin = sessionLogin;
	}

	public RssEndpoint getSessionLogin() {
		return sessionLogin;
	}

	/**
	 * Safe to call when no endpoint was given.
	 */
	public void close ()
	{
		if (sessionLogin != null) sessionLogin.close ();
	}

	public boolean send (SessionMessage message)
	{
		return sessionLogin.send (message);
	}

	public SessionMessage sendSync (SessionMessage message)
	{
		return sessionLogin.sendSync (message);
	}

	public SessionMessage sendSync (SessionMessage message, int timeout)
	{
		return sessionLogin.sendSync (message, timeout);
	}

	public SessionMessage recv ()
	{
		return sessionLogin.recv ();
	}

	public SessionMessage recv (int timeout)
	{
		return sessionLogin.recv (timeout);
	}

	/**
	 * The 30000 ms timeout given here is raised to at least 60000 ms when the reply is awaited.
	 */
	public boolean sendInit (int version)
	{
		return sendInit (version, DEFAULT_MINVERSION, 30000);
	}

	public boolean sendInit (int version, int timeout)
	{
		return sendInit (version, DEFAULT_MINVERSION, timeout);
	}

	/**
	* Sends an INIT message to the server and waits for the INIT reply.
	*
	* @param version
	* The client version reported in the client information.
	* @param minVersion
	* The protocol version sent in the INIT message.
	* @param timeout
	* Milliseconds to wait for the reply; at least 60 seconds are used, 120 when registering.
	* @return a boolean indicating whether the INIT exchange completed successfully.
	**/
	public boolean sendInit (int version, int minVersion, int timeout)
	{
		SessionMessage message = new SessionMessage (CMD_INIT);
		message.put ("version", minVersion);

		// Client details are refreshed on every handshake, so a reconnect reports the current
		// platform, disk space and addresses.
		clientInfo.version = version;
		clientInfo.appName = sessionLogin.getSessionInit().getAppName ();
		clientInfo.platform = RssUtil.getOsName ();
		clientInfo.platformVersion = MessageUtil.getOSVersion ();
		clientInfo.platformArchitecture = RssUtil.getOsArchitecture ();
		clientInfo.javaRuntimeVersion = System.getProperty ("java.version");
		clientInfo.javaArchitecture = System.getProperty ("os.arch");
		clientInfo.keyType = keyType;

		try
		{
			// If this fails, the previous value is kept.
			clientInfo.availableDiskspace = (new File (".")).getUsableSpace ();
		}
		catch (RuntimeException e)
		{
			// ignore -- non-critical
		}

		// Cleared first, so a redirect from an earlier handshake is not reported after a failure
		// before the reply is read.
		newServerHost = null;

		message.put ("siteCode", siteCode);
		message.put ("siteProfile", siteProfile);

		if (clientInfo.regCode != null)
		{
			// pollConnect is true for any pollExpiry of 0 or more. A seconds count is added only
			// for positive expiries.
			message.put ("pollConnect", pollExpiry >= 0);
			if (pollExpiry > 0)
			{
				// Round milliseconds to the nearest second
				int expireSeconds = (int) ((pollExpiry - System.currentTimeMillis () + 500) / 1000);
				message.put ("pollExpireSeconds", expireSeconds);
			}
		}

		if (requestProperties) message.put ("requestProperties", true);

		// Registration takes precedence, so a local-interface request is not sent while
		// registering.
		if (isRegistering)
		{
			message.put ("isRegistering", true);
		}
		else if (requestServerLocalInterface)
		{
			message.put ("requestLocalInterface", true);
		}
		if (manager.getConnectingForSiteAlert ())
			message.put ("isSiteAlert", true);

		// Host key checking only happens when a known-hosts file is set. The server's value is
		// then checked in validateHostKey.
		if (knownHostsFile != null)
			message.put ("requestShrkValue", true);

		List<String> componentNames = new ArrayList<> ();
		if (localComponentVersions != null)
		{
			// Each key and value is cast to String. A non-String entry in the Properties throws
			// ClassCastException and aborts the handshake.
			for (Map.Entry<Object, Object> component : localComponentVersions.entrySet ())
			{
				String componentName = (String) component.getKey ();
				componentNames.add (componentName);
				message.put (component.getKey () + COMPONENT_VERSION_SUFFIX, (String) component.getValue ());
			}
			message.put ("componentList", RssUtil.list2str (componentNames));
		}

		try
		{
			// An explicitly set local address wins over the host's own address. If the lookup
			// fails, the previous value stays.
			clientInfo.localIPAddress = (localAddress != null ? localAddress : InetAddress.getLocalHost ()).getHostAddress ();
		}
		catch (UnknownHostException e)
		{
		}

		clientInfo.localHostName = MessageUtil.getLocalHostName ();

		if (connectPublicKey != null && connectKeyFingerprint != null)
		{
			message.put ("cpk", connectPublicKey);
			message.put ("ckf", connectKeyFingerprint);
		}

		if (keyType != null)
		{
			message.put ("keyType", keyType);
		}

		// putMsgInfo runs first. If it fails, nothing is sent and the status becomes STAT_FAIL.
		if (!clientInfo.putMsgInfo (message) || !sessionLogin.send (message))
		{
			status = STAT_FAIL;
			return false;
		}

		// The timeout is a floor, not a cap: the default 30000 becomes 60000, or 120000 when
		// registering.
		message = recv (isRegistering ? Math.max (120000, timeout) : Math.max (60000, timeout));
		// The next received message must be the INIT reply. Any other message is consumed here and
		// the login fails.
		if (message == null || !message.getCommand ().equals (CMD_INIT))
		{
			status = STAT_FAIL;
			return false;			// invalid command
		}

		// Read before the status check, so a redirect or gateway flag is still available when the
		// server rejects the login.
		newServerHost = message.get ("newServerHost");
		isGateway = message.get ("isGateway", isGateway);

		// The server's status replaces the local one here. A negative value ends the handshake
		// before anything else is stored.
		if ((status = message.get ("status", STAT_SUCCESS)) < 0) return false;

		serverVersion = message.get ("version", 0);

		// The server may issue or replace the registration key. Without "rssKey", the current key
		// is kept.
		clientInfo.regCode = message.get ("rssKey", clientInfo.regCode);
		clientInfo.productName = message.get ("productName", clientInfo.productName);
		clientInfo.udpServiceId = message.get ("udpServiceId");
		clientInfo.udpServicePort = message.get ("udpServicePort");

		// Trust on first use: validateHostKey stores the first value seen. Later values must match
		// it, or the login fails with STAT_HOST_KEY_MISMATCH.
		knownHostKey = message.get ("shrkValue");
		if (knownHostKey != null && knownHostsFile != null)
		{
			if (!validateHostKey (knownHostKey))
			{
				status = STAT_HOST_KEY_MISMATCH;
				return false;
			}
		}

		// A key rotation reply ends the handshake early. No nonce or component versions are read.
		if (status == STAT_KEY_ROTATION_SUCCESS) return true;

		// When registering, success depends only on writing the returned connection key. A missing
		// key or a failed write is reported as STAT_HOST_KEY_MISMATCH.
		if (isRegistering)
		{
			String ckValue = message.get ("ckValue");
			if (ckValue != null && RssUtil.writeTextFile (connectionKeyFile, ckValue)) return true;
			status = STAT_HOST_KEY_MISMATCH;
			return false;
		}
		else
		{
			// A local-interface request ends the handshake here. The STAT_NOREQUESTS check, the
			// nonce and the components are skipped.
			if (requestServerLocalInterface)
			{
				serverLocalInterface = message.get ("serverLocalInterface");
				return true;
			}
		}

		if (status == STAT_NOREQUESTS)
		{
			// no hosts available, so login fails
			return false;
		}

		// Moves the manager from "connecting" to "connected" only if this client asked for a
		// site-alert connection and the server agreed.
		if (message.get ("isSiteAlert", false))
		{
			if (manager.getConnectingForSiteAlert ())
			{
				manager.setConnectedForSiteAlert (true);
				manager.setConnectingForSiteAlert (false);
			}
		}

		clientNonce = message.get ("clientNonce");
		setServerComponentVersions (message);
		// Status 1 means the login is waiting in the server's queue rather than fully attached.
		isInPollingQueue = (status == STAT_QUEUED);

		return true;
	}

	/**
	 * An absent or empty stored value is replaced by the server's key and accepted. Otherwise the
	 * two strings must be equal.
	 */
	private boolean validateHostKey (String hostKeyValue)
	{
		String knownValue = RssUtil.readTextFile (knownHostsFile);
		if (knownValue == null || knownValue.equals (""))
		{
			RssUtil.writeTextFile (knownHostsFile, hostKeyValue);
			return true;
		}
		return hostKeyValue != null && hostKeyValue.equals (knownValue);
	}

	/**
	 * Returns false without sending when no site code is set.
	 */
	public boolean sendSiteCode ()
	{
		if (siteCode == null)
		{
			return false;
		}

		SessionMessage message = new SessionMessage (CMD_SITE_CODE);
		message.put ("siteCode", siteCode);
		return sessionLogin.send (message);
	}

	/**
	 * Sent as a single "name=value" string. Neither part is escaped.
	 */
	public boolean sendProperty (String propName, String propValue)
	{
		SessionMessage message = new SessionMessage (CMD_PROPERTY);
		message.put ("property", propName + "=" + propValue);
		return sessionLogin.send (message);
	}

	/**
	 * Servers below protocol 109 are refused and the payload is logged. serverVersion is 0 before
	 * a handshake, so this always fails until sendInit has read a reply.
	 */
	public boolean sendJsonProperties (String props)
	{
		if (serverVersion < 109)
		{
			LOG.warn ("Server is on version {} and is unable to accept JSON properties:\n{}", serverVersion, props);
			return false;
		}

		SessionMessage message = new SessionMessage (CMD_PROPERTY);
		message.put ("property", props);
		return sessionLogin.send (message);
	}

	public boolean sendReady ()
	{
		SessionMessage message = new SessionMessage (CMD_READY);
		return sessionLogin.send (message);
	}

	public boolean sendAttach (String userId, int sessionId, String localHost,
		String hostId, boolean bypassConnectionNotification)
	{
		SessionMessage message = new SessionMessage (CMD_ATTACH);
		message.put ("userId", userId);
		message.put ("sessionId", sessionId);
		message.put ("localHost", localHost);
		message.put ("hostId", hostId);
		message.put ("bypassConnectionNotification", bypassConnectionNotification);

		return sessionLogin.send (message);
	}

	public boolean sendDetach ()
	{
		SessionMessage message = new SessionMessage (CMD_DETACH);
		return sessionLogin.send (message);
	}

	/**
	 * A minimum of -1 means the message is built for any server version of 0 or more.
	 */
	public boolean sendSvcStop (String service, int exitStatus)
	{
		SessionMessage message = getSvcMessage (service, CMD_SVCSTOP, -1);
		if (message != null)
		{
			message.put ("status", exitStatus);
			return sessionLogin.send (message);
		}

		return false;
	}

	/**
	 * Returns null when the server is older than minVersion, and callers then send nothing.
	 */
	private SessionMessage getSvcMessage (String service, String command, int minVersion)
	{
		if (serverVersion >= minVersion)
		{
			SessionMessage message = new SessionMessage (command);
			message.put ("service", service);
			return message;
		}

		return null;
	}

	public boolean sendExpireSession (int expireSeconds)
	{
		SessionMessage message = new SessionMessage (CMD_EXPIRESESSION);
		message.put ("expireSeconds", expireSeconds);
		return sessionLogin.send (message);
	}

	public boolean sendPortOpen (int mappedPort, String userId)
	{
		SessionMessage message = new SessionMessage (CMD_APORTOPEN);
		message.put ("mappedPort", mappedPort);
		message.put ("userId", userId);
		return sessionLogin.send (message);
	}

	public boolean sendPortClose (int mappedPort, String userId, int bytesUp, int bytesDown)
	{
		SessionMessage message = new SessionMessage (CMD_APORTCLOSE);
		message.put ("mappedPort", mappedPort);
		message.put ("userId", userId);
		message.put ("bytesUp", bytesUp);
		message.put ("bytesDown", bytesDown);
		return sessionLogin.send (message);
	}

	public boolean sendPortFile (int mappedPort, String userId, String accessType, String filename, String newFilename)
	{
		SessionMessage message = new SessionMessage (CMD_APORTFILE);
		message.put ("mappedPort", mappedPort);
		message.put ("userId", userId);
		message.put ("accessType", accessType);
		message.put ("filename", filename);
		message.put ("newFilename", newFilename);
		return sessionLogin.send (message);
	}

	public boolean sendAuditLog (int mappedPort, String logData)
	{
		SessionMessage message = new SessionMessage (CMD_AUDITLOG);
		message.put ("mappedPort", mappedPort);
		message.put ("logDataText", logData);
		return sessionLogin.send (message);
	}

	/**
	 * ISO-8859-1 maps each byte to exactly one char, so the receiver can get back the original
	 * bytes with the same charset.
	 */
	public boolean sendAuditLog (int mappedPort, byte[] logData)
	{
		SessionMessage message = new SessionMessage (CMD_AUDITLOG);
		message.put ("mappedPort", mappedPort);
		try
		{
			// binary audit data is carried byte-for-byte as ISO-8859-1 text
			message.put ("logData", new String (logData, StandardCharsets.ISO_8859_1));
			return sessionLogin.send (message);
		}
		catch (Throwable ex)
		{
			return false;
		}
	}

	/**
	 * The "failed" key is only present when true. Its absence means success.
	 */
	public boolean sendMapHost (String localInterface, String host, boolean failed)
	{
		SessionMessage message = new SessionMessage (CMD_MAPHOST);
		message.put ("localInterface", localInterface);
		message.put ("host", host);
		if (failed)
		{
			message.put ("failed", true);
		}
		return sessionLogin.send (message);
	}

	public boolean sendFlush ()
	{
		SessionMessage message = new SessionMessage (CMD_FLUSH);
		return sessionLogin.send (message);
	}

	/**
	 * Blocks on the next received message after sending. Any other command, no reply, or a "ret"
	 * of "0" or missing counts as failure.
	 */
	public boolean sendExecuteElevatedProcess (String cmd, String params, boolean block, boolean isadmin)
	{
		SessionMessage message = new SessionMessage (CMD_RUNELEVATE);
		message.put ("cmd", cmd);
		message.put ("params", params);
		message.put ("blck", block);
		message.put ("isadmin", isadmin);
		boolean ret = sessionLogin.send (message);
		if (!ret) return false;
		SessionMessage response = sessionLogin.recv ();
		if (response == null || !response.getCommand ().equals (RssLogin.CMD_RUNELEVATE_RESPOSNE))
		{
			return false;
		}
		if (response.get ("ret", "0").equals ("0"))
		{
			return false;
		}
		return true;
	}

	public boolean sendLogUser (String method, String object, String key, String extra, String userId)
	{
		SessionMessage logMessage = new SessionMessage (CMD_LOGUSER);
		logMessage.put ("method", method);
		logMessage.put ("object", object);
		logMessage.put ("key", key);
		logMessage.put ("extra", extra);
		logMessage.put ("userId", userId);
		return sessionLogin.send (logMessage);
	}

	public boolean sendLogSystem (String msgLevel, String msgClass, String msgKey, String message)
	{
		SessionMessage logMessage = new SessionMessage (CMD_LOGSYSTEM);
		logMessage.put ("msgLevel", msgLevel);
		logMessage.put ("msgClass", msgClass);
		logMessage.put ("msgKey", msgKey);
		logMessage.put ("message", message);
		return sessionLogin.send (logMessage);
	}

	/**
	 * Round trip with the server. Returns the echoed value, or null if the send fails or the next
	 * message is not a NOP.
	 */
	public String sendNop (String dummyValue)
	{
		SessionMessage message = new SessionMessage (CMD_NOP);
		message.put ("value", dummyValue);
		if (!sessionLogin.send (message)) return null;
		message = recv ();

		if (message != null && message.getCommand ().equals (CMD_NOP))
		{
			return message.get ("value");
		}

		return null;
	}

	public boolean sendNop ()
	{
		SessionMessage message = new SessionMessage (CMD_NOP);
		return sessionLogin.send (message);
	}

	public boolean sendFailFwdL (int localPort, int remotePort)
	{
		// Without a host, the port probe in availLocalPort binds on loopback, as
		// InetAddress.getByName(null) resolves to it.
		return sendFailFwdL (null, localPort, null, remotePort, null, null);
	}

	public boolean sendFailFwdL (String localHost, int localPort, String remoteHost, int remotePort,
		String protocol, String reason)
	{
		SessionMessage message = new SessionMessage (RPLY_FAILFWDL);
		message.put ("localHost", localHost);
		message.put ("localPort", localPort);
		message.put ("remoteHost", remoteHost);
		message.put ("remotePort", remotePort);
		message.put ("protocol", protocol);
		message.put ("reason", reason);
		// The failure reply suggests another local port for a retry, starting the search
		// PORT_INCREMENT above the port that failed.
		message.put ("availLocalPort", availLocalPort (localPort + PORT_INCREMENT, localHost));
		return sessionLogin.send (message);
	}

	/**
	 * Test-binds the candidate port and closes it at once, so the port is only suggested, not
	 * reserved. Any bind failure falls back to RssUtil.findLocalPort. That covers a port in use,
	 * an unknown host, or a port above 65535 such as 60000 + 10000. Fallback candidates are
	 * redrawn until they are neither restricted nor suggested before.
	 */
	private int availLocalPort (int firstTry, String localHost)
	{
		while (RESTRICTED_PORTS.contains (firstTry))
		{
			firstTry += RESTRICTED_PORT_INCREMENT;
		}

		try (ServerSocket ss = new ServerSocket (firstTry, 50, InetAddress.getByName (localHost)))
		{
			return ss.getLocalPort ();
		}
		catch (Throwable ex)
		{
			int newPort;

			do
			{
				newPort = RssUtil.findLocalPort ();
			}
			while (RESTRICTED_PORTS.contains (newPort) || previouslySuggestedLocalPorts.contains (newPort));

			previouslySuggestedLocalPorts.add (newPort);
			return newPort;
		}
	}

	public boolean sendFailFwdR (int remotePort, String protocol, String reason)
	{
		SessionMessage message = new SessionMessage (RPLY_FAILFWDR);
		message.put ("remotePort", remotePort);
		message.put ("protocol", protocol);
		message.put ("reason", reason);
		return sessionLogin.send (message);
	}

	public void logout ()
	{
		sessionLogin.logout ();
	}

	public boolean sendFTPFixReq (String IPaddr, int port, int channelID, String mappedPortStr, String mode)
	{
		SessionMessage message = new SessionMessage (CMD_FTPFIXREQ);
		message.put ("IPaddr", IPaddr);
		message.put ("port", port);
		message.put ("channelID", channelID);
		message.put ("mappedPort", mappedPortStr);
		message.put ("ftpMode", mode);
		return sessionLogin.send (message);
	}

	public boolean sendFTPDataClose (String mappedPort, String otherPort)
	{
		SessionMessage message = new SessionMessage (CMD_FTPDATACLOSE);
		message.put ("mappedPort", mappedPort);
		message.put ("otherPort", otherPort);
		return sessionLogin.send (message);
	}


	/**
	 * Waits for the next received message without checking its command. Returns "" if the send
	 * fails or no message arrives.
	 */
	public String getMappedHost (String mappedhost)
	{
		SessionMessage message = new SessionMessage (CMD_GETMAPPEDHOST);
		message.put ("mappedHost", mappedhost);
		if (!sessionLogin.send (message)) return "";
		SessionMessage ret = sessionLogin.recv ();
		return ret != null ? ret.get ("mappedValue") : "";
	}

	/**
	 * Returns the live map that setServerComponentVersions fills, so callers see later updates.
	 */
	public Map<String, Component> getComponents ()
	{
		return components;
	}

	public String getRssKey ()
	{
		return clientInfo.regCode;
	}

	public int getServerVersion ()
	{
		return serverVersion;
	}

	public String getServerComponentVersion ()
	{
		return serverComponentVersion;
	}

	/**
	 * Each name in "componentList" gets an entry built from its suffixed version and file keys.
	 * Entries are added or replaced but never removed, so components from an earlier handshake
	 * stay.
	 */
	public void setServerComponentVersions (SessionMessage message)
	{
		serverComponentVersion = message.get ("serverComponentVersion");
		serverHttpPort = message.get ("serverHttpPort", serverHttpPort);
		for (String componentName : RssUtil.str2list (message.get ("componentList")))
		{
			Component component = new Component (componentName,
				message.get (componentName + COMPONENT_VERSION_SUFFIX),
				message.get (componentName + COMPONENT_FILE_SUFFIX));
			components.put (componentName, component);
		}
	}

	public int getServerHttpPort ()
	{
		return serverHttpPort;
	}

	public String getNewServerHost ()
	{
		return newServerHost;
	}

	public boolean getIsGateway ()
	{
		return isGateway;
	}

	public boolean getIsInPollingQueue ()
	{
		return isInPollingQueue;
	}

	public void setIsInPollingQueue (boolean isInPollingQueue)
	{
		this.isInPollingQueue = isInPollingQueue;
	}

	/**
	 * While connected, the raw status is returned. Once disconnected, failures and success are
	 * kept, but any positive state becomes STAT_DISCONNECTED. For example, STAT_QUEUED (1) becomes
	 * -99, while STAT_FAIL stays -1.
	 */
	public int getStatus ()
	{
		if (sessionLogin != null && sessionLogin.isConnected ())
		{
			return status;
		}

		// disconnected
		return (status <= STAT_SUCCESS ? status : STAT_DISCONNECTED);
	}

	public String getTunnelMethod ()
	{
		return clientInfo.tunnelMethod;
	}

	public String getProxyMethod ()
	{
		return clientInfo.proxyMethod;
	}

	public String getProductName ()
	{
		return clientInfo.productName;
	}

	public String getUdpServiceId ()
	{
		return clientInfo.udpServiceId;
	}

	public String getUdpServicePort ()
	{
		return clientInfo.udpServicePort;
	}

	public InetAddress getLocalAddress ()
	{
		return localAddress;
	}

	public String getKnownHostKey ()
	{
		return knownHostKey;
	}

	public String getServerLocalInterface ()
	{
		return serverLocalInterface;
	}

	public void setRssKey (String rssKey)
	{
		clientInfo.regCode = rssKey;
	}

	public void setSiteCode (String siteCode)
	{
		this.siteCode = siteCode;
	}

	public void setPollExpiry (long pollExpiry)
	{
		this.pollExpiry = pollExpiry;
	}

	public void setComponentVersion (String version)
	{
		clientInfo.componentVersion = version;
	}

	public void setTunnelMethod (String method)
	{
		clientInfo.tunnelMethod = method;
	}

	public void setLocalAddress (InetAddress inetAddress)
	{
		// the wildcard address is ignored
		if (inetAddress == null || inetAddress.isAnyLocalAddress ()) return;
		localAddress = inetAddress;
	}

	public void setRemoteIPAddress (String ipAddress)
	{
		clientInfo.remoteIPAddress = ipAddress;
	}

	public void setProxyMethod (String method)
	{
		clientInfo.proxyMethod = method;
	}

	public void setUdpServiceId (String udpServiceId)
	{
		clientInfo.udpServiceId = udpServiceId;
	}

	public void setRequestProperties (boolean requestProperties)
	{
		this.requestProperties = requestProperties;
	}

	public void setIsRegistering (boolean isRegistering)
	{
		this.isRegistering = isRegistering;
	}

	public void setRequestServerLocalInterface (boolean requestServerLocalInterface)
	{
		this.requestServerLocalInterface = requestServerLocalInterface;
	}

	public void setServerHost (String serverHost)
	{
		clientInfo.serverHost = serverHost;
	}

	public void setHostId (String hostId)
	{
		clientInfo.hostId = hostId;
	}

	public void setDisableMultipleLoopbacks (boolean disableMultipleLoopbacks)
	{
		clientInfo.disableMultipleLoopbacks = disableMultipleLoopbacks;
	}

	public void setSiteProfile (String siteProfile)
	{
		this.siteProfile = siteProfile;
	}

	public void setKnownHostsFile (String knownHostsFile)
	{
		this.knownHostsFile = knownHostsFile;
	}

	public void setConnectionKeyFile (String connectionKeyFile)
	{
		this.connectionKeyFile = connectionKeyFile;
	}

	public void setLocalComponentVersions (Properties localComponentVersions)
	{
		this.localComponentVersions = localComponentVersions;
	}

	/**
	 * Never returns null. An empty string stands for no nonce received.
	 */
	public String getClientNonce ()
	{
		return (clientNonce == null ? "" : clientNonce);
	}

	public TimestampedMessage getLastMessageSent ()
	{
		return sessionLogin.getLastMessageSent();
	}

	public TimestampedMessage getLastMessageReceived ()
	{
		return sessionLogin.getLastMessageReceived();
	}

	/**
	 * The string is split with RssUtil.str2list and stored as a set, so duplicate names collapse.
	 */
	public void setIgnoredComponentVersions (String str)
	{
		clientInfo.ignoredComponentVersions = new HashSet<> (RssUtil.str2list (str));
	}

	/**
	 * Sent in the INIT message and in the client info on the next sendInit.
	 */
	public void setKeyType (String keyType)
	{
		this.keyType = keyType;
	}

}
