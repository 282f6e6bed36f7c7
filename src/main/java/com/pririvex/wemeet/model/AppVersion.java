package com.pririvex.wemeet.model;

public class AppVersion {
	private String app_name;
	private String app_version;
	private String app_update_url;

	public String getApp_name() {
		return app_name;
	}

	public String getApp_update_url() {
		return app_update_url;
	}

	public String getApp_version() {
		return app_version;
	}
}
