/*
 * Answers GET requests for .vm paths with a redirect to /, logging the requested URI first.
 */
package com.dalderio.gatekeeper.web.controllers;

import com.dalderio.gatekeeper.web.annotations.NoTokenValidation;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.view.RedirectView;

// Redirects legacy Velocity template (.vm) URLs to the root page.
@Controller
class VelocityTemplateRedirectController {

    private static final Logger LOG = LoggerFactory.getLogger(VelocityTemplateRedirectController.class);

    /**
     * The patterns match a .vm file at the root or one directory down, so a path such as
     * /a/b/page.vm is not caught here.
     */
    @NoTokenValidation
    @GetMapping({"/*/*.vm", "/*.vm"})
    RedirectView redirectToRoot(HttpServletRequest req) {
        LOG.info("Redirecting legacy .vm to / from {}", req.getRequestURI());
        return new RedirectView("/");
    }
}
