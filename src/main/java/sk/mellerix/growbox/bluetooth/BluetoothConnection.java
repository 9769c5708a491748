/*
 * Runs one RFCOMM link on a background thread per connect call: talk opens the socket, reports
 * onConnected, then posts each received line as onMessageReceived until the stream ends or fails.
 * The volatile socket field is the state everything shares. send writes through whichever socket
 * is current. release clears the field under the object's lock, so only a thread whose socket is
 * still current reports an error or a disconnect, and a disconnect() made on purpose stays silent.
 * Scanning and pairing go through scan and the two handle*Result methods that call scan again,
 * with one receiver registered on first need and unregistered in destroy.
 */
package sk.mellerix.growbox.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * An RFCOMM connection to one device that talks in lines, plus the paired list, scanning and
 * pairing. Every listener callback is delivered on the main thread.
 */
public class BluetoothConnection {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * handleActivityResult and handlePermissionsResult act only on these codes and ignore any
	 * other request code.
	 */
	private static final int REQUEST_ENABLE = 101;
	private static final int REQUEST_LOCATION = 102;

	private final Context context;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Every BluetoothListener callback is posted here from the talk thread, and destroy drops the
	 * ones still pending.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private BluetoothListener listener;
	private PairingListener pairingListener;

	/**
	 * The socket of the current connection, or null. A thread whose socket is no longer this one
	 * was closed on purpose and reports nothing.
	 */
	private volatile BluetoothSocket socket;
	/**
	 * Stops register from registering the receiver twice, and stops destroy from unregistering a
	 * receiver that was never registered.
	 */
	private boolean receiverRegistered = false;

	public BluetoothConnection(Context context) {
		this.context = context;
	}

	public void setListener(BluetoothListener listener) {
		this.listener = listener;
	}

	/**
	 * Overloaded on the argument type: a PairingListener goes to the field that scan, pair and the
	 * receiver report to.
	 */
	public void setListener(PairingListener listener) {
		this.pairingListener = listener;
	}

	/**
	 * Resets the connection, so that connecting again starts clean.
	 */
	public void start() {
		disconnect();
	}

	public void connectToAddress(String address) {
		connect(adapter.getRemoteDevice(address));
	}

	public void connect(final BluetoothDevice device) {
		// Each call starts a new thread. A second connect without a disconnect replaces the socket
		// field, so the earlier thread's later release finds its socket no longer current and
		// reports nothing.
		new Thread() {
			@Override
			public void run() {
				talk(device);
			}
		}.start();
	}

