/*
 * Data holder pairing a record id with a Wi-Fi ssid; the mobile can be set but not read back.
 */
package com.fenrezo.csr.entity;

public class OneArea {

	private int id;
	private String mobile;
	private String ssid;

	public OneArea() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
}
