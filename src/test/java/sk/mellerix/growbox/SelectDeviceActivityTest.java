/*
 * Robolectric tests of SelectDeviceActivity, with one StandInGrowbox built per device before the
 * activity. A tap on a row, or a saved last device, opens SettingsActivity with the address and
 * name as extras. Adapter state broadcasts switch the list off and rebuild it when Bluetooth is
 * back on.
 */
package sk.mellerix.growbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectDeviceActivityTest {

	/**
	 * Field initialisers run before each test body, so both devices exist before the activity
	 * lists them.
	 */
	private final StandInGrowbox first = new StandInGrowbox("00:00:00:00:00:01", "Box A");
	private final StandInGrowbox second = new StandInGrowbox("00:00:00:00:00:02", "Box B");

	private static void assertOpensSettingsFor(Intent intent, StandInGrowbox box) {
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// SettingsActivity receives the device under the extras "device_address" and
		// "device_name".
		assertEquals(box.device.getAddress(), intent.getStringExtra("device_address"));
		assertEquals(box.device.getName(), intent.getStringExtra("device_name"));
	}

	@Test
	public void listsPairedDevicesAndOpensTheTappedOne() {
		SelectDeviceActivity select = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
		ListView list = select.findViewById(R.id.list);
		assertEquals("Box A", list.getAdapter().getItem(0));
		assertEquals("Box B", list.getAdapter().getItem(1));

		// Position 1 is Box B, so the intent must carry the second box's address and name.
		list.performItemClick(null, 1, 1);
		assertOpensSettingsFor(shadowOf(select).getNextStartedActivity(), second);
	}

	@Test
	public void savedDeviceOpensSettingsStraightAway() {
		// With both an address and a name saved, the activity skips the list and goes straight to
		// settings.
		GrowboxPreferences.setLastDeviceAddress(RuntimeEnvironment.getApplication(), "00:00:00:00:00:01");
		GrowboxPreferences.setLastDeviceName(RuntimeEnvironment.getApplication(), "Box A");
		// As on a phone, an activity that finishes in onCreate is not resumed.
		SelectDeviceActivity select = Robolectric.buildActivity(SelectDeviceActivity.class).create().get();
		assertTrue(select.isFinishing());
		assertOpensSettingsFor(shadowOf(select).getNextStartedActivity(), first);
	}

	@Test
	public void bluetoothOffDisablesTheListAndOnRebuildsIt() {
		SelectDeviceActivity select = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
		ListView list = select.findViewById(R.id.list);
		// STATE_OFF disables the list and shows a toast. Idling the looper delivers the broadcast
		// first.
		select.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.isEnabled());
		assertEquals("Turn on bluetooth", ShadowToast.getTextOfLatestToast());

		// Built while Bluetooth is off and never used again; the count of 3 instead of 2 shows
		// that STATE_ON read the paired devices afresh.
		new StandInGrowbox("00:00:00:00:00:03", "Box C");
		select.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isEnabled());
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void notInListOpensPairing() {
		SelectDeviceActivity select = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
		select.findViewById(R.id.not_in_list).performClick();
		assertEquals(PairingActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void upActsAsBack() {
		SelectDeviceActivity select = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
		// android.R.id.home is the Up item, and handling it finishes the activity just as back
		// does.
		shadowOf(select).clickMenuItem(android.R.id.home);
		assertTrue(select.isFinishing());
	}
}
