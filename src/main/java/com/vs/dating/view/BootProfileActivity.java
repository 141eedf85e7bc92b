/*
 * Collects an email and password, checks them locally, and sends them to HttpUtils.bootProfile on
 * an AsyncTask. Any result other than the "Error" marker is stored as the session cookie.
 * LoginActivity is then marked signed in with this email, the user settings are resaved with
 * auto-login, and the screen finishes with RESULT_OK. On "Error" the email field shows a failure
 * message. A progress dialog covers the request and is dismissed when it ends or when the screen
 * is destroyed.
 */
package com.vs.dating.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vs.dating.R;
import com.vs.dating.controller.UserSettingController;
import com.vs.dating.model.UserSetting;
import com.vs.dating.utils.HttpUtils;
import com.vs.dating.utils.Utils;
import com.vs.dating.webservice.VietLoveWS;

public class BootProfileActivity extends Activity implements OnClickListener {

    private EditText email;
    private EditText pass;
    private Button bootButton;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot_profile);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        loadMainContent();
    }

    public void loadMainContent() {
        String sEmail = "";
        try {
            // Without extras, getExtras returns null and the call throws. The catch logs it and
            // leaves the email empty. A missing key yields null, which TextUtils.isEmpty also
            // treats as empty.
            sEmail = getIntent().getExtras().getString(Constants.Extra.EMAIL);
        } catch (Exception ex) {
            VietLoveWS.exceptionLog(ex);
        }

        this.email = (EditText) findViewById(R.id.email);
        this.pass = (EditText) findViewById(R.id.pass);

        email.setText(sEmail);
        // A prefilled email puts the cursor in the password field instead.
        if (TextUtils.isEmpty(sEmail)) {
            email.requestFocus();
        } else {
            pass.requestFocus();
        }

        bootButton = (Button) findViewById(R.id.boot_button);
        bootButton.setOnClickListener(this);
        // Built once here and reused for every request.
        progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
        progressDialog.setMessage("Initialize...");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.boot_button:
                // Both fields are checked on every tap so that both errors can show. The password
                // is checked last, so focus lands there when both fail. For example, an empty
                // email with a 3-character password marks both fields and focuses the password.
                boolean cancel = false;
                View focusView = null;

                String sEmail = email.getText().toString();
                String sPass = pass.getText().toString();

                email.setError(null);
                pass.setError(null);

                if (TextUtils.isEmpty(sEmail)) {
                    email.setError(getString(R.string.error_field_required));
                    focusView = email;
                    cancel = true;
                } else if (!Utils.validEmail(sEmail)) {
                    email.setError(getString(R.string.error_invalid_password));
                    focusView = email;
                    cancel = true;
                }

                if (TextUtils.isEmpty(sPass)) {
                    pass.setError(getString(R.string.error_field_required));
                    focusView = pass;
                    cancel = true;
                } else if (sPass.length() < 6) {
                    pass.setError(getString(R.string.error_invalid_code));
                    focusView = pass;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    bootProfile(sEmail, sPass);
                }
                break;
        }

    }

    private void bootProfile(String email, String password) {
        showProgress(true);
        // Packs the pair into one String[], so doInBackground reads the email as params[0][0] and
        // the password as params[0][1].
        new BootProfileTask().execute(new String[][]{{email, password}});
    }

    public class BootProfileTask extends AsyncTask<String[], Void, String> {

        @Override
        protected String doInBackground(String[]... params) {
            String result;
            try {
                // Any exception becomes the literal "Error", the only value onPostExecute treats
                // as failure.
                result = HttpUtils.bootProfile(params[0][0], params[0][1]);
            } catch (Exception e) {
                VietLoveWS.exceptionLog(e);
                result = "Error";
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!"Error".equals(result)) {
                Toast.makeText(BootProfileActivity.this, getResources().getString(R.string.profile_activated), Toast.LENGTH_SHORT).show();
                
                // Set before the status, email and cookie setters below run.
                LoginActivity.setSharedPreferences(getSharedPreferences("view.LoginActivity", MODE_PRIVATE));
                LoginActivity.setLoginStatus(true);
                // The email is read from the field when the task completes, not taken from the
                // value that was sent.
                LoginActivity.setEmail(email.getText().toString());
                LoginActivity.setCookies(result);

                UserSetting setting = UserSettingController.getSetting(BootProfileActivity.this);
                setting.setEmail(LoginActivity.getEmail());
                // The password comes from LoginActivity, not from this form.
                setting.setPass(LoginActivity.getPassword());
                setting.setAutoLogin(true);
                UserSettingController.saveSetting(setting, BootProfileActivity.this);

                setResult(Activity.RESULT_OK, getIntent());
                finish();
            } else {
                email.setError(getString(R.string.error_boot_failed));
                email.requestFocus();
            }

            // Runs on both outcomes, after finish() on success.
            showProgress(false);
        }
    }

    public void showProgress(boolean showed) {
        if (showed) {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps a dialog that is still showing from outliving the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
