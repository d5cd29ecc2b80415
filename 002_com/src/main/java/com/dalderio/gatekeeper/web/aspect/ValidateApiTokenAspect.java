/*
 * Rejects controller calls that carry a stale token while password authentication is on. The
 * pointcuts select methods in the controllers package and its subpackages that carry one of five
 * HTTP mapping annotations, minus those marked NoTokenValidation. The before-advice checks the
 * current request's token ahead of each selected method.
 */
package com.dalderio.gatekeeper.web.aspect;

import com.dalderio.gatekeeper.web.service.AuthenticationService;
import com.dalderio.gatekeeper.web.service.TokenService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

@Aspect
@Component
public class ValidateApiTokenAspect {

    @Autowired
    AuthenticationService authenticationService;

    @Autowired
    TokenService tokenService;

    @Pointcut("execution(@com.dalderio.gatekeeper.web.annotations.NoTokenValidation * com.dalderio.gatekeeper.web.controllers..*(..))")
    public void noTokenValidationAnnotatedMethods() {
        // this definition is never called
    }

    @Pointcut("execution(@org.springframework.web.bind.annotation.PostMapping * com.dalderio.gatekeeper.web.controllers..*(..))")
    public void postMappingMethods() {
        // this definition is never called
    }

    @Pointcut("execution(@org.springframework.web.bind.annotation.GetMapping * com.dalderio.gatekeeper.web.controllers..*(..))")
    public void getMappingMethods() {
        // this definition is never called
    }
    @Pointcut("execution(@org.springframework.web.bind.annotation.PutMapping * com.dalderio.gatekeeper.web.controllers..*(..))")
    public void putMappingMethods() {
        // this definition is never called
    }
    @Pointcut("execution(@org.springframework.web.bind.annotation.PatchMapping * com.dalderio.gatekeeper.web.controllers..*(..))")
    public void patchMappingMethods() {
        // this definition is never called
    }
    @Pointcut("execution(@org.springframework.web.bind.annotation.DeleteMapping * com.dalderio.gatekeeper.web.controllers..*(..))")
    public void deleteMappingMethods() {
        // this definition is never called
    }

    @Pointcut("postMappingMethods() || getMappingMethods() || putMappingMethods() || patchMappingMethods() || deleteMappingMethods()")
    public void endpointMethods() {
        // this definition is never called
    }

    /**
     * When passwords are disabled, every request passes. Otherwise expired tokens are purged first
     * and the current token is tested after that. The exception becomes a 401 response, and the
     * controller method does not run.
     */
    @Before("endpointMethods() && !noTokenValidationAnnotatedMethods()")
    public void validateRequestToken(JoinPoint joinPoint) {
        String token = tokenService.getCurrentRequestToken();

        if (authenticationService.isPasswordEnabled()) {
            tokenService.removeExpiredTokens();
            if (tokenService.isTokenStale(token)) {
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Token is either missing, invalid, or expired");
            }
        }
    }
}
