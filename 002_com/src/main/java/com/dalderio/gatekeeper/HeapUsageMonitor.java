/*
 * Reports the JVM's current used and maximum heap sizes in bytes from the platform memory bean; it
 * never detects a problem, so onError is not called. The maximum is -1 when the JVM defines no
 * limit.
 */
package com.dalderio.gatekeeper;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class HeapUsageMonitor implements Monitor {
    static final String MAX_HEAP_KEY = "site.maxHeapSizeBytes";
    static final String USED_HEAP_KEY = "site.usedHeapSizeBytes";

    @Override
    public Map<String, Object> execute(Consumer<RuntimeException> onError) {
        MemoryUsage usage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();

        Map<String, Object> response = new HashMap<>();
        response.put(MAX_HEAP_KEY, usage.getMax());
        response.put(USED_HEAP_KEY, usage.getUsed());

        return response;
    }
}
