/*
 * Base for screens that talk to one Bluetooth device, acting as the connection's
 * BluetoothListener. onCreate opens a connection to the address passed in the intent extras and
 * shows a progress dialog while it connects. Once a link is up, onDeviceConnected runs, and each
 * incoming line goes to the subclass's handleMessage. A lost link or a failed attempt triggers
 * another connect. Events and typed messages are written to an on-screen log inside a layout that
 * onCreate hides.
 */
package sk.mellerix.growbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import sk.mellerix.growbox.bluetooth.BluetoothConnection;
import sk.mellerix.growbox.bluetooth.BluetoothListener;
import sk.mellerix.growbox.services.BluetoothNotificationService;

public abstract class BaseConnectionActivity extends BaseActivity implements BluetoothListener {

	protected final boolean autoReconnect = false;

	protected BluetoothConnection connection;

	private View debugLayout;
	private EditText messageInput;
	private Button sendButton;
	private ScrollView scrollView;
	private TextView logView;

	private boolean receiverRegistered = false;

	@Override
	public void onConnected(BluetoothDevice device) {
		hideProgress();

		appendLog("Connected to " + device.getName() + " – " + device.getAddress());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// onCreate leaves the send button disabled, and this is the only place it is
				// enabled.
				sendButton.setEnabled(true);
			}
		});

		onDeviceConnected(device);
	}

	@Override
	public void onError(String error) {
		appendLog("Error: " + error);
	}

	@Override
	public void onMessageReceived(String message) {
		handleMessage(message);
	}

	@Override
	public void onDisconnected(final BluetoothDevice device, String reason) {

		appendLog("Disconnected!");
		appendLog("Connecting again...");
		// Cancelling this dialog finishes the screen through onProgressCancelled; no button label
		// is passed here.
		showProgress(getString(R.string.disconnected_reconnecting), true, null);
		connection.start();
		connection.connect(device);
	}

	@Override
	protected void onProgressCancelled() {
		finish();
	}

	@Override
	protected void onProgressButtonClick() {
		finish();
		returnToDeviceList();
	}

	@Override
	public void onConnectionError(final BluetoothDevice device, String error) {
		appendLog("Error: " + error);
		appendLog("Trying again in 3 sec.");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The Handler is built inside runOnUiThread because new Handler() binds to the
				// calling thread's Looper. The retry then runs on the UI thread 3000 ms later, and
				// each further failure schedules another one.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						connection.connect(device);
					}
				}, 3000);
			}
		});
	}

	protected abstract void onDeviceConnected(BluetoothDevice device);

	protected abstract void handleMessage(String message);

	/**
	 * Every command sent through here ends with a newline, so "BOX BLINK" goes out as "BOX
	 * BLINK\n".
	 */
	protected void sendMessage(String msg) {
		connection.send(msg + "\n");
	}

	/**
	 * Clearing both stored values makes SelectDeviceActivity show its list instead of jumping
	 * straight back to the last device.
	 */
	protected void returnToDeviceList() {
		finish();
		GrowboxPreferences.setLastDeviceAddress(this, null);
		GrowboxPreferences.setLastDeviceName(this, null);
		openScreen(SelectDeviceActivity.class);
	}

	/**
	 * Callable from any thread, because the append and the scroll are posted to the UI thread.
	 */
	public void appendLog(final String line) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logView.append(line + "\n");
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		debugLayout = findViewById(R.id.debug_layout);
		logView = findViewById(R.id.text);
		messageInput = findViewById(R.id.message);
		sendButton = findViewById(R.id.send);
		scrollView = findViewById(R.id.scrollView);

		debugLayout.setVisibility(View.GONE);

		logView.setMovementMethod(new ScrollingMovementMethod());

		sendButton.setEnabled(false);

		// Asks the notification service to stop before this screen opens its own connection.
		BluetoothNotificationService.requestStop();

		connection = new BluetoothConnection(this);
		// start and setListener both come before connectToAddress below, so the result of the
		// first attempt reaches this activity.
		connection.start();
		connection.setListener(this);

		// Needs extras carrying device_address and device_name, as
		// SelectDeviceActivity.openSettings supplies them. If there are no extras, getExtras()
		// returns null and this line throws.
		String address = getIntent().getExtras().getString("device_address");
		String name = getIntent().getExtras().getString("device_name");
		showProgress(getString(R.string.connecting_to) + " " + name + "...", true, getString(R.string.choose_another_growbox));
		connection.connectToAddress(address);

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = messageInput.getText().toString();
				messageInput.setText("");
				connection.send(msg);
				appendLog("You: " + msg);
			}
		});

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(stateReceiver, filter);
		receiverRegistered = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		connection.destroy();
		// The flag prevents unregistering a receiver that is not registered, which would throw
		// IllegalArgumentException.
		if (receiverRegistered) {
			unregisterReceiver(stateReceiver);
			receiverRegistered = false;
		}
	}

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Bluetooth state changes are not acted upon here.
		}
	};
}
