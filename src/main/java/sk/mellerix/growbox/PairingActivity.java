/*
 * Scans for nearby Bluetooth devices, lists each one found, and pairs with the one the user taps.
 * The screen closes once pairing succeeds or when the device is already bonded.
 * BluetoothConnection reports back through the PairingListener callbacks, which update views
 * through runOnUiThread. Activity and permission results are passed back to the connection. The
 * devices list and the adapter rows are filled in the same order, so a tapped row's position
 * indexes the matching device.
 */
package sk.mellerix.growbox;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sk.mellerix.growbox.bluetooth.BluetoothConnection;
import sk.mellerix.growbox.bluetooth.PairingListener;

public class PairingActivity extends BaseActivity implements AdapterView.OnItemClickListener, PairingListener {

	private BluetoothConnection connection;
	private ListView deviceList;
	private TextView stateText;
	private ProgressBar progressBar;
	private Button scanButton;
	private ArrayAdapter<String> deviceAdapter;
	/**
	 * Kept in step with deviceAdapter: row i shows devices.get(i).
	 */
	private List<BluetoothDevice> devices;

	private void showState(final String s) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stateText.setText(s);
			}
		});
	}

	private void setProgressVisible(final int visibility) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(visibility);
			}
		});
	}

	/**
	 * Runs on the UI thread, from onCreate or the button, so it touches views directly. The scan
	 * button stays disabled until onScanFinished.
	 */
	private void startScan() {
		devices = new ArrayList<>();
		deviceAdapter.clear();
		scanButton.setEnabled(false);

		connection.scan();

		progressBar.setVisibility(View.VISIBLE);
		stateText.setText(R.string.scanning);
	}

	@Override
	public void onDeviceFound(final BluetoothDevice device) {
		// The device is added to the list at once but shown only when the posted runnable runs.
		// Posts run in order, so positions still line up.
		devices.add(device);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				deviceAdapter.add(device.getAddress() + " - " + device.getName());
			}
		});
	}

	@Override
	public void onError(String error) {
		hideProgress();
		setProgressVisible(View.INVISIBLE);
		showState("Error: " + error);
	}

	@Override
	public void onPaired(BluetoothDevice device) {
		setProgressVisible(View.INVISIBLE);
		showState("Paired!");
		// finish leads to BaseActivity.onDestroy, which dismisses the pairing dialog.
		finish();
	}

	@Override
	public void onUnpaired(BluetoothDevice device) {
		// Hides the dialog opened in onItemClick, as onError also does, leaving the list usable.
		hideProgress();
		setProgressVisible(View.INVISIBLE);
		showState("Unpaired!");
	}

	@Override
	public void onScanFinished() {
		setProgressVisible(View.INVISIBLE);
		showState(getString(R.string.scan_finished));

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				scanButton.setEnabled(true);
				deviceList.setEnabled(true);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes every result on to the connection, since no request code is checked here.
		connection.handleActivityResult(requestCode, resultCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pairing);

		setupActionBar();

		deviceList = findViewById(R.id.scan_list);
		stateText = findViewById(R.id.scan_state);
		progressBar = findViewById(R.id.scan_progress);
		scanButton = findViewById(R.id.scan_scan_again);

		deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(this);

		connection = new BluetoothConnection(this);
		connection.setListener(this);
		startScan();

		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScan();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		connection.destroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setProgressVisible(View.VISIBLE);
		showState(getString(R.string.pairing));
		showProgress(getString(R.string.pairing_growbox), true, null);
		BluetoothDevice device = devices.get(position);
		// A device that is already bonded needs no pairing, so the screen closes at once.
		// Otherwise the result arrives in onPaired, onUnpaired or onError.
		if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
			// already bonded
			finish();

		} else {
			connection.pair(device);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		connection.handlePermissionsResult(requestCode, permissions, grantResults);
	}
}
