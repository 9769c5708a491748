/*
 * Receives the events of one BluetoothConnection. Each connect attempt ends in either
 * onConnectionError or onConnected, followed by messages and, unless closed on purpose,
 * onDisconnected.
 */
package sk.mellerix.growbox.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Callbacks of a BluetoothConnection to one device, all delivered on the main thread.
 */
public interface BluetoothListener {

	void onConnected(BluetoothDevice device);

	/**
	 * The open connection was lost; a disconnect() on purpose does not call this.
	 */
	void onDisconnected(BluetoothDevice device, String reason);

	void onConnectionError(BluetoothDevice device, String error);

	/**
	 * One line from the device, without its line end.
	 */
	void onMessageReceived(String message);

	void onError(String error);
}
