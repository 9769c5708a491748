/*
 * Robolectric tests of PairingActivity, which drives BluetoothConnection's scan and pair. They
 * switch the shadow adapter on, grant or withhold the location permission before the activity is
 * built, and feed its receiver hand-made broadcasts. Results are read from the state text, the
 * list and whether the activity is finishing.
 */
package sk.mellerix.growbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PairingActivityTest {

	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Before
	public void turnBluetoothOn() {
		// Runs before each test, so scan skips its enable request unless a test turns Bluetooth
		// off.
		shadowOf(adapter).setEnabled(true);
	}

	private PairingActivity open(boolean permitted) {
		if (permitted) {
			// The grant must come before setup, because the scan already runs by the time setup
			// returns, as the first assertion of the next test shows.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		return Robolectric.buildActivity(PairingActivity.class).setup().get();
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice d = adapter.getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	/**
	 * Every broadcast carries BOND_BONDING as the previous state, so a BOND_NONE sent here would
	 * count as unpaired. Idling the main looper delivers it to the receiver before the caller
	 * asserts.
	 */
	private static void broadcast(Activity a, String action, BluetoothDevice d, int bondState) {
		a.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String state(Activity a) {
		return ((TextView) a.findViewById(R.id.scan_state)).getText().toString();
	}

	@Test
	public void scansListsFoundDevicesAndPairsTheTappedOne() {
		PairingActivity pairing = open(true);
		View again = pairing.findViewById(R.id.scan_scan_again);
		// With Bluetooth on and the permission granted, open reaches startDiscovery, and the
		// scan-again button stays disabled until discovery finishes.
		assertTrue(adapter.isDiscovering());
		assertEquals("Scanning…", state(pairing));
		assertEquals(View.VISIBLE, pairing.findViewById(R.id.scan_progress).getVisibility());
		assertFalse(again.isEnabled());

		BluetoothDevice second = device("00:00:00:00:00:01", "Box B");
		// Box A at :09 is found before Box B at :01 and stays first in the list, so rows keep
		// arrival order rather than address order.
		broadcast(pairing, BluetoothDevice.ACTION_FOUND, device("00:00:00:00:00:09", "Box A"), 0);
		broadcast(pairing, BluetoothDevice.ACTION_FOUND, second, 0);
		broadcast(pairing, BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);
		ListView list = pairing.findViewById(R.id.scan_list);
		// Rows read "address - name".
		assertEquals("00:00:00:00:00:09 - Box A", list.getAdapter().getItem(0));
		assertEquals("00:00:00:00:00:01 - Box B", list.getAdapter().getItem(1));
		assertEquals("Scan finished", state(pairing));
		assertTrue(again.isEnabled());

		// Makes createBond succeed, so the click posts no error. The screen stays open until the
		// BOND_BONDED broadcast arrives.
		shadowOf(second).setCreatedBond(true);
		list.performItemClick(null, 1, 1);
		assertFalse(pairing.isFinishing());
		broadcast(pairing, BluetoothDevice.ACTION_BOND_STATE_CHANGED, second, BluetoothDevice.BOND_BONDED);
		assertTrue(pairing.isFinishing());
	}

	@Test
	public void alreadyBondedDeviceClosesAtOnce() {
		PairingActivity pairing = open(true);
		BluetoothDevice d = device("00:00:00:00:00:01", "Box");
		// A device that is already bonded closes the screen on the click, without waiting for any
		// bond broadcast.
		shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
		broadcast(pairing, BluetoothDevice.ACTION_FOUND, d, 0);
		((ListView) pairing.findViewById(R.id.scan_list)).performItemClick(null, 0, 0);
		assertTrue(pairing.isFinishing());
	}

	@Test
	public void permissionAndBluetoothAnswersGoOnWithTheScanOrShowTheError() {
		PairingActivity pairing = open(false);
		ShadowActivity.PermissionsRequest asked = shadowOf(pairing).getLastRequestedPermission();
		assertFalse(adapter.isDiscovering());
		// The denial goes through handlePermissionsResult to onError and is shown with an "Error:
		// " prefix.
		pairing.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("Error: Location permission denied", state(pairing));
		// The grant is needed because scan checks the permission again rather than relying on
		// grantResults.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		pairing.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertTrue(adapter.isDiscovering());

		// Stopping discovery and turning Bluetooth off make the new activity take scan's first
		// branch and ask for Bluetooth.
		adapter.cancelDiscovery();
		shadowOf(adapter).setEnabled(false);
		pairing = open(true);
		Intent enable = shadowOf(pairing).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(pairing).receiveResult(enable, Activity.RESULT_CANCELED, null);
		// RESULT_CANCELED gives "Bluetooth is off". The adapter must be on before RESULT_OK,
		// because scan checks isEnabled again.
		assertEquals("Error: Bluetooth is off", state(pairing));
		shadowOf(adapter).setEnabled(true);
		shadowOf(pairing).receiveResult(enable, Activity.RESULT_OK, null);
		assertTrue(adapter.isDiscovering());
	}

	@Test
	public void bondThatFailsShowsTheError() {
		PairingActivity pairing = open(true);
		broadcast(pairing, BluetoothDevice.ACTION_FOUND, device("00:00:00:00:00:01", "Box"), 0);
		((ListView) pairing.findViewById(R.id.scan_list)).performItemClick(null, 0, 0);
		// Without setCreatedBond, createBond returns false here, so pair reports that pairing
		// could not start.
		assertEquals("Error: Pairing could not start", state(pairing));
	}
}
