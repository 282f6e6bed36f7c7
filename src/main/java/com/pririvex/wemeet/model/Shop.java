package com.pririvex.wemeet.model;

import java.io.Serializable;

public class Shop implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String image;
	private String[] images;
	private String content;
	private String vendor_name;
	private String address;
	private String telephone;
	private double longitude;
	private double latitude;
	private int inventory_number;
	private int limit;

	public String getAddress() {
		return address;
	}

	public String getContent() {
		return content;
	}

	public String getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public int getInventory_number() {
		return inventory_number;
	}

	public double getLatitude() {
		return latitude;
	}

	public int getLimit() {
		return limit;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getVendor_name() {
		return vendor_name;
	}

	public String[] getImages() {
		return images;
	}
}
