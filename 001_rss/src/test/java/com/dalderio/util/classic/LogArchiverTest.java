package com.dalderio.util.classic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogArchiverTest {

    @TempDir
    Path install;

    @Test
    void zipsTheFilesMatchedThroughPathMaps() throws Exception {
        Path bin = Files.createDirectories(install.resolve("bin"));
        Files.writeString(bin.resolve("slstarter.log"), "started");
        Files.writeString(bin.resolve("restart1.log"), "restarted");
        Files.writeString(bin.resolve("notes.txt"), "not a log");
        Files.writeString(Files.createDirectories(install.resolve("conf")).resolve("app.properties"), "a=1");

        // configured as the Gatekeeper's log download does
        LogArchiver archiver = new LogArchiver("");
        archiver.setBaseDir(install.toString());
        // SLINKGK_BIN lies inside SLINKGK. Entries are still named relative to the base directory,
        // as "bin/..." and "conf/...".
        archiver.addReplacePathMaps("SLINKGK_BIN", bin.toString());
        archiver.addReplacePathMaps("SLINKGK", install.toString());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // "missing.log" matches no file. It adds no entry and does not stop the archive.
        ScUtil.writeLogArchiveToOutputStream(archiver,
                new String[] { "${SLINKGK_BIN}/*.log", "${SLINKGK}/conf/app.properties", "${SLINKGK}/missing.log" }, zip);

        Set<String> entries = new TreeSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.add(e.getName().replace(File.separatorChar, '/'));
            }
        }
        assertEquals(Set.of("bin/restart1.log", "bin/slstarter.log", "conf/app.properties", "jvm.properties"), entries);
    }

    @Test
    void notificationWithoutAnEndpointIsAnErrorCode() {
        // With empty properties and no endpoint, the call returns -1 rather than throwing.
        assertEquals(-1, ScUtil.postScmNotification(new Properties(), 0, null));
    }
}
