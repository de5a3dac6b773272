/*
 * Lets the app be tried from a command line without a device. main passes its arguments to a
 * single JUnit run through a system property, because the Robolectric runner creates the test
 * instance itself. run replays the arguments against the current activity, switches to any
 * activity the last action started, and prints that screen after each step.
 */
package com.dravinex.zqFlashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravinex.zqFlashlight.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start under Robolectric, which plays the phone: App from the manifest starts TouchService,
 * MainActivity opens, and each argument ("tap VIEW_ID" or "menu") goes to the current screen,
 * which is printed after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("start.args", String.join(" ", args));
		Result result = JUnitCore.runClasses(Start.class);
		// Each failure's stack trace is printed, and the exit code is 0 only when the run passed.
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		// The service intent the application queued at start-up builds TouchService, so its
		// lock-screen button exists for the session.
		Robolectric.buildService(TouchService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		Activity screen = Robolectric.setupActivity(MainActivity.class);
		print(screen);
		// With no arguments the split yields one empty string, which skips all branches and just
		// prints the screen a second time.
		String[] args = System.getProperty("start.args", "").trim().split("\\s+");
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("menu")) {
				System.out.println("> menu");
				screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
				screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
			} else if (args[i].equals("tap") && i + 1 < args.length) {
				String name = args[++i];
				System.out.println("> tap " + name);
				// The name is looked up as an id resource in the app's package; an unknown name
				// yields 0.
				View view = screen.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
				if (view == null) {
					System.out.println("no view " + name);
					continue;
				}
				boolean torch = torchOn();
				view.performClick();
				// The torch is switched on a background thread
				for (int wait = 0; wait < 100 && torch == torchOn(); wait++) {
					Thread.sleep(10);
				}
			} else if (!args[i].isEmpty()) {
				System.out.println("unknown argument " + args[i]);
				continue;
			}
			// A started activity becomes the screen for later arguments, built from the intent so
			// its extras reach it.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
			}
			print(screen);
		}
	}

	private static boolean torchOn() {
		try {
			return FlashControl.getCtrl().isFlashlightOpen();
		} catch (Exception e) {
			return false;
		}
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + ", torch " + (torchOn() ? "on" : "off"));
		if (screen instanceof PreferenceActivity) {
			PreferenceScreen prefs = ((PreferenceActivity) screen).getPreferenceScreen();
			for (int i = 0; i < prefs.getPreferenceCount(); i++) {
				// Each top-level preference is cast to CheckBoxPreference, so the settings screen
				// is expected to hold only checkboxes.
				CheckBoxPreference pref = (CheckBoxPreference) prefs.getPreference(i);
				System.out.println(pref.getKey() + ": [" + (pref.isChecked() ? "x" : " ") + "] " + pref.getTitle());
			}
		} else {
			print(screen.findViewById(android.R.id.content));
		}
	}

	private static void print(View view) {
		// Only views with the app's own resource ids are printed: app ids carry 0x7f in their top
		// byte, while framework ids do not.
		if (view.getId() > 0 && view.getId() >> 24 == 0x7f) {
			String line = view.getResources().getResourceEntryName(view.getId());
			if (view instanceof ImageView) {
				int shown = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
				line += ": shows " + view.getResources().getResourceEntryName(shown);
			} else if (view instanceof TextView) {
				line += ": \"" + ((TextView) view).getText() + "\"";
			}
			System.out.println(line);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
