package com.dalderio.gatekeeper;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.greaterThan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.validation.BindException;

import rss.starter.SiteAlertManager;

/** Site alerts from an unregistered Gatekeeper: the checks of JSON and XML requests, the answer, the rate limit. */
class SiteAlertTest extends GatekeeperTestBase {
    /**
     * One character over the 64-character limit that the category and key fields are expected to
     * enforce.
     */
    private static final String LONG = "x".repeat(65);

    @Test
    void jsonAlertsAreValidated() throws Exception {
        // One body with four faults: a blank summary, a category that is too long, a negative
        // priority, and no key. The blank summary is reported as missing.
        BindException invalid = (BindException) mvc.perform(alert("{\"summary\":\" \",\"category\":\"" + LONG + "\",\"priority\":-1,\"info\":\"i\"}"))
                .andExpect(status().isBadRequest())
                .andReturn().getResolvedException();
        // Keeps one message per field. If a field had two errors, only the last one put would
        // remain.
        Map<String, String> errors = new TreeMap<>();
        invalid.getFieldErrors().forEach(e -> errors.put(e.getField(), e.getDefaultMessage()));
        assertEquals(Map.of("summary", "is a required field", "category", "must be 64 characters or less",
                "priority", "'priority' must be 0 or higher", "key", "is a required field"), errors);

        // A valid alert still gets HTTP 200. The failure to send shows only in the body's status,
        // -2, because the Gatekeeper is not registered.
        mvc.perform(alert("{\"summary\":\"s\",\"category\":\"c\",\"priority\":1,\"key\":\"k\",\"info\":\"i\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value(-2))
                .andExpect(jsonPath("$.statusMessage").value("The Gatekeeper is not registered; the site alert was not sent."));
    }

    @Test
    void xmlAlertsAreValidated() throws Exception {
        // The .action endpoints answer 200 even for invalid input. The body carries status -4 and
        // lists each bad field as "field: message".
        mvc.perform(get("/alert.action").param("priority", "1").param("summary", "s").param("category", "c").param("key", LONG))
                .andExpect(status().isOk())
                .andExpect(xpath("/serverResponse/status").string("-4"))
                .andExpect(xpath("/serverResponse/statusMessage").string(containsString("key: must be 64 characters or less")))
                .andExpect(xpath("/serverResponse/statusMessage").string(containsString("info: is a required field")));
        // An archive alert needs only category and key. With a single error, statusMessage is
        // exactly that one line.
        mvc.perform(get("/archivealert.action").param("category", "c"))
                .andExpect(xpath("/serverResponse/status").string("-4"))
                .andExpect(xpath("/serverResponse/statusMessage").string("key: is a required field"));
        mvc.perform(get("/archivealert.action").param("category", LONG).param("key", "k"))
                .andExpect(xpath("/serverResponse/statusMessage").string("category: must be 64 characters or less"));

        mvc.perform(get("/alert.action").param("priority", "1").param("summary", "s").param("category", "c").param("key", "k").param("info", "i"))
                .andExpect(status().isOk())
                .andExpect(xpath("/serverResponse/status").string("-2"))
                .andExpect(xpath("/serverResponse/statusMessage").string("The Gatekeeper is not registered; the site alert was not sent."));
        mvc.perform(get("/archivealert.action").param("category", "c").param("key", "k"))
                .andExpect(xpath("/serverResponse/status").string("-2"));
    }

    @Test
    void alertsWithoutTheSiteKeyAreRateLimitedPerAddress() throws Exception {
        // The siteKey does not match, so these requests count against the per-address limit.
        String body = "{\"summary\":\"s\",\"category\":\"c\",\"priority\":1,\"key\":\"k\",\"info\":\"i\",\"siteKey\":\"not-ours\"}";
        // Exactly RATE_LIMIT_COUNT requests from one address pass.
        for (int i = 0; i < SiteAlertManager.RATE_LIMIT_COUNT; i++) {
            mvc.perform(alert(body).with(r -> { r.setRemoteAddr("192.0.2.201"); return r; }))
                    .andExpect(jsonPath("$.status").value(-2));
        }
        // The rejection is still HTTP 200. It is marked by status -5 and a positive rateLimit
        // value.
        mvc.perform(alert(body).with(r -> { r.setRemoteAddr("192.0.2.201"); return r; }))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value(-5))
                .andExpect(jsonPath("$.statusMessage").value("Too many site alerts; try again later."))
                .andExpect(jsonPath("$.rateLimit").value(greaterThan(0)));
        // The XML endpoint shares the same bucket as JSON, so this address stays blocked there
        // too.
        mvc.perform(get("/alert.action").param("priority", "1").param("summary", "s").param("category", "c").param("key", "k").param("info", "i")
                .with(r -> { r.setRemoteAddr("192.0.2.201"); return r; }))
                .andExpect(xpath("/serverResponse/status").string("-5"));
        // A different address is not affected by the first one's limit.
        mvc.perform(alert(body).with(r -> { r.setRemoteAddr("192.0.2.202"); return r; }))
                .andExpect(jsonPath("$.status").value(-2));
    }

    private static MockHttpServletRequestBuilder alert(String json) {
        return post("/alert").contentType(MediaType.APPLICATION_JSON).content(json);
    }
}
