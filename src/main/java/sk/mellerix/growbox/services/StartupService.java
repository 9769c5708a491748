/*
 * Handles each received intent on a worker thread by logging and starting the Bluetooth
 * notification service when enabled and not already running.
 */
package sk.mellerix.growbox.services;

import android.app.IntentService;
import android.content.Intent;

import sk.mellerix.growbox.util.IntentUtils;

public class StartupService extends IntentService
{
	public StartupService()
	{
		super( "StartupService" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		IntentUtils.log( "startup" );

		BluetoothNotificationService.startIfEnabled( this );
	}
}
