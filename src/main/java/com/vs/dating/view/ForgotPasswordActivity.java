/*
 * Changes the signed-in user's password. The current email and password are shown read-only from
 * LoginActivity, and the user types a new password twice. After local checks, all four values go
 * to HttpUtils.changePassword on an AsyncTask. A result other than "Error" is taken as the new
 * session cookie, the user settings are resaved with auto-login, and the screen finishes with
 * RESULT_OK. "Error" marks the first new-password field instead. A progress dialog spans the
 * request.
 */
package com.vs.dating.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vs.dating.R;
import com.vs.dating.controller.UserSettingController;
import com.vs.dating.model.UserSetting;
import com.vs.dating.utils.HttpUtils;
import com.vs.dating.webservice.VietLoveWS;

public class ForgotPasswordActivity extends Activity implements OnClickListener {

    private TextView email;
    private TextView password;
    private EditText newpass1;
    private EditText newpass2;
    private Button forgotButton;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        loadMainContent();
    }

    public void loadMainContent() {
        
        this.email = (TextView) findViewById(R.id.email);
        // Filled from LoginActivity's stored values. onClick reads them back from these views to
        // send.
        this.email.setText(LoginActivity.getEmail());

        this.password = (TextView) findViewById(R.id.password);
        this.password.setText(LoginActivity.getPassword());
        
        this.newpass1 = (EditText) findViewById(R.id.newpass1);
        this.newpass2 = (EditText) findViewById(R.id.newpass2);

        forgotButton = (Button) findViewById(R.id.forgot_password_button);
        forgotButton.setOnClickListener(this);
        
        progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
        progressDialog.setMessage(getResources().getString(R.string.updating));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forgot_password_button:
                boolean cancel = false;
                View focusView = null;

                String sEmail = email.getText().toString();
                String sPassword = password.getText().toString();
                String sNewpass1 = newpass1.getText().toString();
                String sNewpass2 = newpass2.getText().toString();

                // Only the two editable fields have their errors cleared.
                newpass1.setError(null);
                newpass2.setError(null);

                // Each new-password field needs at least 4 characters. The checks run in order, so
                // the last field that fails gets focus.
                if (TextUtils.isEmpty(sNewpass1)) {
                    newpass1.setError(getString(R.string.error_field_required));
                    focusView = newpass1;
                    cancel = true;
                } else if (sNewpass1.length() < 4) {
                    newpass1.setError(getString(R.string.error_invalid_password));
                    focusView = newpass1;
                    cancel = true;
                }
                
                if (TextUtils.isEmpty(sNewpass2)) {
                    newpass2.setError(getString(R.string.error_field_required));
                    focusView = newpass2;
                    cancel = true;
                } else if (sNewpass2.length() < 4) {
                    newpass2.setError(getString(R.string.error_invalid_password));
                    focusView = newpass2;
                    cancel = true;
                }

                // Compared only when both fields are non-empty. For example, "abcd" and "abce"
                // each pass the length check but mark the second field as a mismatch.
                if (!TextUtils.isEmpty(sNewpass1) && !TextUtils.isEmpty(sNewpass2) && !sNewpass1.equals(sNewpass2)) {
                    newpass2.setError(getString(R.string.error_invalid_confirm_password));
                    focusView = newpass2;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    changePassword(sEmail, sPassword, sNewpass1, sNewpass2);
                }
                break;
        }

    }

    /**
     * The four strings are packed into one array and read back as params[0][0] to [3], in the
     * order email, old, new, confirm.
     */
    private void changePassword(String email, String oldPassword, String newPassword, String confirmPassword) {
        showProgress(true);
        new ChangePasswordTask().execute(new String[][]{{email, oldPassword, newPassword, confirmPassword}});
    }

    public class ChangePasswordTask extends AsyncTask<String[], Void, String> {

        @Override
        protected String doInBackground(String[]... params) {
            String result;
            try {
                result = HttpUtils.changePassword(params[0][0], params[0][1], params[0][2], params[0][3]);
            } catch (Exception e) {
                VietLoveWS.exceptionLog(e);
                // The literal "Error" is the only failure signal onPostExecute checks.
                result = "Error";
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String cookie) {
            if (!"Error".equals(cookie)) {
                // Replaces the stored cookie with the one the server returned.
                LoginActivity.setCookies(cookie);
                UserSetting setting = UserSettingController.getSetting(ForgotPasswordActivity.this);
                setting.setEmail(LoginActivity.getEmail());
                // Saves whatever LoginActivity.getPassword() returns at this point.
                setting.setPass(LoginActivity.getPassword());
                setting.setAutoLogin(true);
                UserSettingController.saveSetting(setting, ForgotPasswordActivity.this);
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            } else {
                newpass1.setError(getString(R.string.error_incorrect_password));
                newpass1.requestFocus();
            }

            // Runs on both outcomes.
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            Toast.makeText(ForgotPasswordActivity.this, "Password has changed", Toast.LENGTH_SHORT).show();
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
