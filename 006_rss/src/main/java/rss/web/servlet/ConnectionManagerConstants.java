package rss.web.servlet;

/**
 * Constants of the connection manager servlet; the connection managers read none of them.
 */
public interface ConnectionManagerConstants {
}
