package com.dalderio.gatekeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The /settings groups, read and written through the API and kept in the context folder's files. */
class SettingsTest extends GatekeeperTestBase {

    @Test
    void portMonitorPostStartsFromTheDefaultsAndPatchFromTheCurrent() throws Exception {
        try {
            // The PATCH sends 1000 and 9000, but the answer keeps 30000 and 5000.
            send(patch("/settings/portmonitor"), "{\"intervalMs\":1000,\"timeoutMs\":9000}")
                    .andExpect(jsonPath("$.enabled").value(true))
                    .andExpect(jsonPath("$.intervalMs").value(30000))
                    .andExpect(jsonPath("$.timeoutMs").value(5000));
            send(patch("/settings/portmonitor"), "{\"enabled\":false}")
                    .andExpect(jsonPath("$.enabled").value(false))
                    .andExpect(jsonPath("$.intervalMs").value(30000));
            // The file holds "key = value" with spaces, and this check depends on that format.
            assertTrue(rssSc().contains("portMonitor.enabled = false"), rssSc());
            // POST starts from the defaults, not the current values, so enabled comes back true
            // even though the PATCH turned it off. With dynamic monitoring on, the defaults are
            // 180000 and 3000.
            send(post("/settings/portmonitor"), "{\"dynamicMonitoringEnabled\":true}")
                    .andExpect(jsonPath("$.enabled").value(true))
                    .andExpect(jsonPath("$.dynamicMonitoringEnabled").value(true))
                    .andExpect(jsonPath("$.intervalMs").value(180000))
                    .andExpect(jsonPath("$.timeoutMs").value(3000));
        } finally {
            // Posting {} restores the defaults for the other tests sharing the context folder.
            send(post("/settings/portmonitor"), "{}");
        }
        mvc.perform(get("/settings/portmonitor"))
                .andExpect(jsonPath("$.enabled").value(true))
                .andExpect(jsonPath("$.dynamicMonitoringEnabled").value(false));
    }

    @Test
    void proxySettingsHideThePasswordAndRuleProxyDisabled() throws Exception {
        try {
            send(post("/settings/proxysettings"),
                    "{\"proxyHost\":\"proxy.example\",\"proxyPort\":3128,\"proxyUser\":\"alice\",\"proxyPass\":\"s3cret\"}")
                    .andExpect(jsonPath("$.proxyHost").value("proxy.example"))
                    .andExpect(jsonPath("$.proxyPort").value(3128))
                    .andExpect(jsonPath("$.proxyPass").value("******"));
            String stored = proxyFile();
            // The user and password are stored together after "alice:", and the password never
            // appears as plain text.
            assertTrue(stored.contains("httpProxy = proxy.example:3128") && stored.contains("httpProxyUser = alice:"), stored);
            assertFalse(stored.contains("s3cret"), stored);
            // the placeholder sent back keeps the stored password
            send(post("/settings/proxysettings"),
                    "{\"proxyHost\":\"proxy.example\",\"proxyPort\":0,\"proxyUser\":\"alice\",\"proxyPass\":\"******\"}")
                    .andExpect(jsonPath("$.proxyPort").value(80))
                    .andExpect(jsonPath("$.proxyPass").value("******"));
            // Only the port changed from 3128 to 80; the stored password is kept unchanged.
            assertEquals(stored.replace("3128", "80"), proxyFile());

            send(post("/settings/proxydisabled"), "{\"proxyDisabled\":true}").andExpect(jsonPath("$.proxyDisabled").value(true));
            send(post("/settings/proxydisabled"), "{\"proxyDisabled\":false}").andExpect(jsonPath("$.proxyDisabled").value(false));
        } finally {
            // A null host with port 0 clears the proxy.
            send(post("/settings/proxysettings"), "{\"proxyHost\":null,\"proxyPort\":0}")
                    .andExpect(jsonPath("$.proxyHost").doesNotExist());
        }
        // without a proxy it counts as disabled, whatever was asked
        send(post("/settings/proxydisabled"), "{\"proxyDisabled\":false}").andExpect(jsonPath("$.proxyDisabled").value(true));
    }

    @Test
    void aPlainProxyPasswordWithAColonIsStoredWhole() throws Exception {
        File dir = Files.createTempDirectory("proxy").toFile();
        File file = new File(dir, GatekeeperConstants.PROXY_PROPS);
        // The file is written in plain text, the way a hand-edited file holds it. The user and
        // password are split at the first colon only.
        Files.write(file.toPath(), "httpProxy=proxy.example:3128\nhttpProxyUser=alice:pa:ss\n".getBytes());
        assertEquals("pa:ss", new ProxyProperties(dir.getPath()).getPassword());
        // Reading the file rewrote it without the plain password. The second read checks that the
        // rewritten form gives the same value.
        assertFalse(new String(Files.readAllBytes(file.toPath())).contains("pa:ss"), "stored mangled");
        assertEquals("pa:ss", new ProxyProperties(dir.getPath()).getPassword());
    }

