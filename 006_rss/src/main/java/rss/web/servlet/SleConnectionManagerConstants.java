package rss.web.servlet;

/**
 * Constants of the SLE connection manager servlet; the connection manager reads none of them.
 */
public interface SleConnectionManagerConstants {
}
