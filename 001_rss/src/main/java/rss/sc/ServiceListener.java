/*
 * Operations for site properties, server host changes, component upgrade and key rotation
 * messages, and unregistration, each returning a boolean.
 */
package rss.sc;

import java.util.Properties;

import rss.message.SessionMessage;

public interface ServiceListener {

  public boolean setSiteProperties( Properties props );

  public boolean setServerHost( String serverHost, Properties props );

  public boolean svcUpgradeComponentsMessage( SessionMessage requestMsg );

  public boolean svcRotateConnectKey( SessionMessage requestMsg );

  public boolean svcUnregister();
}
