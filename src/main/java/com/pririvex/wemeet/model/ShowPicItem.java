package com.pririvex.wemeet.model;

public class ShowPicItem {
	private String url;
	private String picid;
	private String albumid;

	public ShowPicItem(String url, String picid, String albumid) {
		this.url = url;
		this.picid = picid;
		this.albumid = albumid;
	}

	public String getAlbumid() {
		return albumid;
	}

	public String getUrl() {
		return url;
	}
}
