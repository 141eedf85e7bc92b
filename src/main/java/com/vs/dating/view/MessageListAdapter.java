/*
 * Binds each Message of a list to a message_row view, reusing recycled rows through a ViewHolder
 * kept in the row's tag. getView and getCount read messageList directly. Each row's checkbox
 * writes straight back into its Message, which is where MessageActivity reads selections from.
 * setData swaps in another list and refreshes the view, while remove edits the list in place
 * without notifying.
 */
package com.vs.dating.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vs.dating.R;
import com.vs.dating.controller.SearchController;
import com.vs.dating.model.Message;

import java.util.ArrayList;

public class MessageListAdapter extends ArrayAdapter<Message> {
	private Activity context;
	private ArrayList<Message> messageList;

	public MessageListAdapter(Context context, ArrayList<Message> messages) {
		super(context, R.layout.message_row, messages);
		this.messageList = messages;
		// The cast needs an Activity, since getView inflates through its layout inflater; any
		// other Context throws ClassCastException here.
		this.context = (Activity) context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Message message = messageList.get(position);

		View row = convertView;

		// reuse views
		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(R.layout.message_row, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) row.findViewById(R.id.title);
			viewHolder.sender = (TextView) row.findViewById(R.id.sender);
			viewHolder.date = (TextView) row.findViewById(R.id.date);
			viewHolder.replyStatus = (ImageView) row.findViewById(R.id.reply_status);
			viewHolder.newStatus = (ImageView) row.findViewById(R.id.new_status);
			viewHolder.picture = (ImageView) row.findViewById(R.id.picture);
			viewHolder.chkBox = (CheckBox) row.findViewById(R.id.chkBox);

			row.setTag(viewHolder);

		}

		ViewHolder holder = (ViewHolder) row.getTag();
		holder.title.setText(messageList.get(position).getTitle());
		holder.sender.setText(messageList.get(position).getSender());
		holder.date.setText(messageList.get(position).getDate());

		// The tick is the message's, so a reused row shows its new message's tick.
		holder.chkBox.setChecked(message.isChecked());
		// A new listener replaces the one from the row's previous message on every bind, so a tap
		// always updates the message now shown.
		holder.chkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				message.setChecked(((CheckBox) v).isChecked());
			}
		});

		// Both branches set visibility, because a recycled row may still show the previous
		// message's state.
		if (messageList.get(position).isReply()) {
			holder.replyStatus.setVisibility(View.VISIBLE);
		} else {
			holder.replyStatus.setVisibility(View.GONE);
		}

		// Unread messages get the new marker and a bold title. The else branch resets both so that
		// recycled rows don't keep them.
		if (!messageList.get(position).isRead()) {
			holder.newStatus.setVisibility(View.VISIBLE);
			holder.title.setTypeface(null, Typeface.BOLD);
		} else {
			holder.newStatus.setVisibility(View.GONE);
			holder.title.setTypeface(null, Typeface.NORMAL);
		}
		
		String senderId = messageList.get(position).getSenderId();
		if (!TextUtils.isEmpty(senderId)) {
			BaseActivity.displayImage(SearchController.getTinyPictureURL(senderId),holder.picture);
		} else {
			// An empty URI shows the empty placeholder and cancels the row's earlier load.
			BaseActivity.displayImage(null, holder.picture);
		}
		
		return row;
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	public void setData(ArrayList<Message> messages) {
		this.messageList = messages;
		notifyDataSetChanged();
	}

	public ArrayList<Message> getData() {
		return this.messageList;
	}

	public void remove(int position) {
		// Out-of-range positions are ignored. No change notification is sent, so the caller must
		// refresh the list itself.
		if (position < 0 || position >= messageList.size()) {
			return;
		}
		messageList.remove(position);
	}

	static class ViewHolder {
		protected CheckBox chkBox;
		protected TextView title;
		protected TextView sender;
		protected ImageView replyStatus;
		protected ImageView newStatus;
		protected TextView date;
		protected ImageView picture;
	}
}
