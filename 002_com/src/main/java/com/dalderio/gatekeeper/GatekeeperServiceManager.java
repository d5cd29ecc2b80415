/*
 * Restarts the gatekeeper service by calling ServiceUtils.restartGatekeeperService with the
 * context directory, an optional component backup extension, and two adapters. One adapter
 * forwards messages to this class's logger; the other forwards file, platform and sleep operations
 * to RssUtil. The two restartService overloads are thin entry points onto that call, the
 * no-argument one passing null as the extension.
 */
package com.dalderio.gatekeeper;

import com.dalderio.gatekeeper.utils.ServiceUtils;
import com.dalderio.util.RssUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class GatekeeperServiceManager {
    private static final Logger LOG = LoggerFactory.getLogger(GatekeeperServiceManager.class);
    private final String contextDir;

    public GatekeeperServiceManager(@Value("${contextDir}") String contextDir) {
        this.contextDir = RssUtil.appendFileSeparator(contextDir);
    }

    public void restartGatekeeperService(String componentBackupExtension) throws IOException {
        // The anonymous adapters let ServiceUtils work through the GKLogger and FileUtil
        // interfaces it defines rather than through this application's logger and RssUtil
        // directly; each method only delegates.
        ServiceUtils.restartGatekeeperService(
                new ServiceUtils.GKLogger() {
                    @Override
                    public void info(String msg) {
                        LOG.info(msg);
                    }

                    @Override
                    public void error(String msg) {
                        LOG.error(msg);
                    }
                },
                new ServiceUtils.FileUtil() {
                    @Override
                    public String append(String path) {
                        return RssUtil.appendFileSeparator(path);
                    }

                    @Override
                    public boolean write(String path, String content) {
                        return RssUtil.writeTextFile(path, content);
                    }

                    @Override
                    public String read(String path) {
                        return RssUtil.readTextFile(path);
                    }

                    @Override
                    public boolean isWindows() {
                        return RssUtil.isWindows();
                    }

                    @Override
                    public void sleep(int ms) {
                        RssUtil.sleep(ms);
                    }
                },
                contextDir,
                componentBackupExtension);
    }

    public void restartService() throws IOException {
        restartGatekeeperService(null);
    }

    public void restartService(String componentBackupExtension) throws IOException {
        this.restartGatekeeperService(componentBackupExtension);
    }
}
