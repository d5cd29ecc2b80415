/*
 * Keeps a shared registry of external processes, identified by name and start command, and counts
 * the callbacks using each one. start launches the process for the first callback only, and stop
 * removes one callback and kills the process once none remain. A ServiceThread waits on the
 * process while a keep-alive thread polls every minute and stops callbacks that report themselves
 * inactive. When the process ends without a stop command, or with a nonzero exit, the service
 * leaves the registry and its remaining callbacks receive serviceExited with the exit status.
 */
package rss.sc;

import com.dalderio.util.RssUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Service
{
	private static final Logger LOG = LoggerFactory.getLogger( Service.class );
	/**
	 * A synchronized set, plus explicit locks so that defineService's find-then-add is atomic.
	 */
	private static final Set<Service> serviceList = Collections.synchronizedSet( new HashSet<>() );

	private String name;
	private String cmdStart = null;
	private String cmdStop = null;
	private String svcWorkDir =  null;
	private ServiceThread svcThread = null;
	private final Set<ServiceCallbacks> callbacks = new HashSet<>();

	/**
	 * Returns the existing entry when name and start command match; its stop command and work
	 * directory are kept and the new values are ignored.
	 */
	public static Service defineService( String name, String cmdStart, String cmdStop, String svcWorkDir )
	{
		synchronized( serviceList )
		{
			Service service = findService( name, cmdStart );
			if( service == null )
			{
				service = new Service();
				service.name = name;
				service.cmdStart = cmdStart;
				service.cmdStop = cmdStop;
				service.svcWorkDir = svcWorkDir;
				serviceList.add( service );
			}
			return service;
		}
	}

	public static Service findService( String name, String cmdStart )
	{
		synchronized( serviceList )
		{
			for( Service service: serviceList )
			{
				if( service.name.equals( name )  &&  service.cmdStart.equals( cmdStart ) )
					return service;
			}
			return null;
		}
	}

	// Start the service with a Start command.
	// Must be called after defineService.
	//
	public void start( ServiceCallbacks serviceCallbacks)
		throws IOException
	{
		synchronized( callbacks )
		{
			// Only the first callback launches the process; a callback already registered is not
			// added twice, so one stop removes it.
			if( callbacks.size() == 0 )
			{
				// Launch the Start command
				//
				svcThread = new ServiceThread( RssUtil.launchProcessWithArgs( cmdStart , svcWorkDir ) );
				new Thread( svcThread, "Service Thread" ).start();
			}
			callbacks.add( serviceCallbacks );
		}
	}

	// Stop the service.
	// Removes the callback; the service is only killed once no callbacks remain.
	//
	public boolean stop( ServiceCallbacks serviceCallbacks )
	{
		return stop( serviceCallbacks, null );
	}

	public boolean stop( ServiceCallbacks serviceCallbacks, String altCmdStop )
	{
		synchronized( callbacks )
		{
			// Returns false for an unregistered callback, and true without killing while other
			// callbacks remain.
			if( ! callbacks.remove( serviceCallbacks ) )
				return false;
			if( callbacks.size() > 0 )
				return true;
		}
		// A null thread means the start command was never launched.
		if( svcThread == null )
			return false;
		// The alternate command replaces cmdStop for every later kill of this service.
		if( altCmdStop != null )
			cmdStop = altCmdStop;
		svcThread.kill();
		return true;
	}

	public boolean isStarted()
	{
		synchronized( callbacks )
		{
			return callbacks.size() > 0;
		}
	}

	public String getName()
	{
		return name;
	}

	private class ServiceThread implements Runnable
	{
		private final Process process;
		private volatile boolean runFlag = true;
		/**
		 * Stays -1 unless waitFor returns normally.
		 */
		private int exitStatus = -1;
		private Thread keepAlive = null;

		private ServiceThread( Process process )
		{
			this.process = process;
		}

		@Override
		public void run()
		{
			keepAlive = new Thread( this::doKeepAlive );
			keepAlive.start();

			// Wait for the Start process.
			// When the process completes, runFlag is set false and we then exit the Service Thread.
			//
			try {
				process.waitFor();
				exitStatus = process.exitValue();
			} catch( InterruptedException ie ) {  // interrupted by caller killing service thread
				kill();
			} catch( Throwable t ) {
			}
			// Stops the keep-alive loop and tells kill that the start process has ended.
			runFlag = false;
			RssUtil.sleep( 1000 );
			// With a stop command and a zero exit, the entry stays registered; a later kill
			// removes it.
			if( cmdStop == null || exitStatus != 0 )
				remove();
		}

		private void doKeepAlive()
		{
			while( runFlag )
			{
				// Checks callbacks once every 60 s; a callback that is no longer active is
				// stopped, which kills the service when it was the last one.
				RssUtil.sleep( 60000 );
				ServiceCallbacks[] cbarray;
				synchronized( callbacks ) {
					cbarray = callbacks.toArray( new ServiceCallbacks[0] );
				}

				for( int i = 0 ; i < cbarray.length && runFlag ; i++ )
				{
					try {
						ServiceCallbacks scb = cbarray[i];
						if( ! scb.stillActive() )
						{
							stop( scb );
						}
					} catch( Throwable t ) {
					}
				}
			}
		}

		private void kill()
		{
			// With no stop command the start process is destroyed directly, and only while it
			// still runs.
			if( cmdStop == null )
			{
				if( runFlag )
					process.destroy();
			}
			else
			{
				boolean wasRunning = runFlag;

				// Launch the Stop command
				//
				try {

					Process p =  RssUtil.launchProcessWithArgs (cmdStop, svcWorkDir );

					// wait at most 6 sec (500*6) for the Stop command to finish
					if( ! RssUtil.isMac() )
					{
						// Polls up to 6 times, 500 ms apart, since exitValue throws until the
						// process ends; on macOS there is no wait before destroy.
						for( int i = 0 ;  i < 6 ;  i++ )
						{
							RssUtil.sleep( 500 );
							try {
								p.exitValue();
								break;
							} catch( IllegalThreadStateException itse ) {
								continue;
							}
						}
					}
					p.destroy();

				} catch( IOException ioe ) {
					LOG.error("Stop-Service Launch Failed: {}", cmdStop, ioe );
				}

				// runFlag is rechecked after the stop command because the start process may have
				// ended meanwhile.
				if( runFlag )  // i.e. the Start process is still running
					process.destroy();

				else if( ! wasRunning )  // i.e. the Start process finished before stop() was called
					remove();
			}
		}

		private void remove()
		{
			boolean removed;
			synchronized( serviceList ) {
				removed = serviceList.remove( Service.this );
			}

			// Only the call that actually removed the entry interrupts the keep-alive thread and
			// notifies callbacks.
			if( removed && keepAlive != null )
				keepAlive.interrupt();

			ServiceCallbacks[] cbarray;
			synchronized( callbacks )
			{
				cbarray = callbacks.toArray( new ServiceCallbacks[0] );
				// Callbacks are copied and cleared under the lock, then notified outside it.
				callbacks.clear();
			}

			for( int i = 0 ; i < cbarray.length && removed ; i++ )
			{
				try {
					cbarray[i].serviceExited( Service.this, exitStatus );
				} catch( Throwable t ) {
				}
			}
		}
	}
}
