package com.dalderio.gatekeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupManagerTest {

    @TempDir
    Path install;

    @Test
    void prunesBackupsOlderThanTheDaysToKeep() throws Exception {
        Path context = Files.createDirectories(install.resolve("context"));
        Path conf = Files.createDirectories(install.resolve("conf"));
        Path backups = Files.createDirectories(install.resolve("backups"));
        // The stamps are 31 and 29 days old and bracket the 30 days kept below, so one is pruned
        // and one survives.
        String old = stamp(31), recent = stamp(29);
        Files.writeString(context.resolve("RssSc.properties." + old), "old");
        Files.writeString(context.resolve("RssSc.properties." + recent), "recent");
        // This name is dated but not in the backup extension format, so it must stay.
        Files.writeString(context.resolve("notes_2001-01-01.txt"), "not a backup");
        Files.writeString(conf.resolve("server.xml.R_" + old), "old");
        Files.writeString(Files.createDirectories(backups.resolve(old)).resolve("gatekeeper.jar"), "old");
        // A dated file in backups is kept, because only directories count as backups there.
        Files.writeString(backups.resolve("upgrade.log." + old), "only directories count in backups");

        String contextDir = context.toString();
        RssScProperties properties = new RssScProperties(new ServerProperties(contextDir), new ProxyProperties(contextDir), contextDir);
        BackupManager manager = new BackupManager(contextDir, properties);
        Set<String> all = files();
        // A negative day count turns pruning off entirely.
        properties.setDaysToKeepBackups(-1);
        manager.deleteBackupFiles();
        assertEquals(all, files(), "pruning is off");

        properties.setDaysToKeepBackups(30);
        manager.deleteBackupFiles();
        // The old backup folder goes together with its contents.
        all.removeAll(Set.of("context/RssSc.properties." + old, "conf/server.xml.R_" + old,
                "backups/" + old, "backups/" + old + "/gatekeeper.jar"));
        assertEquals(all, files());
    }

    private static String stamp(int daysAgo) {
        return new SimpleDateFormat(BackupManager.EXTENSION_FORMAT).format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)));
    }

    private Set<String> files() throws Exception {
        Set<String> files = new TreeSet<>();
        try (var walk = Files.walk(install)) {
            // Paths are made relative to the install folder and use '/' separators, so the
            // expected names match on Windows too.
            walk.filter(p -> !p.equals(install)).forEach(p -> files.add(install.relativize(p).toString().replace(File.separatorChar, '/')));
        }
        return files;
    }
}
