/*
 * Receives the results of scanning and pairing. onError carries the text of any step that could
 * not start or was refused.
 */
package sk.mellerix.growbox.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Callbacks of BluetoothConnection.scan() and pair(), all delivered on the main thread.
 */
public interface PairingListener {

	void onDeviceFound(BluetoothDevice device);

	void onScanFinished();

	void onPaired(BluetoothDevice device);

	void onUnpaired(BluetoothDevice device);

	void onError(String error);
}
