/*
 * Static helpers that fire the app's outgoing intents: a page link, a mail draft and the store
 * page of this package. They also show a short toast and write debug lines, all under one log tag.
 */
package sk.mellerix.growbox.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class IntentUtils
{
	private static final String TAG = "Growbox";

	/**
	 * Opens the page in the Facebook app. Returns false when nothing on the phone can open it.
	 */
	public static boolean openFacebookPage( Context context, String pageId )
	{
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "fb://page/" + pageId ) );
		// resolveActivity is null when no installed app handles the fb scheme. The caller can then
		// fall back, as the contact test does with the email.
		if ( intent.resolveActivity( context.getPackageManager() ) == null )
			return false;

		context.startActivity( intent );
		return true;
	}

	/**
	 * Opens the mail composer; a null body leaves the text empty.
	 */
	public static void sendEmail( Context context, String to, String subject, String body )
	{
		// With SENDTO and a mailto URI, only mail apps take the intent, and the recipient travels
		// in the URI, not in an extra.
		Intent intent = new Intent( Intent.ACTION_SENDTO, Uri.parse( "mailto:" + to ) );
		intent.putExtra( Intent.EXTRA_SUBJECT, subject );
		if ( body != null )
			intent.putExtra( Intent.EXTRA_TEXT, body );

		context.startActivity( intent );
	}

	public static void openPlayStore( Context context )
	{
		// The id is the running package's own name, so the link always points at this app's store
		// listing.
		context.startActivity( new Intent( Intent.ACTION_VIEW,
				Uri.parse( "market://details?id=" + context.getPackageName() ) ) );
	}

	public static void showToast( Context context, String text )
	{
		Toast.makeText( context, text, Toast.LENGTH_SHORT ).show();
	}

	public static void log( String message )
	{
		Log.d( TAG, message );
	}

	/**
	 * The line names the component that logs.
	 */
	public static void log( Context context, String message )
	{
		// Prefixes the simple class name of the context, e.g. "SettingsActivity: message", then
		// logs under the shared tag.
		log( context.getClass().getSimpleName() + ": " + message );
	}
}
