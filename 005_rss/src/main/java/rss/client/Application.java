/*
 * Describes a process or URI that a client asks to have launched, and packs it into a "LAUNCH"
 * SessionMessage whose keys are the string constants declared here. Every field is final and set
 * once by the main constructor, which also stamps the launch time. toSessionMessage reads through
 * the getters rather than the fields, so a subclass such as Uri changes what goes into the message
 * by overriding getters.
 */
package rss.client;

import rss.message.SessionMessage;

public class Application {
    /**
     * Define String constants as used in the RssMessages sent between client and server
     */
    public static final String PROCESS = "process";
    public static final String WORKDIR = "workDir";
    public static final String ISURI = "isURI";
    public static final String INSTALLCMD = "installCmd";
    public static final String DOWNLOADURI = "downloadUri";
    public static final String UNINSTALLCMD = "uninstallCmd";
    public static final String VERSION = "version";
    public static final String APPID = "appId";
    public static final String CLIENTID = "clientId";
    public static final String STATE_KEY = "state";
    public static final String STATE_LAUNCH = "launch";
    public static final String STATE_EXIT = "exit";
    public static final String STATE_DOWNLOAD = "download";
    public static final String LAUNCH_STATUS = "isSuccessfulLaunch";
    public static final String EXIT_VALUE = "exitValue";
    public static final String OUT_LOG = "outputLog";
    public static final String ERR_LOG = "errorLog";
    public static final String MAPPED_PORT = "mappedPort";
    public static final String LAUNCH_TIME = "launchTime";
    public static final String SERVERPORTHOST = "serverPortHost";
    public static final String CLIENTNONCE = "clientNonce";
    public static final String UNSPECIFIED_VERSION = "Unspecified";

    /*
     * Unique Id for this app.
     */
    protected final String applicationKey;

    protected final String process;
    protected final String workDir;
    protected final String installCmd;
    protected final String downloadUri;
    protected final String uninstallCmd;
    protected final String version;
    protected final String clientId;
    protected final String clientNonce;
    protected final int mappedPort;
    protected final long launchTime;

    public Application(String process, String workDir, String installCmd, String downloadUri, String uninstallCmd, String version,
                       String applicationKey, String clientKey, String clientNonce, int mappedPort) {
        this.process = process;
        this.workDir = workDir;
        this.installCmd = installCmd;
        this.downloadUri = downloadUri;
        // A null version becomes "Unspecified", so getVersion never returns null for this base
        // class.
        this.version = version == null ? UNSPECIFIED_VERSION : version;
        this.uninstallCmd = uninstallCmd;
        // String concatenation turns a null argument into the text "null", so the three
        // identifiers below are never null.
        this.applicationKey = "" + applicationKey;
        this.clientId = "" + clientKey;
        this.clientNonce = "" + clientNonce;
        this.mappedPort = mappedPort;
        // Milliseconds since the epoch at construction time, not when any process actually starts.
        this.launchTime = System.currentTimeMillis();
    }

    public Application(String process) {
        // Every optional value is null and the port is -1, so the version becomes "Unspecified"
        // and the three identifiers become "null".
        this(process, null, null, null, null, null, null, null, null, -1);
    }

    public String getProcess() {
        return process;
    }

    public String getWorkDir() {
        return workDir;
    }

    /**
     * The base class is never a URI; Uri overrides this to return true, and toSessionMessage sends
     * the result under ISURI.
     */
    public boolean isUri() {
        return false;
    }

    public String getInstallCmd()
    {
        return installCmd;
    }

    public String getDownloadUri() {
        return downloadUri;
    }

    public String getUninstallCmd()
    {
        return uninstallCmd;
    }

    public String getVersion() {
        return version;
    }

    public String getAppId() {
        return applicationKey;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientNonce() {
        return clientNonce;
    }

    public int getMappedPort() {
        return mappedPort;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    /**
     * Writes eleven keys; the launch time and the state, exit and log keys are not included here.
     */
    public SessionMessage toSessionMessage() {
        SessionMessage sessionMessage = new SessionMessage("LAUNCH");
        sessionMessage.put(Application.PROCESS, getProcess());
        sessionMessage.put(Application.WORKDIR, getWorkDir());
        sessionMessage.put(Application.ISURI, isUri());
        sessionMessage.put(Application.INSTALLCMD, getInstallCmd());
        sessionMessage.put(Application.UNINSTALLCMD, getUninstallCmd());
        sessionMessage.put(Application.DOWNLOADURI, getDownloadUri());
        sessionMessage.put(Application.VERSION, getVersion());
        sessionMessage.put(Application.APPID, getAppId());
        sessionMessage.put(Application.CLIENTID, getClientId());
        sessionMessage.put(Application.CLIENTNONCE, getClientNonce());
        sessionMessage.put(Application.MAPPED_PORT, getMappedPort());
        return sessionMessage;
    }
}
