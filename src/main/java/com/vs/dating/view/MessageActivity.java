/*
 * Keeps one page of messages in messageList. LoadMessageTask fetches currentPage, and each load
 * shows it through a new MessageListAdapter. The pull handlers adjust currentPage and set isPulled
 * so that the progress dialog stays untouched while the list's own refresh indicator shows. Check
 * marks live on the Message objects, so checkAll and the row checkboxes change the same state that
 * deleteMessage reads to build the id list for DeleteMessageTask. A successful delete reloads the
 * page. Opening a message starts MessageDetailActivity, and any return from it reloads the page.
 */
package com.vs.dating.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.vs.dating.R;
import com.vs.dating.model.Message;
import com.vs.dating.utils.HttpUtils;
import com.vs.dating.webservice.VietLoveWS;

import java.util.ArrayList;

/**
 * Paged inbox. Pulling down goes to the previous page, pulling up to the next, and checked messages
 * can be deleted together.
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Page size. A full page of 25 is taken to mean a next page may exist; a shorter page makes
	 * pulling up reload the same page.
	 */
	private static final int MAX_MESSAGE = 25;

	private PullToRefreshListView messageListView;
	private MessageListAdapter adapterMessageList;

	private CheckBox chkAll;
	private ImageView deleteAll;

	private ProgressDialog progressDialog;

	private ArrayList<Message> messageList = null;

	/**
	 * One-based page number. Pulling down never takes it below 1.
	 */
	private int currentPage = 1;

	/**
	 * True while a pull-triggered load runs. It makes showProgress skip the dialog, and
	 * LoadMessageTask resets it when the load finishes.
	 */
	private boolean isPulled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// render message activity
		setContentView(R.layout.activity_message);
	}

	@Override
	public void loadMainContent() {
		messageList = new ArrayList<Message>();

		//init progress dialog
		progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
		progressDialog.setMessage(this.getResources().getString(R.string.loading));

		chkAll = (CheckBox) findViewById(R.id.chkAll);
		chkAll.setOnClickListener(this);

		deleteAll = (ImageView) findViewById(R.id.deleteMessage);
		deleteAll.setOnClickListener(this);

		messageListView = (PullToRefreshListView) findViewById(R.id.messageList);
		// BOTH enables pull-down and pull-up, which map to previous and next page below.
		messageListView.setMode(PullToRefreshBase.Mode.BOTH);
		messageListView.setOnItemClickListener(this);
		messageListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// On page 1 the number stays at 1, so pulling down there simply reloads the first
				// page.
				if (MessageActivity.this.currentPage > 1) {
					MessageActivity.this.currentPage--;
				}
				isPulled = true;
				loadMessage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// For example, with 25 messages on page 2, pulling up requests page 3; with 10
				// messages, page 2 is reloaded.
				if (MessageActivity.this.messageList.size() == MAX_MESSAGE) {
					MessageActivity.this.currentPage++;
				}
				isPulled = true;
				loadMessage();
			}
		});

		loadAdmob();
		loadMessage();
	}

	public void loadAdmob() {
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adsLayout);
		layout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chkAll:
			checkAll(chkAll.isChecked());
			break;
		case R.id.deleteMessage:
			deleteMessage();
			break;
		// Reapplies the select-all box's current state to every message of the page.
		case R.id.messageList:
			checkAll(chkAll.isChecked());
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whatever the request code or result, so a delete or reply made in the detail
		// screen shows up in the list.
		loadMessage();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Intent intentMessage = new Intent(this, MessageDetailActivity.class);
		// position counts the pull-to-refresh header row, so the adapter item sits at position -
		// 1.
		intentMessage.putExtra(Constants.Extra.MESSAGE, messageList.get(position - 1));
		startActivityForResult(intentMessage, 7);
	}

	private void checkAll(boolean select) {
		// Every message of the page, on screen or not.
		for (Message message : messageList) {
			message.setChecked(select);
		}
		if (adapterMessageList != null) {
			adapterMessageList.notifyDataSetChanged();
		}
	}

	private void deleteMessage() {
		// Collects ids of checked messages. With nothing checked, the request is still sent with
		// an empty array.
		ArrayList<String> listDelete = new ArrayList<String>();
		for (Message message : messageList) {
			if (message.isChecked()) {
				listDelete.add(message.getMessageId());
			}
		}
		progressDialog.setMessage(this.getResources().getString(R.string.deleting));
		showProgress(true);
		new DeleteMessageTask().execute(listDelete.toArray(new String[0]));
	}

	/**
	 * While a pull is in progress, both showing and dismissing are skipped, because the list shows
	 * its own refresh indicator.
	 */
	private void showProgress(boolean showed) {
		if (!isPulled) {
			if (showed) {
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.show();
				}
			} else {
				progressDialog.dismiss();
			}
		}
	}

	private void loadMessage() {
		showProgress(true);
		new LoadMessageTask().execute();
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
			// Only a successful delete reloads the page. On failure the list and its check marks
			// stay as they were.
			if (!"Error".equals(result)) {
				loadMessage();
			}
			showProgress(false);
		}
	}

	/**
	 * A null result, meaning the request failed, keeps the previous list and adapter. A non-null
	 * one replaces messageList and gets a fresh adapter bound to it.
	 */
	private class LoadMessageTask extends AsyncTask<Void, Void, ArrayList<Message>> {

		@Override
		protected ArrayList<Message> doInBackground(Void... urls) {
			ArrayList<Message> messages = null;

			try {
				messages = HttpUtils.loadMessage(currentPage);
			} catch (Exception e) {
				VietLoveWS.exceptionLog(e);
			}

			return messages;
		}

		@Override
		protected void onPostExecute(ArrayList<Message> result) {
			if (result != null) {
				messageList = result;
				adapterMessageList = new MessageListAdapter(MessageActivity.this, messageList);
				messageListView.setAdapter(adapterMessageList);
			}

			// Runs before isPulled is reset, so a load started by a pull never touches the dialog.
			showProgress(false);

			// Call onRefreshComplete when the list has been refreshed.
			messageListView.onRefreshComplete();

			isPulled = false;
		}
	}
}
