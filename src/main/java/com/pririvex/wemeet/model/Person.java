package com.pririvex.wemeet.model;

import java.io.Serializable;

public class Person implements Serializable {
	private static final long serialVersionUID = 1L;
	private String uuid;
	private String nickname;
	private String photo;
	private String age;
	private String constellation;
	private String mood;
	private String sex;
	private String tags;
	private String dateTotal;
	private String isDated;
	private String distance;
	private String lastLogin;
	private String report;
	private String status;
	private String album;
	private String phoneNum;
	private String password;
	private transient boolean bitEmpty;

	public String getNickname() {
		return nickname;
	}

	public String getPassword() {
		return password;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public String getSex() {
		return sex;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public String getConstellation() {
		return constellation;
	}

	public String getDateTotal() {
		return dateTotal;
	}

	public String getMood() {
		return mood;
	}

	public String getPhoto() {
		return photo;
	}

	public String getStatus() {
		return status;
	}

	public String getTags() {
		return tags;
	}

	public String getUuid() {
		return uuid;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setConstellation(String constellation) {
		this.constellation = constellation;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setReport(String report) {
		this.report = report;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getAlbum() {
		return album;
	}

	public String getIsDated() {
		return isDated;
	}

	public String getReport() {
		return report;
	}

	public void setIsDated(String isDated) {
		this.isDated = isDated;
	}

	public String getDistance() {
		return distance;
	}

	public String getLastLogin() {
		return lastLogin;
	}

	public boolean isBitEmpty() {
		return bitEmpty;
	}

	public void setBitEmpty(boolean bitEmpty) {
		this.bitEmpty = bitEmpty;
	}
}
