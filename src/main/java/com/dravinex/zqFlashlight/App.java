/*
 * Starts TouchService when the process starts and offers shared helpers: one window-layout object
 * used by the overlay button, boolean settings kept in the private preferences file named by
 * PINK_INFO, and the status bar height in pixels.
 */
package com.dravinex.zqFlashlight;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class App extends Application {
	/**
	 * One shared instance; TouchService fills it in and keeps it, so its position changes last for
	 * the life of the process.
	 */
	private static final WindowManager.LayoutParams touchParams = new WindowManager.LayoutParams();

	public static final String PINK_INFO = "pink_info";
	public static final String IS_SHOW_PINK = "isShowPink";

	public static WindowManager.LayoutParams getTouchParams() {
		return touchParams;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startService(new Intent(this, TouchService.class));
	}

	/**
	 * SharedPreferences保存数据
	 * 
	 * @param context
	 * @param key
	 * @param b
	 */
	public static void setPreferences(Context context, String key, boolean b) {
		SharedPreferences preferences = context.getSharedPreferences(PINK_INFO,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, b);
		editor.commit();
	}

	/**
	 * 获取 SharedPreferences 数据
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static boolean getPreferences(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(PINK_INFO,
				MODE_PRIVATE);
		// Keys never written read as false.
		return preferences.getBoolean(key, false);
	}

	/** 获得状态栏高度 */
	public static int getStatusBarHigh(Context context) {
		// Fallback in pixels when the internal dimension resource cannot be looked up by
		// reflection; any failure leaves this value.
		int statusBarHeight = 20;// 状态栏高度
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = x;
			statusBarHeight = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight;
	}

}
