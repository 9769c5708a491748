/*
 * Builds and posts a notification that opens MainActivity on tap, with the low-water alert as its
 * default use.
 */
package sk.mellerix.growbox.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import sk.mellerix.growbox.MainActivity;
import sk.mellerix.growbox.R;

public class Notifications
{
	public static void showDefaultNotification( Context context )
	{
		// The fixed id 1000 makes repeated alerts replace one notification instead of stacking.
		showNotification( context, context.getString( R.string.notification_title ),
				context.getString( R.string.notification_message ), 1000 );
	}

	public static void showNotification( Context context, String title, String message, int notificationId )
	{
		// Open MainActivity when the user taps the notification

		PendingIntent contentIntent = PendingIntent.getActivity( context, 0,
				new Intent( context, MainActivity.class ), PendingIntent.FLAG_UPDATE_CURRENT );

		// Posted on the "miscellaneous" channel; BigTextStyle shows the full message when
		// expanded, and auto-cancel removes it once tapped.
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder( context, "miscellaneous" )
						.setSmallIcon( R.drawable.ic_notification )
						.setContentTitle( title )
						.setContentText( message )
						.setDefaults( NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS )
						.setAutoCancel( true )
						.setStyle( new NotificationCompat.BigTextStyle()
								.bigText( message )
								.setBigContentTitle( title ) )
						.setContentIntent( contentIntent );


		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

		// A missing notification manager means nothing is shown, without an error.
		if ( notificationManager != null )
			notificationManager.notify( notificationId, builder.build() );
	}
}
