/*
 * Holds the app's user settings as simple values: the sign-in email and password, the language,
 * three on/off switches and a mail-check duration. The strings start as empty text rather than
 * null, the switches false and the duration 0, until the setters run.
 */
package com.vs.dating.model;

/**
 * The user's settings, stored one value per name in the settings table.
 */
public class UserSetting extends Model{

	/**
	 * Starting at "" lets callers compare or print these before any settings are loaded, without a
	 * null check.
	 */
	private String email = "";
	private String pass = "";
	private String language = "";
	private boolean autoLogin;
	private boolean autoCheckMail;
	private boolean autoRefresh;
	private int durationCheckMail;

	public UserSetting() {
	}

	public String getEmail() {
		return email;
	}

	public String getPass() {
		return pass;
	}

	public String getLanguage() {
		return language;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public boolean isAutoCheckMail() {
		return autoCheckMail;
	}

	public boolean isAutoRefresh() {
		return autoRefresh;
	}

	public int getDurationCheckMail() {
		return durationCheckMail;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setAutoCheckMail(boolean autoCheckMail) {
		this.autoCheckMail = autoCheckMail;
	}

	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	public void setDurationCheckMail(int durationCheckMail) {
		this.durationCheckMail = durationCheckMail;
	}

}