	private void talk(final BluetoothDevice device) {
		// Discovery slows a connection down.
		adapter.cancelDiscovery();
		BluetoothSocket s = null;
		try {
			s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			// Published before the blocking connect, so a disconnect() made meanwhile can close
			// it. connect then throws, release(s) returns false, and no error is posted.
			socket = s;
			s.connect();
		} catch (final IOException e) {
			// False when disconnect or a newer connect already took the socket away, and then the
			// failure stays silent.
			if (release(s)) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConnectionError(device, e.getMessage());
					}
				});
			}
			return;
		}

		// Posted before reading starts, and the handler runs posts in order, so the listener
		// always sees onConnected before the first message.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConnected(device);
			}
		});

		// Kept when readLine returns null at the end of the stream. An IOException replaces it
		// with the exception's message.
		String reason = "Connection closed";
		try {
			// readLine drops the line end, "\n" or "\r\n".
			BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				final String message = line;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onMessageReceived(message);
					}
				});
			}
		} catch (IOException e) {
			reason = e.getMessage();
		}

		if (release(s)) {
			final String r = reason;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onDisconnected(device, r);
				}
			});
		}
	}

	/**
	 * Closes s. Returns true when s was the current socket, so nobody had closed it on purpose.
	 */
	private synchronized boolean release(BluetoothSocket s) {
		// The check and the clearing happen under one lock, so of two threads releasing the same
		// socket, only the first sees it as current.
		boolean current = s == socket;
		if (current) {
			socket = null;
		}
		// s is null when createRfcommSocketToServiceRecord threw before anything was assigned.
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		return current;
	}

	public void send(String message) {
		// Read once from the volatile field, so the null check and both writes use the same socket
		// even if another thread changes the field meanwhile.
		BluetoothSocket s = socket;
		try {
			if (s == null) {
				throw new IOException("Not connected");
			}
			// The bytes are written as given, with no line end added; callers supply any
			// separator.
			s.getOutputStream().write(message.getBytes("UTF-8"));
			s.getOutputStream().flush();
		} catch (final IOException e) {
			// Every failure, including "Not connected" when no socket is current, reaches the
			// listener as onError on the main thread.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(e.getMessage());
				}
			});
		}
	}

	/**
	 * Closes the connection with no callback.
	 */
	public void disconnect() {
		// The true result is ignored, so nothing is reported. The talk thread's own release later
		// finds socket null and stays silent as well.
		release(socket);
	}

	public void destroy() {
		disconnect();
		// Runs after disconnect, so callbacks the talk thread already posted never reach the
		// listener once destroy returns.
		mainHandler.removeCallbacksAndMessages(null);
		if (receiverRegistered) {
			adapter.cancelDiscovery();
			context.unregisterReceiver(receiver);
			receiverRegistered = false;
		}
	}

	public List<BluetoothDevice> getPairedDevices() {
		// The bonded set is copied into a list so that it can be sorted.
		List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
		// Sorted, so that every call gives the same order.
		Collections.sort(devices, new Comparator<BluetoothDevice>() {
			@Override
			public int compare(BluetoothDevice a, BluetoothDevice b) {
				// Plain string order of the addresses: "00:00:00:00:00:01" comes before
				// "00:00:00:00:00:09".
				return a.getAddress().compareTo(b.getAddress());
			}
		});
		return devices;
	}

	/**
	 * Asks for Bluetooth and the location permission that discovery needs first; their answers
	 * come back through handleActivityResult and handlePermissionsResult. The context is an
	 * Activity.
	 */
	public void scan() {
		// Each check that fails asks the user and returns. The answer calls scan again, so
		// Bluetooth is enabled first, then the permission is checked, and discovery starts only
		// when both hold.
		if (!adapter.isEnabled()) {
			((Activity) context).startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE);

		} else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);

		} else {
			// Registers before startDiscovery, so no ACTION_FOUND broadcast can arrive before the
			// receiver is in place.
			register();
			if (!adapter.startDiscovery()) {
				pairingListener.onError("Scan could not start");
			}
		}
	}

	public void handleActivityResult(int requestCode, int resultCode) {
		if (requestCode == REQUEST_ENABLE) {
			if (resultCode == Activity.RESULT_OK) {
				scan();
			} else {
				pairingListener.onError("Bluetooth is off");
			}
		}
	}

	public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_LOCATION) {
			// An empty grantResults counts as a refusal, the same as an explicit denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				scan();
			} else {
				pairingListener.onError("Location permission denied");
			}
		}
	}

	public void pair(BluetoothDevice device) {
		// Registers before createBond, so the bond state broadcasts for this attempt are received.
		register();
		if (!device.createBond()) {
			pairingListener.onError("Pairing could not start");
		}
	}

	private void register() {
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			context.registerReceiver(receiver, filter);
			receiverRegistered = true;
		}
	}

	/**
	 * Registered receivers run on the main thread, so the pairing listener is called directly.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			// Null for ACTION_DISCOVERY_FINISHED, which carries no device; only the other two
			// branches use it.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				pairingListener.onDeviceFound(device);

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				pairingListener.onScanFinished();

			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// Both default to ERROR when the extra is missing, which matches neither branch
				// below, so nothing is reported.
				int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
				int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
				if (state == BluetoothDevice.BOND_BONDED) {
					pairingListener.onPaired(device);
				} else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING) {
					pairingListener.onUnpaired(device);
				}
			}
		}
	};
}
