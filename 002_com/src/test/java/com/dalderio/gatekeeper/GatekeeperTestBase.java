package com.dalderio.gatekeeper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import standin.StandInFixture;
import standin.StandInServer;

/**
 * The Gatekeeper as it runs, on a random web port (and through {@link #mvc}), in a temporary context folder made before
 * the context starts: RssSc.properties points it at the stand-in server (serverHost 127.0.0.1, its SSH and SC ports)
 * and its own local ports (serverLPort, sleConnectMgrLPort, localHttpPort, localAutoUpgradePort) are free ones;
 * allowedHostsFilter.properties lets in the documentation networks 198.51.100.0/24 and 203.0.113.5 besides loopback.
 * All subclasses share one context (and folder); restarts stay in unit test mode.
 */
@SpringBootTest(classes = GatekeeperApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class GatekeeperTestBase {
    protected static final StandInServer SERVER;
    protected static final File CONTEXT_DIR;

    static {
        // Set before the context starts, so that a restart requested by any test is skipped.
        System.setProperty("unit.test.mode", "true");
        try {
            // The server must be up before the folder is written, because its ports go into
            // RssSc.properties.
            SERVER = StandInFixture.server();
            CONTEXT_DIR = makeContextDir(SERVER);
        } catch (Exception e) {
            // A failure here fails every subclass when the class loads.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Autowired
    protected MockMvc mvc;

    @DynamicPropertySource
    static void contextDir(DynamicPropertyRegistry registry) {
        // Points the app at the prepared folder before the context is built.
        registry.add("contextDir", CONTEXT_DIR::getPath);
    }

    /** A fresh context folder (inside an install folder of its own) pointing at the server. */
    protected static File makeContextDir(StandInServer server) throws IOException {
        // The temp folder acts as the install folder, so the context folder gets siblings of its
        // own.
        File dir = new File(Files.createTempDirectory("gatekeeper").toFile(), "bin");
        dir.mkdirs();
        Properties rssSc = new Properties();
        rssSc.setProperty("serverHost", "127.0.0.1");
        rssSc.setProperty("securePort", String.valueOf(server.getSshPort()));
        rssSc.setProperty("serverPort", String.valueOf(server.getScPort()));
        // Free ports keep the Gatekeeper's own listeners from clashing with anything already
        // bound.
        rssSc.setProperty("serverLPort", String.valueOf(freePort()));
        rssSc.setProperty("sleConnectMgrLPort", String.valueOf(freePort()));
        rssSc.setProperty("localHttpPort", String.valueOf(freePort()));
        store(rssSc, new File(dir, GatekeeperConstants.RSSSC_PROPS));
        Properties serverProps = new Properties();
        serverProps.setProperty(ServerProperties.LOCAL_AUTO_UPGRADE_PORT, String.valueOf(freePort()));
        store(serverProps, new File(dir, GatekeeperConstants.SERVER_PROPS));
        Properties allowedHosts = new Properties();
        // The key is a network and the value its mask; an empty mask lists a single host.
        allowedHosts.setProperty("198.51.100.0", "255.255.255.0");
        allowedHosts.setProperty("203.0.113.5", "");
        store(allowedHosts, new File(dir, "allowedHostsFilter.properties"));
        return dir;
    }

    protected static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which is released again when the socket closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void store(Properties props, File file) throws IOException {
        try (Writer w = new FileWriter(file)) {
            props.store(w, null);
        }
    }
}
