/*
 * Exposes POST enable and disable endpoints that switch the gatekeeper's anytime access, then
 * return current status. Each acts only when the state would actually change, so a repeated call
 * just returns status. When it does act, it passes the gatekeeper a reason naming the requester's
 * name, email and remote IP, and logs a warning with the request details. httpServletRequestInfo
 * builds those details and RegistrationController uses it too.
 */
package com.dalderio.gatekeeper.web.controllers;

import com.dalderio.gatekeeper.Gatekeeper;
import com.dalderio.gatekeeper.web.beans.AccessChangeBean;
import com.dalderio.gatekeeper.web.beans.StatusBean;

import java.util.Enumeration;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
class AccessController {
    private static final Logger LOG = LoggerFactory.getLogger(AccessController.class);
    private final Gatekeeper gatekeeper;
    private final StatusController statusController;

    @Autowired
    AccessController(Gatekeeper gatekeeper, StatusController statusController) {
        this.gatekeeper = gatekeeper;
        this.statusController = statusController;
    }

    /**
     * Builds a multi-line text of the remote IP, the body's name and email, then each header as
     * name = value. The Authorization header is skipped (matched ignoring case), so its value
     * never enters the log. It returns the builder itself, which callers pass straight to the
     * logger as an argument.
     */
    static StringBuilder httpServletRequestInfo(HttpServletRequest httpServletRequest, AccessChangeBean accessChangeBean){
        Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
        StringBuilder sb = new StringBuilder().append("\n\tip = ").append(httpServletRequest.getRemoteAddr());
        sb.append("\n\tname = ").append(accessChangeBean.getName());
        sb.append("\n\temail = ").append(accessChangeBean.getEmail());
        while (headerNames.hasMoreElements()){
            String headerName = headerNames.nextElement();
            if ("Authorization".equalsIgnoreCase(headerName)) continue;
            sb.append("\n\t").append(headerName).append(" = ").append(httpServletRequest.getHeader(headerName));
        }
        return sb;
    }

    @PostMapping("enable")
    StatusBean enable(HttpServletRequest httpServletRequest, @Valid @RequestBody AccessChangeBean accessChangeBean) {
        // Skips enabling, and so skips the warning, when anytime access is already on.
        if (!gatekeeper.getAnytimeEnabled()) {
            // The reason reads like "Enabled by NAME<EMAIL> @ IP", built from the body fields and
            // the remote address.
            gatekeeper.enableAccess(Optional.of(String.format("Enabled by %s<%s> @ %s", accessChangeBean.getName(),
                    accessChangeBean.getEmail(), httpServletRequest.getRemoteAddr())));
            LOG.warn("Access was enabled via web request:{}",httpServletRequestInfo(httpServletRequest, accessChangeBean));
        }
        // Returns status whether or not anything changed, so the caller always sees the current
        // state.
        return statusController.getStatus();
    }

    @PostMapping("disable")
    StatusBean disable(HttpServletRequest httpServletRequest, @Valid @RequestBody AccessChangeBean accessChangeBean) {
        // Mirrors enable: it disables only when anytime access is on, otherwise it just returns
        // status.
        if (gatekeeper.getAnytimeEnabled()) {
            gatekeeper.disableAnytimeAccess(Optional.of(String.format("Disabled by %s<%s> @ %s", accessChangeBean.getName(),
                    accessChangeBean.getEmail(), httpServletRequest.getRemoteAddr())));
            LOG.warn("Access was disabled via web request:{}",httpServletRequestInfo(httpServletRequest, accessChangeBean));
        }
        return statusController.getStatus();
    }
}
