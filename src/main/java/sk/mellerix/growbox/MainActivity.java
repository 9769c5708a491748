/*
 * Start screen. It starts the notification service again on each resume and toggles the about
 * text. Both the floating button and the settings menu item send the user to device selection.
 * Contact first tries a page and falls back to a support email; feedback always goes to email.
 */
package sk.mellerix.growbox;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import sk.mellerix.growbox.services.BluetoothNotificationService;
import sk.mellerix.growbox.util.IntentUtils;

public class MainActivity extends BaseActivity {

	/**
	 * The recipient for both the contact fallback and the feedback mail.
	 */
	String supportEmail = "support@growbox.example";
	String facebookPageId = "FACEBOOK_PAGE_ID";

	public void onAboutClick(View v) {
		View text = findViewById(R.id.about_text);
		text.setVisibility(text.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void onContactClick(View v) {
		// A false result means no page was opened, so an email draft is used instead.
		if (!IntentUtils.openFacebookPage(this, facebookPageId)) {
			IntentUtils.sendEmail(this, supportEmail, getString(R.string.growbox_support_mail_subject), null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSettingsClick(null);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	public void onFeedbackClick(View v) {
		IntentUtils.sendEmail(this, supportEmail, getString(R.string.growbox_feedback_mail_subject), null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			onSettingsClick(null);
		} else if (id == R.id.action_play_store) {
			IntentUtils.openPlayStore(this);
		} else {
			// Any other item, including Up, goes to BaseActivity, which turns Up into a back
			// press.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the service starts again after the connection
		// screens have asked it to stop.
		BluetoothNotificationService.startIfEnabled(this);
	}

	public void onSettingsClick(View v) {
		openScreen(SelectDeviceActivity.class);
	}
}
