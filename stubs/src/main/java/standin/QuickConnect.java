// Stand-in for the native QuickConnect client (Windows), which drives rss.sc.ScJNIWrapper: one short example of its part.
package standin;

import java.util.ArrayList;
import java.util.List;

import rss.sc.ScJNIWrapper;

/**
 * {@code java -cp ... standin.QuickConnect HOST KEY [-s SECONDS] [-p PROXYHOST:PORT] [NAME=VALUE ...]} does what the native
 * client does with the wrapper: {@code ScJNIWrapper.Run(host, key, proxyHost, proxyPort, params)} (the NAME=VALUE pairs are
 * the params, e.g. securePort=2222), then {@code Disconnect()} on Enter or after SECONDS. Needs a display (e.g. xvfb-run).
 */
public final class QuickConnect {
    private QuickConnect() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: java -cp ... standin.QuickConnect HOST KEY [-s SECONDS] [-p PROXYHOST:PORT] [NAME=VALUE ...]");
            System.exit(2);
        }
        int seconds = 0;
        String proxyHost = null;
        int proxyPort = 0;
        List<String> params = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("-s")) {
                seconds = Integer.parseInt(args[++i]);
            } else if (args[i].equals("-p")) {
                String[] proxy = args[++i].split(":");
                proxyHost = proxy[0];
                proxyPort = Integer.parseInt(proxy[1]);
            } else {
                int eq = args[i].indexOf('=');
                params.add(args[i].substring(0, eq));
                params.add(args[i].substring(eq + 1));
            }
        }
        ScJNIWrapper.Run(args[0], args[1], proxyHost, proxyPort, params.toArray(new String[0]));
        if (seconds > 0) {
            Thread.sleep(seconds * 1000L);
        } else {
            System.out.println("Press Enter to disconnect.");
            System.in.read();
        }
        ScJNIWrapper.Disconnect();
        Thread.sleep(2000);
        System.out.println("Status: " + ScJNIWrapper.m_statusStr);
        System.exit(0);
    }
}
