package com.melritia.nes.springframework.boot.loader;

import java.util.Optional;
import java.util.logging.Logger;

/**
 * Selects the NES for Spring Boot compatibility mode. The environment variable
 * `NES_SPRING_BOOT_COMPAT_MODE` chooses the mode; it defaults to LEGACY.
 */
public final class NesCompatibilityMode {

    public static String ENV_VAR = "NES_SPRING_BOOT_COMPAT_MODE";
    private static Logger log = Logger.getLogger(NesCompatibilityMode.class.getName());
    /**
     * Assigned once by the static block below; it is never null afterwards.
     */
    public static Type MODE;

    static {
        try {

            // determine the type of compatibility mode 
            Optional<String> mode = Optional.ofNullable(System.getenv(ENV_VAR));
            // valueOf needs the exact constant name, such as MODERN. An unset variable gives
            // LEGACY, and any other spelling, lowercase included, throws and falls back to LEGACY.
            MODE = Type.valueOf(mode.orElse(Type.LEGACY.toString()));
        } catch (Throwable t) {

            // if we have any issue at all, default to the original configuration 
            // and then communicate information about the expected configuration 
            // and result
            MODE = Type.LEGACY;
            log.info("NES for Spring's Compatibility Mode failed to bootstrap. Defaulting to "+MODE);
            log.warning("Failed to bootstrap NES for Spring's compatibility mode:" + ENV_VAR + t);
        }
    }

    public enum Type {
        LEGACY, MODERN
    };
}