    @Test
    void connectionSettingsAreCheckedAndBounded() throws Exception {
        try {
            send(post("/settings/tunnelingmode"), "{\"tunnelingMode\":\"old\"}").andExpect(jsonPath("$.tunnelingMode").value("old"));
            // A missing tunnelingMode is rejected, not defaulted.
            send(post("/settings/tunnelingmode"), "{}").andExpect(status().isBadRequest());

            send(post("/settings/cipher"), "{\"cipher\":\"aes256-ctr\"}").andExpect(jsonPath("$.cipher").value("aes256-ctr"));
            // A cipher outside the accepted set falls back to aes128-ctr. An empty cipher is
            // rejected.
            send(post("/settings/cipher"), "{\"cipher\":\"3des-cbc\"}").andExpect(jsonPath("$.cipher").value("aes128-ctr"));
            send(post("/settings/cipher"), "{\"cipher\":\"\"}").andExpect(status().isBadRequest());

            // The shared context folder starts with rotation disabled and a 720 h period.
            mvc.perform(get("/settings/keyrotation"))
                    .andExpect(jsonPath("$.connectKeyLastRotated").isNotEmpty())
                    .andExpect(jsonPath("$.connectKeyRotationHours").value(720))
                    .andExpect(jsonPath("$.keyRotationDisabled").value(true));
            // Anything under 24 h is raised to 24. 9000 is rejected, while 720 is accepted.
            send(post("/settings/keyrotation"), "{\"connectKeyRotationHours\":5,\"rotateKeyOnStartup\":true}")
                    .andExpect(jsonPath("$.connectKeyRotationHours").value(24))
                    .andExpect(jsonPath("$.rotateKeyOnStartup").value(true));
            send(post("/settings/keyrotation"), "{\"connectKeyRotationHours\":9000}").andExpect(status().isBadRequest());

            send(post("/settings/backup"), "{\"daysToKeepBackups\":30,\"disableBackupPurge\":false}")
                    .andExpect(jsonPath("$.daysToKeepBackups").value(30))
                    .andExpect(jsonPath("$.disableBackupPurge").value(false));
            // Disabling the purge is stored as -1, and the answer then reports 90. Values below -1
            // are rejected.
            send(post("/settings/backup"), "{\"daysToKeepBackups\":30,\"disableBackupPurge\":true}")
                    .andExpect(jsonPath("$.daysToKeepBackups").value(90))
                    .andExpect(jsonPath("$.disableBackupPurge").value(true));
            assertTrue(rssSc().contains("daysToKeepBackups = -1"), rssSc());
            send(post("/settings/backup"), "{\"daysToKeepBackups\":-2}").andExpect(status().isBadRequest());
        } finally {
            // This puts back the values that the other tests sharing the folder expect.
            send(post("/settings/tunnelingmode"), "{\"tunnelingMode\":\"new\"}");
            send(post("/settings/cipher"), "{\"cipher\":\"aes128-ctr\"}");
            send(post("/settings/keyrotation"), "{\"connectKeyRotationHours\":720,\"rotateKeyOnStartup\":false}");
            send(post("/settings/backup"), "{\"daysToKeepBackups\":90}");
        }
    }

    @Test
    void flagsAndAllSettings() throws Exception {
        try {
            send(post("/settings/debugflag"), "{\"debugFlag\":false}").andExpect(jsonPath("$.debugFlag").value(false));
            send(post("/settings/viewOnly"), "{\"viewOnlyFlag\":true}").andExpect(jsonPath("$.viewOnlyFlag").value(true));
            // The view-only flag is kept as the file SLinkSW/view_only, which is present only
            // while the flag is true.
            assertTrue(new File(CONTEXT_DIR, "SLinkSW/view_only").isFile());
            // /settings/all lists 6 groups in a fixed order, and the indexes below depend on that
            // order.
            mvc.perform(get("/settings/all"))
                    .andExpect(jsonPath("$.settings.length()").value(6))
                    .andExpect(jsonPath("$.settings[0].intervalMs").exists())
                    .andExpect(jsonPath("$.settings[3].cipher").value("aes128-ctr"))
                    .andExpect(jsonPath("$.settings[4].tunnelingMode").exists())
                    .andExpect(jsonPath("$.settings[5].debugFlag").value(false));
            send(post("/settings/viewOnly"), "{\"viewOnlyFlag\":false}").andExpect(jsonPath("$.viewOnlyFlag").value(false));
            assertFalse(new File(CONTEXT_DIR, "SLinkSW/view_only").exists());
        } finally {
            // The debug flag is set back to true for the tests that follow.
            send(post("/settings/debugflag"), "{\"debugFlag\":true}");
        }
    }

    private ResultActions send(MockHttpServletRequestBuilder request, String json) throws Exception {
        return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(json));
    }

    private static String proxyFile() throws Exception {
        return new String(Files.readAllBytes(new File(CONTEXT_DIR, "proxy.properties").toPath()));
    }

    private static String rssSc() throws Exception {
        return new String(Files.readAllBytes(new File(CONTEXT_DIR, "RssSc.properties").toPath()));
    }
}
