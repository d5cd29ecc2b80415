/*
 * Holds the process-wide endpoint factory that SessionInit uses to wrap each socket. It starts as
 * the default factory.
 */
package rss.message;

import java.util.Objects;

public enum Configuration
{
    /**
     * An enum with no constants, so it cannot be instantiated and serves as a holder for static
     * state.
     */
    ; // static only

    private static RssEndpointFactory factory = DefaultEndpointFactory.INSTANCE;

    public static void setRssEndpointFactory(RssEndpointFactory factory)
    {
        // Null is rejected with a NullPointerException, so getRssEndpointFactory never returns
        // null.
        Objects.requireNonNull(factory);
        Configuration.factory = factory;
    }

    public static RssEndpointFactory getRssEndpointFactory()
    {
        return factory;
    }
}
