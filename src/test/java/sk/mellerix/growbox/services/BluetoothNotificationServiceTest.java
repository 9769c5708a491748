/*
 * Robolectric tests of BluetoothNotificationService, which holds a wake lock while it connects to
 * the saved device and posts a notification when the box reports low water. Its running and
 * stopRequested flags are static and outlive each test, so endTheLoop asks it to stop, waits until
 * running is false, then clears stopRequested. The boot test follows BootReceiver to
 * StartupService, which starts the service only while notifications are on.
 */
package sk.mellerix.growbox.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.mellerix.growbox.StandInGrowbox.idleUntil;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.io.InputStream;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import sk.mellerix.growbox.GrowboxPreferences;
import sk.mellerix.growbox.StandInGrowbox;

@RunWith(RobolectricTestRunner.class)
public class BluetoothNotificationServiceTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private StandInGrowbox box;
	private ServiceController<BluetoothNotificationService> service;

	/**
	 * The service's flags are static: each test leaves them as it found them.
	 */
	@After
	public void endTheLoop() throws Exception {
		BluetoothNotificationService.requestStop();
		// requestStop only asks. Waiting on running makes sure the loop has ended before the next
		// test starts another one.
		idleUntil(() -> !BluetoothNotificationService.running);
		BluetoothNotificationService.stopRequested = false;
	}

	private void start() {
		box = new StandInGrowbox("00:11:22:33:44:55", "Growbox");
		// The saved address matches the box's device, so the service connects to it.
		GrowboxPreferences.setLastDeviceAddress(app, "00:11:22:33:44:55");
		service = Robolectric.buildService(BluetoothNotificationService.class).create().startCommand(0, 1);
	}

	private String nextStartedService() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void connectsToTheSavedDeviceAndNotifiesOnLowWaterOnlyWhenOn() throws Exception {
		start();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		box.sendLowWater();
		idleUntil(() -> shadowOf(manager).size() == 1);

		manager.cancelAll();
		GrowboxPreferences.setNotificationsEnabled(app, false);
		box.sendLowWater();
		// The same per-device socket. Once its input stream has nothing left, the service has read
		// the second message, so a missing notification is not just one that is late.
		InputStream toApp = box.device.createRfcommSocketToServiceRecord(UUID.randomUUID()).getInputStream();
		idleUntil(() -> {
			try {
				return toApp.available() == 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Gives any handling still running time to post, and idles the looper, before asserting
		// that nothing was notified.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void connectsAgainOnItsNextPassAfterADisconnect() throws Exception {
		start();
		// Waits for the link first, so the drop hits a live connection. The later notification
		// shows the service connected again.
		idleUntil(box::isConnected);
		box.drop();
		box.sendLowWater();
		idleUntil(() -> shadowOf(manager).size() == 1);
	}

	@Test
	public void requestStopEndsTheLoopAndReleasesTheWakeLockAndItStartsAgainLater() throws Exception {
		start();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		BluetoothNotificationService.requestStop();
		// The service stops itself once the loop ends. Destroying it then releases the wake lock
		// and leaves running false.
		idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertFalse(lock.isHeld());
		assertFalse(BluetoothNotificationService.running);

		// After a full stop, startIfEnabled starts the service again.
		BluetoothNotificationService.startIfEnabled(app);
		assertEquals(BluetoothNotificationService.class.getName(), nextStartedService());
	}

	@Test
	public void afterBootStartupServiceStartsTheServiceOnlyWhenOn() {
		// BOOT_COMPLETED reaches BootReceiver, which starts StartupService.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(StartupService.class.getName(), nextStartedService());

		StartupService startup = Robolectric.buildService(StartupService.class).create().get();
		// Called directly with a null intent. The second call, made with notifications off, starts
		// nothing.
		startup.onHandleIntent(null);
		assertEquals(BluetoothNotificationService.class.getName(), nextStartedService());
		GrowboxPreferences.setNotificationsEnabled(app, false);
		startup.onHandleIntent(null);
		assertNull(nextStartedService());
	}
}
