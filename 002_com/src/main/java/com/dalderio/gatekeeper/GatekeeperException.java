/*
 * Unchecked exception that carries a message together with a list of arguments belonging to it.
 */
package com.dalderio.gatekeeper;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class GatekeeperException extends RuntimeException {
    private final List<Object> args;

    public GatekeeperException(String msg) {
        this(msg, Collections.emptyList());
    }

    public GatekeeperException(String msg, List<Object> args) {
        super(msg);
        // A null list is replaced with an empty one, so getArgs never returns null.
        this.args = Optional.ofNullable(args).orElse(Collections.emptyList());
    }

    public GatekeeperException(String msg, int arg1) {
        this(msg, Collections.singletonList(arg1));
    }

    public GatekeeperException(String msg, String arg1) {
        this(msg, Collections.singletonList(arg1));
    }

    public List<Object> getArgs() {
        return args;
    }
}
