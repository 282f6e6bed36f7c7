package com.pririvex.wemeet.model;

public class Contact {
	private String uuid;
	private String nickname;
	private String photo;
	private String miniPhoto;
	private String content;
	private String send_date;
	private String action;
	private String status;
	private String messageTotal;
	private String userStatus;
	private String sender_uuid;
	private String receiver_uuid;

	public String getAction() {
		return action;
	}

	public String getContent() {
		return content;
	}

	public String getMessageTotal() {
		return messageTotal;
	}

	public String getMiniPhoto() {
		return miniPhoto;
	}

	public String getNickname() {
		return nickname;
	}

	public String getReceiver_uuid() {
		return receiver_uuid;
	}

	public String getSend_date() {
		return send_date;
	}

	public String getSender_uuid() {
		return sender_uuid;
	}

	public String getStatus() {
		return status;
	}

	public String getUserStatus() {
		return userStatus;
	}

	public String getUuid() {
		return uuid;
	}

	public String getPhoto() {
		return photo;
	}
}
