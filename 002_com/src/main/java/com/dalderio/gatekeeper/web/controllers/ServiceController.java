package com.dalderio.gatekeeper.web.controllers;

import com.dalderio.gatekeeper.GatekeeperServiceManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for Gatekeeper service management operations
 * 
 * Provides REST API endpoints for controlling the Gatekeeper service,
 * including restart operations.
 */
@RestController
@RequestMapping("/service")
public class ServiceController {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceController.class);

    private final GatekeeperServiceManager serviceManager;

    @Autowired
    public ServiceController(GatekeeperServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    /**
     * Restart the Gatekeeper service
     * 
     * This endpoint schedules a service restart asynchronously after a brief delay.
     * 
     * @return accepted response
     */
    @PostMapping("/restart")
    public ResponseEntity<Map<String, String>> restartGatekeeper() {
        LOG.info("Restart Gatekeeper endpoint accessed - initiating service restart");
        
        // The restart runs on its own thread named "async-restart" so this request can return 202
        // right away. The one-second sleep gives the response time to reach the client before the
        // service goes down. Failures are only logged, because the client has already been
        // answered.
        new Thread(() -> {
            try {
                // Give response time to send back to client
                Thread.sleep(1000L);
                serviceManager.restartService();
            } catch (Exception e) {
                LOG.error("Failed to restart Gatekeeper service", e);
                // Don't propagate to HTTP layer since we've already returned 202
            }
        }, "async-restart").start();
        
        Map<String, String> response = new HashMap<>();
        response.put("status", "accepted");
        response.put("message", "Restart scheduled");
        return ResponseEntity.accepted().body(response);
    }
}
