/*
 * Shows one message passed in the intent under Constants.Extra.MESSAGE. LoadMessageDetailTask
 * fetches its body from the message's link, and the views are then filled and a reply title
 * pre-filled. One Message object is shared by every step: the load task stores the body in it,
 * replyMessage writes the reply fields into it before ReplyMessageTask sends it, and deleteMessage
 * takes its id. A successful delete or reply finishes the activity, which returns to the caller's
 * onActivityResult. Tapping the sender name or picture opens ProfileActivity for the sender id.
 */
package com.vs.dating.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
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
import com.vs.dating.controller.SearchController;
import com.vs.dating.model.Message;
import com.vs.dating.utils.HttpUtils;
import com.vs.dating.webservice.VietLoveWS;

public class MessageDetailActivity extends BaseActivity implements View.OnClickListener {

	private AdView adView;

	private Message message;

	private ImageView deleteAction;
	private ImageView replyAction;
	private TextView sender;
	private ImageView picture;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message_detail);
	}

	@Override
	public void loadMainContent() {
		// init progress dialog
		progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
		progressDialog.setMessage(this.getResources().getString(R.string.loading));

		// set button event
		deleteAction = (ImageView) findViewById(R.id.deleteAction);
		deleteAction.setOnClickListener(this);
		replyAction = (ImageView) findViewById(R.id.sendAction);
		replyAction.setOnClickListener(this);

		// set link click
		sender = (TextView) findViewById(R.id.sender);
		sender.setOnClickListener(this);
		picture = (ImageView) findViewById(R.id.picture);
		picture.setOnClickListener(this);

		// load admob
		loadAdmob();

		// load message detail
		message = (Message) this.getIntent().getSerializableExtra(Constants.Extra.MESSAGE);
		// message must be read from the intent before the load starts, because the task's
		// onPostExecute writes the body into it.
		loadMessageDetail(message.getLink());
	}

	public void loadAdmob() {
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adsLayout);
		layout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.deleteAction:
			deleteMessage();
			break;
		case R.id.sendAction:
			replyMessage();
			break;
		case R.id.sender:
		case R.id.picture:
			viewSenderProfile();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Showing is skipped when the dialog is missing or already visible. Hiding dismisses
	 * unconditionally.
	 */
	public void showProgress(boolean showed) {
		if (showed) {
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		} else {
			progressDialog.dismiss();
		}
	}

	private void loadMessageDetail(String url) {
		showProgress(true);
		new LoadMessageDetailTask().execute(url);
	}

	private void replyMessage() {
		// Reply fields are copied from the edit boxes into the shared message, which the task then
		// sends whole.
		message.setReplyTitle(((EditText) findViewById(R.id.reply_title)).getText().toString());
		message.setReplyMessage(((EditText) findViewById(R.id.reply_message)).getText().toString());
		showProgress(true);
		new ReplyMessageTask().execute(message);
	}

	private void renderMessageDetail() {
		String title = message.getTitle();

		((TextView) this.findViewById(R.id.sender)).setText(message.getSender());
		((TextView) this.findViewById(R.id.title)).setText(message.getTitle());
		((TextView) this.findViewById(R.id.message)).setText(Html.fromHtml(message.getMessage()));
		((TextView) this.findViewById(R.id.date)).setText(message.getDate());
		
		// The prefix is added only when "Re:" appears nowhere in the title, so replying to "Re:
		// Hi" keeps "Re: Hi". The check is case-sensitive, so "re: Hi" becomes "Re: re: Hi".
		if(!title.contains("Re:")){
			title = "Re: " + title;
		}
		((EditText) this.findViewById(R.id.reply_title)).setText(title);
		((TextView) this.findViewById(R.id.reply_message)).requestFocus();
		
		// The sender picture is requested only when there is a sender id; otherwise the view keeps
		// its earlier image.
		if(!TextUtils.isEmpty(message.getSenderId())){
			displayImage(SearchController.getTinyPictureURL(message.getSenderId()), picture);
		}
	}

	private void deleteMessage() {
		progressDialog.setMessage(this.getResources().getString(R.string.deleting));
		showProgress(true);
		// Wraps the single id in an array, because DeleteMessageTask takes the same String[] shape
		// as the list's bulk delete.
		new DeleteMessageTask().execute(new String[] { message.getMessageId() });
	}
	
	private void viewSenderProfile(){
        Intent intentProfile = new Intent(this,ProfileActivity.class);
        intentProfile.putExtra("id", message.getSenderId());
        // Marks this activity's result as OK, carrying the sender id, before the profile opens. If
        // this activity finishes without another setResult, the caller receives that.
        setResult(RESULT_OK, intentProfile);
        startActivityForResult(intentProfile, 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private class DeleteMessageTask extends AsyncTask<String[], Void, String> {

		@Override
		protected String doInBackground(String[]... listDelete) {

			try {
				boolean isSuccess = HttpUtils.deleteMessage(LoginActivity.getEmail(), LoginActivity.getPassword(),
						listDelete[0]);
				if (isSuccess) {
					return "Success";
				}
			} catch (Exception e) {
				VietLoveWS.exceptionLog(e);
			}

			return "Error";
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed first. On failure the screen simply stays open without a
			// message.
			showProgress(false);
			if (!"Error".equals(result)) {
				Toast.makeText(MessageDetailActivity.this,
						MessageDetailActivity.this.getResources().getString(R.string.message_delete_success),
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	private class LoadMessageDetailTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url) {
			String result = null;
			try {
				result = HttpUtils.loadMessageDetail(url[0]);
			} catch (Exception e) {
				VietLoveWS.exceptionLog(e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed load leaves the layout's default texts in place, but the dialog is still
			// dismissed.
			if (result != null) {
				message.setMessage(result);
				renderMessageDetail();
			}
			showProgress(false);
		}
	}

	/**
	 * Sends message[0] with its reply fields. Here null is the failure value rather than the
	 * "Error" string that the other tasks use.
	 */
	private class ReplyMessageTask extends AsyncTask<Message, Void, String> {

		@Override
		protected String doInBackground(Message... message) {

			try {
				boolean isSuccess = HttpUtils.replyMessage(message[0]);
				if (isSuccess) {
					// Any non-null result marks success.
					return "Success";
				}
			} catch (Exception e) {
				VietLoveWS.exceptionLog(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				Toast.makeText(MessageDetailActivity.this,
						MessageDetailActivity.this.getResources().getString(R.string.message_replied_success),
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(MessageDetailActivity.this,
						MessageDetailActivity.this.getResources().getString(R.string.message_replied_fail),
						Toast.LENGTH_SHORT).show();
			}
			
			showProgress(false);
		}
	}
}
