/*
 * Holds a client's description (product, key, component version, platform, network and Java
 * runtime details) and copies it to and from SessionMessage fields. fetchMsgInfo fills the fields
 * from a message, and processComponentVersion splits marker suffixes out of the reported component
 * version. putMsgInfo writes the fields back. needsUpgrade then uses componentVersion,
 * ignoredComponentVersions and javaRuntimeVersion to decide whether a server version should be
 * offered.
 */
package rss.message;

import com.dalderio.util.RssUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class ClientInfo
{
    /**
     * Stays 102 until fetchMsgInfo overwrites it.
     */
    public int version = 102;
    public String appName = null;
    public String regCode = null;
    public String componentVersion = null;
    public String serverHost = null;
    public String localIPAddress = null;
    public String localHostName = null;
    public String remoteIPAddress = null;
    public String platform = null;
    public String platformVersion = null;
    public String platformArchitecture = null;
    public long availableDiskspace = -1L;
    public String javaRuntimeVersion = null;
    public String javaArchitecture = null;
    public String hostId = null;
    public String tunnelMethod = null;
    public String proxyMethod = null;
    public String productName = RssUtil.getProductName();
    public String udpServiceId = null;
    public String udpServicePort = null;
    public Properties componentVersions = new Properties();
    public boolean disableMultipleLoopbacks = false;
    public String keyType = null;
    /**
     * Starts as an immutable empty set; processComponentVersion replaces it with either a
     * singleton or a HashSet.
     */
    public Set<String> ignoredComponentVersions = Collections.emptySet();


    /**
     * Read client information from the given message.
     */
    public boolean fetchMsgInfo(SessionMessage msg)
    {
        if (msg == null) {
            return false;
        }

        this.appName = msg.get("appName");
        // Prefers "requestedVersion", then "version", then -1. putMsgInfo writes only
        // "requestedVersion", so a write followed by a read keeps the value.
        this.version = msg.get("requestedVersion", msg.get("version", -1));
        // A missing key yields "", so regCode is never null after a fetch; trimming and
        // lowercasing normalise the key for comparison.
        this.regCode = msg.get("rssKey", "").trim().toLowerCase();
        // Sets componentVersion, and depending on the markers found, ignoredComponentVersions and
        // javaRuntimeVersion; no other line here reads those two message keys.
        this.processComponentVersion(msg);
        this.serverHost = msg.get("serverHost");
        this.localIPAddress = msg.get("localIPAddress");
        this.localHostName = msg.get("localHostName");
        this.remoteIPAddress = msg.get("remoteIPAddress");
        this.platform = msg.get("platform");
        this.platformVersion = msg.get("platformVersion");
        this.platformArchitecture = msg.get("platformArchitecture");
        // A missing or unparsable value becomes -1.
        this.availableDiskspace = RssUtil.str2long(msg.get("availableDiskspace"), -1L);
        this.hostId = msg.get("hostId");
        this.tunnelMethod = msg.get("tunnelMethod");
        this.proxyMethod = msg.get("proxyMethod");
        this.productName = msg.get("productName");
        this.udpServiceId = msg.get("udpServiceId");
        this.udpServicePort = msg.get("udpServicePort");
        // An absent key means false, which is why putMsgInfo writes this flag only when it is
        // true.
        this.disableMultipleLoopbacks = msg.get("disableMultipleLoopbacks", false);
        this.keyType = msg.get("keyType");
        this.javaArchitecture = msg.get("javaArchitecture");

        // Each name N in the "componentList" text is looked up under the key "NComponentVersion".
        // Entries are added to the existing Properties without clearing it, and putMsgInfo does
        // not write them back.
        for (String componentName : RssUtil.str2list(msg.get("componentList"))) {
            this.componentVersions.put(componentName, msg.get(componentName + "ComponentVersion"));
        }

        return true;
    }

    public static final String ROLLBACK_MARKER = "-ROLLBACK-";
    public static final String JAVA_VERSION_MARKER = "-NO-UPGRADE-JAVA";
    public static final String DEV_VERSION_MARKER = "DEV";

    /**
     * Example: "1.2.3-ROLLBACK-1.2.4" gives componentVersion "1.2.3" and ignores "1.2.4".
     * "1.2.3-NO-UPGRADE-JAVA1.7.0" gives "1.2.3" with Java runtime "1.7.0". The rollback marker is
     * checked first, so when both markers appear only that branch runs. A missing key becomes "",
     * which ends up in the plain branch.
     */
    private void processComponentVersion(SessionMessage msg) {
        String componentVersion = msg.get("componentVersion", "");
        int rollbackIndex = componentVersion.indexOf(ROLLBACK_MARKER);
        int javaVersionIndex = componentVersion.indexOf(JAVA_VERSION_MARKER);

        if (rollbackIndex != -1)
        {
            // The version after the rollback marker is ignored for upgrades
            this.componentVersion = componentVersion.substring(0, rollbackIndex);
            // In the rollback branch javaRuntimeVersion keeps whatever value it had before; it is
            // not read from the message.
            this.ignoredComponentVersions = Collections.singleton(
                    componentVersion.substring(rollbackIndex + ROLLBACK_MARKER.length())
            );
        }
        else if (javaVersionIndex != -1)
        {
            // The Java runtime version follows the marker
            this.componentVersion = componentVersion.substring(0, javaVersionIndex);
            this.javaRuntimeVersion = componentVersion.substring(javaVersionIndex + JAVA_VERSION_MARKER.length());
        }
        else
        {
            // Regular neat and tidy componentVersion string
            this.componentVersion = componentVersion;
            // Only the unmarked form reads the separate ignoredComponentVersions and
            // javaRuntimeVersion keys.
            this.ignoredComponentVersions = new HashSet<String>(
                    RssUtil.str2list(msg.get("ignoredComponentVersions"))
            );
            this.javaRuntimeVersion = msg.get("javaRuntimeVersion");
        }
    }

    /**
     * Write client information into the given message.
     */
    public boolean putMsgInfo(SessionMessage msg)
    {
        // Returns false only for a null message; otherwise it writes and returns true.
        if (msg == null) {
            return false;
        }

        msg.put("appName", appName);
        msg.put("requestedVersion", version);
        msg.put("rssKey", regCode);
        // Written without markers. The ignored version and Java version go out under their own
        // keys, so a message produced here is read back through the plain branch of
        // processComponentVersion.
        msg.put("componentVersion", componentVersion);
        msg.put("serverHost", serverHost);
        msg.put("localIPAddress", localIPAddress);
        msg.put("localHostName", localHostName);
        msg.put("remoteIPAddress", remoteIPAddress);
        msg.put("hostId", hostId);
        msg.put("platform", platform);
        msg.put("platformVersion", platformVersion);
        msg.put("platformArchitecture", platformArchitecture);
        msg.put("availableDiskspace", availableDiskspace);
        msg.put("tunnelMethod", tunnelMethod);
        msg.put("proxyMethod", proxyMethod);
        msg.put("productName", productName);
        msg.put("udpServiceId", udpServiceId);
        msg.put("udpServicePort", udpServicePort);
        msg.put("javaRuntimeVersion", javaRuntimeVersion);
        msg.put("javaArchitecture", javaArchitecture);
        if (this.disableMultipleLoopbacks) { // only put in msg if true
            msg.put("disableMultipleLoopbacks", true);
        }
        // keyType and a non-empty ignored set are written only when present, leaving absent keys
        // for the reader's defaults.
        if (this.keyType != null) {
            msg.put("keyType", this.keyType);
        }
        if (!this.ignoredComponentVersions.isEmpty()) {
            msg.put("ignoredComponentVersions", RssUtil.list2str(this.ignoredComponentVersions));
        }

        return true;
    }

    /**
     * Example: "1.7.0_80" gives the single character "7" and so 7; "11.0.2" gives 11; "17" gives
     * 17. Null or non-numeric text gives -1.
     */
    private static int getMajorJavaVersion(String javaVersion)
    {
        if (javaVersion != null)
        {
            if (javaVersion.startsWith("1."))
            {
                javaVersion = javaVersion.substring(2, 3);
            }
            else
            {
                int dot = javaVersion.indexOf(".");
                if (dot != -1)
                {
                    javaVersion = javaVersion.substring(0, dot);
                }
            }

            return RssUtil.str2int(javaVersion, -1);
        }

        return -1;
    }

    // Returns true if the server's component version is newer than this client's.
    public boolean needsUpgrade(String serverComponentVersion)
    {

        // We got a version, huh?
        if (RssUtil.isEmptyString(serverComponentVersion))
        {
            // if it's not set on the server ignore it
            return false;
        }

        // Is this an ignored component version? Ignore it
        if (this.ignoredComponentVersions.contains(serverComponentVersion))
        {
            return false;
        }

        // Block upgrades to 200.0.0 or later if javaRuntime is 7 or below
        int majorJavaRuntimeVersion = getMajorJavaVersion(this.javaRuntimeVersion);
        // A -1 (unknown or null runtime) skips this block. Example: runtime "1.7.0" is 7, and
        // server "200.1.0" compares at or above "200.0.0", so the upgrade is refused.
        if (majorJavaRuntimeVersion != -1 &&
            majorJavaRuntimeVersion < 8 &&
            RssUtil.compareVersions(serverComponentVersion, "200.0.0") >= 0)
        {
            return false;
        }

        // Dev versions never get upgraded
        if (this.componentVersion.toUpperCase().startsWith(DEV_VERSION_MARKER))
        {
            return false;
        }

        // True only when the server version compares strictly greater, so equal versions do not
        // upgrade.
        return RssUtil.compareVersions(serverComponentVersion, this.componentVersion) > 0;

    }

    public boolean isWindows()
    {
        // All four platform checks are case-insensitive substring tests and return false when
        // platform is null.
        return this.platform != null && this.platform.toLowerCase().indexOf("win") >= 0;
    }

    public boolean isMac()
    {
        return this.platform != null && this.platform.toLowerCase().indexOf("mac") >= 0;
    }

    public boolean isLinux()
    {
        return this.platform != null && this.platform.toLowerCase().indexOf("nux") >= 0;
    }

    public boolean isUnix()
    {
        // Matches names containing "nix", such as "Unix"; "Linux" ends in "nux" and is caught by
        // isLinux instead.
        return this.platform != null && this.platform.toLowerCase().indexOf("nix") >= 0;
    }

}
