/*
 * Starts and reports on a connectivity test; both endpoints are marked NoTokenValidation. The
 * start endpoint uses the posted server host when one is given and the no-argument start
 * otherwise, then answers exactly like the results endpoint.
 */
package com.dalderio.gatekeeper.web.controllers;

import com.dalderio.gatekeeper.ConnectTest;
import com.dalderio.gatekeeper.RssScProperties;
import com.dalderio.gatekeeper.web.annotations.NoTokenValidation;
import com.dalderio.gatekeeper.web.beans.ConnectTestBean;
import com.dalderio.gatekeeper.web.beans.StartConnectTestBean;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
class ConnectTestController {
    private final ConnectTest connectTest;
    private final RssScProperties rssScProperties;

    @Autowired
    ConnectTestController(ConnectTest connectTest, RssScProperties rssScProperties) {
        this.connectTest = connectTest;
        this.rssScProperties = rssScProperties;
    }

    @NoTokenValidation
    @GetMapping("/conntest/results")
    ConnectTestBean getConnectTestResults() {
        // Waits on waitForStatus before reading any result, so the response is delayed for as long
        // as that call blocks.
        connectTest.waitForStatus();
        // The arguments are positional and must follow ConnectTestBean's constructor order; ten
        // values are passed here.
        return new ConnectTestBean(
                rssScProperties.isValidHostnameSet(),
                connectTest.isAuthFailed(),
                connectTest.getHostStatus(),
                connectTest.getSshStatus(),
                connectTest.getHttpStatus(),
                connectTest.getHttpsStatus(),
                connectTest.getProxyStatus(),
                connectTest.getCanConnect(),
                connectTest.getIsComplete(),
                connectTest.getIsInProgress());
    }

    @NoTokenValidation
    @PostMapping("/conntest:execute")
    ConnectTestBean startConnectTest(@RequestBody(required = false) StartConnectTestBean startConnectTestBean) {
        // The body is optional, so a missing body, or a body like {} without serverHost, gives an
        // empty Optional and leads to the no-argument start.
        Optional<String> serverHost = Optional.ofNullable(startConnectTestBean).map(StartConnectTestBean::getServerHost);
        serverHost.ifPresent(connectTest::start);
        if(!serverHost.isPresent()) {
            connectTest.start();
        }
        // Reuses the results endpoint, so this call also waits on waitForStatus after starting the
        // test.
        return getConnectTestResults();
    }
}
