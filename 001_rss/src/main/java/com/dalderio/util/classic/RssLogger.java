package com.dalderio.util.classic;

/**
 * The legacy name of {@link com.dalderio.util.RssLogger}.
 */
public class RssLogger extends com.dalderio.util.RssLogger {
}
