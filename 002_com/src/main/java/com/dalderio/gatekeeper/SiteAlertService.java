package com.dalderio.gatekeeper;

import com.dalderio.gatekeeper.web.beans.AlertRequest;
import com.dalderio.gatekeeper.web.beans.AlertResponse;
import com.dalderio.util.RssUtil;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import rss.starter.SiteAlertManager;

/**
 * Sends site alerts, and archives them, through the server's API, reached over the Gatekeeper's
 * forward of its local auto-upgrade port; connects for the alert when no connection is up.
 */
@Service
public class SiteAlertService {
    private static final Logger LOG = LoggerFactory.getLogger(SiteAlertService.class);
    static final String ALERT_PATH = "/rss-servlet/api/localhost/sitealert";
    private static final int CONNECT_WAIT_SECONDS = 30;

    private final Gatekeeper gatekeeper;
    private final ServerProperties serverProperties;
    private final VersionUtils versionUtils;
    private final SiteAlertManager siteAlertManager = SiteAlertManager.getInstance();
    private final RestTemplate restTemplate = new RestTemplate();
    // the requesting address, remembered before the handler reads the alert and its key
    private final ThreadLocal<String> requestAddress = new ThreadLocal<>();

    @Autowired
    SiteAlertService(Gatekeeper gatekeeper, ServerProperties serverProperties, VersionUtils versionUtils) {
        this.gatekeeper = gatekeeper;
        this.serverProperties = serverProperties;
        this.versionUtils = versionUtils;
    }

    public long isRateLimited(String ipAddress) {
        requestAddress.set(ipAddress);
        return siteAlertManager.getTimeRemaining();
    }

    public AlertResponse sendSiteAlert(AlertRequest alertRequest) {
        checkRateLimit(gatekeeper.getPermKey() != null && gatekeeper.getPermKey().equals(alertRequest.getSiteKey()));
        return callServer(HttpMethod.POST, ALERT_PATH, alertRequest);
    }

    public AlertResponse archiveSiteAlert(String category, String key) {
        checkRateLimit(false);
        return callServer(HttpMethod.DELETE, ALERT_PATH + "/" + category + "/" + key, null);
    }

    private void checkRateLimit(boolean hasKey) {
        if (!siteAlertManager.allowRequest(requestAddress.get(), hasKey)) {
            throw new SiteAlertException(-5, "siteAlertRateLimited");
        }
    }

    private AlertResponse callServer(HttpMethod method, String path, Object body) {
        if (!gatekeeper.isRegistered()) {
            throw new SiteAlertException(-2, "siteAlertNotRegistered");
        }
        boolean connectedForAlert = !gatekeeper.portForwardForSiteAlert();
        if (connectedForAlert && !connectForAlert()) {
            throw new SiteAlertException(-1, "siteAlertNotConnected");
        }
        try {
            Map<?, ?> reply = restTemplate.exchange("http://" + GatekeeperConstants.LOCALHOST_IP + ":"
                            + serverProperties.getLocalAutoUpgradePort() + path, method, new HttpEntity<>(body, jsonHeaders()), Map.class).getBody();
            int status = reply != null && reply.get("status") instanceof Number ? ((Number) reply.get("status")).intValue() : -1;
            return new AlertResponse(versionUtils.getGatekeeperVersion(), status,
                    reply != null ? (String) reply.get("statusMessage") : null, siteAlertManager.getTimeRemaining());
        } catch (RestClientException e) {
            LOG.error("Failed to send the site alert to the server: {}", e.getMessage());
            throw new SiteAlertException(-1, "siteAlertFailed");
        } finally {
            if (connectedForAlert) {
                siteAlertManager.setConnectedForSiteAlert(false);
                gatekeeper.stopSc();
            }
        }
    }

    private static HttpHeaders jsonHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        return headers;
    }

    private boolean connectForAlert() {
        siteAlertManager.setConnectingForSiteAlert(true);
        if (!gatekeeper.startProcess(gatekeeper.getPermKey())) {
            siteAlertManager.setConnectingForSiteAlert(false);
            return false;
        }
        for (int i = 0; i < CONNECT_WAIT_SECONDS; i++) {
            RssUtil.sleep(1000);
            if (siteAlertManager.getConnectedForSiteAlert() && gatekeeper.portForwardForSiteAlert()) {
                return true;
            }
        }
        siteAlertManager.setConnectingForSiteAlert(false);
        gatekeeper.stopSc();
        return false;
    }
}
