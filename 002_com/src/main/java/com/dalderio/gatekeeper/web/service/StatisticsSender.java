/*
 * Every five minutes, sends the latest monitor snapshot as a JSON string through the Gatekeeper's
 * current login connection.
 */
package com.dalderio.gatekeeper.web.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalderio.gatekeeper.Gatekeeper;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import rss.message.RssLogin;

@Service
@Slf4j
public class StatisticsSender {

    private final Gatekeeper gatekeeper;
    private final MonitorService monitorService;
    private final ObjectMapper objectMapper;

    public StatisticsSender(Gatekeeper gatekeeper,
                            MonitorService monitorService,
                            ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        this.gatekeeper = gatekeeper;
        this.monitorService = monitorService;
    }

    /**
     * The 20-second delay puts the first send five seconds after MonitorService's first gather,
     * which runs at the same five-minute rate.
     */
    @Scheduled(initialDelay = 20_000, fixedRate = 5 * 60_000)
    void sendGatheredStatistics() {
        RssLogin rssLogin = gatekeeper.getRssLogin();
        // With no login yet, this run is skipped and the next scheduled run tries again.
        if (rssLogin == null) {
            log.trace("rssLogin is not available. Not sending statistics");
            return;
        }
        Map<String, Object> statistics = monitorService.getCurrentStatistics();
        try {
            rssLogin.sendJsonProperties(objectMapper.writeValueAsString(statistics));
        } catch (JsonProcessingException e) {
            // A serialization failure is only logged, and nothing is sent until the next run.
            log.error("Could not send statistics", e);
        }

    }
}
