package rss.scbase;

import com.dalderio.util.RssLogger;
import com.dalderio.util.RssUtil;

import java.util.Properties;

import org.slf4j.Logger;

import rss.message.SessionMessage;
import rss.web.servlet.ConnectionManagerConstants;

public abstract class BaseConnectionManager extends RssScBase implements Runnable, ConnectionManagerConstants {
	protected int						serverPort					= 7894;
	protected String					serverPortHost				= null;
	protected int						serverLPort					= 7894;
	protected int						externalCommandPort			= 7890;
	// 0 = disconnected, 1 = connected, 2 = shut down
	protected int						status						= 2;
	protected int						reconnectTimeSeconds		= 30;
	
	private Thread						runThread					= null;
	private boolean						stop						= true;
	private long						lastConnectErrorTime		= 0;
	protected boolean					logConnectionErrors			= true;
	
	
	public BaseConnectionManager(Properties props, String logFile) {
		super(props, logFile);
	}
	
	public BaseConnectionManager(Properties props, Logger logger) {
		super(props, logger);
	}
	
    protected boolean startConnectionManager(String name, boolean waitFlag) {
        if (stop) {
                stop = false;

                // initialize the system
                if (!baseInit()) {
                        stop();
                        return false;
                }
                
        	log.info("Starting up: " + name);
        	status = 0;

        	if (waitFlag) {
        		this.run(); // will not return until connection is terminated
        	}
        	else {
        		runThread = new Thread(this, name);
        		runThread.start();
        	}
        	
        	return true;
        }
        
        return false;
	}
	
	
	
	/**
	 * Loop connecting to the server and processing its messages until stopped
	 */
	@Override
	public void run() {
		while (!stop) {
			if (connect()) {		
				// send keep-alive message to server (will drop connection upon failure)
				sendKeepAlive();

				if (isKeepAliveStale()) {
					log.info("Connection Disconnected due to stale keep-alive.");
					disconnect();
					break;
				}

				// wait up to 30 seconds for commands from the server
				SessionMessage msg = rssLogin.getSessionLogin().recv(30000, false);  

				// null indicates no message within wait time
				if (msg == null) {
					continue;
				}

				// end of session from the server
				if (msg.isCommand("EOS")) {
					log.info((msg.get("reason", "unknown").equals("disconnect") ? "Disconnect received from server." : "Received logout."));
					disconnect();
				}

				// call the implementer's process message method
				else if (!processMessage(msg)) {
						if (msg.get("__syncId") != null && msg.get("status") != null) {
							// perhaps a late message, but log it.
							log.error("Unexpected synchronous reply: " + msg.getCommand() + ", syncId: " + msg.get("__syncId") + ", status: "+ msg.get("status"));
						}
						else {
							log.error("Invalid Command: " + msg.getCommand());
							disconnect();
						}
				}
				
				continue;
			}

			if (!stop) {
				if (lastConnectErrorTime == 0) {
					lastConnectErrorTime = System.currentTimeMillis();
				}
				RssUtil.sleep(reconnectTimeSeconds * 1000);
			}
			else
				break;
		}
		
	}	

	// implement in derived class - called for all non-synchronous server-initiated commands
	protected abstract boolean processMessage(SessionMessage msg);
	
	private boolean connect() {
		if (status == 1)
			return true;

		baseInit(); // re-init system for reconnect
		
		// write first occurrence, then every half-hour
		if (logConnectionErrors = ((System.currentTimeMillis() - lastConnectErrorTime) > 30 * 60 * 1000)) {
			log.info("Connecting to Server: " + cmdSession.getServerHost());
			lastConnectErrorTime = 0;
		}

		if (!connectToServer()) {
			return false;
		}

		status = 1;

		// reset connection error tracking
		logConnectionErrors = true;
		lastConnectErrorTime = 0;
		log.info("Connected to Server: " + cmdSession.getServerHost() + ", Version: " + rssLogin.getServerVersion());

		doPostConnectInit();
		return true;
	}
	
