/*
 * Runs a preference screen backed by the settings XML, kept in sync with the UserSetting stored
 * through UserSettingController. loadSetting copies the stored values and summaries into the
 * preference widgets; getSetting reads them back into a new UserSetting for saveSetting. Any
 * preference change saves all values, applies the chosen language and restarts this activity so
 * its text reloads. The back key saves as well. The change listener is registered in onPostCreate
 * and removed in onDestroy.
 */
package com.vs.dating.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.vs.dating.R;
import com.vs.dating.controller.UserSettingController;
import com.vs.dating.model.UserSetting;

import java.util.Locale;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	CheckBoxPreference prefAutoLogin;
	CheckBoxPreference prefAutoRefresh;
	CheckBoxPreference prefAutoCheckMail;
	ListPreference prefDuration;
	ListPreference prefLanguage;
	EditTextPreference prefEmail;
	EditTextPreference prefPass;

	private static final boolean ALWAYS_SIMPLE_PREFS = false;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Preferences are added here, so every findPreference lookup must follow this call.
		addPreferencesFromResource(R.xml.settings);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		prefEmail = (EditTextPreference) findPreference("prefEmail");
		prefPass = (EditTextPreference) findPreference("prefPass");
		prefAutoLogin = (CheckBoxPreference) findPreference("prefAutoLogin");
		prefAutoRefresh = (CheckBoxPreference) findPreference("prefAutoRefresh");
		prefAutoCheckMail = (CheckBoxPreference) findPreference("prefAutoCheckMail");
		prefDuration = (ListPreference) findPreference("prefDuration");
		prefLanguage = (ListPreference) findPreference("prefLanguage");
		loadSetting();
		// The result code is set once at creation, so the caller receives it however this screen
		// closes.
		this.setResult(124);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Registering here makes every later change reach onSharedPreferenceChanged.
		sp.registerOnSharedPreferenceChangeListener(this);
	}

	void loadSetting() {
		UserSetting s = UserSettingController.getSetting(this);
		prefEmail.setText(s.getEmail());
		prefEmail.setSummary(s.getEmail());
		prefPass.setText(s.getPass());
		String pass = "";
		// The summary shows one asterisk per character, e.g. a six-character password shows
		// "******".
		for (int i = 0; i < s.getPass().length(); i++) {
			pass += "*";
		}
		prefPass.setSummary(pass);
		prefAutoLogin.setChecked(s.isAutoLogin());
		prefLanguage.setValue(s.getLanguage());
		// The summary shows the label of the chosen list entry, not its stored value.
		prefLanguage.setSummary(prefLanguage.getEntry());
	}

	void saveSetting() {
		UserSetting s = getSetting();
		UserSettingController.saveSetting(s, this);
	}

	UserSetting getSetting() {
		UserSetting s = new UserSetting();
		s.setEmail(prefEmail.getText());
		s.setPass(prefPass.getText());
		s.setAutoLogin(prefAutoLogin.isChecked());
		s.setAutoRefresh(prefAutoRefresh.isChecked());
		s.setAutoCheckMail(prefAutoCheckMail.isChecked());
		// The duration value is parsed as an int, so a non-numeric value throws
		// NumberFormatException.
		s.setDurationCheckMail(Integer.parseInt(prefDuration.getValue()));
		s.setLanguage(prefLanguage.getValue());
		return s;
	}

	@Override
	protected void onDestroy() {
		// The listener is removed before super.onDestroy so no change arrives after teardown.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		saveSetting();
		this.finish();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Order matters: values are saved first, so initLanguage reads the new language, then the
		// screen restarts and reloads.
		saveSetting();
		initLanguage();
		restartActivity();
		loadSetting();
	}

	private void initLanguage() {
		UserSetting setting = UserSettingController.getSetting(this);
		// "en" selects English; any other stored value selects "vi".
		if (setting.getLanguage().compareTo("en") == 0) {
			Locale locale = new Locale("en");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getApplicationContext()
					.getResources()
					.updateConfiguration(
							config,
							getBaseContext().getResources()
									.getDisplayMetrics());

		} else {
			Locale locale = new Locale("vi");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getApplicationContext()
					.getResources()
					.updateConfiguration(
							config,
							getBaseContext().getResources()
									.getDisplayMetrics());
		}
	}

	private void restartActivity() {
		Intent intent = new Intent(this, SettingsActivity.class);
		// Finishing and starting a new instance rebuilds the screen with resources in the new
		// locale.
		finish();
		startActivity(intent);
	}
}
