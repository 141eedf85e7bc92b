/*
 * Runs a compose screen for a message to the profile passed in the intent. loadMainContent reads
 * that profile, shows the signed-in email as sender and the profile name as recipient, binds the
 * send icon and loads a banner ad. Tapping send shows the dialog, builds a Message from the
 * subject and reply fields and posts it on SendMessageTask. Success toasts and closes the screen;
 * failure toasts and leaves the form open.
 */
package com.vs.dating.view;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.vs.dating.R;
import com.vs.dating.model.Message;
import com.vs.dating.model.MyProfile;
import com.vs.dating.utils.HttpUtils;
import com.vs.dating.webservice.VietLoveWS;

public class SendMessageActivity extends BaseActivity implements View.OnClickListener {
	private ImageView sendAction;
	private ProgressDialog progressDialog;
	private EditText subject;
	private MyProfile profile;
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_message);

	}

	@Override
	protected void loadMainContent() {
		

		progressDialog = new ProgressDialog(SendMessageActivity.this, ProgressDialog.THEME_HOLO_DARK);
		progressDialog.setMessage(getResources().getString(R.string.loading));
		// The profile must be in the intent under Constants.Extra.PROFILE; the recipient id and
		// name both come from it.
		profile = (MyProfile) getIntent().getSerializableExtra(Constants.Extra.PROFILE);
		TextView sender = (TextView) findViewById(R.id.sender);
		TextView recipient = (TextView) findViewById(R.id.recipient);
		subject = (EditText) findViewById(R.id.subject);
		
		sender.setText(LoginActivity.getEmail());
		recipient.setText(profile.getName());

		sendAction = (ImageView) findViewById(R.id.sendAction);
		sendAction.setOnClickListener(this);
		loadAdmob();
	}
	
 public void loadAdmob()
	{
		// A banner AdView with the given publisher id string is added to adsLayout and sent a
		// fresh request.
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
	
		LinearLayout layout = (LinearLayout) findViewById(R.id.adsLayout);
		layout.addView(adView);
	
		AdRequest adRequest = new AdRequest();
		
		adView.loadAd(adRequest);
	}
	
	public void showProgress(boolean isShow){
		// Every call swaps the "loading" message set in loadMainContent for "Sending...".
		progressDialog.setMessage("Sending...");
		if (isShow) {
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		} else {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * The subject text and the recipient profile's id and name go into the constructor; the reply
	 * title and body are then filled from the subject and reply_message fields.
	 */
	private Message createMessage(){
		Message msg = new Message(subject.getText().toString(), "",
				profile.getId(), profile.getName(), "", false, false);
		msg.setReplyTitle(((EditText)findViewById(R.id.subject)).getText().toString());
		msg.setReplyMessage(((EditText)findViewById(R.id.reply_message)).getText().toString());
		return msg;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendAction:
			sendMessage();
			break;

		default:
			break;
		}
	}

	private void sendMessage() {
		// The dialog is shown before the message is built and the task started.
		showProgress(true);
		Message msg = createMessage();
		new SendMessageTask().execute(msg);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is closed on destroy so it does not outlive the activity's window.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	private class SendMessageTask extends AsyncTask<Message, Void, String> {

		@Override
		protected String doInBackground(Message... args) {
			// A null result means failure, both when sendMessage returns false and when an
			// exception is caught; success returns the message's sender id.
			String result = null;
			try {
				if(HttpUtils.sendMessage(args[0])){
					result = args[0].getSenderId();
				}
			} catch (Exception e) {
				VietLoveWS.exceptionLog(e);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(result != null){
				Toast.makeText(SendMessageActivity.this, 
						getResources().getString(R.string.message_replied_success), 
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(SendMessageActivity.this, 
						getResources().getString(R.string.message_replied_fail), 
						Toast.LENGTH_SHORT).show();
			}
			// The dialog is closed in both branches, after finish() has been requested on success.
			showProgress(false);
		}
	}
}
