// Stand-in for the vendor's remote-support server: its SSH end (users, keys, port forwarding, the rss-helper subsystem).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Collections;

import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.subsystem.SubsystemFactory;

class SshService {
    static final String CONNECT_USER = "rss_connect", GATEWAY_USER = "rss_gateway", REGISTER_USER = "rss_register";
    private static final AttributeKey<String> RSS_KEY = new AttributeKey<>();

    private final StandInServer server;
    private final SshServer sshd = SshServer.setUpDefaultServer();
    private final String hostKey;

    SshService(StandInServer server, Path hostKeyFile, int port) throws IOException {
        this.server = server;
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(hostKeyFile);
        keys.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        keys.setKeySize(2048);
        try {
            KeyPair pair = keys.loadKeys(null).iterator().next();
            hostKey = Keys.blob(PublicKeyEntry.toString(pair.getPublic()));
        } catch (Exception ex) {
            throw new IOException("Cannot load or make the host key " + hostKeyFile, ex);
        }
        sshd.setPort(port);
        sshd.setKeyPairProvider(keys);
        sshd.setPasswordAuthenticator(this::password);
        sshd.setPublickeyAuthenticator((user, key, session) -> publicKey(user, Keys.blob(PublicKeyEntry.toString(key)), session));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.setSubsystemFactories(Collections.singletonList(new SubsystemFactory() {
            @Override
            public String getName() {
                return "rss-helper";
            }

            @Override
            public Command createSubsystem(ChannelSession channel) {
                return new RssHelper();
            }
        }));
    }

    /** The base64 blob of the RSA host key: what .khf and shrkValue hold. */
    String getHostKey() {
        return hostKey;
    }

    void start() throws IOException {
        sshd.start();
    }

    void stop() {
        try {
            sshd.stop(true);
        } catch (IOException ignored) {
            // stopping anyway
        }
    }

    /** validate and rss_register always fail (the prompt is all a connect test needs); the connect users take a known key. */
    private boolean password(String user, String password, ServerSession session) {
        Keys.Entry e = server.keys().get(password);
        boolean ok = e != null && (CONNECT_USER.equals(user) || GATEWAY_USER.equals(user));
        server.record(e != null ? e.key : null, "SSH\tuser=" + user + "\tmethod=password\taccepted=" + ok);
        if (ok) {
            session.setAttribute(RSS_KEY, e.key);
        }
        return ok;
    }

    private boolean publicKey(String user, String blob, ServerSession session) {
        Keys.Entry e = null;
        if (REGISTER_USER.equals(user)) {
            e = server.keys().byBlob(blob, false);
        } else if (CONNECT_USER.equals(user) || GATEWAY_USER.equals(user)) {
            e = server.keys().byBlob(blob, true);
        }
        if (e != null) {
            session.setAttribute(RSS_KEY, e.key);
            server.record(e.key, "SSH\tuser=" + user + "\tmethod=publickey\taccepted=true");
        }
        return e != null;
    }

    /** The rss-helper subsystem: reads the user id line and answers it. */
    private class RssHelper implements Command, Runnable {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;
        private String key;

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            // unused
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            key = channel.getSession().getAttribute(RSS_KEY);
            new Thread(this, "rss-helper").start();
        }

        @Override
        public void run() {
            int status = 1;
            try {
                String userId = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
                server.record(key, "HELPER\tuserId=" + userId);
                out.write(("OK " + userId + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                status = 0;
            } catch (IOException ignored) {
                // the channel closed
            }
            exit.onExit(status);
        }

        @Override
        public void destroy(ChannelSession channel) {
            // nothing held
        }
    }
}
