/*
 * Gathers the OS name, OS release, manufacturer and model, app version and screen size into one
 * lazily built instance shared through a static field. getSystemInfo fills the instance on its
 * first call and returns that same object on every later call.
 */
package com.vs.dating.utils;

import android.os.Build;

import com.vs.dating.view.Constants;

public class SystemInfo {
	private String os;
	private String osVersion;
	private String model;
	private String sceenSize;
	private String appVersion;

	static SystemInfo info;

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getSceenSize() {
		return sceenSize;
	}

	public void setSceenSize(String sceenSize) {
		this.sceenSize = sceenSize;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public static SystemInfo getSystemInfo() {
		if (info != null) {
			return info;

		}
		info = new SystemInfo();
		info.setOs("android");
		info.setOsVersion(Build.VERSION.RELEASE);
		// Manufacturer and model are joined by a single space.
		info.setModel(Build.MANUFACTURER +" "+ Build.MODEL);
		info.setAppVersion(Constants.System.VERSION);
		info.setSceenSize(Constants.System.SCREEN_SIZE);
		return info;
	}
}
