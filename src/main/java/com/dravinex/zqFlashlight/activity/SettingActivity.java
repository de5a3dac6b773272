/*
 * Builds the settings screen from the preferences XML resource. Only the lock-screen button
 * checkbox is wired up here: its state is loaded from App and written back through
 * App.setPreferences, while the other checkboxes keep the preference framework's own storage.
 */
package com.dravinex.zqFlashlight.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.dravinex.zqFlashlight.App;
import com.dravinex.zqFlashlight.R;

public class SettingActivity extends SherlockPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// 锁屏按钮的开关保存在 App 的 SharedPreferences 中
		CheckBoxPreference showPink = (CheckBoxPreference) findPreference(App.IS_SHOW_PINK);
		showPink.setChecked(App.getPreferences(this, App.IS_SHOW_PINK));
		showPink.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				App.setPreferences(SettingActivity.this, App.IS_SHOW_PINK, (Boolean) newValue);
				// Returning true lets the checkbox take its new state; newValue is a Boolean
				// because the preference is a CheckBoxPreference.
				return true;
			}
		});
	}
}
