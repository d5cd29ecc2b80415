package com.dalderio.gatekeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/** The Gatekeeper's own jobs that need no registration: version, status, pages, logs, restart, allowed hosts. */
@ExtendWith(OutputCaptureExtension.class)
class GatekeeperApiTest extends GatekeeperTestBase {

    @LocalServerPort
    int port;
    @Autowired
    AllowedHostsFilter allowedHostsFilter;

    @Test
    void versionOptionPrintsTheVersionOnly(CapturedOutput output) {
        GatekeeperApp.main(new String[] { "-v" });
        // the jar's manifest gives the version (README: "Version: 1.0.0"); from the class folders there is none
        // (the running context's threads may log to the same stdout meanwhile)
        String version = "Version: " + GatekeeperApp.class.getPackage().getImplementationVersion();
        assertTrue(output.getOut().lines().anyMatch(version::equals), output.getOut());
    }

    @Test
    void statusOfAFreshGatekeeper() throws Exception {
        mvc.perform(get("/status"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.serverHost").value("127.0.0.1"))
                .andExpect(jsonPath("$.version").value(new String(Files.readAllBytes(new File(CONTEXT_DIR, "VERSION.TXT").toPath())).trim()))
                .andExpect(jsonPath("$.registered").value(false))
                .andExpect(jsonPath("$.accessEnabled").value(false))
                .andExpect(jsonPath("$.gateway").value(false));
    }

    @Test
    void legacyVmPagesLeadToTheRootPage() throws Exception {
        mvc.perform(get("/index.vm")).andExpect(redirectedUrl("/"));
        // MockMvc does not follow redirects, so the real server on the random port is asked
        // instead to reach the final page.
        HttpResponse<String> page = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                .send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/admin/status.vm")).build(),
                        HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        // After the redirects the final URI must be the root path.
        assertEquals("/", page.uri().getPath());
        assertTrue(page.body().contains("Examplesoft Gatekeeper"), page.body());
    }

    @Test
    void logDownloadsZipTheContextFiles() throws Exception {
        // Two logs that must be collected, and one file that must not be.
        Files.write(new File(CONTEXT_DIR, "gatekeeper.log").toPath(), "log line\n".getBytes());
        Files.write(new File(CONTEXT_DIR, "slstarter.log").toPath(), "upgrade log\n".getBytes());
        Files.write(new File(CONTEXT_DIR, "notes.txt").toPath(), "not collected\n".getBytes());

        Set<String> logs = zipEntries("/getlogs");
        // Entries sit under bin/, the name GatekeeperTestBase gives the context folder.
        assertTrue(logs.containsAll(Set.of("bin/RssSc.properties", "bin/server.properties", "bin/VERSION.TXT",
                "bin/gatekeeper.log", "bin/slstarter.log")), logs.toString());
        assertTrue(!logs.contains("bin/notes.txt"), logs.toString());
        // The failed-upgrade download holds slstarter.log as well.
        assertTrue(zipEntries("/getFailedUpgradeLogs").contains("bin/slstarter.log"));
    }

    private Set<String> zipEntries(String path) throws Exception {
        byte[] zip = mvc.perform(get(path))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Type", "application/zip"))
                .andReturn().getResponse().getContentAsByteArray();
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Names are normalised to '/' so the checks match on any platform.
                names.add(e.getName().replace(File.separatorChar, '/'));
            }
        }
        return names;
    }

    @Test
    void restartIsScheduledAndSkippedInUnitTestMode(CapturedOutput output) throws Exception {
        // The restart runs later, hence the 202 and the wait on stderr; unit test mode must hold
        // then so it is only skipped.
        System.setProperty("unit.test.mode", "true");
        mvc.perform(post("/service/restart"))
                .andExpect(status().isAccepted())
                .andExpect(jsonPath("$.status").value("accepted"));
        // Waits up to about 5 seconds for the scheduled restart to log its skip.
        for (int i = 0; i < 50 && !output.getErr().contains("Skipping Restart - in Unit Test mode"); i++) {
            Thread.sleep(100);
        }
        assertTrue(output.getErr().contains("Skipping Restart - in Unit Test mode"));
    }

    @Test
    void onlyLocalAndListedHostsGetIn() throws Exception {
        // allowedHostsFilter.properties (GatekeeperTestBase): 198.51.100.0/24 and 203.0.113.5 alone
        mvc.perform(get("/status").with(from("127.0.0.1", "127.0.0.1"))).andExpect(status().isOk());
        mvc.perform(get("/status").with(from("192.0.2.1", "198.51.100.7"))).andExpect(status().isOk());
        mvc.perform(get("/status").with(from("192.0.2.1", "203.0.113.5"))).andExpect(status().isOk());
        mvc.perform(get("/status").with(from("192.0.2.1", "203.0.113.6"))).andExpect(status().isForbidden());
        // This address falls outside the /24 network by one in the third octet.
        mvc.perform(get("/status").with(from("192.0.2.1", "198.51.101.7"))).andExpect(status().isForbidden());

        // a listed host's request that fails further on fails once, and is not run again
        MockHttpServletRequest request = new MockHttpServletRequest();
        from("192.0.2.1", "203.0.113.5").postProcessRequest(request);
        AtomicInteger runs = new AtomicInteger();
        // The chain is called directly so its runs can be counted; its failure must reach the
        // caller as a ServletException.
        assertThrows(ServletException.class, () -> allowedHostsFilter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            runs.incrementAndGet();
            throw new ServletException("failed further on");
        }));
        // Exactly one run: the filter must not call the chain again after it fails.
        assertEquals(1, runs.get());
    }

    /**
     * Sets both the local and remote addresses; a request with loopback on both is let in above.
     */
    private static RequestPostProcessor from(String localAddr, String remoteAddr) {
        return request -> {
            request.setLocalAddr(localAddr);
            request.setRemoteAddr(remoteAddr);
            return request;
        };
    }
}
