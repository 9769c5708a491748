/*
 * Lets the user pick a paired Bluetooth device and opens SettingsActivity for it, passing the
 * device address and name as extras. When a last device is stored, onCreate skips the list and
 * opens that device at once. Otherwise the list is rebuilt from the paired devices on every
 * resume. A receiver for adapter state changes disables the list when Bluetooth turns off and
 * refreshes it when Bluetooth turns on. receiverRegistered keeps the receiver's registration in
 * onCreate and onResume paired with its removal in onPause and onDestroy.
 */
package sk.mellerix.growbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import sk.mellerix.growbox.bluetooth.BluetoothConnection;

public class SelectDeviceActivity extends BaseActivity {

	private BluetoothConnection connection;
	private ListView deviceList;
	private Button notInListButton;

	/**
	 * Prevents double registration: onCreate registers the receiver, and the onResume that follows
	 * would otherwise register it again.
	 */
	private boolean receiverRegistered = false;

	private void connectTo(final BluetoothDevice d) {
		openSettings(d.getAddress(), d.getName());
	}

	private void openSettings(String address, String name) {
		Bundle b = new Bundle();
		b.putString("device_address", address);
		b.putString("device_name", name);
		openScreen(SettingsActivity.class, b);
	}

	private void refreshDeviceList() {
		List<BluetoothDevice> devices = connection.getPairedDevices();
		List<String> names = new ArrayList<>();
		for (BluetoothDevice d : devices) {
			names.add(d.getName());
		}

		String[] names_array = names.toArray(new String[names.size()]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, names_array);

		deviceList.setAdapter(adapter);
		notInListButton.setEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_device);

		setupActionBar();

		// Calling finish in onCreate makes the platform skip onStart and onResume and go straight
		// to onDestroy. This path therefore never reaches refreshDeviceList with a null
		// connection, and onDestroy checks connection because it stays null here.
		if (GrowboxPreferences.getLastDeviceAddress(this) != null) {
			finish();
			// quick open last selected device, don't refresh device list
			openSettings(GrowboxPreferences.getLastDeviceAddress(this), GrowboxPreferences.getLastDeviceName(this));

		} else {
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(stateReceiver, filter);
			receiverRegistered = true;

			connection = new BluetoothConnection(this);
			connection.start();

			deviceList = findViewById(R.id.list);
			notInListButton = findViewById(R.id.not_in_list);

			deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					finish();
					// The position is looked up in a fresh getPairedDevices call. It relies on
					// that list keeping the same order it had when the adapter was built.
					BluetoothDevice d = connection.getPairedDevices().get(position);
					connectTo(d);
				}
			});
			notInListButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openScreen(PairingActivity.class);
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (connection != null) {
			connection.destroy();
		}
		if (receiverRegistered) {
			unregisterReceiver(stateReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (receiverRegistered) {
			unregisterReceiver(stateReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(stateReceiver, filter);
			receiverRegistered = true;
		}
		// Rebuilds the list on each resume, so a device paired in PairingActivity appears on
		// return.
		refreshDeviceList();
	}

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				return;
			}
			// A missing extra defaults to ERROR. Like the transitional states, it matches no case
			// and is ignored.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			switch (state) {
				case BluetoothAdapter.STATE_OFF:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							deviceList.setEnabled(false);
						}
					});
					// The disabled list blocks picking a device while Bluetooth is off; STATE_ON
					// below refreshes the list and enables it again.
					Toast.makeText(SelectDeviceActivity.this, "Turn on bluetooth", Toast.LENGTH_LONG).show();
					break;

				case BluetoothAdapter.STATE_ON:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshDeviceList();
							deviceList.setEnabled(true);
						}
					});
					break;
			}
		}
	};
}
