/*
 * Collects statistics from registered monitors on a timer and keeps the latest complete result for
 * readers such as StatisticsSender.
 */
package com.dalderio.gatekeeper.web.service;

import com.dalderio.gatekeeper.Monitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
public class MonitorService {

    private final List<Monitor> monitors = new ArrayList<>();
    private Map<String, Object> currentStatistics = new HashMap<>();

    public Map<String, Object> getCurrentStatistics() {
        return Collections.unmodifiableMap(currentStatistics);
    }

    public void addMonitor(Monitor monitor) {
        monitors.add(monitor);
    }

    /**
     * Runs 15 seconds after startup and then every five minutes. Monitors are merged in order, so
     * a key from a later monitor replaces the same key from an earlier one.
     */
    @Scheduled(initialDelay = 15_000, fixedRate = 5 * 60_000)
    void gatherStatistics() {
        log.trace("Gathering system statistics for {} monitors", monitors.size());
        Map<String, Object> statistics = new LinkedHashMap<>();
        AtomicReference<RuntimeException> throwableRef = new AtomicReference<>();
        for (Monitor m : monitors) {
            statistics.putAll(m.execute(throwableRef::set));
            // A failure reported through the callback aborts the whole pass before the swap below,
            // leaving the previous snapshot in place.
            if (throwableRef.get() != null) {
                throw throwableRef.get();
            }
        }
        this.currentStatistics = statistics;
    }

}
