/*
 * Servlet filter that passes a request on when the address it arrived on is local, and otherwise
 * only when the remote address matches an entry in a properties file in the context directory;
 * every other request gets 403. init loads that file into allowedHosts once, doFilter reads it for
 * each request, and destroy clears it. Each entry maps an IP to a list of masks, and an entry with
 * no masks is checked with 255.255.255.255. If the file is missing or fails to load, the map stays
 * empty and every non-local request is rejected.
 */
package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@WebFilter(filterName = "Allowed Hosts Filter", urlPatterns = { "/*" })
public class AllowedHostsFilter implements Filter {
    
    private static final Logger LOG = LoggerFactory.getLogger(AllowedHostsFilter.class);
    private static final String ALLOWED_HOSTS_PROPFILE = "allowedHostsFilter.properties";    
    
    private final Properties allowedHosts = new Properties();
    
    private final String contextDir;
    
    @Autowired
    public AllowedHostsFilter(@Value("${contextDir}") String contextDir) {
        // A trailing separator is ensured here so the file name can simply be appended in init.
        this.contextDir = RssUtil.appendFileSeparator(contextDir);
    }
    
    @Override
    public void init(FilterConfig fc) {
        String allowedHostsFilterPropertiesFilePath = contextDir + ALLOWED_HOSTS_PROPFILE;
        File allowedHostsFilterPropertiesFile = new File(allowedHostsFilterPropertiesFilePath);
        try {
            if (allowedHostsFilterPropertiesFile.exists()) {
                try (InputStream is = Files.newInputStream(allowedHostsFilterPropertiesFile.toPath())) {
                    allowedHosts.load(is);
                    LOG.info("Allowed Hosts Filter initialized");
                }
            } else {
                LOG.info("Allowed Hosts Filter initialized: Only allowing localhost connections.  {} is not set", allowedHostsFilterPropertiesFilePath);
            }
        } catch (Throwable t) {
            LOG.error("Error loading {} file:  Only allowing localhost connections", allowedHostsFilterPropertiesFilePath, t);
        }
    }
    
    /**
     * By default, any connection that is remote is denied, unless explicitly defined
     * 
     * @param req - ServletRequest
     * @param res - ServletResponse
     * @param fc - Filter Chain
     * @throws IOException, ServletException
     */
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
        // Check if it is a local address
        boolean passedOn = false;
        // The try block is the whole body of the if, and the else further down belongs to the if,
        // not the try.
        if (!RssUtil.isLocalAddress(req.getLocalAddr())) try {
            String remoteIp = req.getRemoteAddr();
            // Properties iteration order is not defined, and the first entry and mask that match
            // end the search.
            for (Map.Entry entry : allowedHosts.entrySet()) {
                
                String ip = (String)entry.getKey();
                List<String> masks = RssUtil.str2list((String)entry.getValue());
                if (masks.isEmpty()) masks.add("255.255.255.255");
                
                for (String mask : masks) {
                    boolean whitelistMatch;
                    try {
                        whitelistMatch = RssUtil.isValidNetworkIP(remoteIp, ip, mask);
                    } catch (Throwable t) {
                        continue;
                    }
                    if (whitelistMatch) {
                        // Set before the rest of the chain runs, so an exception thrown downstream
                        // is rethrown below instead of being turned into a 403.
                        passedOn = true;
                        fc.doFilter(req, res);
                        return;
                    }
                }
            }
            // Reached when no entry matched, including when allowedHosts is empty.
            LOG.warn("Rejecting {}.  Not a local address or approved in {}", remoteIp, ALLOWED_HOSTS_PROPFILE);
            ((HttpServletResponse)res).sendError(HttpServletResponse.SC_FORBIDDEN, "Unauthorized Request");
        } catch (Throwable t) {
            // Rethrowing a Throwable compiles because the try body can only throw IOException,
            // ServletException or unchecked exceptions.
            if (passedOn) throw t;
            // Any other failure before the request is passed on still ends in a 403.
            LOG.error("Unexpected Throwable when executing the AllowedHostsFilter - (requires Servlet 2.4)", t);
            ((HttpServletResponse)res).sendError(HttpServletResponse.SC_FORBIDDEN, "Unauthorized Request");
        } else {
            // Requests on a local address skip the allow list entirely.
            fc.doFilter(req, res);
        }
    }
    
    @Override
    public void destroy() {
        // After clear, every non-local request would be rejected until init loads the file again.
        allowedHosts.clear();
        LOG.info("Destroying Allowed Hosts Filter.");
    }
}
