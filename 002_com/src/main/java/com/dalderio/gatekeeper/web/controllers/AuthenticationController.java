/*
 * Manages an optional API password and hands out tokens on login. Setting a password, logging in
 * and checking whether a password exists are marked NoTokenValidation. setPassword runs the token
 * check itself only once a password is enabled, so the first password can be set without a token
 * but replacing one cannot. removePassword has no such mark.
 */
package com.dalderio.gatekeeper.web.controllers;

import com.dalderio.gatekeeper.web.annotations.NoTokenValidation;
import com.dalderio.gatekeeper.web.aspect.ValidateApiTokenAspect;
import com.dalderio.gatekeeper.web.beans.PasswordBean;
import com.dalderio.gatekeeper.web.beans.TokenBean;
import com.dalderio.gatekeeper.web.service.AuthenticationService;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
class AuthenticationController {
    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationController.class);
    private final AuthenticationService authenticationService;
    private final ValidateApiTokenAspect validateApiTokenAspect;

    @Autowired
    AuthenticationController(AuthenticationService authenticationService, ValidateApiTokenAspect validateApiTokenAspect) {
        this.authenticationService = authenticationService;
        this.validateApiTokenAspect = validateApiTokenAspect;
    }

    @NoTokenValidation
    @PostMapping("/password")
    void setPassword(@Valid @RequestBody PasswordBean passwordBean) {
        if(authenticationService.isPasswordEnabled()) {
            // Calls the token check directly with null, and only when a password already exists,
            // so replacing a password goes through validateRequestToken while setting the first
            // one does not.
            validateApiTokenAspect.validateRequestToken(null);
        }

        authenticationService.enablePassword(passwordBean.getPassword());
        LOG.info("Password has been set");
    }

    /**
     * Not marked NoTokenValidation, unlike the other three endpoints here.
     */
    @DeleteMapping("/password")
    void removePassword() {
        authenticationService.disablePassword();
        LOG.warn("Password has been removed");
    }

    @NoTokenValidation
    @PostMapping("/login")
    TokenBean login(@Valid @RequestBody PasswordBean passwordBean) {
        // attemptLogin signals failure by returning null. That becomes a 401 whose message covers
        // both a wrong password and no password being enabled.
        TokenBean tokenBean = authenticationService.attemptLogin(passwordBean.getPassword());
        if(tokenBean == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Invalid password or the Gatekeeper does not have a password enabled");
        }
        return tokenBean;
    }

    @NoTokenValidation
    @GetMapping("/password")
    boolean isPasswordSet() {
        // Marked NoTokenValidation like login, so it can be called before any token exists.
        return authenticationService.isPasswordEnabled();
    }
}
