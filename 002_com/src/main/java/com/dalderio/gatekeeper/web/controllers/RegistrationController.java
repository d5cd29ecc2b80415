/*
 * Registers and unregisters the gatekeeper over POST, and both return current status. Unregister
 * acts only when the gatekeeper is registered; it passes a reason with the requester's name, email
 * and IP and logs the details through AccessController.httpServletRequestInfo. Register wraps the
 * key in RssKey and passes keywords and server host as Optionals. A GatekeeperException becomes a
 * 400 carrying the text TextService gives for it.
 */
package com.dalderio.gatekeeper.web.controllers;

import com.dalderio.gatekeeper.Gatekeeper;
import com.dalderio.gatekeeper.GatekeeperException;
import com.dalderio.gatekeeper.TextService;
import com.dalderio.gatekeeper.web.beans.AccessChangeBean;
import com.dalderio.gatekeeper.web.beans.RegistrationBean;
import com.dalderio.gatekeeper.web.beans.StatusBean;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

import rss.sc.RssKey;

@RestController
class RegistrationController {
    private static final Logger LOG = LoggerFactory.getLogger(RegistrationController.class);
    private final StatusController statusController;
    private final Gatekeeper gatekeeper;
    private final TextService textService;

    @Autowired
    RegistrationController(StatusController statusController, Gatekeeper gatekeeper, TextService textService) {
        this.statusController = statusController;
        this.gatekeeper = gatekeeper;
        this.textService = textService;
    }

    @PostMapping("/unregister")
    StatusBean unregister(HttpServletRequest httpServletRequest, @Valid @RequestBody AccessChangeBean accessChangeBean) {
        // When the gatekeeper is not registered, nothing is done or logged and the current status
        // is still returned.
        if (gatekeeper.isRegistered()) {
            gatekeeper.unregisterGatekeeper(String.format("Unregistered by %s<%s> @ %s", accessChangeBean.getName(),
                    accessChangeBean.getEmail(), httpServletRequest.getRemoteAddr()));
            LOG.warn("Gatekeeper was unregistered via web request:{}",AccessController.httpServletRequestInfo(httpServletRequest, accessChangeBean));
        }
        return statusController.getStatus();
    }

    @PostMapping("/register")
    StatusBean register(@Valid @RequestBody RegistrationBean registrationBean) {
        try {
            // Only GatekeeperException is caught, so any other exception from RssKey or
            // registerGatekeeper propagates unchanged.
            gatekeeper.registerGatekeeper(new RssKey(registrationBean.getRegKey()),
                    Optional.ofNullable(registrationBean.getKeywords()),
                    Optional.ofNullable(registrationBean.getServerHost()),
                    registrationBean.getTrustAllSsl());

        } catch (GatekeeperException e) {
            // The same translated message goes to the error log and into the 400 response, and the
            // original exception is kept as the cause.
            String msg = textService.getText(e);
            LOG.error("Error during Gatekeeper registration: {}", msg);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, msg, e);
        }
        // Status is fetched only after registration succeeds, since a failure has already thrown.
        return statusController.getStatus();
    }
}
