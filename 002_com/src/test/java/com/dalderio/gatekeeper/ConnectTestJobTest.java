package com.dalderio.gatekeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The connect test against the stand-in server: host lookup, SSH, HTTP and HTTPS tunnels, the preferred HTTP method. */
class ConnectTestJobTest extends GatekeeperTestBase {

    @Test
    void connectTestReachesTheServerEveryWay() throws Exception {
        results(); // the test run at start-up, if still going
        // An empty serverHost fails the host lookup, and SSH is then not tried at all.
        Map<String, Object> bad = run(post("/conntest:execute").contentType(MediaType.APPLICATION_JSON).content("{\"serverHost\":\"\"}"));
        assertEquals(ConnectTest.STAT_FAILED, bad.get("hostStatus"));
        assertEquals(ConnectTest.STAT_NONE, bad.get("sshStatus"));
        assertFalse((Boolean) bad.get("canConnect"));

        Map<String, Object> good = run(post("/conntest:execute"));
        assertTrue((Boolean) good.get("hostnameSet"));
        assertEquals(ConnectTest.STAT_PASSED, good.get("hostStatus"), good.toString());
        assertEquals(ConnectTest.STAT_PASSED, good.get("sshStatus"), good.toString());
        assertEquals(ConnectTest.STAT_PASSED, good.get("httpStatus"), good.toString());
        assertEquals(ConnectTest.STAT_PASSED, good.get("httpsStatus"), good.toString());
        // No proxy is configured, so its status stays none.
        assertEquals(ConnectTest.STAT_NONE, good.get("proxyStatus"), good.toString());
        assertTrue((Boolean) good.get("canConnect"));
        assertFalse((Boolean) good.get("authFailed"));
    }

    @Test
    void whereOnlyTheOldMethodGetsThroughItIsPreferred() throws Exception {
        results(); // the test run at start-up, if still going
        settings("tunnelingmode", "{\"tunnelingMode\":\"new\"}");
        SERVER.setSetting("refuseNewHttpTunnel", "true");
        try {
            Map<String, Object> r = run(post("/conntest:execute"));
            assertEquals(ConnectTest.STAT_PASSED, r.get("httpStatus"), r.toString());
            assertEquals(ConnectTest.STAT_FAILED, r.get("httpsStatus"), r.toString());
            // the preference is set just after the results are complete
            for (int i = 0; i < 50 && !mvc.perform(get("/settings/tunnelingmode")).andReturn().getResponse().getContentAsString().contains("old"); i++) {
                Thread.sleep(100);
            }
            mvc.perform(get("/settings/tunnelingmode")).andExpect(jsonPath("$.tunnelingMode").value("old"));
        } finally {
            // Restore both the server setting and the preference, since the server and the context
            // are shared with other tests.
            SERVER.setSetting("refuseNewHttpTunnel", "");
            settings("tunnelingmode", "{\"tunnelingMode\":\"new\"}");
        }
    }

    private void settings(String group, String json) throws Exception {
        mvc.perform(post("/settings/" + group).contentType(MediaType.APPLICATION_JSON).content(json)).andExpect(status().isOk());
    }

    /** Starts a test and reads the results until it is complete. */
    private Map<String, Object> run(MockHttpServletRequestBuilder start) throws Exception {
        Map<String, Object> r = JsonPath.read(mvc.perform(start).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$");
        // The start reply may already be complete; otherwise poll for the results.
        return (Boolean) r.get("complete") ? r : results();
    }

    private Map<String, Object> results() throws Exception {
        // The bound is 120 reads with no pause between them, so it limits attempts rather than
        // time.
        for (int i = 0; i < 120; i++) {
            Map<String, Object> r = JsonPath.read(mvc.perform(get("/conntest/results")).andReturn().getResponse().getContentAsString(), "$");
            if (!(Boolean) r.get("inProgress")) {
                return r;
            }
        }
        throw new AssertionError("the connect test did not finish");
    }
}
