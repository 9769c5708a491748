/*
 * Launches the app's launcher activity under Robolectric with a paired box, prints its visible
 * view tree, then clicks through to the device list, picks the first entry, waits until the box
 * time field fills, and prints that screen.
 */
package sk.mellerix.growbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app under Robolectric, its host here, as the launcher starts it, with the
 * stand-in growbox paired, and prints what the main screen and the Settings screen show.
 * Not a test: mvn -q test -Dtest=GrowboxStart
 */
@RunWith(RobolectricTestRunner.class)
public class GrowboxStart {

	@Test
	public void start() throws Exception {
		StandInGrowbox box = new StandInGrowbox("00:11:22:33:44:55", "Growbox");
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = open(launch);
		print(main);

		// Settings, then the growbox in the list of paired devices.
		main.findViewById(R.id.fab).performClick();
		Activity select = open(shadowOf(main).getNextStartedActivity());
		ListView list = select.findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		Activity settings = open(shadowOf(select).getNextStartedActivity());
		TextView growboxTime = settings.findViewById(R.id.growbox_time);
		StandInGrowbox.idleUntil(() -> growboxTime.length() > 0);
		print(settings);
	}

	private static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		CharSequence text = v.getContentDescription();
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			text = (t.getHint() != null ? t.getHint() + ": " : "") + t.getText();
		}
		if (text != null) {
			System.out.println(v.getClass().getSimpleName() + ": " + text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
