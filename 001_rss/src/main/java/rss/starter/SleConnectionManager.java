package rss.starter;

import com.dalderio.util.RssUtil;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;

import rss.message.SessionMessage;
import rss.sc.RssKey;
import rss.scbase.BaseConnectionManager;
import rss.web.servlet.SleConnectionManagerConstants;

/**
 * Handles communication with SLE Member in the Server for Connect and Application Create/Delete
 * Requests.
 * This class utilizes BaseConnectionManager to handle the connection, and other low level plumbing
 * and just handles receiving the Commands and delegating the work to the callbacks.
 *
 */
public class SleConnectionManager extends BaseConnectionManager implements
        SleConnectionManagerConstants {
    
    private static final int RECONNECT_TIME_SECONDS = 30;
    private final String regCode;
    private final SleConnectionManagerCallbacks callbacks;
    private String componentVersion = null;
    private Properties localComponentVersions = new Properties();
    private List keyList = null;
    private boolean registerSCM = false;
    private boolean connectKeyFileExists = false;
    
    /* (non-Javadoc)
     * <P>
     * A constructor that takes:
     * <UL>
     * <LI>An object that implements SleConnectionManagerCallbacks.
     * <LI>A String representing a  SecureLink Regisration Code
     * <LI>A Properties file with property values specifying how to establish the secure Link Connection.
     * </UL>
     */
    public SleConnectionManager(SleConnectionManagerCallbacks callbacks, 
                                String regCode,
                                Properties  props) {
        super(props, "cmlog.txt");
        this.callbacks = callbacks;
        this.regCode = regCode;
        
        reconnectTimeSeconds = RECONNECT_TIME_SECONDS;
    }
    
    public SleConnectionManager(SleConnectionManagerCallbacks callbacks,
            String regCode,
            Properties  props,
            Logger log) {
        super(props, log);
        this.callbacks = callbacks;
        this.regCode = regCode;
        
        reconnectTimeSeconds = RECONNECT_TIME_SECONDS;
    }
    
    /* (non-Javadoc)
     * <P>
     * Most of the work for setting up is done in BaseConnectionManager, so we just
     * Call startConnectionManager();
     */
    public boolean start(boolean registerSCM) {
        this.registerSCM = registerSCM;
        return startConnectionManager("SC Connection Manager", false);
    }
    
    
    /*
     * (non-Javadoc)
     * @see rss.scbase.BaseConnectionManager#processMessage(rss.message.SessionMessage)
     * 
     * <P>
     * Processes the messages from Server
     */
    protected boolean processMessage(SessionMessage message) {
        
        if(message.isCommand("CONNECT")) {
            processConnect(message);
        } else if (message.isCommand("APPCREATE")) {
            processAppCreate(message);
        } else if (message.isCommand("APPDELETE")) {
            processAppDelete(message);
        } else {
            return false;
        }
        
        return true;
        
    }
    
    /**
     * <P>
     * Connect to the SecureLink Server using the connUser.key File (if available) and login with our
     * SecureLink Key.
     */
    protected boolean connectToServer() {
        RssKey rssKey = new RssKey(regCode);
        
        if(!rssKey.parse()) {
            return(false);
        }
        
        if(rssKey.getSecurePort() > 0) {
            cmdSession.setSecurePort(rssKey.getSecurePort());
        }
        
        serverPortHost = "127.0.0.1";
        
        if (registerSCM || needToReRegister()) {
            if (!connectWithKey("rss_register", props.getProperty("keyFile.regUser"),
                                7892))
                {
                    stop();
                    return false;
                }
            
            registerSCM = false;
            disconnect();
        }
        
        if (!connectWithKey("rss_gateway", props.getProperty("keyFile.connectUser"),
                            serverPort))
            {
                return false;
            }
        
        // Set up Port Forward for the Local Command Port to the Server
        try {
            String portSetting = props.getProperty("serverPort");
            
            if(portSetting != null) {
                int separator = portSetting.indexOf('@');
                cmdSession.getSession()
                    .setPortForwardingL(externalCommandPort,
                                        separator < 0 ? "127.0.0.1" :
                                        portSetting.substring(separator+1),
                                        RssUtil.str2int(separator < 0 ? portSetting  :
                                                portSetting.substring(0,separator)));
                
            } else {
                cmdSession.getSession().setPortForwardingL(externalCommandPort, "127.0.0.1", 7890);
            }
            
            return(true);
        }
        catch(Throwable e) {
            log.error("Failed to Forward Local Command Port to SecureLink Server: " + externalCommandPort);
            logStackTrace(e);
            disconnect();
            return(false);
        }
    }

    private boolean needToReRegister() {
        if (connectKeyFileExists) {
            return false;
        }
       
        String connectUserKeyFile = props.getProperty("keyFile.connectUser");
        if (connectUserKeyFile == null) {
            return false;
        }
        
        if (new File(connectUserKeyFile).exists()) {
            connectKeyFileExists = true;
            return false;
        }
        
        return true;
    }

    
    private boolean connectWithKey(String secureUser, String keyFile, int remotePort) {
        
        if (keyFile != null) {
            if (!makeTunnel(secureUser, keyFile)) {
                return false;
            }
        }
        
        if (!rssConnect("SC Connection Manager", remotePort)) {
            if (logConnectionErrors) {
                log.error("Failed to Connect to Services.");
            }
            disconnect();
            return(false);
        }
        
        // Login with our SecureLink Key
        rssLogin.setRssKey(regCode);
        
        rssLogin.setComponentVersion(componentVersion);
        rssLogin.setLocalComponentVersions(localComponentVersions);

        if (registerSCM || needToReRegister()) {
            rssLogin.setIsRegistering(true);
            rssLogin.setConnectionKeyFile(props.getProperty("keyFile.connectUser"));
        }

        setKeyRotationValues();
        if(!sendInit(118))
            {
                switch(rssLogin.getStatus())
                    {
                    case -8:
                    case -3:
                        stop();
                        status = -2;
                        break;
                        
                    case -4:
                        stop();
                        status = -3;
                        break;
                        
                        // Default is reconnect the command manager
                    default:
                        disconnect();
                        break;
                    }
                
                return(false);
            }
        
        if(rssLogin.getStatus() == 7) {
	    if (handleKeyRotation())
	    {
	        logger.debug("Reconnecting ConnectionManager after key rotation");
	        stop();
	        return connectWithKey(secureUser, keyFile, remotePort);
	    }
        }

        return(true);
    }
    
    protected boolean doPostConnectInit() {
        if(registerSCM) {
            registerSCM = false;
            return(true);
        }
        
        // Send Key List if we have one
        if( keyList != null) {
            SessionMessage message = new SessionMessage("KEYLIST");
            message.put("keys",RssUtil.list2str(keyList));
            rssLogin.send(message);
        }
        
        return(true);
    }
    
    
    /**
     * Sets the Run Values
     * @return always true
     */
    
    protected boolean setRunValues() {
        
        // Set the proxy in Session Manager
        loadProxy();
        
        // Get the Server Port Values
        String portSetting = props.getProperty("sleConnectMgrPort");
        if(portSetting != null) {
            
            int separator = portSetting.indexOf('@');
            serverPortHost = separator < 0 ? serverPortHost : portSetting.substring(separator+1);
            serverPort  = serverLPort = RssUtil.str2int(separator < 0 ? portSetting  : portSetting.substring(0,separator));
            
        } else if((portSetting = props.getProperty("serverPort")) != null) {
            int separator = portSetting.indexOf('@');
            if(separator >= 0) {
                serverPortHost = portSetting.substring(separator+1);
            }
        }
        
        serverLPort = RssUtil.str2int(props.getProperty("sleConnectMgrLPort"), serverLPort);
        externalCommandPort = RssUtil.str2int(props.getProperty("serverLPort"), externalCommandPort);

        return(true);
    }


    private boolean processConnect(SessionMessage message) {
        
        String permKey = message.get("permKey");
        String serverLocalInterface  = message.get("serverLocalInterface");
        
        log.info("Connect Request received for key: " + permKey + ", on interface: " + serverLocalInterface);
        
        String sessionPrivateKey = message.get("ckValue");
        
        return callbacks.connect(permKey, serverLocalInterface, sessionPrivateKey != null ? 
                                                                         sessionPrivateKey.getBytes() : null);
        
    }


    private boolean processAppCreate(SessionMessage message) {
        
        String appName = message.get("appName");
        int siteId = message.get("siteId", -1);
        String permKey = message.get("permKey");
        
        log.info("Create Application Request received: " + appName + "(" + siteId + ")");
        
        if (callbacks.appCreate(appName, siteId, permKey)) {
            
            keyList.add(permKey);
            
            return(true);
        }
        
        return(false);
        
    }


    private boolean processAppDelete(SessionMessage message) {
        
        String permKey = message.get("permKey");
        
        log.info("Delete Application Request received for key: " + permKey);
        
        if(keyList.remove(permKey)) {
            return callbacks.appDelete(permKey);
        }
        
        return(false);
        
    }

    public void setComponentVersion(String version) {
        componentVersion = version;
    }
    
    public void  setKeyList(List keyList) {
        this.keyList = keyList;
    }

    public void setLocalComponentVersions(Properties localComponentVersions) {
        this.localComponentVersions = localComponentVersions;
    }
    
}
