/*
 * Static getters and setters for the last chosen device and for the notification switch. Every
 * call reopens the same preferences, and each setter writes with a synchronous commit. Passing
 * null to a string setter removes the key, so the matching getter returns null again.
 */
package sk.mellerix.growbox;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values live in the private "growbox.cfg" file.
 */
public class GrowboxPreferences {

	public static String getLastDeviceAddress(Context c) {
		SharedPreferences p = c.getSharedPreferences("growbox.cfg", Context.MODE_PRIVATE);
		return p.getString("last_device_address", null);
	}

	public static String getLastDeviceName(Context c) {
		SharedPreferences p = c.getSharedPreferences("growbox.cfg", Context.MODE_PRIVATE);
		return p.getString("last_device_name", null);
	}

	public static boolean isNotificationsEnabled(Context c) {
		SharedPreferences p = c.getSharedPreferences("growbox.cfg", Context.MODE_PRIVATE);
		// Notifications count as enabled until the user turns them off.
		return p.getBoolean("notif_enabled", true);
	}

	public static void setLastDeviceAddress(Context c, String address) {
		SharedPreferences.Editor e = c.getSharedPreferences("growbox.cfg", Context.MODE_PRIVATE).edit();
		e.putString("last_device_address", address);
		// commit writes the change on the calling thread before it returns.
		e.commit();
	}

	public static void setLastDeviceName(Context c, String name) {
		SharedPreferences.Editor e = c.getSharedPreferences("growbox.cfg", Context.MODE_PRIVATE).edit();
		e.putString("last_device_name", name);
		e.commit();
	}

	public static void setNotificationsEnabled(Context c, boolean enabled) {
		SharedPreferences.Editor e = c.getSharedPreferences("growbox.cfg", Context.MODE_PRIVATE).edit();
		e.putBoolean("notif_enabled", enabled);
		e.commit();
	}
}
