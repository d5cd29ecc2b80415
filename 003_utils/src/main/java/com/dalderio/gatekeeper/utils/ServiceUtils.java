package com.dalderio.gatekeeper.utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class ServiceUtils {

    // Seconds to wait between stop and start in the fallback restart command,
    // and after triggering a restart
    public static int SLEEP_SECONDS = 10;

    /**
     * Matches any string ending in a yyyy-MM-dd_HH-mm-ss timestamp, optionally preceded by "R_".
     * matches() requires the timestamp to end the string.
     */
    public static final Pattern BACKUP_PATTERN = Pattern
            .compile(".*?(R_)?(\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2})");
    // Paths for the Universal Gatekeeper
    public static final String LINUX_SERVICE_FILE_PATH = "/etc/systemd/system/gatekeeper.service";
    public static final String SUSE_15_SERVICE_FILE_PATH = "/etc/systemd/system/universal-gatekeeper-suse-15.service";
    public static final String SUSE_MICRO_6_SERVICE_FILE_PATH = "/etc/systemd/system/universal-gatekeeper-suse-micro-6.service";
    public static final List<String> SERVICE_FILE_PATHS = Arrays.asList(LINUX_SERVICE_FILE_PATH,
            SUSE_15_SERVICE_FILE_PATH, SUSE_MICRO_6_SERVICE_FILE_PATH);
    public static final String SLINKSC_UBUNTU = "slinksc.ubuntu";
    public static final String SLINKSC_GENERIC = "slinksc";

    private ServiceUtils() {
        // private constructor to prevent instantiation
    }

    /**
     * Lets callers supply logging without tying this class to a logger.
     */
    public interface GKLogger {
        void info(String msg);

        void error(String msg);
    }

    /**
     * File, OS and sleep access are abstracted so the restart logic can be exercised with
     * substitutes.
     */
    public interface FileUtil {
        String append(String path);

        boolean write(String filePath, String content);

        String read(String filePath);

        boolean isWindows();

        void sleep(int sleepTime);
    }

    public static void restartGatekeeperService(GKLogger log, FileUtil util, String contextDirectory,
            String componentBackupExtension) throws IOException {
        if (componentBackupExtension != null) {
            componentBackupExtension = componentBackupExtension.trim();
        }
        String contextDir = new File(contextDirectory).getAbsolutePath();
        // Later paths are concatenated directly onto contextDir.
        contextDir = util.append(contextDir);

        // First attempt to store this new backup timestamp
        if (componentBackupExtension != null && BACKUP_PATTERN.matcher(componentBackupExtension).matches()) {
            log.info("Backup Timestamp Extension: " + componentBackupExtension);
            util.write(contextDir + "backup_timestamp.txt", componentBackupExtension);
        }

        // Now restart the service
        log.info("Restart required. Restarting service.");
        // True only when the system property "unit.test.mode" equals "true", ignoring case.
        if (Boolean.getBoolean("unit.test.mode")) {
            System.err.println("Skipping Restart - in Unit Test mode");
            return;
        }
        if (util.isWindows()) {
            String batCommand = "cmd.exe";
            String batRestart = contextDir + "Restart.bat";
            // The quoted " " is the window title for start, so the quoted batch path that follows
            // is taken as the command to run.
            String[] cmd = { batCommand, "/c", "start /min \" \" \"" + batRestart + "\"" };
            Runtime.getRuntime().exec(cmd);
        } else {
            String shell = findShell();
            
            // if running universal Gatekeeper
            File serviceFile = findServiceFile();
            // The first existing file in SERVICE_FILE_PATHS order decides the systemd unit name.
            if (serviceFile != null) {
                String serviceName = serviceFile.getName().replaceAll(".service", "");
                log.info("Restarting the Gatekeeper process=sudo systemctl restart " + serviceName);
                String[] command = { shell, "-c", "sudo systemctl restart " + serviceName };
                Runtime.getRuntime().exec(command);
                
            // if running slinksc script
            } else {
                File restartScript = null;
                boolean onUbuntu = new File("/etc/os-release").exists()
                        && safeContains(util.read("/etc/os-release"), "Ubuntu");
                // Short-circuit means the Ubuntu script is only checked on Ubuntu. In the else
                // branch restartScript holds the generic path, so the error message is never null.
                if (onUbuntu && (restartScript = new File(contextDir + ".." + File.separator + SLINKSC_UBUNTU)).exists()) {
                    // attempt Ubuntu script
                } else if ((restartScript = new File(contextDir + ".." + File.separator + SLINKSC_GENERIC)).exists()) {
                    // attempt slinksc script
                } else {
                    log.error("Unable to find " + SLINKSC_GENERIC + ": " + restartScript.getCanonicalPath()
                            + "\nPlease restart the Gatekeeper service manually.");
                    return;
                }
                String slinksc = restartScript.getCanonicalPath();
                restartScript = new File(contextDir + "restart.sh");
                String restartLog = contextDir + "upgrade" + "/restart.log";

                // The trap turns these signals into no-ops, so the script keeps running from the
                // stop step to the start step. The date line truncates the log on each restart,
                // and later output is appended.
                String restartScriptContent =
                        "#!" + shell + "\n\ndate > " + restartLog
                        + " 2>/dev/null\ntrap : SIGINT SIGABRT SIGTERM\n"
                        + slinksc + " stop >> " + restartLog + "; sleep 10; "
                        + slinksc + " start >> " + restartLog
                        + " 2>&1\n";
                String[] cmd;
                if (util.write(restartScript.getPath(), restartScriptContent)) {
                    restartScript.setExecutable(true);
                    log.info("Restarting the Gatekeeper process=" + restartScript.getCanonicalPath());
                    cmd = new String[] { "nohup", shell, "-c", restartScript.getCanonicalPath(), "&" };
                } else {
                    // Used only when restart.sh could not be written. The same stop, sleep and
                    // start sequence runs inline.
                    String restartCommand = slinksc
                            + " stop; sleep " + SLEEP_SECONDS
                            + "; "
                            + slinksc
                            + " start &";
                    log.info("Restarting the Gatekeeper process=" + restartCommand);
                    cmd = new String[] { "nohup", shell, "-c", restartCommand };
                }
                Runtime.getRuntime().exec(cmd, null, new File(contextDir));
            }
        }

        // Reached on every path except test mode and a missing slinksc script.
        util.sleep(SLEEP_SECONDS * 1000);
    }

    private static boolean safeContains(String source, String target) {
        return source != null && source.contains(target);
    }

    private static File findServiceFile() {
        for (String path : SERVICE_FILE_PATHS) {
            File file = new File(path);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    private static String findShell() {
        // Attempt to locate a shell for the restart script
        String[] possibleShells = {
                "/bin/bash",
                "/usr/bin/bash",
                "/usr/local/bin/bash",
                "/usr/pkg/bin/bash",
                "/bin/sh",
                "/usr/bin/sh"
        };
        for (String shell : possibleShells) {
            if (new File(shell).exists()) {
                return shell;
            }
        }
        // if no suitable shell is found, default to sh
        return "/bin/sh";
    }

}
