/*
 * Shows a flashlight screen with a switch image and a halo image that reflect the state held by
 * the shared FlashControl. On create it registers a receiver for ACTION_SWITCH, gets the
 * controller and, if the "pref_autorun" setting allows, turns the light on and shows the on
 * images. A tap swaps the images at once, then flips the hardware state on a background thread.
 * setFlashState matches both images to the real state; it runs on resume and on each ACTION_SWITCH
 * broadcast. Destroying the activity turns the light off and unregisters the receiver.
 */
package com.dravinex.zqFlashlight.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.dravinex.zqFlashlight.FlashControl;
import com.dravinex.zqFlashlight.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

public class MainActivity extends SherlockActivity {

	private static final String TAG = "MainActivity";
	/**
	 * Set once in onCreate from FlashControl.getCtrl(); every state read, toggle and the close in
	 * onDestroy go through it.
	 */
	private FlashControl flashCtrl = null;
	/**
	 * Static so other classes can reach the agent; it is replaced each time onCreate runs.
	 */
	public static FeedbackAgent agent;
	/**
	 * Broadcast action asking this activity to redraw the switch from the real flashlight state.
	 */
	public static final String ACTION_SWITCH = "com.dravinex.ACTION_SWITCH";

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens only while the activity
	 * exists.
	 */
	private FlashSwitchReceiver flashSwitchReceiver = new FlashSwitchReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		registerFlashSwitchReceiver();

		agent = new FeedbackAgent(this);

		agent.sync();
		try {
			flashCtrl = FlashControl.getCtrl();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 启动时按设置自动打开手电
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);

			// A missing key counts as true, so the light turns on at launch until the user turns
			// the setting off.
			boolean autorun = settings.getBoolean("pref_autorun", true);// 默认自动打开

			if (autorun) {
				// Opening only when closed avoids reopening a light that is already on.
				if (!flashCtrl.isFlashlightOpen()) {
					flashCtrl.openFlashlight();
				}
				((ImageView) findViewById(R.id.flash_switch))
						.setImageResource(R.drawable.selector_switch_on);
				((ImageView) findViewById(R.id.flash_switch_holo))
						.setImageResource(R.drawable.selector_halo_on);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		findViewById(R.id.flash_switch).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(final View v) {
						// 马上更改Button的点及
						try {
							Log.i(TAG,
									"flashlight turn "
											+ (flashCtrl.isFlashlightOpen() ? "off"
													: "on"));
							// The images switch to the opposite of the current state before the
							// hardware call, so the button responds at once while the slower
							// change runs on another thread.
							if (flashCtrl.isFlashlightOpen()) {
							((ImageView) v)
									.setImageResource(R.drawable.selector_switch_off);
							((ImageView) findViewById(R.id.flash_switch_holo))
							.setImageResource(R.drawable.selector_halo_off);
							} else {
							((ImageView) v)
									.setImageResource(R.drawable.selector_switch_on);
							((ImageView) findViewById(R.id.flash_switch_holo))
							.setImageResource(R.drawable.selector_halo_on);
							}
						} catch (Exception e) {

							e.printStackTrace();
						}
						// The toggle runs off the UI thread and reads the state again; it matches
						// the images set above as long as nothing changes the state in between.
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									Log.i(TAG, "flashlight turn "
											+ (flashCtrl.isFlashlightOpen() ? "off"
													: "on"));
									if (flashCtrl.isFlashlightOpen()) {
										flashCtrl.closeFlashlight();
									} else {
										flashCtrl.openFlashlight();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				});

		findViewById(R.id.setting).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						SettingActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 设置手电状态
	 */
	void setFlashState() {
		// Closed shows the off pair of images and open shows the on pair.
		try {
			if (!flashCtrl.isFlashlightOpen()) {
				((ImageView) findViewById(R.id.flash_switch))
						.setImageResource(R.drawable.selector_switch_off);
				((ImageView) findViewById(R.id.flash_switch_holo))
						.setImageResource(R.drawable.selector_halo_off);
			} else {
				((ImageView) findViewById(R.id.flash_switch))
						.setImageResource(R.drawable.selector_switch_on);
				((ImageView) findViewById(R.id.flash_switch_holo))
						.setImageResource(R.drawable.selector_halo_on);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The analytics calls are paired: onResume here and onPause in onPause.
		MobclickAgent.onResume(this);
		// Redraws the switch in case the light changed while this screen was in the background.
		setFlashState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens settings, as the settings button does; returning true consumes the
		// key.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		try {
			Log.i(TAG, "ExitApp, flashlight turn off");
			// A failure here is only logged, so the receiver below is still unregistered.
			flashCtrl.closeFlashlight();
		} catch (Exception e) {
			e.printStackTrace();
		}
		unregisterReceiver(flashSwitchReceiver);
		super.onDestroy();
	}

	public void registerFlashSwitchReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_SWITCH);
		registerReceiver(flashSwitchReceiver, filter);
	}

	public class FlashSwitchReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only ACTION_SWITCH, so this check repeats it.
			if (intent.getAction().equals(ACTION_SWITCH)) {
				setFlashState();
			}
		}
	}

}
