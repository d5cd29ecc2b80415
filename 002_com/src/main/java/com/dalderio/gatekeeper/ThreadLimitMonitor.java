package com.dalderio.gatekeeper;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class ThreadLimitMonitor implements Monitor {
    static final String THREAD_COUNT_KEY = "site.threadCount";
    static final String THREAD_LIMIT_KEY = "site.threadLimit";

    private final int threadLimit;

    public ThreadLimitMonitor(int threadLimit) {
        this.threadLimit = threadLimit;
    }

    @Override
    public Map<String, Object> execute(Consumer<RuntimeException> onError) {
        int threadCount = ManagementFactory.getThreadMXBean().getThreadCount();
        if (threadCount >= threadLimit) {
            onError.accept(new IllegalStateException("Thread count " + threadCount + " has reached the limit of " + threadLimit));
        }

        Map<String, Object> response = new HashMap<>();
        response.put(THREAD_COUNT_KEY, threadCount);
        response.put(THREAD_LIMIT_KEY, threadLimit);
        return response;
    }
}
