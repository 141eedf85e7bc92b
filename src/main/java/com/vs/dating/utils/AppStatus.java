package com.vs.dating.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;

import com.vs.dating.R;
import com.vs.dating.view.Constants;

/**
 * Network state at start, and the dialog that sends the user to the network settings.
 */
public class AppStatus {

	private static Handler handerUserSettingFinish;

	/**
	 * The handler that goes on with the start when the user closes the dialog without opening the
	 * settings.
	 */
	public static void setHanderUserSettingFinish(Handler handler) {
		handerUserSettingFinish = handler;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * The settings button opens the network settings for result (Constants.RequestCode.NETWORK_SETTING),
	 * which the activity handles on its return.
	 */
	public static void showNoConnectionDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.no_connection_title)
				.setMessage(R.string.no_connection_message)
				.setCancelable(false)
				.setPositiveButton(R.string.network_settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),
								Constants.RequestCode.NETWORK_SETTING);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (handerUserSettingFinish != null) {
							handerUserSettingFinish.sendEmptyMessage(0);
						}
					}
				})
				.show();
	}
}
