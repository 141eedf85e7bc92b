/*
 * Shows a choice screen that always ends on MainActivity. Signing in with an existing account
 * opens LoginActivity for a result, and registering a new one opens RegisterProfileActivity for a
 * result. Skipping goes straight on. Every exit stores the "do not show" checkbox under
 * "addaccountflag", as "1" when checked and "0" otherwise, then finishes this screen.
 */
package com.vs.dating.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;

import com.vs.dating.R;
import com.vs.dating.db.UserSettingDA;

public class AddAccountActivity extends Activity {

    private Button btnAddExisting;
    private Button btnAddNew;
    private Button btnIgnore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);

        btnAddExisting = (Button) findViewById(R.id.btnAddExisting);
        btnAddNew = (Button) findViewById(R.id.btnAddNew);
        btnIgnore = (Button) findViewById(R.id.btnIgnore);

        btnAddExisting.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                addExisting();
            }
        });

        btnAddNew.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                addNew();
            }
        });

        btnIgnore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ignore();
            }
        });
    }

    private void addExisting() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Request code 1 is never checked. Any result that comes back, whatever its code or
        // resultCode, takes the same exit in onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void addNew() {
        Intent intent = new Intent(this, RegisterProfileActivity.class);
        startActivityForResult(intent, 1);
    }

    private void ignore() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        saveSetting();
        finish();
    }

    private void saveSetting() {
        // The checkbox is looked up here rather than kept in a field, so this runs before finish()
        // while the layout from onCreate is still set.
        CheckBox chkDoNotShow = (CheckBox) findViewById(R.id.chkDoNotShow);
        String donotShow = "0";
        if (chkDoNotShow.isChecked()) {
            donotShow = "1";
        }

        UserSettingDA userSettingDA = new UserSettingDA(this);
        userSettingDA.saveSetting("addaccountflag", donotShow);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        saveSetting();
        finish();
    }
}
