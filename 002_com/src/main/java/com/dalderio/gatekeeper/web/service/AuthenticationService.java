/*
 * Guards access with one optional password. enablePassword validates and stores the password, and
 * disablePassword clears it. attemptLogin issues a one-hour token from TokenService only while a
 * password is on and the given one matches. Changing or removing the password first clears every
 * issued token.
 */
package com.dalderio.gatekeeper.web.service;

import com.dalderio.gatekeeper.RssScProperties;
import com.dalderio.gatekeeper.web.beans.TokenBean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class AuthenticationService {

    private final RssScProperties rssScProperties;
    private final TokenService tokenService;
    /**
     * Accepts 8 to 64 characters of any kind except line breaks, so a 7-character password fails
     * and a 64-character one passes.
     */
    private final Pattern pattern = Pattern.compile("^.{8,64}$");

    private boolean usingPassword = false;

    @Autowired
    public AuthenticationService(RssScProperties rssScProperties, TokenService tokenService){
        this.rssScProperties = rssScProperties;
        this.tokenService = tokenService;
        this.usingPassword = !rssScProperties.checkPassword(""); // a stored password stays in force after a restart
    }

    public void enablePassword(String password) {
        Matcher matcher  = pattern.matcher(password);
        if (matcher.find()) {
            // Tokens are cleared before the new password is stored, so no token handed out under
            // the old password stays usable.
            tokenService.removeTokens();
            rssScProperties.setPassword(password);
            usingPassword = true;
        } else {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Invalid password. Password must contain between 8 and 64 characters");
        }
    }

    public void disablePassword() {
        tokenService.removeTokens();
        rssScProperties.setPassword(null);
        usingPassword = false;
    }

    public TokenBean attemptLogin(String password) {
        if (isPasswordEnabled() && isCorrectPassword(password)) {
            return tokenService.generateTokenWithExpiration();
        } else {
            // Null covers both a wrong password and password protection being off.
            return null;
        }
    }

    public boolean isPasswordEnabled() {
        return usingPassword;
    }

    private boolean isCorrectPassword(String providedPassword) {
        return rssScProperties.checkPassword(providedPassword);
    }

}
