package com.dalderio.util.classic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Without the file name, createZipFile writes the archive into this stream and returns null.
 */
@SuppressWarnings("deprecation")
class LegacyLogArchiverTest {

    @TempDir
    Path install;

    @Test
    void zipsThePatternMatchedLogsUnderTheLongestMatchingLabel() throws Exception {
        Path logs = Files.createDirectories(install.resolve("logs"));
        Files.writeString(logs.resolve("sc.log"), "sc");
        Files.writeString(logs.resolve("audit.log"), "audit");
        Files.writeString(logs.resolve("notes.txt"), "not a log");
        Files.writeString(install.resolve("RssSc.properties"), "a=1");

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // "notes.txt" is left out because it does not match "*.log".
        LegacyLogArchiver archiver = new LegacyLogArchiver(null, zip);
        archiver.addLog(logs + "/*.log");
        archiver.addLog(install + "/RssSc.properties");
        // Files under logs get the "Logs" label although they also lie under install: the longest
        // matching path gives the label, not the order of registration.
        archiver.replacePath(install.toString(), "Install");
        archiver.replacePath(logs.toString(), "Logs");
        assertNull(archiver.createZipFile(), "written into the given stream, no file");

        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Names are turned to '/' so the comparison holds on any OS. jvm.properties
                // appears although no log names it, so only its presence is checked.
                entries.put(e.getName().replace(File.separatorChar, '/'), e.getName().equals("jvm.properties") ? "" : new String(in.readAllBytes()));
            }
        }
        assertEquals(Map.of("Logs/sc.log", "sc", "Logs/audit.log", "audit", "Install/RssSc.properties", "a=1", "jvm.properties", ""), entries);
    }

    @Test
    void withoutAStreamWritesTheNamedZipFile() throws Exception {
        Files.writeString(install.resolve("sc.log"), "sc");
        String zipFile = install.resolve("logs.zip").toString();
        // Without a stream, the archive is written to the named file and its path is returned.
        LegacyLogArchiver archiver = new LegacyLogArchiver(zipFile, null);
        archiver.addLog(install + "/sc.log");
        archiver.replacePath(install.toString(), "Install");
        assertEquals(zipFile, archiver.createZipFile());
        try (ZipFile zip = new ZipFile(zipFile)) {
            assertEquals("sc", new String(zip.getInputStream(zip.getEntry("Install/sc.log")).readAllBytes()));
        }
    }
}
