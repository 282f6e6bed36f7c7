package com.pririvex.wemeet.model;

public class Picture {
	private String picid;
	private String url;
	private String miniPhoto;

	public String getMiniPhoto() {
		return miniPhoto;
	}

	public String getPicid() {
		return picid;
	}

	public String getUrl() {
		return url;
	}
}
