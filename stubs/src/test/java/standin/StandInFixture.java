package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The stand-in server shared by the job tests: started once per test run, in a temporary folder, on free ports
 * (SSH, UDP, API); the SC port stays on 7890 (a gateway's applications), registration on 7892, the connection manager
 * on 7894 (a gateway) and HTTP/HTTPS on 80/443, where the project's code looks for them.
 */
public final class StandInFixture {
    private static StandInServer server;

    private StandInFixture() {
    }

    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            File dir = Files.createTempDirectory("standin").toFile();
            Properties settings = new Properties();
            for (String port : new String[] {"sshPort", "udpPort", "apiPort"}) {
                settings.setProperty(port, "0");
            }
            server = new StandInServer(dir, settings);
            server.start();
        }
        return server;
    }
}
