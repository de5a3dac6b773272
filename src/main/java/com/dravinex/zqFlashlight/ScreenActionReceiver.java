/*
 * Shows TouchService's floating torch button when the screen turns off, if the saved IS_SHOW_PINK
 * flag is set, and hides it once the user unlocks. The owner registers and unregisters the
 * receiver in code through the two helper methods.
 */
package com.dravinex.zqFlashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

/**
 * 锁屏时显示手电按钮, 解锁后隐藏
 */
public class ScreenActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			if (App.getPreferences(context, App.IS_SHOW_PINK)) {
				TouchService.getSelf().setVisibility(View.VISIBLE);
			}
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			TouchService.getSelf().setVisibility(View.GONE);
		}
	}

	public void registerScreenActionReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		context.registerReceiver(this, filter);
	}

	/**
	 * Must be given the context that registered this receiver, since Android throws
	 * IllegalArgumentException when unregistering a receiver it does not hold.
	 */
	public void unRegisterScreenActionReceiver(Context context) {
		context.unregisterReceiver(this);
	}
}
