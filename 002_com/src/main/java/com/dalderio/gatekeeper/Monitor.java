package com.dalderio.gatekeeper;

import java.util.Map;
import java.util.function.Consumer;

public interface Monitor {
    /**
     * This method should not throw exceptions; problems are passed to onError.
     * @param onError receives the problems detected by the monitor
     * @return the values collected by the monitor
     */
    Map<String, Object> execute(Consumer<RuntimeException> onError);
}
