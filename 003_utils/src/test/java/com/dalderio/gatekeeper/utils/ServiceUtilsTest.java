package com.dalderio.gatekeeper.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalderio.util.RssUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceUtilsTest {

    @TempDir
    Path contextDir;

    /** The file helpers as the Gatekeeper's service manager hands them over. */
    private final ServiceUtils.FileUtil util = new ServiceUtils.FileUtil() {
        // Delegates each helper straight to RssUtil, as the service manager does.
        public String append(String path) { return RssUtil.appendFileSeparator(path); }
        public boolean write(String path, String content) { return RssUtil.writeTextFile(path, content); }
        public String read(String path) { return RssUtil.readTextFile(path); }
        public boolean isWindows() { return RssUtil.isWindows(); }
        public void sleep(int ms) { RssUtil.sleep(ms); }
    };

    /**
     * Discards all log output.
     */
    private final ServiceUtils.GKLogger log = new ServiceUtils.GKLogger() {
        public void info(String msg) { }
        public void error(String msg) { }
    };

    @AfterEach
    void leaveTestMode() {
        // A system property outlives the test. Clearing it keeps test mode out of later tests in
        // the same JVM.
        System.clearProperty("unit.test.mode");
    }

    @Test
    void restartWritesOnlyAValidBackupTimestamp() throws Exception {
        System.setProperty("unit.test.mode", "true");
        Path stamp = contextDir.resolve("backup_timestamp.txt");

        // An argument that is not a backup name must write no timestamp file.
        ServiceUtils.restartGatekeeperService(log, util, contextDir.toString(), "not-a-backup");
        assertFalse(Files.exists(stamp));

        // Surrounding spaces and the newline are trimmed before the name is written.
        ServiceUtils.restartGatekeeperService(log, util, contextDir.toString(), " .R_2024-03-05_10-20-30 \n");
        assertEquals(".R_2024-03-05_10-20-30", Files.readString(stamp));
    }
}
