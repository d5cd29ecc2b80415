/*
 * Serves two zip downloads. One is a general set of log and configuration files; the other is an
 * upgrade-log set whose pattern depends on the operating system. Each sets the zip content type
 * and a dated attachment filename, then builds a LogArchiver whose SLINKGK_BIN and SLINKGK
 * placeholders map to folders derived from contextDir. It streams the archive into the response,
 * and any failure while writing is logged and rethrown so the request does not end as a success.
 */
package com.dalderio.gatekeeper.web.controllers;

import com.dalderio.util.RssUtil;
import com.dalderio.util.classic.LogArchiver;
import com.dalderio.util.classic.ScUtil;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
class GetLogController {

    private static final Logger LOG = LoggerFactory.getLogger(GetLogController.class);
    /**
     * The ${SLINKGK_BIN} and ${SLINKGK} placeholders are replaced by the folder mappings set in
     * createConfiguredLogArchiver. Besides logs, the set includes properties files and the .khf,
     * .rk and .ck files from the bin folder.
     */
    private final String[] generalLogFilePatterns =
            { "${SLINKGK_BIN}/*.properties",
                    "${SLINKGK_BIN}/sitecode",
                    "${SLINKGK_BIN}/VERSION.TXT",
                    "${SLINKGK_BIN}/.khf",
                    "${SLINKGK_BIN}/.rk",
                    "${SLINKGK_BIN}/.ck",
                    "${SLINKGK_BIN}/*.log",
                    "${SLINKGK}/*.log",
                    "${SLINKGK}/logs/*",
                    "${SLINKGK_BIN}/ftpd/log/*.log",
                    "${SLINKGK_BIN}/upgrade/*.log",
                    "${SLINKGK_BIN}/apps/*/*",
                    "${SLINKGK}/.vnc/*.log",
                    "${SLINKGK_BIN}/archived/*.gz",
                    "${SLINKGK_BIN}/archived/*.log" };
    private final String contextDir;

    /**
     * contextDir is stored after RssUtil.appendFileSeparator, and every later path is derived from
     * this stored value.
     */
    GetLogController(@Value("${contextDir}") String contextDir){
        this.contextDir = RssUtil.appendFileSeparator(contextDir);
    }

    @GetMapping("/getlogs")
    void doGet(HttpServletRequest req, HttpServletResponse res) {
        sendZipFile(res);
        // Logged only after the archive is sent, so a failed send throws first and is never
        // recorded as a download.
        LOG.info("Logs downloaded from: {}", req.getRemoteAddr());
    }

    @GetMapping("/getFailedUpgradeLogs")
    void getFailedUpgradeLogs(HttpServletRequest req, HttpServletResponse res) {
        sendFailedUpgradeZipFile(res);
        LOG.info("Failed upgrade logs downloaded from: {}", req.getRemoteAddr());
    }

    private String generateZipFilename(String prefix){
        // Uses the current date in the server's default time zone; prefix "logs" gives a name of
        // the form logs_yyyy-MM-dd.zip.
        return prefix + "_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())  + ".zip";
    }

    private String[] getUpgradeLogFilePatterns(){
        // Any os.name containing "win" once lower-cased takes the Windows pattern restart*.log;
        // every other name gets slstarter.log.
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
        if(isWindows) {
            return new String[] {"${SLINKGK_BIN}/restart*.log"};
        }
        return new String[] {"${SLINKGK_BIN}/slstarter.log"};

    }
    private LogArchiver createConfiguredLogArchiver() {
        // Created with an empty string; the base directory and placeholder mappings are set just
        // below.
        LogArchiver archiver = new LogArchiver("");
        // When the absolute path ends in ".", the last two characters are cut, so "/opt/gk/bin/."
        // becomes "/opt/gk/bin" for the SLINKGK_BIN mapping.
        String contextDirSanitized = Paths.get(contextDir).toAbsolutePath().toString();
        String binFolder = contextDirSanitized.endsWith(".") ? contextDirSanitized.substring(0, contextDirSanitized.length() - 2) : contextDirSanitized;
        // Derived from the untrimmed absolute contextDir rather than binFolder: its parent, or on
        // Windows its grandparent. It serves as both the archive base directory and the SLINKGK
        // mapping.
        String installFolder = System.getProperty("os.name").toLowerCase().contains("win")?Paths.get(contextDir).toAbsolutePath().getParent().getParent().toString():Paths.get(contextDir).toAbsolutePath().getParent().toString();
        archiver.setBaseDir(installFolder);
        archiver.addReplacePathMaps("SLINKGK_BIN", binFolder );
        archiver.addReplacePathMaps("SLINKGK", installFolder);
        return archiver;

    }

    private void writeLogArchiveToResponse(LogArchiver archiver, String[] filePatterns, HttpServletResponse response) {
        try{
            ScUtil.writeLogArchiveToOutputStream(archiver, filePatterns, response.getOutputStream());
            RssUtil.closeStream(response.getOutputStream());
        } catch(Throwable t) {
            LOG.error("Error creating log archive", t);
            // fail the response (an error status, or a broken download once the archive has started) instead of a success
            throw new IllegalStateException("Error creating log archive", t);
        }

    }

    private void sendZipFile(HttpServletResponse res) {
        // Content type and disposition are set before the archive is written, since headers cannot
        // change once the body has started.
        res.setContentType("application/zip");
        res.setHeader("Content-Disposition", "attachment; filename="+generateZipFilename("logs")); //$NON-NLS-1$
        LogArchiver archiver = createConfiguredLogArchiver();
        writeLogArchiveToResponse(archiver, generalLogFilePatterns, res);
    }

    private void sendFailedUpgradeZipFile(HttpServletResponse res) {
        res.setContentType("application/zip");
        res.setHeader("Content-Disposition", "attachment; filename="+ generateZipFilename("upgrade_logs")); //$NON-NLS-1$
        LogArchiver archiver = createConfiguredLogArchiver();
        writeLogArchiveToResponse(archiver, getUpgradeLogFilePatterns(), res);
    }
}
