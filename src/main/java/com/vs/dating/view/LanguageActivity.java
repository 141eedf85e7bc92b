package com.vs.dating.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.vs.dating.R;
import com.vs.dating.db.UserSettingDA;

import java.util.Locale;

/**
 * Language choice at the first start. It saves and applies the language, saves the flag that skips
 * this screen, then goes on as the splash screen does.
 */
public class LanguageActivity extends Activity implements OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        findViewById(R.id.btnEnglish).setOnClickListener(this);
        findViewById(R.id.btnVietnamese).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        UserSettingDA userSettingDA = new UserSettingDA(this);
        String language = v.getId() == R.id.btnEnglish ? "en" : "vi";
        userSettingDA.saveSetting("language", language);
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        userSettingDA.saveSetting("choselanguageflag", "1");

        Intent intent;
        if (userSettingDA.getSetting("addaccountflag").equals("1")) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, AddAccountActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
