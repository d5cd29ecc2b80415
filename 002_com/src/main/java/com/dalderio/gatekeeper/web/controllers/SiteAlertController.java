/*
 * Receives site alerts and archive requests as JSON and passes them to SiteAlertService, returning
 * its AlertResponse directly. Path variables are checked through method-level constraints, which
 * @Validated on the class turns on, and the body through @Valid, both before any service call. A
 * SiteAlertException from the service becomes an AlertResponse carrying the gateway version, the
 * exception's status, looked-up text and the manager's time remaining.
 */
package com.dalderio.gatekeeper.web.controllers;

import com.dalderio.gatekeeper.SiteAlertException;
import com.dalderio.gatekeeper.SiteAlertService;
import com.dalderio.gatekeeper.TextService;
import com.dalderio.gatekeeper.VersionUtils;
import com.dalderio.gatekeeper.web.beans.AlertRequest;
import com.dalderio.gatekeeper.web.beans.AlertResponse;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import rss.starter.SiteAlertManager;

/**
 * A controller for handling site alerts over JSON, with bean validation
 * of the request parameters.
 */
@RestController
@Validated
class SiteAlertController {
    private final VersionUtils versionUtils;
    private final SiteAlertManager siteAlertManager;
    private final SiteAlertService siteAlertService;
    private final TextService textService;

    @Autowired
    SiteAlertController(
            VersionUtils versionUtils,
            SiteAlertManager siteAlertManager, SiteAlertService siteAlertService,
            TextService textService) {
        this.versionUtils = versionUtils;
        this.siteAlertManager = siteAlertManager;
        this.siteAlertService = siteAlertService;
        this.textService = textService;
    }

    /**
     * A blank category or key, or one longer than 64 characters, fails method validation and
     * raises a ConstraintViolationException before archiveSiteAlert runs.
     */
    @DeleteMapping("/alert/{category}/{key}")
    AlertResponse archiveAlert(@PathVariable @NotBlank(message = "is a required field")
                               @Size(max = 64, message = "must be 64 characters or less") String category,
                               @PathVariable @NotBlank(message = "is a required field")
                               @Size(max = 64, message = "must be 64 characters or less") String key) {
        return siteAlertService.archiveSiteAlert(category, key);
    }

    @PostMapping("/alert")
    AlertResponse sendAlert(@Valid @RequestBody AlertRequest alertRequest) {
        return siteAlertService.sendSiteAlert(alertRequest);
    }


    /**
     * Spring calls this before every handler in this controller, so the rate-limit lookup for the
     * caller's remote address runs on each request, and its result goes into the model under
     * rateLimit.
     */
    @ModelAttribute("rateLimit")
    long rateLimit(HttpServletRequest request) {
        return siteAlertService.isRateLimited(request.getRemoteAddr());
    }

    /**
     * Answers with HTTP 200 rather than an error status, so the failure shows only in the status
     * field; the exception message is used as the key passed to TextService.
     */
    @ExceptionHandler(SiteAlertException.class)
    ResponseEntity<AlertResponse> handleSiteAlertException(SiteAlertException ex) {
        return ResponseEntity
                .ok()
                .body(new AlertResponse(
                        versionUtils.getGatekeeperVersion(),
                        ex.getStatus(), textService.getText(ex.getMessage()),
                        siteAlertManager.getTimeRemaining()));
    }

}
