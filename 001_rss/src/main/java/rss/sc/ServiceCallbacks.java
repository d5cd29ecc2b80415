/*
 * Hooks a Service polls for liveness and notifies on process exit.
 */
package rss.sc;

public interface ServiceCallbacks
{
	public boolean stillActive();
	public void serviceExited( Service service, int exitStatus );
}
