/*
 * Serves the same alert and archive operations as the JSON controller through GET query parameters
 * and answers in XML. Inputs are checked in code: archive parameters by explicit blank and length
 * tests, and the alert request by calling the injected Validator. These failures are reported as
 * status -4 inside a 200 response. A SiteAlertException also comes back as 200, while any other
 * exception reaches the catch-all handler, which answers 400 with -4 for validation failures or
 * -99 otherwise.
 */
package com.dalderio.gatekeeper.web.controllers;

import com.dalderio.gatekeeper.SiteAlertException;
import com.dalderio.gatekeeper.SiteAlertService;
import com.dalderio.gatekeeper.TextService;
import com.dalderio.gatekeeper.VersionUtils;
import com.dalderio.gatekeeper.web.beans.AlertRequest;
import com.dalderio.gatekeeper.web.beans.AlertResponse;

import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import rss.starter.SiteAlertManager;

/**
 * A controller for handling site alerts over XML through GET requests
 * on the .action URLs. Request parameters are validated by hand.
 */
@RestController
class SiteAlertXmlController {
    final static String ALERT_ACTION = "/alert.action";
    final static String ARCHIVE_ALERT_ACTION = "/archivealert.action";
    private final SiteAlertService siteAlertService;
    private final VersionUtils versionUtils;
    private final Validator validator;
    private final TextService textService;
    private final SiteAlertManager siteAlertManager;

    @Autowired
    SiteAlertXmlController(SiteAlertService siteAlertService,
                           VersionUtils versionUtils,
                           Validator validator,
                           TextService textService,
                           SiteAlertManager siteAlertManager) {
        this.siteAlertService = siteAlertService;
        this.versionUtils = versionUtils;
        this.validator = validator;
        this.textService = textService;
        this.siteAlertManager = siteAlertManager;
    }

    @GetMapping(value = ARCHIVE_ALERT_ACTION, produces = MediaType.APPLICATION_XML_VALUE)
    ResponseEntity<AlertResponse> archiveXmlAlert(@RequestParam(required = false) String category,
                                                  @RequestParam(required = false) String key,
                                                  HttpServletRequest request) {
        // Checks run in a fixed order and the first failure wins. Blank tests come before length
        // tests, so length() is never called on null, and with a blank category and a 70-character
        // key the reply names only the category.
        if (StringUtils.isBlank(category)) {
            return manualError("category: is a required field");
        }
        if (StringUtils.isBlank(key)) {
            return manualError("key: is a required field");
        }
        if (category.length() > 64) {
            return manualError("category: must be 64 characters or less");
        }
        if (key.length() > 64) {
            return manualError("key: must be 64 characters or less");
        }

        return ResponseEntity.ok(siteAlertService.archiveSiteAlert(category, key));
    }


    /**
     * Unlike badResponse, this sends the message as given without a TextService lookup and fixes
     * time remaining at 0.
     */
    private ResponseEntity<AlertResponse> manualError(String msg) {
        return ResponseEntity.ok()
            .contentType(MediaType.APPLICATION_XML)
            .body(new AlertResponse(versionUtils.getGatekeeperVersion(), -4, msg, 0L));
    }

    @GetMapping(value = ALERT_ACTION, produces = MediaType.APPLICATION_XML_VALUE)
    ResponseEntity<AlertResponse> sendXmlAlert(AlertRequest alertRequest, HttpServletRequest request) {

        Set<ConstraintViolation<AlertRequest>> constraintViolations =
                validator.validate(alertRequest);
        // With no violations the service result is returned; otherwise the combined violation
        // messages become the reply text, with time remaining taken from the manager.
        if (constraintViolations.isEmpty()) {
            return ResponseEntity.ok(siteAlertService.sendSiteAlert(alertRequest));
        } else {
            return ResponseEntity
                    .ok()
                    .contentType(MediaType.APPLICATION_XML)
                    .body(new AlertResponse(
                            versionUtils.getGatekeeperVersion(),
                            -4,
                            new ConstraintViolationException(constraintViolations).getMessage(),
                            siteAlertManager.getTimeRemaining()));
        }
    }


    @ModelAttribute("rateLimit")
    long rateLimit(HttpServletRequest request) {
        return siteAlertService.isRateLimited(request.getRemoteAddr());
    }

    @ExceptionHandler(SiteAlertException.class)
    ResponseEntity<AlertResponse> handleSiteAlertException(SiteAlertException ex) {
        return ResponseEntity
                .ok()
                .contentType(MediaType.APPLICATION_XML)
                .body(badResponse(ex.getStatus(), ex.getMessage()));
    }

    /**
     * Spring prefers the more specific SiteAlertException handler for that type, so this catches
     * any other exception thrown by handlers in this controller.
     */
    @ExceptionHandler(Exception.class)
    ResponseEntity<AlertResponse> handleException(Exception ex) {
        int errorCode = -99;
        if (ex instanceof ConstraintViolationException || ex instanceof MethodArgumentNotValidException) {
            // validation failures use the same bad-argument code as the manual checks
            errorCode = -4;
        }
        // The reply text comes from the cause when there is one, otherwise from the exception
        // itself; for a wrapper around an IOException, the IOException's message is what
        // TextService receives.
        return ResponseEntity
                .badRequest()
                .contentType(MediaType.APPLICATION_XML)
                .body(badResponse(
                        errorCode,
                        Optional.ofNullable(ex.getCause())
                                .orElse(ex).getLocalizedMessage()));
    }

    /**
     * Shared by both exception handlers; the message is passed through TextService and time
     * remaining comes from the site alert manager.
     */
    private AlertResponse badResponse(int status, String message) {
        return new AlertResponse(
                versionUtils.getGatekeeperVersion(),
                status,
                textService.getText(message),
                siteAlertManager.getTimeRemaining());
    }

}
