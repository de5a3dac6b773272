/*
 * Robolectric tests that drive the flashlight app end to end: start-up and autorun, the on-screen
 * switch, the settings screen and where each checkbox is saved, redraws on resume and broadcast,
 * teardown, a camera that refuses torch mode, and TouchService's floating lock-screen button. Each
 * test first clears the static FlashControl and reads results back through shadows, comparing
 * drawable resource ids. Torch changes made off the main thread are waited for with await, which
 * also idles the main looper so posted UI work runs; UpdateTest reuses it.
 */
package com.dravinex.zqFlashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dravinex.zqFlashlight.activity.MainActivity;
import com.dravinex.zqFlashlight.activity.SettingActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {
	private final App app = (App) RuntimeEnvironment.getApplication();

	@Before
	public void resetFlashControl() {
		// Clears the static FlashControl instance before each test so no test starts with an
		// instance left by an earlier one.
		FlashControl.flashControl = null;
	}

	static boolean torchOn() throws Exception {
		return FlashControl.getCtrl().isFlashlightOpen();
	}

	/** Waits, bounded, for what a background thread does, running the main looper meanwhile. */
	static void await(Callable<Boolean> done) throws Exception {
		// Polls up to 1000 rounds of 10 ms, about ten seconds at most. Idling the main looper each
		// round lets posted callbacks such as icon redraws run, which a bare sleep would not do
		// under Robolectric.
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more after the loop so a timeout fails the test instead of returning
		// quietly.
		assertTrue(done.call());
	}

	private static int shown(Activity activity, int id) {
		// Reports the drawable resource id the ImageView was last set from, as recorded by its
		// shadow.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static boolean iconsOn(Activity activity) {
		// The switch and its halo must agree, so every caller of iconsOn also checks that the pair
		// is in step.
		boolean on = shown(activity, R.id.flash_switch) == R.drawable.selector_switch_on;
		assertEquals(on ? R.drawable.selector_halo_on : R.drawable.selector_halo_off,
				shown(activity, R.id.flash_switch_holo));
		return on;
	}

	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void startRunsTouchServiceAndAutorunTurnsTheTorchOn() throws Exception {
		// The application has already asked for TouchService before any activity exists, so it is
		// the first started service.
		assertEquals(TouchService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertTrue(torchOn());
		assertTrue(iconsOn(main));
	}

	@Test
	public void autorunOffLeavesTheTorchOff() throws Exception {
		// commit writes synchronously, so the flag is stored before MainActivity reads it during
		// setup.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_autorun", false).commit();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertFalse(torchOn());
		assertFalse(iconsOn(main));
	}

	@Test
	public void switchTogglesTheTorchBothWays() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The icons change at once on click, but the torch is switched on a background thread, so
		// only the torch state is awaited.
		main.findViewById(R.id.flash_switch).performClick();
		assertFalse(iconsOn(main));
		await(() -> !torchOn());
		main.findViewById(R.id.flash_switch).performClick();
		assertTrue(iconsOn(main));
		await(() -> torchOn());
	}

	@Test
	public void settingsOpenFromTheButtonAndTheMenuKeyAndSaveBothCheckboxes() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Both the settings button and a full MENU key press, down then up, must start
		// SettingActivity; each started intent is taken off the queue in turn.
		main.findViewById(R.id.setting).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());

		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		CheckBoxPreference autorun = (CheckBoxPreference) settings.findPreference("pref_autorun");
		CheckBoxPreference showPink = (CheckBoxPreference) settings.findPreference(App.IS_SHOW_PINK);
		// Defaults are autorun on and lock-screen button off; one click flips each.
		assertTrue(autorun.isChecked());
		assertFalse(showPink.isChecked());
		autorun.performClick(settings.getPreferenceScreen());
		showPink.performClick(settings.getPreferenceScreen());
		// autorun is read from the default shared preferences and the lock-screen flag from App's
		// store, each where it is written.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_autorun", true));
		assertTrue(App.getPreferences(app, App.IS_SHOW_PINK));
		// A freshly created SettingActivity must show the saved flag, which proves onCreate reads
		// it back.
		settings = Robolectric.setupActivity(SettingActivity.class);
		assertTrue(((CheckBoxPreference) settings.findPreference(App.IS_SHOW_PINK)).isChecked());
	}

	@Test
	public void resumeAndSwitchBroadcastRedrawTheIconsFromTheFlash() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The torch is closed while paused, so onResume alone must bring the icons in line;
		// reopening it and sending ACTION_SWITCH checks the broadcast path the same way.
		controller.pause();
		FlashControl.getCtrl().closeFlashlight();
		controller.resume();
		assertFalse(iconsOn(controller.get()));
		FlashControl.getCtrl().openFlashlight();
		app.sendBroadcast(new Intent(MainActivity.ACTION_SWITCH));
		// The broadcast is delivered through the main looper, so it is idled before the icons are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(iconsOn(controller.get()));
	}

	@Test
	public void exitClosesTheTorchAndUnregistersTheReceiver() throws Exception {
		// A full life cycle to destroy must leave the torch off and no receiver registered for
		// ACTION_SWITCH.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		assertFalse(torchOn());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(MainActivity.ACTION_SWITCH)).isEmpty());
	}

	/** A camera whose torch mode is refused, as on some devices. */
	@Implements(Camera.class)
	public static class TorchlessCamera extends ShadowCamera {
		/**
		 * Static so that the test can reset and read what the shadow instance records.
		 */
		static boolean released;

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			// Every parameter change fails, as a device refusing torch mode would.
			throw new RuntimeException("setParameters failed");
		}

		@Implementation
		protected void release() {
			released = true;
		}
	}

	@Test
	@Config(shadows = TorchlessCamera.class)
	public void aRefusedTorchReleasesTheCamera() {
		TorchlessCamera.released = false;
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Even with the torch refused, the camera must be released and the icons must stay off.
		assertTrue(TorchlessCamera.released);
		assertFalse(iconsOn(main));
	}

	@Test
	public void motorolaWithoutTheHardwareServiceKeepsTheDefaults() {
		// Only the manufacturer string differs from a default run: one click leaves the icons off,
		// and pause, stop and destroy must finish without throwing.
		ShadowBuild.setManufacturer("motorola");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.flash_switch).performClick();
		assertFalse(iconsOn(controller.get()));
		controller.pause().stop().destroy();
	}

	private ImageButton startTouchService() {
		// Flags 0 and start id 1, as for a first start; the service's button is the last view
		// added to the shadowed window manager.
		Robolectric.buildService(TouchService.class).create().startCommand(0, 1);
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return (ImageButton) wm.getViews().get(wm.getViews().size() - 1);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now and metaState is 0, so each call delivers a single
		// down, move or up.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void screen(String action) {
		app.sendBroadcast(new Intent(action));
		// Receivers run on the main looper, so it is idled before the button is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lockScreenButtonShowsOnScreenOffWhenSetAndHidesOnUnlock() {
		ImageButton button = startTouchService();
		assertEquals(View.GONE, button.getVisibility());
		screen(Intent.ACTION_SCREEN_OFF);
		// Screen-off alone does not show the button while IS_SHOW_PINK is unset.
		assertEquals(View.GONE, button.getVisibility());
		App.setPreferences(app, App.IS_SHOW_PINK, true);
		screen(Intent.ACTION_SCREEN_OFF);
		assertEquals(View.VISIBLE, button.getVisibility());
		screen(Intent.ACTION_USER_PRESENT);
		assertEquals(View.GONE, button.getVisibility());
	}

	@Test
	public void lockScreenButtonTapTogglesTheTorchAndRedrawsTheMainScreen() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ImageButton button = startTouchService();
		// Autorun has turned the torch on, so the button starts with its on background; a down and
		// an up 2 px apart count as a tap.
		assertEquals(R.drawable.screen_lock_btn_on, background(button));
		touch(button, MotionEvent.ACTION_DOWN, 10, 10);
		touch(button, MotionEvent.ACTION_UP, 12, 12);
		assertEquals(R.drawable.screen_lock_btn_off, background(button));
		// The main screen is redrawn only after the background switch, hence the wait.
		await(() -> !iconsOn(main));
		assertFalse(torchOn());
	}

	@Test
	public void lockScreenButtonDragMovesItWithoutATap() {
		ImageButton button = startTouchService();
		touch(button, MotionEvent.ACTION_DOWN, 10, 10);
		// Drags the button 100 px right and 200 px down from the press point.
		touch(button, MotionEvent.ACTION_MOVE, 110, 210);
		touch(button, MotionEvent.ACTION_UP, 110, 210);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) button.getLayoutParams();
		assertEquals(100, lp.x);
		// y is the 200 px move less the status bar height, and the off background shows the
		// release after a move is not taken as a tap.
		assertEquals(200 - App.getStatusBarHigh(app), lp.y);
		assertEquals(R.drawable.screen_lock_btn_off, background(button));
	}
}
