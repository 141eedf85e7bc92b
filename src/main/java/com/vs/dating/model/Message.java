package com.vs.dating.model;

/**
 * A message of the inbox, or a new message to send. For a new message the sender id and name
 * are those of the member it goes to.
 */
public class Message extends Model{

	private String messageId;
	private String title;
	private String link;
	private String senderId;
	private String sender;
	private String date;
	private boolean isReply;
	private boolean isRead;
	private String message;
	private String replyTitle;
	private String replyMessage;
	/** Ticked in the inbox, to be deleted. */
	private boolean isChecked;

	public Message(String title, String link, String senderId, String sender,
			String date, boolean isReply, boolean isRead) {
		this.title = title;
		this.link = link;
		this.senderId = senderId;
		this.sender = sender;
		this.date = date;
		this.isReply = isReply;
		this.isRead = isRead;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getSenderId() {
		return senderId;
	}

	public String getSender() {
		return sender;
	}

	public String getDate() {
		return date;
	}

	public boolean isReply() {
		return isReply;
	}

	public boolean isRead() {
		return isRead;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getReplyTitle() {
		return replyTitle;
	}

	public void setReplyTitle(String replyTitle) {
		this.replyTitle = replyTitle;
	}

	public String getReplyMessage() {
		return replyMessage;
	}

	public void setReplyMessage(String replyMessage) {
		this.replyMessage = replyMessage;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

}
