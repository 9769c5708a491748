/*
 * Registers a bonded device on Robolectric's Bluetooth adapter and answers, on a daemon thread,
 * each line the app writes to its shadow socket: BOX BLINK counts blinks, BOX GET_TIME and BOX
 * SET_TIME reply with BOX TIME from the phone clock plus offset, which SET_TIME first resets; drop
 * closes the feed and clears Robolectric's static socket before listening again.
 */
package sk.mellerix.growbox;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the growbox, a Bluetooth device that can't be had here: a paired device on
 * Robolectric's Bluetooth adapter that answers the app's lines on Robolectric's Bluetooth socket
 * from its own clock, which runs a few minutes ahead of the phone's.
 */
public class StandInGrowbox {

	public final BluetoothDevice device;
	public volatile int blinks = 0;

	/** How far the box clock is ahead of the phone's, in ms. */
	public volatile long offset = (4 * 60 + 17) * 1000;

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
	private final SimpleDateFormat setFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss", Locale.ENGLISH);
	private BluetoothSocket socket;

	public StandInGrowbox(String address, String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		listen();
	}

	/**
	 * Robolectric hands out one socket for every device: the box reads what the app writes on it.
	 */
	private void listen() {
		try {
			socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		final BufferedReader in = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink()));
		Thread reader = new Thread(() -> {
			try {
				String line;
				while ((line = in.readLine()) != null) {
					answer(line);
				}
			} catch (Exception e) {
				// the app closed its end
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	private void answer(String line) throws Exception {
		if (line.startsWith("BOX BLINK")) {
			blinks++;
			return;
		}
		if (line.startsWith("BOX SET_TIME ")) {
			offset = setFormat.parse(line.substring("BOX SET_TIME ".length())).getTime() - System.currentTimeMillis();
		} else if (!line.startsWith("BOX GET_TIME")) {
			return;
		}
		send("BOX TIME " + timeFormat.format(new Date(System.currentTimeMillis() + offset)));
	}

	public synchronized void send(String line) throws IOException {
		shadowOf(socket).getInputStreamFeeder().write((line + "\n").getBytes());
		// Wakes the app's reader at once.
		shadowOf(socket).getInputStreamFeeder().flush();
	}

	public void sendLowWater() throws IOException {
		send("BOX LOW_WATER");
	}

	public boolean isConnected() {
		return socket.isConnected();
	}

	/**
	 * Drops the connection. The box is then ready on a fresh socket, as after it restarts.
	 */
	public synchronized void drop() throws IOException {
		shadowOf(socket).getInputStreamFeeder().close();
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		listen();
	}

	/**
	 * Runs the main looper until the condition holds, while the app and the box talk on their
	 * threads; fails after 10 s.
	 */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
