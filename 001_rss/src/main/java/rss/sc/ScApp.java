/*
 * Command-line entry point that builds properties from a file and from the arguments, then
 * constructs and runs an RssSc. setRunValues sets the default log file, finds and loads the
 * properties file, and then lets processArgs overwrite entries from the command line. It succeeds
 * only when both serverHost and rssKey end up set. After run returns or throws, main logs a
 * shutdown line and exits with status 0.
 */
package rss.sc;

import com.dalderio.util.RssUtil;
import com.dalderio.util.classic.RssLogger;

import java.util.Properties;

public class ScApp {
    static final String logFile = "rsslog.txt";
    static Properties props = new Properties();
    static String propsFile = "RssSc.properties";
    static RssLogger log = new RssLogger();
    static RssSc sc;

    public static void main(String[] args) {
        try {
            if (!(setRunValues(args))) {
                System.exit(-1);
            }

            sc = new RssSc(props);
            sc.run();

        } catch (Throwable e) {
            log.open(props.getProperty("logFile"), true);
            log.error("Caught Unexpected Exception: " + e);
            e.printStackTrace();
        } finally {
            log.open(props.getProperty("logFile"), true);
            log.info("Shutting Down...");
            log.close();
            System.exit(0);
        }
    }

    static boolean setRunValues(String[] args) {

        props.setProperty("logFile", logFile);

        // Scans for -f first so the chosen properties file is loaded before processArgs runs. A
        // trailing -f with no value is ignored here.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-f") && i + 1 < args.length) {
                propsFile = args[i + 1];
            }
        }

        // A missing file is only logged, since the arguments alone may still supply the host and
        // the key.
        if (!(RssUtil.loadProperties(props, propsFile))) {
            log.info("Properties file does not exist.");
        }

        if (processArgs(args)) {
            if (props.getProperty("serverHost") != null) {

                if (props.getProperty("rssKey") != null) {
                    return (true);

                } else {
                    log.error("Secure Key Value must be specified.");
                }

            } else {
                log.error("Host Name must be specified on command line or in properties file.");
            }
        }
        System.err.println("  Usage:  java ScApp [options ] [host [port]] -k secureKey");
        System.err.println("    Options: -k key   Secure Key. Mandatory Option.");
        System.err.println("             -d       Enable Debug Output.");
        System.err.println("             -f file  Properties File. Default: " + propsFile);
        System.err.println("             -l file  Output Log File. Default: " + logFile);
        return (false);
    }

    /**
     * Example: -d -k abc myhost 9000 sets debugFlag, sets rssKey to abc, sets serverHost to myhost
     * and sets both port entries to 9000. A later bare word overwrites the ports again. A switch
     * at the end that needs a value, such as -k, runs past the array, and the catch returns false.
     */
    static boolean processArgs(String[] args) {
        boolean gotHost = false;
        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i].startsWith("-")) {
                    if (args[i].equals("-d")) {
                        props.setProperty("debugFlag", "true");

                    } else if (args[i].equals("-f")) {
                        propsFile = args[++i];

                    } else if (args[i].equals("-k")) {
                        props.setProperty("rssKey", args[++i]);

                    } else if (args[i].equals("-l")) {
                        props.setProperty("logFile", args[++i]);

                    } else {
                        // Unknown switches are logged but neither stop the parsing nor fail the
                        // run.
                        log.error("Unknown Switch: " + args[i]);
                    }
                } else if (!gotHost) {
                    props.setProperty("serverHost", args[i]);
                    gotHost = true;

                } else {
                    props.setProperty("serverUPort", args[i]);
                    props.setProperty("serverLUPort", args[i]);
                }
            }
        } catch (Throwable e) {
            log.error("Failed to Process Command Line Arguments.");
            e.printStackTrace();
            return (false);
        }
        return(true);
    }
}