	// implemented in derived class to connect to remote server
	protected abstract boolean connectToServer();
	
	// implement in derived class - called after successful connection establishment
	protected abstract boolean doPostConnectInit();
	
	// establish the tunnel to the server
	protected boolean makeTunnel(String userId, String keyFile) {
		return makeTunnel(userId, keyFile, null);
	}

	// establish the tunnel to the server
	protected boolean makeTunnel(String userId, String keyFile, byte[] privKey) {
		if (!cmdSession.makeTunnel(userId, keyFile, privKey)) {
			if (logConnectionErrors)
				log.error((authFailed) ? "Proxy Authorization Failed." : "Failed to Connect to Server.");
			return false;
		}
		
		return true;
	}
		
	// remote connect to local tunnel port by default
	protected boolean rssConnect(String clientName) {
		return rssConnect(clientName, serverPort);
	}
	
	// connect to an explicit remote port
	protected boolean rssConnect(String clientName, int remotePort) {
		if (!rssConnect(clientName, serverLPort, serverPortHost, remotePort)) {
			if (logConnectionErrors)
				log.error("Failed to Connect to Services.");
			return false;
		}

		rssLogin.setKnownHostsFile(props.getProperty("knownHostsFile"));
		return true;
	}
	
	// internal base version of respective login function
	protected boolean sendInit(int version) {
		if (!rssLogin.sendInit(version, 101, connectTimeout))		// negotiate version
			return false;
		// server must support at least the minimum version
		else if (rssLogin.getServerVersion() < 101) {
			log.error("Failed to Negotiate a Proper Version: " + rssLogin.getServerVersion());
			return false;
		}

		return true;
	}

	// internal base version of respective login function
	protected boolean sendLogUser(String method, String object, String key, String extra, String userId) {
		return rssLogin.sendLogUser(method, object, key, extra, userId);
	}
	
	// internal base version of respective login function
	protected boolean sendLogSystem(String msgLevel, String msgClass, String msgKey, String message) {
		return rssLogin.sendLogSystem(msgLevel, msgClass, msgKey, message);
	}
	
	// disconnects from the server
	protected synchronized void disconnect() {
		if (!(status < 0))
			status = 0;
		if (logConnectionErrors)
			log.info("Disconnecting.");
		
		RssUtil.interruptThread(runThread);
		runThread = null;
		shutdown();
	}

	/**
	 * override empty processor in base class as command is ignored at base level
	 * @param cmd - command name
	 * @param msg - SessionMessage to process
	 * @return always true
	 */
	@Override
	protected boolean processNonBaseRequest(String cmd, SessionMessage msg) {
		return true;
	}
	
	public int getLocalHttpPort() {
		if (this.isConnected() && cmdSession.getMode() != 1) {
			return cmdSession.getLocalHttpPort();
		}

		return -1;
	}
	
	/**
	 * Shut down the connection manager
	 */
	public void stop() {
		if (stop)
			return;
		log.info("Shutting down.");
		stop = true;
		disconnect();
		if (!(status < 0))
			status = 2;
	}
	
	
	@Override
	public boolean isConnected() {
		return status == 1;
	}	
	
	public int getStatus() {
		return status;
	}
	
	@Override
	public ScStatus getScStatus() {
		SecureConnectionStatus dataSessionStatus = (dataSession != null) ? dataSession.getStatus() : null;
		SecureConnectionStatus cmdSessionStatus = (cmdSession != null) ? cmdSession.getStatus() : null;

		return new ScStatus(dataSessionStatus, cmdSessionStatus, localHost, this.getProxy(),
					getLastKeepAliveResult(), !stop, false, isConnected());
	}
	
	public int getExternalCommandPort() {
		return externalCommandPort;
	}
	
	public void setLogger(RssLogger logger) {
		log = logger;
	}
}
