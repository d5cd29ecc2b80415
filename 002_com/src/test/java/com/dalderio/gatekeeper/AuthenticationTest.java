package com.dalderio.gatekeeper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dalderio.gatekeeper.web.service.AuthenticationService;
import com.dalderio.gatekeeper.web.service.TokenService;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Password and tokens: once a password is set, every endpoint but the open ones wants a token from /login. */
class AuthenticationTest extends GatekeeperTestBase {

    @Autowired
    AuthenticationService authenticationService;
    @Autowired
    RssScProperties rssScProperties;
    @Autowired
    TokenService tokenService;

    @Test
    void storedPasswordOutlivesRestartAndRemovalClearsIt() {
        authenticationService.enablePassword("restart-secret");
        try {
            // A fresh service reads the stored state, so this checks that the password was written
            // out and not only held in memory.
            assertTrue(new AuthenticationService(rssScProperties, tokenService).isPasswordEnabled());
        } finally {
            authenticationService.disablePassword();
        }
        // After disablePassword a fresh service must see no password, so removal reaches the
        // stored file as well.
        assertFalse(new AuthenticationService(rssScProperties, tokenService).isPasswordEnabled());
    }

    @Test
    void passwordLoginAndTokens() throws Exception {
        mvc.perform(get("/settings/cipher")).andExpect(status().isOk());
        // A five-letter password is refused with 400, while first-secret below is taken.
        mvc.perform(password(post("/password"), "short")).andExpect(status().isBadRequest());
        mvc.perform(password(post("/password"), "first-secret")).andExpect(status().isOk());
        try {
            mvc.perform(get("/password")).andExpect(content().string("true"));
            String stored = new String(Files.readAllBytes(new File(CONTEXT_DIR, "RssSc.properties").toPath()));
            assertTrue(stored.contains("password") && !stored.contains("first-secret"), "stored as a hash");

            mvc.perform(get("/settings/cipher")).andExpect(status().isUnauthorized());
            // A made-up token is refused just like no token at all.
            mvc.perform(get("/settings/cipher").param("token", "0123456789abcdef")).andExpect(status().isUnauthorized());
            // /status stays open even with a password set.
            mvc.perform(get("/status")).andExpect(status().isOk());
            mvc.perform(password(post("/login"), "wrong-secret")).andExpect(status().isUnauthorized());

            String token = login("first-secret");
            mvc.perform(get("/settings/cipher").header("Authorization", "Bearer " + token)).andExpect(status().isOk());
            mvc.perform(get("/settings/cipher").param("token", token)).andExpect(status().isOk());

            // a new password wants the token, and drops the tokens given out before
            mvc.perform(password(post("/password"), "second-secret")).andExpect(status().isUnauthorized());
            mvc.perform(password(post("/password"), "second-secret").param("token", token)).andExpect(status().isOk());
            mvc.perform(get("/settings/cipher").param("token", token)).andExpect(status().isUnauthorized());
            // The replaced password no longer logs in.
            mvc.perform(password(post("/login"), "first-secret")).andExpect(status().isUnauthorized());

            // Removing the password needs a token too.
            mvc.perform(delete("/password")).andExpect(status().isUnauthorized());
            mvc.perform(delete("/password").param("token", login("second-secret"))).andExpect(status().isOk());
        } finally {
            // Always leave the shared context without a password, since every subclass runs
            // against it.
            authenticationService.disablePassword();
        }
        mvc.perform(get("/password")).andExpect(content().string("false"));
        mvc.perform(get("/settings/cipher")).andExpect(status().isOk());
        // Only checks that the status is not 200, because the exact status for a login without a
        // password is not fixed here.
        assertFalse(mvc.perform(password(post("/login"), "second-secret")).andReturn().getResponse().getStatus() == 200,
                "no tokens without a password");
    }

    /**
     * Logs in and returns the token field of the JSON reply; fails unless the login answers 200.
     */
    private String login(String password) throws Exception {
        return JsonPath.read(mvc.perform(password(post("/login"), password)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(), "$.token");
    }

    private static MockHttpServletRequestBuilder password(MockHttpServletRequestBuilder request, String password) {
        // The password is pasted into the JSON unescaped, so test passwords must hold no quotes or
        // backslashes.
        return request.contentType(MediaType.APPLICATION_JSON).content("{\"password\":\"" + password + "\"}");
    }
}
