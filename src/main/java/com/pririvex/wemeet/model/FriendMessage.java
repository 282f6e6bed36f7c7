package com.pririvex.wemeet.model;

public class FriendMessage {
	private String action;
	private String content;
	private String send_date;
	private String shopid;

	public String getAction() {
		return action;
	}

	public String getContent() {
		return content;
	}

	public String getSend_date() {
		return send_date;
	}

	public String getShopid() {
		return shopid;
	}
}
