/*
 * Connects a gateway instance, identified by its registration code, to a server and hands the
 * server's command messages to a callbacks object. start records whether to register first and
 * then runs the inherited connection loop. The overridden hooks take ports from props
 * (setRunValues) and open sessions (connectToServer), then send the key list (doPostConnectInit).
 * connectToServer runs an optional registration login and then the gateway login, and forwards a
 * local command port. The key list is shared with the caller and changes as the server creates and
 * deletes applications.
 */
package rss.starter;

import com.dalderio.util.RssUtil;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import rss.message.RssLogin;
import rss.message.SessionMessage;
import rss.sc.RssKey;
import rss.scbase.BaseConnectionManager;
import rss.web.servlet.SleConnectionManagerConstants;

public class SleConnectionManager extends BaseConnectionManager implements
        SleConnectionManagerConstants {

    /**
     * Both constructors copy this into the inherited reconnectTimeSeconds.
     */
    private static final int RECONNECT_TIME_SECONDS = 30;

    private final String regCode;
    private String componentVersion = null;
    private Properties localComponentVersions = new Properties();
    /**
     * Holds the caller's list by reference; null turns off key tracking in APPCREATE, APPDELETE
     * and KEYLIST.
     */
    private List keyList = null;
    /**
     * Forces a registration login on the next connect; connectToServer clears it once registration
     * succeeds.
     */
    private boolean registerSCM = false;
    /**
     * Caches a positive file check so needToReRegister stops checking the disk; it is never set
     * back to false.
     */
    private boolean connectKeyFileExists = false;

    private final SleConnectionManagerCallbacks callbacks;

    public SleConnectionManager(SleConnectionManagerCallbacks callbacks, String regCode, Properties props) {
        // The base class logs to "cmlog.txt" here, while the other constructor takes an existing
        // logger.
        super(props, "cmlog.txt");

        this.callbacks = callbacks;
        this.regCode = regCode;

        this.reconnectTimeSeconds = SleConnectionManager.RECONNECT_TIME_SECONDS;
    }

    public SleConnectionManager(SleConnectionManagerCallbacks callbacks, String regCode, Properties props, Logger log) {
        super(props, log);

        this.callbacks = callbacks;
        this.regCode = regCode;

        this.reconnectTimeSeconds = SleConnectionManager.RECONNECT_TIME_SECONDS;
    }

    public boolean start(boolean registerSCM) {
        // Stored before startConnectionManager so the first connect attempt sees it.
        this.registerSCM = registerSCM;

        return startConnectionManager("SC Connection Manager", false);
    }

    /*
     * Process Connection Manager Command messages
     *
     */

    @Override
    protected boolean processMessage(SessionMessage message) {
        // Returns true for the four known commands even when their handler fails, since handler
        // results are dropped; any other command returns false.
        if (message.isCommand("CONNECT")) {
            processConnect(message);
        } else if (message.isCommand("APPCREATE")) {
            processAppCreate(message);
        } else if (message.isCommand("APPDELETE")) {
            processAppDelete(message);
        } else if (message.isCommand("UNREGISTER")) {
            processUnregister(message);
        } else {
            return false;
        }

        return true;
    }

    private void processUnregister(SessionMessage message) {
        log.debug("UNREGISTER command received from the server");
        // The callback result is only logged; nothing is sent back to the server.
        if (callbacks.unregister()) {
            log.info("Gateway Instance (" + regCode + ") successfully unregistered from the server");
        } else {
            log.error("Failed to unregister the Gateway Instance (" + regCode + ") from the server");
        }
    }


    @Override
    protected boolean connectToServer() {
        RssKey rssKey = new RssKey(this.regCode);
        // A registration code that fails to parse ends the attempt before any network work.
        if (!rssKey.parse())
            return false;
        if (rssKey.getSecurePort() > 0)
            cmdSession.setSecurePort(rssKey.getSecurePort());

        // Replaces any host taken from props in setRunValues with loopback for the connections
        // below.
        serverPortHost = "127.0.0.1";

        // Registration runs on the register port as rss_register; on failure the manager is
        // stopped rather than just disconnected. On success the session is closed so the gateway
        // login starts fresh.
        if (registerSCM || needToReRegister()) {
            if (!connectWithKey("rss_register", props.getProperty("keyFile.regUser"), RssLogin.SERVER_REGISTERPORT)) {
                stop();
                return false;
            }

            registerSCM = false;

            disconnect();
        }

        if (!connectWithKey("rss_gateway", props.getProperty("keyFile.connectUser"), serverPort))
            return false;

        try {
            String serverPortSetting = props.getProperty("serverPort");
            if (null != serverPortSetting) {
                int at  = serverPortSetting.indexOf('@');
                cmdSession.getSession().setPortForwardingL(externalCommandPort,
                        (at < 0) ? "127.0.0.1" : serverPortSetting.substring(at + 1),
                        RssUtil.str2int((at < 0) ? serverPortSetting : serverPortSetting.substring(0, at)));
            } else {
                cmdSession.getSession().setPortForwardingL(externalCommandPort,
                        "127.0.0.1", RssLogin.SERVER_PORT);
            }
        } catch (Throwable e) {
            // Any Throwable from forwarding drops the connected session and fails the attempt.
            log.error("Failed to Forward Local Command Port to SecureLink Server: " + externalCommandPort);
            logStackTrace(e);
            disconnect();
            return false;
        }
        return true;
    }

    /**
     * True only when keyFile.connectUser is set and that file is absent; a missing property never
     * forces registration.
     */
    private boolean needToReRegister() {
        if (this.connectKeyFileExists) {
            return false;
        }
        String file = props.getProperty("keyFile.connectUser");
        if (null == file) {
            return false;
        }
        File connectUserKeyFile = new File(file);
        if (connectUserKeyFile.exists()) {
            this.connectKeyFileExists = true;
            return false;
        }
        return true;
    }

    private boolean connectWithKey(String secureUser, String keyFile, int remotePort) {
        // A null key file skips the tunnel and connects directly.
        if (null != keyFile) {
            if (!makeTunnel(secureUser, keyFile)) {
                return false;
            }
        }

        if (!rssConnect("SC Connection Manager", remotePort)) {
            if (logConnectionErrors) {
                log.error("Failed to Connect to Services.");
            }
            disconnect();
            return false;
        }

        // These values are set before sendInit so the init exchange carries them.
        rssLogin.setRssKey(this.regCode);
        rssLogin.setComponentVersion(this.componentVersion);
        rssLogin.setLocalComponentVersions(this.localComponentVersions);

        // If either
        // the regstration flag is set, or
        // we don't have a connectKey file
        // we register
        if (registerSCM || needToReRegister()) {
            rssLogin.setIsRegistering(true);
            rssLogin.setConnectionKeyFile(props.getProperty("keyFile.connectUser"));
        }

        setKeyRotationValues();

        // On failure, statuses -8 and -3 stop the manager and set status -2, and -4 stops it with
        // status -3. Any other status only disconnects.
        if (!sendInit(118)) {
            switch (rssLogin.getStatus()) {
            case -8:
            case -3:
                stop();
                status = -2;
                break;
            case -4:
                stop();
                status = -3;
                break;
            default:
                disconnect();
            }
            return false;
        }

        // When the login reports status 7 and handleKeyRotation returns true, the manager stops
        // and recurses with the same arguments, repeating every step above.
        if( rssLogin.getStatus() == 7 && handleKeyRotation()) {
            logger.debug("Reconnecting ConnectionManager after key rotation");
            stop();
            return connectWithKey(secureUser, keyFile, remotePort);
        }

        return true;
    }

    @Override
    protected boolean doPostConnectInit() {
        // A connection made while still flagged for registration clears the flag and sends no
        // KEYLIST.
        if (this.registerSCM) {
            this.registerSCM = false;
            return true;
        }

        // issue the KEYLIST message to the server
        if (keyList != null) {
            SessionMessage message = new SessionMessage("KEYLIST");
            message.put("keys", RssUtil.list2str(keyList));
            rssLogin.send(message);
        }

        return true;
    }

    @Override
    protected boolean setRunValues() {
        loadProxy();

        // sleConnectMgrPort ("port@host") wins and sets both serverPort and serverLPort; otherwise
        // serverPort may only supply the host.
        String serverPortSetting = props.getProperty("sleConnectMgrPort");
        if (serverPortSetting != null) {
            int at = serverPortSetting.indexOf('@');
            serverPortHost = (at < 0) ? serverPortHost : serverPortSetting.substring(at + 1);
            serverPort = serverLPort = RssUtil.str2int((at < 0) ? serverPortSetting : serverPortSetting.substring(0, at));

        } else if ((serverPortSetting = props.getProperty("serverPort")) != null) {
            int at = serverPortSetting.indexOf('@');
            if (at >= 0)
                serverPortHost = serverPortSetting.substring(at + 1);
        }

        // Each of these keeps its current value when the property is absent.
        serverLPort = RssUtil.str2int(props.getProperty("sleConnectMgrLPort"), serverLPort);
        externalCommandPort = RssUtil.str2int(props.getProperty("serverLPort"), externalCommandPort);

        return true;
    }

    private boolean processConnect(SessionMessage message) {
        String permKey = message.get("permKey");
        // A blank permKey is rejected before the callback, so connect is never called with one.
        if (StringUtils.isBlank(permKey)) {
            log.error("Connect Request failed: permKey is empty or null");
            return false;
        }
        String serverLocalInterface = message.get("serverLocalInterface");

        log.info("Connect Request received for key: " + permKey
                + ", on interface: " + serverLocalInterface);

        final String ckValue = message.get("ckValue");
        // ckValue is encoded with the platform default charset; when absent, null is passed.
        return callbacks.connect(permKey, serverLocalInterface, ckValue != null ? ckValue.getBytes() : null);
    }

    private boolean processAppCreate(SessionMessage message) {
        String appName = message.get("appName");
        // siteId is -1 when the message lacks it.
        int    siteId  = message.get("siteId", -1);
        String permKey = message.get("permKey");

        if (StringUtils.isBlank(permKey)) {
            log.error("Create Application Request failed: permKey is empty or null");
            return false;
        }
        log.info("Create Application Request received: " + appName + "(" + siteId + ")");

        if (callbacks.appCreate(appName, siteId, permKey)) {
            // The key is added only after the callback succeeds, and a key already in the list is
            // added again.
            if (keyList != null) keyList.add(permKey);
            return true;
        } else {
            return false;
        }
    }

    private boolean processAppDelete(SessionMessage message) {
        String permKey = message.get("permKey");

        if (StringUtils.isBlank(permKey)) {
            log.error("Delete Application Request failed: permKey is empty or null");
            return false;
        }
        log.info("Delete Application Request received for key: " + permKey);

        // With no list, deletion always goes to the callback. With a list, only a key that was
        // present goes through, and it is removed even if the callback then fails.
        if (keyList == null || keyList.remove(permKey)) {
            return callbacks.appDelete(permKey);
        } else {
            return false;
        }
    }

    public void setComponentVersion(String version) {
        this.componentVersion = version;
    }

    /**
     * Stores the reference, so APPCREATE and APPDELETE change the caller's list.
     */
    public void setKeyList(List keyList) {
        this.keyList = keyList;
    }

    public void setLocalComponentVersions(Properties localComponentVersions) {
        // Replaces the default empty Properties; it is passed to the login on each connect.
        this.localComponentVersions = localComponentVersions;
    }
}
