/*
 * Issues random session tokens, records when each was made in a shared concurrent map, and treats
 * a token as valid for one hour after creation. AuthenticationService creates and clears tokens.
 * Callers read the current request's token from its query parameter or Bearer header and check it
 * with isTokenStale.
 */
package com.dalderio.gatekeeper.web.service;

import com.dalderio.gatekeeper.web.beans.TokenBean;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TokenService {

    private final RequestUtil requestUtil;
    public static final String TOKEN_PARAM = "token";

    // Current token lifespan is one hour, or 3600000 milliseconds
    private final long TOKEN_LIFESPAN = TimeUnit.HOURS.toMillis(1);

    private final Random random = new SecureRandom();
    /**
     * Despite the name, values are creation times in epoch milliseconds, not expiry times.
     */
    private final Map<String, Long> tokenExpirations = new ConcurrentHashMap<>();

    @Autowired
    public TokenService(RequestUtil requestUtil) {
        this.requestUtil = requestUtil;
    }

    public TokenBean generateTokenWithExpiration() {
        String token = generateToken();
        long now = System.currentTimeMillis();
        tokenExpirations.put(token, now);
        // The caller receives the expiry (creation plus one hour), while the map keeps the
        // creation time.
        long tokenExpiration = now + TOKEN_LIFESPAN;

        return new TokenBean(token, tokenExpiration);
    }

    private String generateToken() {
        StringBuilder tokenString = new StringBuilder();
        // Sixteen hex digits of four random bits each give 64 bits of randomness.
        for (int i = 0; i < 16; i++) {
            tokenString.append(Integer.toHexString(random.nextInt(16)));
        }
        return tokenString.toString();
    }

    public void removeTokens() {
        tokenExpirations.clear();
    }

    public void removeExpiredTokens() {
        // ConcurrentHashMap's key-set iterator tolerates removal during the loop.
        for (String token : tokenExpirations.keySet()) {
            if (isTokenStale(token)) {
                tokenExpirations.remove(token);
            }
        }
    }

    public boolean isTokenStale(String token) {
        if (token == null || !tokenExpirations.containsKey(token)) {
            return true;
        }

        Long tokenCreation = tokenExpirations.get(token);
        long now = System.currentTimeMillis();
        // For a token created at time t, an age of 3,600,000 ms is still fresh and 3,600,001 ms is
        // stale.
        return tokenCreation == null || (now - tokenCreation) > TOKEN_LIFESPAN;
    }

    public String getCurrentRequestToken() {
        String tokenParam = null;
        try {
            HttpServletRequest request = requestUtil.getSpringRequest();
            tokenParam = request.getParameter(TOKEN_PARAM);
            if (StringUtils.isBlank(tokenParam)) {
                String authType = "Bearer";
                String authHeader = request.getHeader("Authorization");
                int idx = StringUtils.indexOf(authHeader, authType);
                if (idx != -1) {
                    // For "Bearer abc123" this yields abc123, the trimmed text after the word,
                    // which may appear anywhere in the header.
                    tokenParam = authHeader.substring(idx + authType.length()).trim();
                }
            }
        } catch (IllegalStateException ignored) {
        }
        // Outside a request context the exception is swallowed and this returns null, as it does
        // for a blank token.
        return StringUtils.trimToNull(tokenParam);
    }

}
