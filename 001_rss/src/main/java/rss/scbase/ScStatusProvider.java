/*
 * Single-method contract for any object that reports its current ScStatus.
 */
package rss.scbase;

public interface ScStatusProvider {
    public ScStatus getScStatus();
}
