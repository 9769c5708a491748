/*
 * Ignores the intent it receives, so any broadcast delivered to this receiver starts
 * StartupService.
 */
package sk.mellerix.growbox.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Declared for BOOT_COMPLETED: starts StartupService once the phone has booted.
 */
public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		context.startService( new Intent( context, StartupService.class ) );
	}
}
