/*
 * Robolectric tests that take MainActivity through its full lifecycle in each test and check what
 * it starts: the background service at launch, and the activity intent recorded for each click or
 * menu item. getNextStartedActivity consumes the intent it returns, so successive calls yield the
 * following intents and null once none are left.
 */
package sk.mellerix.growbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.mellerix.growbox.services.BluetoothNotificationService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * JUnit creates a new instance for each test method, so every test gets a freshly built
	 * activity.
	 */
	private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

	private Intent next() {
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Checks only the action, the recipient and the subject; the body is not asserted.
	 */
	private void assertEmail(String subject) {
		Intent email = next();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:support@growbox.example", email.getDataString());
		assertEquals(subject, email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void startsWithToolbarAsActionBarAndTheBackgroundService() {
		assertEquals("Growbox", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
		// The service start is recorded on the application, not on the activity, so it is read
		// from the application's shadow.
		assertEquals(BluetoothNotificationService.class.getName(),
				shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aboutShowsAndHidesItsText() {
		View text = main.findViewById(R.id.about_text);
		// The handler is called directly with a null view, so this passes only while it ignores
		// its argument. Two calls must show the text and then hide it again.
		main.onAboutClick(null);
		assertEquals(View.VISIBLE, text.getVisibility());
		main.onAboutClick(null);
		assertEquals(View.GONE, text.getVisibility());
	}

	@Test
	public void contactOpensTheFacebookPageWhenSomethingCanOpenIt() {
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + main.facebookPageId));
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.pages";
		app.activityInfo.name = "PageActivity";
		// A resolver for exactly this intent makes resolveActivity non-null, so onContactClick
		// opens the page. Without it, as in the next test, the click falls back to email.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(page, app);

		main.onContactClick(null);
		assertEquals(page.getData(), next().getData());
		// Proves that only the page was started, with no email after it.
		assertNull(next());
	}

	@Test
	public void contactFallsBackToSupportEmail() {
		main.onContactClick(null);
		assertEmail("Growbox support");
	}

	@Test
	public void feedbackSendsEmail() {
		main.onFeedbackClick(null);
		assertEmail("Growbox feedback");
	}

	@Test
	public void playStoreOpensTheAppsPage() {
		shadowOf(main).clickMenuItem(R.id.action_play_store);
		assertEquals("market://details?id=sk.mellerix.growbox", next().getDataString());
	}

	@Test
	public void settingsItemAndFloatingButtonOpenDeviceSelection() {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(SelectDeviceActivity.class.getName(), next().getComponent().getClassName());
		// The floating button must reach the same screen as the settings menu item.
		main.findViewById(R.id.fab).performClick();
		assertEquals(SelectDeviceActivity.class.getName(), next().getComponent().getClassName());
	}
}
