package com.pririvex.wemeet.model;

import java.util.LinkedList;

public class Albums {
	private String albumid;
	private String date;
	private String content;
	private LinkedList<Picture> urls;

	public String getAlbumid() {
		return albumid;
	}

	public String getContent() {
		return content;
	}

	public String getDate() {
		return date;
	}

	public LinkedList<Picture> getUrls() {
		return urls;
	}
}
