/*
 * Callbacks through which SleConnectionManager hands server commands to its owner, each returning
 * success.
 */
package rss.starter;

public interface SleConnectionManagerCallbacks {
    boolean connect(String permKey, String serverLocalInterface, byte[] ckValue);

    boolean appCreate(String appName, int siteId, String permKey);

    boolean appDelete(String permKey);

    boolean unregister();
}
