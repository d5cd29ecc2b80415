/*
 * Fetches a file from a service on the local machine into a destination directory, skipping the
 * transfer when a local copy already matches the server's checksum. The constructor fixes the base
 * URL from a port. downloadFile derives a download URL and a checksum URL from the file's relative
 * path and asks preCheckFile first. It turns to the RssUtil download-and-verify helper only when
 * that check does not confirm a match. Failures are logged and reported as false rather than
 * thrown.
 */
package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Downloader {
    private static final Logger LOG = LoggerFactory.getLogger(Downloader.class);
    private static final String DOWNLOAD_URL_TEMPLATE = "http://" + GatekeeperConstants.LOCALHOST_IP +
            ":%d/rss-servlet/api/localhost/files/file";
    private static final boolean LOCALHOST_IGNORE_CERTS = true;

    private final String downloadUrl;

    public Downloader(int port) {
        downloadUrl = String.format(DOWNLOAD_URL_TEMPLATE, port);
    }

    public boolean downloadFile(String file, String destination) {
        destination = RssUtil.appendFileSeparator(destination);
        // Trace: for "lib/x.jar" the name is "x.jar" and the relative path "lib/", so both URLs
        // end in "lib/" and the name reaches the helpers as a separate argument.
        final String filename = FilenameUtils.getName(file);
        final String relativePath = FilenameUtils.getPath(file);
        final String fullDownloadUrl = downloadUrl + "/universal-gatekeeper/" + relativePath;
        final String checksumUrl = downloadUrl + "/checksum/universal-gatekeeper/" + relativePath;

        if (preCheckFile(destination, filename, checksumUrl)) {
            return true;
        }

        // A runtime exception from the helper is logged with its stack trace and reported as
        // false; a plain false result falls through to the generic failure log below.
        try {
            if (RssUtil.downloadAndVerifyFile(filename, fullDownloadUrl, checksumUrl, destination, false, null, LOCALHOST_IGNORE_CERTS)) {
                return true;
            }
        } catch (RuntimeException e) {
            LOG.error("An error occurred when downloading or validating {} from {}", file, fullDownloadUrl, e);
            return false;
        }

        LOG.error("Failed to download {} from {}", file, fullDownloadUrl);
        return false;
    }

    /**
     * Compares the MD5 checksum of a local file with the checksum provided by the remote host, without downloading the entire file.
     * @param filename the name of the file to be fetched
     * @param checksumUrl the url from which to fetch the checksum.
     * @return true if the file already exists with a matching checksum.
     */
    private boolean preCheckFile(String destination, String filename, String checksumUrl) {
        // Any runtime exception here, for instance while fetching the checksum, yields false, so
        // the caller goes on to download instead of failing.
        try {
            File existingFile = new File(RssUtil.appendFileSeparator(destination) + filename);
            if (!existingFile.exists()) {
                return false;
            }
            String serverChecksum = RssUtil.fetchPlainText(filename, checksumUrl, null, LOCALHOST_IGNORE_CERTS);
            String localChecksum = RssUtil.getFileMD5(existingFile.getPath());
            if (!StringUtils.equals(localChecksum, serverChecksum)) {
                return false;
            }
            LOG.debug("A local file already exists with the same checksum as the remote server.  Skipping download: {} / {}", existingFile.getPath(), localChecksum);
            return true;
        } catch (RuntimeException e) {
            LOG.error("Pre-check of download file unexpectedly failed: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public String toString() {
        return "Downloader{" +
                "downloadUrl='" + downloadUrl + '\'' +
                '}';
    }
}
