/*
 * Keeps a Bluetooth link to the last known growbox device in a started service and posts a
 * notification when a message starting with "BOX LOW_WATER" arrives while notifications are
 * enabled. A partial wake lock is held from onCreate until onDestroy. onStart launches one
 * background loop per run; the disconnect and connect-error callbacks set needsReconnect, which
 * the loop checks about every 3 seconds before rebuilding the connection. The static running and
 * stopRequested flags are shared by all instances, and requestStop or onDestroy ends the loop,
 * which then clears running and calls stopSelf.
 */
package sk.mellerix.growbox.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import sk.mellerix.growbox.GrowboxPreferences;
import sk.mellerix.growbox.bluetooth.BluetoothConnection;
import sk.mellerix.growbox.bluetooth.BluetoothListener;
import sk.mellerix.growbox.util.IntentUtils;
import sk.mellerix.growbox.util.Notifications;

public class BluetoothNotificationService extends Service implements BluetoothListener
{
	private Thread thread;
	private BluetoothConnection connection;
	/**
	 * Set by the disconnect and connection-error callbacks and read by the loop thread.
	 */
	private boolean needsReconnect = false;

	private static PowerManager.WakeLock wl;
	private static Object lock = new Object();

	/**
	 * Static, so both flags outlive a service instance; running stops a repeated onStart or
	 * startIfEnabled from launching a second loop.
	 */
	static boolean stopRequested = false;
	static boolean running = false;

	/**
	 * Only raises the flag; the loop sees it after its current wait, up to 3 seconds later.
	 */
	public static void requestStop()
	{
		stopRequested = true;
	}

	public static void start( Context context )
	{
		context.startService( new Intent( context, BluetoothNotificationService.class ) );
	}

	public static void startIfEnabled( Context context )
	{
		if ( !running && GrowboxPreferences.isNotificationsEnabled( context ) )
		{
			start( context );
		}
	}

	/**
	 * Disconnects first so a reused connection starts clean, then re-registers this listener and
	 * dials the stored address. Needs connection to be set, which holds because needsReconnect is
	 * only raised by its callbacks.
	 */
	private void setUpConnection()
	{
		connection.disconnect();
		connection.setListener(  this );
		connection.connectToAddress( GrowboxPreferences.getLastDeviceAddress( this ) );
	}

	@Override
	public void onDisconnected( BluetoothDevice device, String error )
	{
		IntentUtils.log( "BT Service Disconnect" );
		needsReconnect = true;
	}

	@Override
	public void onConnected( BluetoothDevice device )
	{
		IntentUtils.log( "BT Service Connected" );
	}

	@Override
	public void onConnectionError( BluetoothDevice device, String error )
	{
		IntentUtils.log( "BT Service Connect Error: " + error );
		needsReconnect = true;
	}

	@Override
	public void onMessageReceived( String message )
	{
		// The prefix match ignores case, so "box low_water 12" also triggers the alert.
		if ( message.toUpperCase().startsWith( "BOX LOW_WATER" ) &&
				GrowboxPreferences.isNotificationsEnabled( this ) )
		{
			Notifications.showDefaultNotification( this );
		}
	}

	@Override
	public void onError( String message )
	{
		IntentUtils.log( "BT Service error: " + message );
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		PowerManager pm = (PowerManager) getSystemService( Context.POWER_SERVICE );
		// The partial wake lock keeps the CPU and the loop running with the screen off until
		// onDestroy releases it.
		wl = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "My Tag" );
		wl.acquire();
	}

	@Override
	public void onDestroy()
	{
		IntentUtils.log( this, "DESTROY BT Service" );
		super.onDestroy();

		// Ends the loop even when the system destroys the service without requestStop.
		stopRequested = true;
		wl.release();

		if ( connection != null )
			connection.destroy();
	}

	@Override
	public void onStart( Intent intent, int startid )
	{
		IntentUtils.log( this, "START BT Service" );
		super.onStart( intent, startid );

		if ( !running )
		{
			stopRequested = false;
			running = true;

			// Keep-alive loop: reconnects after a disconnect or connection error, checking every 3 seconds
			thread = new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					while ( !stopRequested )
					{
						IntentUtils.log( "BT Service ALIVE" );

						if ( needsReconnect )
						{
							// Cleared before reconnecting, so a failure during setup raises it
							// again for the next pass.
							needsReconnect = false;
							setUpConnection();
						}

						try
						{
							// wait needs the monitor held; the timed wait sets the 3-second
							// polling interval.
							synchronized ( lock )
							{
								lock.wait( 3000 );
							}
						}
						catch ( InterruptedException e )
						{
						}
					}

					// Cleared only after the loop exits, so startIfEnabled can launch the service
					// again.
					running = false;
					stopSelf();
				}
			} );
			thread.start();

			// Set up the Bluetooth connection if notifications are enabled, a device is known and no connection exists yet
			if ( GrowboxPreferences.isNotificationsEnabled( this ) &&
					GrowboxPreferences.getLastDeviceAddress( this ) != null && connection == null )
			{
				connection = new BluetoothConnection( this );
				setUpConnection();
			}
		}
	}
}
