/*
 * Shows the splash screen, sets up the local database, portrait orientation and the saved
 * language, and records the app version and screen size in Constants.System. It compares the
 * installed version code with the latest one reported by VietLoveWS. When the installed one is
 * older, a dialog offers the store listing or a direct APK download. UpdateApp downloads that APK,
 * and it is only handed to the installer after hasAppSignature accepts it. Otherwise startup
 * either logs in in the background with saved credentials, while a timer animates a label and
 * gives up after a while, or waits a fixed delay and then routes by stored flags to the language,
 * add-account or main screen. The timer, the login task and the two counters are shared between
 * the timer callback, UserLoginTask and loginFail.
 */
package com.vs.dating.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vs.dating.R;
import com.vs.dating.controller.UserSettingController;
import com.vs.dating.db.DBHelper;
import com.vs.dating.db.UserSettingDA;
import com.vs.dating.model.UserSetting;
import com.vs.dating.utils.AppStatus;
import com.vs.dating.utils.HttpUtils;
import com.vs.dating.webservice.VietLoveWS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends Activity{
	/**
	 * Delay in milliseconds before routing on when auto-login is off.
	 */
	private static int SPLASH_TIME_OUT=3000;
    UserLoginTask loginTask;
    private TextView txlLogin;
    /**
     * Holds zero to four dots that are appended to the "Loading" label.
     */
    String textLoading = "";
    /**
     * Counts 500 ms timer ticks. Once it passes 20, the auto-login is abandoned.
     */
    int logintime = 0;
    Timer tmLoading;
	/**
	 * The download directory. Together with appName it names the file that UpdateApp writes and
	 * later checks, so both places must build the same path.
	 */
	final String PATH=Environment.getExternalStorageDirectory()+"/download/";
	private static String urlAPK = VietLoveWS.APK_URL;
	final String appName="vietsingle.apk";
	private ProgressDialog progressDownload;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// Created before any settings are read by initLanguage or initAutoLogin.
		new DBHelper(this);
        
        setContentView(R.layout.activity_splashscreen);	
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initLanguage();
        progressDownload=new ProgressDialog(SplashScreenActivity.this, ProgressDialog.THEME_HOLO_DARK );
        progressDownload.setMessage(getResources().getString(R.string.loading));
        txlLogin = (TextView) findViewById(R.id.login);
        // Stays 0 if the package lookup throws, so any latest version above 0 then triggers the
        // update prompt.
        int version = 0;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo pInfo = manager.getPackageInfo(this.getPackageName(), 0);
			Constants.System.VERSION = pInfo.versionName;
			version = pInfo.versionCode;
			
			int height = getWindowManager().getDefaultDisplay().getHeight(); 
			int width = getWindowManager().getDefaultDisplay().getWidth(); 
			
			Constants.System.SCREEN_SIZE = String.valueOf(width) + "x"+ String.valueOf(height);		
		} catch (Exception e) {
			VietLoveWS.exceptionLog(e);
		}
		int latestVersion = VietLoveWS.getLatestVersion();
		
		// Example: installed code 12 and latest 13 shows the update dialog. Equal codes fall
		// through to normal startup.
		boolean isUpdate = version < latestVersion;
		if (isUpdate) {
			showUpdate();
		} else {
			// Registers a handler that, whenever it gets a message, repeats the startup log and
			// auto-login on the main thread.
			AppStatus.setHanderUserSettingFinish(new Handler() {
				  @Override
				  public void handleMessage(Message msg) {
					  VietLoveWS.startupLog();
					  initAutoLogin(getApplicationContext());
				  }
				});
			// When offline, only the dialog is shown here. Startup resumes through the handler
			// above or through onActivityResult with NETWORK_SETTING.
			if (!AppStatus.isOnline(this)) {
				AppStatus.showNoConnectionDialog(this);
			} else {
				VietLoveWS.startupLog();
				initAutoLogin(getApplicationContext());
			}
		}
    }
	
	private void initAutoLogin(final Context context) {
    	UserSetting setting = UserSettingController.getSetting(context);
		if(setting.isAutoLogin()) {
			// Ticks start at 0 ms and repeat every 500 ms. The 21st tick, at 10 000 ms, is the
			// first with logintime above 20, and it gives up.
			tmLoading = new Timer();
			tmLoading.scheduleAtFixedRate(
					  new TimerTask()
					  {
						public void run()
						{
							  //Update the Layout on the Main Thread
							  runOnUiThread(new Runnable()
							  {
								@Override
								public void run()
								{
									logintime++;
									if(logintime > 20){
										// Cancels the pending login so its onPostExecute cannot
										// also navigate after loginFail has opened the login
										// screen.
										loginTask.cancel(true);
										loginFail();
										tmLoading.cancel();
									}else{
										// The dots cycle ".", "..", "...", "....", then a fifth
										// dot exceeds four characters and resets to empty.
										textLoading = textLoading + ".";
										if(textLoading.length()>4){
											textLoading = "";
										}
										txlLogin.setText("Loading" + textLoading);
									}
									
								}});
						}
					  }, 0, 500);	
			txlLogin.setVisibility(View.VISIBLE);
			loginTask = new UserLoginTask();
			// The task receives one String[] holding the email at index 0 and the password at
			// index 1.
			loginTask.execute(new String[][] { {setting.getEmail(), setting.getPass() } });
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startMainActivity();
				}
			}, SPLASH_TIME_OUT);
		}		
	}
	
	private String getEmail(String cookies) {
		String email = null;
		if (cookies != null) {
			int begin = cookies.indexOf("em=") + 3;
			// This index is relative to begin, so it is shifted back by begin below.
			int end = cookies.substring(begin, cookies.length()).indexOf(";");
			
			if (end == -1) {
				end = cookies.length();
			} else {
				end = end + begin;
			}
			email = cookies.substring(begin, end);
		}		
		return email;
	}
	/**
	 * start intent fail 
	 */
	private void loginFail(){
		// Marks the shared login state as failed before the login screen opens. Request code 1345
		// brings its result back to onActivityResult.
		LoginActivity.setLoginStatus(false);
		txlLogin.setText("Login: Fail");
		tmLoading.cancel();
		Intent i = new Intent(this, LoginActivity.class);
		startActivityForResult(i, 1345);
	}
	/**
	 * start new intent
	 */
	private void startMainActivity(){			
		// Routing: language flag "1" with account flag "1" opens MainActivity. Language flag "1"
		// without it opens AddAccountActivity. Any other language flag opens LanguageActivity.
		// Each branch finishes the splash.
		UserSettingDA dbHelper = new UserSettingDA(this);
		if(dbHelper.getSetting("choselanguageflag").compareTo("1") == 0){
			if(!dbHelper.getSetting("addaccountflag").equals("1")){
				//add account
				Intent i = new Intent(this, AddAccountActivity.class);
				startActivity(i);
				finish();
			}else{
				//main activity
		    	Intent i = new Intent(this, MainActivity.class);
				startActivity(i);
				finish();
			}
		} else{
			//chon ngon ngu 
			Intent i = new Intent(this, LanguageActivity.class);
			startActivity(i);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Constants.RequestCode.NETWORK_SETTING) {
			VietLoveWS.startupLog();
			initAutoLogin(getApplicationContext());
		} else if(requestCode == 1345){ //loggin fatal
			Intent i = new Intent(this, MainActivity.class);
			 startActivity(i);
	         finish();
		}
	}
	
	/**
	 * Uses the string "Error" as its failure marker. Any other return value is treated as the
	 * session cookie.
	 */
	private class UserLoginTask extends AsyncTask<String[], Void, String> {

		@Override
		protected String doInBackground(String[]... params) {			
			String cookie = null;
			try {
				cookie = HttpUtils.login(params[0][0], params[0][1]);
				if(!"Error".equals(cookie)) {
					// Only attempts whose result is not "Error" are logged.
					VietLoveWS.loginLog(params[0][0], params[0][1]);
				}
			} catch (IOException e) {
				VietLoveWS.exceptionLog(e);
				// Network failures become the same "Error" marker, so onPostExecute has one
				// failure path.
				cookie = "Error";
			}
			return cookie;
		}

		@Override
		protected void onPostExecute(String cookie) {
			if (!"Error".equals(cookie)) {
				// Stores the email parsed from the cookie and the cookie itself, then commits
				// synchronously before handing these preferences to LoginActivity.
				SharedPreferences sp = getSharedPreferences("view.LoginActivity", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(Constants.Extra.EMAIL, getEmail(cookie));
				editor.putString(Constants.Extra.COOKIE, cookie);
				
				editor.commit();
				
				LoginActivity.setLoginStatus(true);
				LoginActivity.setSharedPreferences(sp);
				// The timer is stopped first so no later tick can call loginFail after navigation.
				tmLoading.cancel();
				startMainActivity();
			} else {
				loginFail();
			}
		}
	}
	
	private void showUpdate() {
		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
	 
			// set title
			alertDialogBuilder.setTitle(R.string.update_title);
	 
			// set dialog message
			alertDialogBuilder
				.setMessage(R.string.update_message)
				.setCancelable(false)
				.setNegativeButton(R.string.from_my_server,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						UpdateApp updateApp = new UpdateApp();
						updateApp.setContext(SplashScreenActivity.this);
						updateApp.execute(urlAPK);
					}
				  })
				.setPositiveButton(R.string.from_google_play,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
							String packagename = "com.vs.dating";
					        Intent intent = new Intent(Intent.ACTION_VIEW);
					        intent.setData(Uri.parse("market://details?id="+packagename));
					        startActivity(intent);
					        finish();
					}
				});
				
	 
			// create alert dialog
			android.app.AlertDialog alertDialog = alertDialogBuilder.create();
	 
			// show it
			alertDialog.show();
	}
    
   


    
	/**
	 * Shows the progress dialog, downloads the URL passed to execute into PATH plus appName on a
	 * worker thread, and then hides the dialog. It installs the file only when the download
	 * succeeded and the signature check passes.
	 */
	public class UpdateApp extends AsyncTask<String,String,String>{

		Context ctx;
		public void setContext(Context  ctx){
			this.ctx = ctx;
		}
		@Override
		protected void onPreExecute() {
			showDownloading(true);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			String sUrlAPK = arg0[0];
			try {
				URL url = new URL(sUrlAPK);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				c.connect();

				// Creates the download directory if needed and deletes any earlier copy so the
				// stream writes a fresh file.
				File file = new File(PATH);
				file.mkdirs();
				File outputFile = new File(file, appName);
				if (outputFile.exists()) {
					outputFile.delete();
				}
				FileOutputStream fos = new FileOutputStream(outputFile);

				InputStream is = c.getInputStream();

				// Copies the response in 1024-byte chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.close();
				is.close();
				return "ok";
			} catch (Exception e) {
				VietLoveWS.exceptionLog(e);
				e.printStackTrace();
				return "error";
			}
		}
			
		@Override
		protected void onPostExecute(String result) {
			showDownloading(false);
			if(result.equals("error")){
				Toast.makeText(SplashScreenActivity.this, "Can not download file", Toast.LENGTH_LONG).show();
			} else{
				File filePathName = new File(PATH + appName);
				if(filePathName.exists()){
					// A file with a foreign signature or package name is deleted and reported as a
					// failed download instead of being installed.
					if (!hasAppSignature(filePathName)) {
						filePathName.delete();
						Toast.makeText(SplashScreenActivity.this, "Can not download file", Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(filePathName),"application/vnd.android.package-archive");
					// NEW_TASK lets the package installer start as its own task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					startActivity(intent);
					finish();
				}
			}
			
		}
	}

	/**
	 * Returns false when the archive cannot be parsed, has no signatures, declares another package
	 * name, or the installed package is not found. Otherwise it returns true only when both
	 * signature arrays match element by element, in order.
	 */
	private boolean hasAppSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void showDownloading(boolean show){
		if(show){
			progressDownload.show();
		}else{
			progressDownload.dismiss();
		}
	}
	
	
	/**
	 * Language "en" selects English. Any other stored value selects the "vi" locale. The choice
	 * sets the JVM default locale and the application resources' configuration.
	 */
	private void initLanguage(){
		UserSetting setting = UserSettingController.getSetting(this);
		Locale locale;
		if(setting.getLanguage().compareTo("en") == 0){
			locale = new Locale("en");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}else{
			locale = new Locale("vi");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}
   
}
