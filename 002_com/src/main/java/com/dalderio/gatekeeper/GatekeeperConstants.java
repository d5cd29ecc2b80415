/*
 * Shared names used across the gatekeeper: the loopback address, the names of its key, marker and
 * properties files, two user names, and the suffixes that mark a component's state.
 */
package com.dalderio.gatekeeper;

/**
 * Fields of an interface are implicitly public, static and final, so the modifiers written here
 * change nothing.
 */
public interface GatekeeperConstants {

    public static final String LOCALHOST_IP = "127.0.0.1";
    public static final String KNOWNHOSTSFILE = ".khf";

    public static final String REGKEYFILE = ".rk";

    public static final String RSS_REGISTER_USER = "rss_register";
    public static final String RSS_VALIDATE_USER = "validate";
    public static final String CONNECTKEYFILE = ".ck";

    public static final String RSSSC_PROPS = "RssSc.properties";

    public static final String PROXY_PROPS = "proxy.properties";
    public static final String PERMKEY_PROPS = "permkey.properties";
    public static final String SERVER_PROPS = "server.properties";

    public static final String CUSTOMER_PROPS = "customer.properties";
    public static final String AUTOREG_PROPS = "auto_install.properties";

    public static final String COMPONENTS_PROPS = "components.properties";

    /**
     * The same literal that FailedComponentService filters on when loading failed component
     * records.
     */
    public static final String FAILED_COMPONENTS_SUFFIX = ".failed";

    public static final String INSTALLED_COMPONENT_SUFFIX = ".installed";

    public static final String PENDING_COMPONENT_SUFFIX = ".pending";

    public static final String SITECODE_FILE = "sitecode";

    public static final String IGNORE_UPGRADES = "ignore_upgrades.properties";

    public static final String VIEW_ONLY_MARKER = "view_only";
}
