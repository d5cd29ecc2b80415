package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/** Properties of the Gatekeeper installation: server.properties in the context folder. */
@Service
public class ServerProperties extends AbstractProperties {

    static final String GATEWAY = "gateway";
    static final String LOCAL_AUTO_UPGRADE_PORT = "localAutoUpgradePort";

    private final String contextDir;

    @Autowired
    ServerProperties(@Value("${contextDir}") String contextDir) {
        super(RssUtil.appendFileSeparator(contextDir) + GatekeeperConstants.SERVER_PROPS);
        this.contextDir = RssUtil.appendFileSeparator(contextDir);
    }

    public String getContextDir() {
        return contextDir;
    }

    public boolean isGateway() {
        return getBoolean(GATEWAY);
    }

    public void setGateway(boolean gateway) {
        configuration.setProperty(GATEWAY, gateway);
    }

    public int getLocalAutoUpgradePort() {
        return getInt(LOCAL_AUTO_UPGRADE_PORT, 7897);
    }
}
