/*
 * Maps a UserSetting object to and from string key/value rows held by UserSettingDA. getSetting
 * reads each key and converts the boolean and numeric ones. saveSetting writes the same keys back
 * as strings, so the two round-trip.
 */
package com.vs.dating.controller;

import android.content.Context;
import android.text.TextUtils;

import com.vs.dating.db.UserSettingDA;
import com.vs.dating.model.UserSetting;

public class UserSettingController {

    /**
     * Get setting from database and return to setting object
     */
    public static UserSetting getSetting(Context ct) {
        UserSettingDA da = new UserSettingDA(ct);
        UserSetting setting = new UserSetting();

        setting.setEmail(da.getSetting("email"));
        setting.setPass(da.getSetting("pass"));
        // Boolean.parseBoolean yields false for a missing value or anything other than "true" in
        // any case, so an unsaved flag reads as off.
        setting.setAutoLogin(Boolean.parseBoolean(da.getSetting("autoLogin")));
        setting.setLanguage(da.getSetting("language"));
        setting.setAutoCheckMail(Boolean.parseBoolean(da.getSetting("autoCheckMail")));
        setting.setAutoRefresh(Boolean.parseBoolean(da.getSetting("autoRefresh")));
        String duration = da.getSetting("durationCheckMail");
        // A missing or empty duration becomes 0; any other non-numeric text makes Integer.parseInt
        // throw.
        setting.setDurationCheckMail(TextUtils.isEmpty(duration) ? 0 : Integer.parseInt(duration));
        return setting;
    }

    /**
     * Save setting to database and return result True: success
     */
    public static boolean saveSetting(UserSetting setting, Context ct) {
        UserSettingDA da = new UserSettingDA(ct);
        da.saveSetting("email", setting.getEmail());
        da.saveSetting("pass", setting.getPass());
        da.saveSetting("autoLogin", String.valueOf(setting.isAutoLogin()));
        da.saveSetting("autoCheckMail", String.valueOf(setting.isAutoCheckMail()));
        da.saveSetting("autoRefresh", String.valueOf(setting.isAutoRefresh()));
        da.saveSetting("durationCheckMail", String.valueOf(setting.getDurationCheckMail()));
        da.saveSetting("language", setting.getLanguage());
        // The result is true once all seven writes have been issued; no write result is inspected
        // here.
        return true;
    }
}
