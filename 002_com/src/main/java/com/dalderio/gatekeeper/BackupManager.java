/*
 * Prunes timestamped backups once a day when pruning is enabled in RssScProperties. The scheduled
 * entry point computes a cutoff date from the retention setting. It then gathers the top-level
 * entries of the context directory, the subdirectories of the sibling backups directory and the
 * entries of the sibling conf directory, and deletes those whose names end in an older timestamp.
 * If the context directory held about.vm when the run started and a pruned VERSION.TXT backup
 * holds a series 1 version, a fixed set of legacy files is removed first. Every deleted path goes
 * into one summary log line.
 */
package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class BackupManager {

    private static final Logger LOG = LoggerFactory.getLogger(BackupManager.class);

    /**
     * Used with matches(), so the whole name must end in a yyyy-MM-dd_HH-mm-ss stamp, optionally
     * preceded by R_; the lazy prefix lets group 2 capture exactly that stamp.
     */
    private static final Pattern BACKUP_PATTERN =
            Pattern.compile(".*?(R_)?(\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2})");

    static final String EXTENSION_FORMAT = "yyyy-MM-dd_HH-mm-ss";

    private static final String EVERY_DAY_AT_2_AM = "0 0 2 * * *";

    private final String contextDir;
    /**
     * Recomputed at the start of each enabled run and cleared after the legacy cleanup, so that
     * cleanup runs at most once per run even if several VERSION.TXT backups qualify.
     */
    private boolean gk1FilesExist;
    private final RssScProperties rssScProperties;

    @Autowired
    public BackupManager(
            @Value(value = "${contextDir}") final String contextDir,
            final RssScProperties rssScProperties) {

        // Paths below are built by appending names straight onto contextDir, so they depend on the
        // form returned here.
        this.contextDir = RssUtil.appendFileSeparator(contextDir);
        this.rssScProperties = rssScProperties;
    }

    /** Cron schedule: fires once daily at 2:00am in the JVM's default time zone. */
    @Scheduled (cron = EVERY_DAY_AT_2_AM)
    void deleteBackupFiles() {
        if (rssScProperties.isBackupPruningEnabled()) {
            gk1FilesExist = new File(contextDir + "about" + ".vm").exists();

            // The cutoff is now minus the retention period in milliseconds; with 7 days to keep, 7
            // × 86,400,000 ms is subtracted.
            final Date olderThanDays = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(rssScProperties.getDaysToKeepBackups()));

            deleteBackupFiles(olderThanDays);
        }
    }

    private Stream<File> getFiles() {
        final Stream<File> contextDirFiles = getDirFiles(contextDir);
        final Stream<File> backupDirDirectories = getDirFiles(contextDir + ".." + File.separator + "backups")
                .filter(File::isDirectory);
        final Stream<File> confDirFiles = getDirFiles(contextDir + ".." + File.separator + "conf");

        return Stream.concat(Stream.concat(contextDirFiles, backupDirDirectories), confDirFiles);
    }

    private void deleteBackupFiles(final Date olderThan) {
        final StringBuilder sb = new StringBuilder();
        // Writes each path on its own line, with a trailing separator for directories; it is also
        // handed to deleteGk1Files so legacy deletions appear in the same summary.
        final Consumer<File> log = f -> {
            sb.append('\n')
                    .append(f.getAbsolutePath());
            if (f.isDirectory()) {
                sb.append(File.separator);
            }
        };

        // Collect the top-level files of the context and conf directories and the subdirectories
        //  of the backups directory (without recursing). Each one whose name carries a timestamp
        //  older than the specified date is logged and deleted; backup directories are deleted
        //  together with their contents.
        getFiles()
                .filter(f -> isOlderThan(f, olderThan))
                .peek(log)
                .forEach(f -> {
                    // Deleting Gatekeeper Series 1 files should only be done once
                    if (gk1FilesExist
                            && f.getName().contains("VERSION.TXT")
                            && VersionUtils.isGk1Version(RssUtil.readTextFile(f.getAbsolutePath()))) {
                        // The legacy cleanup runs before this VERSION.TXT backup itself is deleted
                        // just below.
                        deleteGk1Files(log);
                        gk1FilesExist = false;
                    }

                    // deleteQuietly removes directories with their contents and never throws, so a
                    // failed deletion leaves the entry in place without stopping the stream.
                    FileUtils.deleteQuietly(f);
                });

        // Text reaches sb only through the log consumer, so an empty builder means nothing was
        // deleted.
        if (sb.length() > 0) {
            LOG.info("The following backup files have been pruned:{}", sb);
        } else {
            LOG.debug("No backup files pruned");
        }
    }

    private void deleteGk1Files(final Consumer<File> log) {
        // Files.walk with depth 1 yields the directory itself and its direct children; the ** glob
        // matches against the whole path, so any child name ending in one of these extensions is
        // taken.
        final PathMatcher webFiles = FileSystems.getDefault().getPathMatcher("glob:**/*.{vm,css,js,gif}");

        // Delete all "web" files within the context directory
        try (final Stream<Path> files = Files.walk(Paths.get(contextDir), 1)) {
            files.filter(webFiles::matches)
                    .map(Path::toFile)
                    .peek(log)
                    .forEach(FileUtils::deleteQuietly);
        } catch (final IOException e) {
            LOG.error("Error deleting Legacy Gatekeeper series web files", e);
        }

        final PathMatcher xmlFiles = FileSystems.getDefault().getPathMatcher("glob:**/*.xml");

        // Delete all ".xml" files within the conf directory
        try (final Stream<Path> files = Files.walk(Paths.get(contextDir + ".." + File.separator + "conf"), 1)) {
            files.filter(xmlFiles::matches)
                    .map(Path::toFile)
                    .peek(log)
                    .forEach(FileUtils::deleteQuietly);
        } catch (final IOException e) {
            LOG.error("Error deleting Legacy Gatekeeper series Web xml files", e);
        }

        // Matches any direct child of lib whose name starts with jetty, whether file or directory.
        final PathMatcher jettyFiles = FileSystems.getDefault().getPathMatcher("glob:**/jetty*");
        final String lib = contextDir + ".." + File.separator + "lib";

        // Delete all "Jetty" library files
        try (final Stream<Path> files = Files.walk(Paths.get(lib), 1)) {
            files.filter(jettyFiles::matches)
                    .map(Path::toFile)
                    .peek(log)
                    .forEach(FileUtils::deleteQuietly);
        } catch (final IOException e) {
            LOG.error("Error deleting Legacy Gatekeeper Jetty files", e);
        }

        // These are fixed leftovers; the exists filter keeps absent ones out of the logged
        // summary.
        Stream.of(
                contextDir + "properties",
                contextDir + "images",
                contextDir + "WEB-INF",
                contextDir + "META-INF",
                contextDir + "components",
                contextDir + ".rk",
                contextDir + "sleep" + ".com",
                contextDir + "monitoring" + ".template.conf",
                lib + File.separator + "webdefault.xml",
                lib + File.separator + "servlet.jar")

                .map(File::new)
                .filter(File::exists)
                .peek(log)
                .forEach(FileUtils::deleteQuietly);
    }

    private Stream<File> getDirFiles(final String path) {
        final File d = new File(path);
        // Returns a stream containing the list of files in the specified
        // directory or an empty stream if the directory does not exist.
        return Optional.ofNullable(d.exists() && d.isDirectory() ? d.listFiles() : new File[0])
                .map(Stream::of)
                .orElseGet(Stream::empty);
    }

    private boolean isOlderThan(final File f, final Date olderThan) {
        // A new instance is created on each call because SimpleDateFormat keeps mutable parse
        // state.
        final SimpleDateFormat sdf = new SimpleDateFormat(EXTENSION_FORMAT);
        final Matcher m = BACKUP_PATTERN.matcher(f.getName());
        if (m.matches()) {
            try {
                final Date backupDate = new Date(sdf.parse(m.group(2)).getTime());
                // Only a strictly earlier calendar day counts. With a 14:00 cutoff, a backup
                // stamped 09:00 on the same day is before the cutoff but kept; stamps from the
                // previous day or earlier are pruned.
                return (backupDate.before(olderThan) && !DateUtils.isSameDay(backupDate, olderThan));
            } catch (final Exception e) {
                // A stamp that fails to parse is logged, and the file is kept.
                LOG.error("Error parsing date from backup file: {}", f.getName(), e);
            }
        }
        return false;
    }
}
