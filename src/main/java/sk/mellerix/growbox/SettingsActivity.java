/*
 * Device screen built on BaseConnectionActivity. Once connected, it stores the device as the last
 * one, asks the box for its time, and shows the phone and box clocks side by side. A reply
 * starting with "BOX TIME" sets a phone-to-box offset, and a background ticker uses it to redraw
 * both clocks every 200 ms. "BOX LOW_WATER" raises a toast and, when notifications are enabled, a
 * notification.
 */
package sk.mellerix.growbox;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sk.mellerix.growbox.services.BluetoothNotificationService;
import sk.mellerix.growbox.util.IntentUtils;
import sk.mellerix.growbox.util.Notifications;

public class SettingsActivity extends BaseConnectionActivity {

	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
	/**
	 * Locale.ENGLISH fixes the month abbreviation and the digits whatever the phone's language.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);

	private ToggleButton notificationToggle;
	private TextView phoneTimeView;
	private TextView growboxTimeView;

	/**
	 * Null until the first parsed BOX TIME reply. It keeps its last value when a reply fails to
	 * parse.
	 */
	private Long timeOffset = null; // milisekundy
	private boolean adjustPending = false;
	private Thread clockTicker;

	private void startClockTicker() {
		clockTicker = new Thread() {
			@Override
			public void run() {
				try {
					while (!isInterrupted()) {
						Thread.sleep(200);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshClock();
							}
						});
					}
				} catch (InterruptedException e) {
				}
			}
		};
		clockTicker.start();
	}

	private void refreshClock() {
		Date phoneTime = new Date();
		phoneTimeView.setText(timeFormat.format(phoneTime));

		if (timeOffset != null) {
			// For example, if a reply parsed as 11:59:40, five seconds later the phone time minus
			// the offset formats as 11:59:45.
			phoneTime.setTime(phoneTime.getTime() - timeOffset);
			growboxTimeView.setText(timeFormat.format(phoneTime));
		}
	}

	@Override
	protected void onDeviceConnected(BluetoothDevice device) {
		IntentUtils.showToast(this, getString(R.string.connected_to) + device.getName());

		GrowboxPreferences.setLastDeviceAddress(this, device.getAddress());
		GrowboxPreferences.setLastDeviceName(this, device.getName());

		sendMessage("BOX GET_TIME");
	}

	@Override
	protected void handleMessage(String message) {
		appendLog(message);
		// Only the prefix test ignores case. The time is cut from the original message, so "box
		// time 08:15:00" yields "08:15:00".
		String msg = message.toUpperCase();
		if (msg.startsWith("BOX TIME ")) {
			Date growboxTime = parseBoxTime(message.substring("BOX TIME ".length()));
			if (growboxTime != null) {
				timeOffset = System.currentTimeMillis() - growboxTime.getTime();
			}

			// Cleared on the next BOX TIME reply, even when its time fails to parse.
			if (adjustPending) {
				IntentUtils.showToast(this, getString(R.string.time_adjusted));
				adjustPending = false;
			}

		} else if (msg.startsWith("BOX LOW_WATER")) {
			IntentUtils.showToast(this, getString(R.string.low_water_signal));

			if (GrowboxPreferences.isNotificationsEnabled(this)) {
				Notifications.showDefaultNotification(this);
			}
		}
	}

	/**
	 * Returns null for text that does not match HH:mm:ss. Only the time of day is read, so the
	 * result carries no date from the box.
	 */
	Date parseBoxTime(String str) {
		Date d = null;
		try {
			d = timeFormat.parse(str);
		} catch (ParseException e) {
		}
		return d;
	}

	public void onAdjustTime(View v) {
		Date now = new Date();
		sendMessage("BOX SET_TIME " + dateFormat.format(now) + " " + timeFormat.format(now));
		adjustPending = true;
	}

	public void onBlinkLed(View v) {
		sendMessage("BOX BLINK");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActionBar();

		phoneTimeView = findViewById(R.id.phone_time);
		growboxTimeView = findViewById(R.id.growbox_time);
		notificationToggle = findViewById(R.id.notification_toggle);

		startClockTicker();

		notificationToggle.setChecked(GrowboxPreferences.isNotificationsEnabled(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The interrupt breaks the ticker's sleep and ends its loop, which stops redraws after the
		// screen is gone.
		clockTicker.interrupt();
		// Starts again, if notifications are enabled, the notification service that
		// BaseConnectionActivity.onCreate asked to stop.
		BluetoothNotificationService.startIfEnabled(this);
	}

	public void onNotificationToggle(View v) {
		boolean notificationsEnabled = notificationToggle.isChecked();
		GrowboxPreferences.setNotificationsEnabled(this, notificationsEnabled);

		if (!notificationsEnabled) {
			// Enabling only saves the setting; the service starts later, from onDestroy or
			// MainActivity.onResume.
			BluetoothNotificationService.requestStop();
		}
	}

	public void onSelectDevice(View v) {
		returnToDeviceList();
	}
}
