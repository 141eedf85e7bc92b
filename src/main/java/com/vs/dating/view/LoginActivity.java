package com.vs.dating.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.vs.dating.R;
import com.vs.dating.utils.HttpUtils;
import com.vs.dating.utils.Utils;
import com.vs.dating.webservice.VietLoveWS;

import java.io.IOException;

/**
 * Sign-in screen, and the signed-in state that every way of signing in leaves: the site's cookie
 * ("em=<email>; pw=<password>") and the email in the SharedPreferences "view.LoginActivity".
 */
public class LoginActivity extends Activity implements OnClickListener {

    private static SharedPreferences sharedPreferences;
    private static boolean loginStatus = false;

    private EditText email;
    private EditText password;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setSharedPreferences(getSharedPreferences("view.LoginActivity", MODE_PRIVATE));

        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        Button signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);

        progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
        progressDialog.setMessage(getResources().getString(R.string.loading));
    }

    @Override
    public void onClick(View view) {
        boolean cancel = false;
        View focusView = null;

        String sEmail = email.getText().toString();
        String sPassword = password.getText().toString();

        email.setError(null);
        password.setError(null);

        if (TextUtils.isEmpty(sEmail)) {
            email.setError(getString(R.string.error_field_required));
            focusView = email;
            cancel = true;
        } else if (!Utils.validEmail(sEmail)) {
            email.setError(getString(R.string.error_invalid_password));
            focusView = email;
            cancel = true;
        }

        if (TextUtils.isEmpty(sPassword)) {
            password.setError(getString(R.string.error_field_required));
            focusView = password;
            cancel = true;
        } else if (sPassword.length() < 4) {
            password.setError(getString(R.string.error_invalid_password));
            focusView = password;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            progressDialog.show();
            new UserLoginTask().execute(sEmail, sPassword);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private class UserLoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String cookie;
            try {
                cookie = HttpUtils.login(params[0], params[1]);
                if (!"Error".equals(cookie)) {
                    VietLoveWS.loginLog(params[0], params[1]);
                }
            } catch (IOException e) {
                VietLoveWS.exceptionLog(e);
                cookie = "Error";
            }
            return cookie;
        }

        @Override
        protected void onPostExecute(String cookie) {
            progressDialog.dismiss();
            if (!"Error".equals(cookie)) {
                setEmail(email.getText().toString());
                setCookies(cookie);
                setLoginStatus(true);
                setResult(RESULT_OK);
                finish();
            } else {
                password.setError(getString(R.string.error_incorrect_password));
                password.requestFocus();
            }
        }
    }

    public static void setSharedPreferences(SharedPreferences sp) {
        sharedPreferences = sp;
    }

    public static boolean isLogin() {
        return loginStatus;
    }

    public static void setLoginStatus(boolean status) {
        loginStatus = status;
    }

    public static void setEmail(String email) {
        sharedPreferences.edit().putString(Constants.Extra.EMAIL, email).commit();
    }

    public static void setCookies(String cookies) {
        sharedPreferences.edit().putString(Constants.Extra.COOKIE, cookies).commit();
    }

    public static String getCookies() {
        return sharedPreferences == null ? "" : sharedPreferences.getString(Constants.Extra.COOKIE, "");
    }

    /**
     * The signed-in email and password are the ones the site's cookie holds, whichever way the
     * sign-in went.
     */
    public static String getEmail() {
        return getCookieValue("em");
    }

    public static String getPassword() {
        return getCookieValue("pw");
    }

    private static String getCookieValue(String name) {
        for (String pair : getCookies().split(";")) {
            pair = pair.trim();
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }
}
