package com.pririvex.wemeet.model;

public class Invitation {
	private String code;
	private String used;

	public String getCode() {
		return code;
	}

	public String getUsed() {
		return used;
	}
}
