/*
 * Loads the HTTP proxy host, port, user and password from the proxy properties file and lets them
 * be changed. onConfigurationLoaded parses the stored strings into fields and writes the password
 * back in mangled form if it was plain. setProxyValues normalizes new values into the fields and
 * writes them back as the same two strings.
 */
package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ProxyProperties extends AbstractProperties {

    static final int DEFAULT_PORT = 80;
    static final String PROXY = "httpProxy";
    static final String PROXY_USER = "httpProxyUser";

    private static final Logger LOG = LoggerFactory.getLogger(ProxyProperties.class);

    private String host;
    private int port;
    private String user;
    private String password;

    @Autowired
    ProxyProperties(@Value("${contextDir}") String contextDir) {
        super(RssUtil.appendFileSeparator(contextDir) + GatekeeperConstants.PROXY_PROPS, true);
    }

    @Override
    void onConfigurationLoaded() {
        String httpProxy = configuration.getString(PROXY);
        String httpProxyUser = configuration.getString(PROXY_USER);
        if(httpProxy != null) {
            // An entry such as proxy.local:3128 gives host proxy.local and port 3128; proxy.local
            // alone gives port 80, which is also the fallback passed for the port text.
            final String[] proxy = httpProxy.split(":");
            host = proxy[0];
            port = proxy.length > 1 ? RssUtil.parseInt(proxy[1], DEFAULT_PORT) : DEFAULT_PORT;
        }
        if(httpProxyUser != null) {
            // The limit of two keeps colons inside the password: bob:pa:ss gives user bob and
            // password pa:ss.
            String[] proxy = httpProxyUser.split(":", 2);
            this.user = proxy[0];
            if (proxy.length > 1) {
                boolean isMangled = RssUtil.isMangled(proxy[1]);
                if (!isMangled) {
                    // store the password mangled instead of in plain text
                    configuration.setProperty(PROXY_USER, String.format("%s:%s", this.user, RssUtil.mangle(proxy[1])));
                }
                // The field holds the plain password, whichever form the file had.
                this.password = isMangled ? RssUtil.demangle(proxy[1]) : proxy[1];
            }
        }
        super.onConfigurationLoaded();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public void setProxyValues(String host, int port, String user, String password) {
        this.host = StringUtils.trimToNull(host);
        // Blank strings become null, and a port below 1 becomes 80.
        this.port = port < 1 ? DEFAULT_PORT : port;
        this.user = StringUtils.trimToNull(user);
        this.password = StringUtils.trimToNull(RssUtil.isMangled(password) ? RssUtil.demangle(password) : password);

        configuration.setProperty(PROXY, getHostString());
        configuration.setProperty(PROXY_USER, getUserPassString());
    }

    String getUserPassString() {
        // Without a non-blank password the user alone is stored, and that may be null.
        return StringUtils.isNotBlank(password) ? String.format("%s:%s", user, RssUtil.mangle(password)) : user;
    }

    String getHostString() {
        return (StringUtils.isNotBlank(host) && port > 0) ? String.format("%s:%d", host, port) : null;
    }


    public boolean isConfigured() {
        return getHostString() != null;
    }
}
