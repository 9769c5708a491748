/*
 * Robolectric tests of SettingsActivity against a StandInGrowbox at ADDRESS. open builds the
 * screen with the address and name extras, and connect also waits for the box's "BOX TIME " reply
 * in the log. The connection works on background threads, so idleUntil keeps running the main
 * looper until a condition holds. The tests cover both clocks, adjusting the time, the LED blink,
 * low-water toasts and notifications, the notification toggle, the progress dialog, reconnecting
 * after a drop or a refused connect, and the bytes the debug console writes.
 */
package sk.mellerix.growbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.mellerix.growbox.StandInGrowbox.idleUntil;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sk.mellerix.growbox.services.BluetoothNotificationService;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private final Context app = RuntimeEnvironment.getApplication();
	private StandInGrowbox box;
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity settings;

	@After
	public void leaveTheServiceFlagAsFound() {
		// Resets through reflection the static flag that the toggle test sets, so that every test
		// starts with it false.
		ReflectionHelpers.setStaticField(BluetoothNotificationService.class, "stopRequested", false);
	}

	private void open() {
		Intent intent = new Intent(app, SettingsActivity.class).putExtra("device_address", ADDRESS).putExtra("device_name", "Growbox");
		controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		settings = controller.get();
	}

	/**
	 * Opens the screen for the stand-in growbox and waits for its answer to BOX GET_TIME.
	 */
	private void connect() throws Exception {
		box = new StandInGrowbox(ADDRESS, "Growbox");
		open();
		awaitLog("BOX TIME ");
	}

	private String text(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	private void awaitLog(String line) throws Exception {
		idleUntil(() -> text(R.id.text).contains(line));
	}

	private static ProgressDialog progress() {
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The box clock shown is ahead of the phone clock shown by offset, give or take the whole
	 * seconds that the box's replies and the two displays drop.
	 */
	private void assertBoxAhead(long offset) throws Exception {
		// HH:mm:ss drops the date, so each parse gives milliseconds within one day.
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
		long day = 24 * 3600 * 1000;
		idleUntil(() -> text(R.id.growbox_time).length() > 0);
		// Clocks read modulo a day: one second behind is -1000, not 23:59:59 ahead.
		long shown = time.parse(text(R.id.growbox_time)).getTime() - time.parse(text(R.id.phone_time)).getTime();
		// Maps the difference into [-12 h, 12 h) before comparing. Example: offset 0, box shows
		// 00:00:00 and phone shows 23:59:59, so shown = -86,399,000. Adding 43,200,000 gives
		// -43,199,000, whose floorMod by 86,400,000 is 43,201,000, and subtracting 43,200,000
		// leaves 1000, inside the 3000 tolerance.
		assertEquals(0, Math.floorMod(shown - offset + day / 2, day) - day / 2, 3000);
	}

	@Test
	public void connectsSavesTheDeviceAndAsksForTheTime() throws Exception {
		box = new StandInGrowbox(ADDRESS, "Growbox");
		open();
		// Until the reply arrives the dialog says it is connecting. Once connected it is hidden, a
		// toast appears and the device is saved as the last one.
		assertEquals("Connecting to Growbox...", shadowOf(progress()).getMessage());
		awaitLog("BOX TIME ");
		assertTrue(text(R.id.text).contains("Connected to Growbox – " + ADDRESS));
		assertEquals("Connected to Growbox", ShadowToast.getTextOfLatestToast());
		assertFalse(progress().isShowing());
		assertEquals(ADDRESS, GrowboxPreferences.getLastDeviceAddress(app));
		assertEquals("Growbox", GrowboxPreferences.getLastDeviceName(app));
	}

	@Test
	public void clocksRunAndABoxTimeThatDoesNotParseKeepsTheBoxClock() throws Exception {
		connect();
		assertBoxAhead(box.offset);
		String shown = text(R.id.growbox_time);
		// Waits until the box clock text changes, which shows the box clock keeps running between
		// replies.
		idleUntil(() -> !text(R.id.growbox_time).equals(shown));

		// A reply whose time does not parse must leave the shown box clock at the same offset as
		// before.
		box.send("BOX TIME soon");
		awaitLog("BOX TIME soon");
		assertBoxAhead(box.offset);
	}

	@Test
	public void closingTheScreenStopsItsClockTicker() throws Exception {
		// Snapshot of the threads alive before open, so the ticker is the one new thread whose
		// class is nested in SettingsActivity; after destroy it must end within one second.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		open();
		Thread ticker = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getClass().getEnclosingClass() == SettingsActivity.class)
				.findFirst().get();
		controller.destroy();
		ticker.join(1000);
		assertFalse(ticker.isAlive());
	}

	@Test
	public void adjustTimeSetsTheBoxClockAndConfirmsOnTheNextReply() throws Exception {
		connect();
		settings.onAdjustTime(null);
		idleUntil(() -> "Growbox time adjusted".equals(ShadowToast.getTextOfLatestToast()));
		// After the adjustment the box offset lies within 2 s of zero, and the screen then shows
		// the box clock level with the phone.
		assertEquals(0, box.offset, 2000);
		assertBoxAhead(0);
	}

	@Test
	public void blinkLed() throws Exception {
		connect();
		settings.onBlinkLed(null);
		idleUntil(() -> box.blinks == 1);
	}

	@Test
	public void lowWaterShowsToastAndNotifiesOnlyWhenOn() throws Exception {
		connect();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first low-water message gives both the toast and a notification that opens
		// MainActivity.
		box.sendLowWater();
		idleUntil(() -> "Low water in the growbox!".equals(ShadowToast.getTextOfLatestToast()));
		Notification n = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Growbox: low water", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The water in your growbox is running low.", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		manager.cancelAll();
		ShadowToast.reset();
		GrowboxPreferences.setNotificationsEnabled(app, false);
		box.sendLowWater();
		// With notifications off, the low-water toast still appears (count 1 after the reset) but
		// nothing is posted to the manager.
		idleUntil(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void notificationToggleSavesTheSettingAndOffStopsTheService() {
		open();
		// Clearing the flag first means the assertion below sees the value set by the toggle, not
		// one left from before.
		leaveTheServiceFlagAsFound();
		settings.findViewById(R.id.notification_toggle).performClick();
		assertFalse(GrowboxPreferences.isNotificationsEnabled(app));
		assertTrue(ReflectionHelpers.<Boolean>getStaticField(BluetoothNotificationService.class, "stopRequested"));
	}

	@Test
	public void progressButtonClearsTheSavedDeviceAndOpensTheList() throws Exception {
		connect();
		// The positive button clears the saved address, finishes the screen and opens the device
		// list.
		progress().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(GrowboxPreferences.getLastDeviceAddress(app));
		assertTrue(settings.isFinishing());
		assertEquals(SelectDeviceActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancellingTheProgressClosesTheScreen() {
		open();
		progress().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void lostConnectionConnectsAgain() throws Exception {
		connect();
		box.drop();
		awaitLog("Disconnected!");
		assertEquals("Disconnected, reconnecting…", shadowOf(progress()).getMessage());
		// Splitting on "Connected to" gives 3 parts when the phrase occurs twice, once for the
		// first connection and once for the reconnect.
		idleUntil(() -> text(R.id.text).split("Connected to").length == 3);
	}

	@Test
	public void failedConnectIsRetriedAfterThreeSeconds() throws Exception {
		box = new StandInGrowbox(ADDRESS, "Growbox");
		// Robolectric hands out one socket for every device: this one refuses to connect.
		BluetoothSocket socket = box.device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		shadowOf(socket).setConnectException(new IOException("refused"));
		socket.close();
		open();
		// The refused connect logs its error text and schedules a retry.
		awaitLog("Trying again in 3 sec.");
		assertTrue(text(R.id.text).contains("Error: refused"));

		box.drop();
		// Advances 2.9 s, sleeps to let background work land, then idles: still not connected, so
		// the retry is not yet due. Another 100 ms brings the total to 3.0 s, and the retry
		// connects.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(text(R.id.text).contains("Connected to"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		awaitLog("Connected to Growbox");
	}

	@Test
	public void debugConsoleSendsTheTypedTextAndLogsIt() throws Exception {
		open();
		// The same per-device socket that the activity connects through, so its output sink
		// collects every byte the activity writes.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
		View send = settings.findViewById(R.id.send);
		// The send button is enabled only once the connection is up. The debug layout stays
		// hidden, yet the button still works.
		idleUntil(send::isEnabled);
		assertEquals(View.GONE, settings.findViewById(R.id.debug_layout).getVisibility());

		((EditText) settings.findViewById(R.id.message)).setText("BOX BLINK");
		send.performClick();
		awaitLog("You: BOX BLINK");
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		byte[] bytes = new byte[sent.available()];
		sent.read(bytes);
		// The sink holds the time request written on connect, with its newline, followed by the
		// typed text exactly as entered.
		assertEquals("BOX GET_TIME\nBOX BLINK", new String(bytes));
	}
}
