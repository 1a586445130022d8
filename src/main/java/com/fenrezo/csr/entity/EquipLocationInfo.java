/*
 * Plain data holder for one device location record: the device mac, the owner mobile, a
 * description, coordinates kept as strings, a status and an update time. mobile and mac have only
 * setters, so this class can fill them but cannot read them back.
 */
package com.fenrezo.csr.entity;

public class EquipLocationInfo {

	private int id;
	private String mobile;
	private String mac;
	private String locationDesc;
	private String lng;
	private String lat;
	private int status;
	/**
	 * Boxed, so it can be null when no time was supplied; CommonUtils.convert2SmartTime accepts
	 * null and shows 未知.
	 */
	private Long updateTime;

	public EquipLocationInfo() {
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

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getLocationDesc() {
		return locationDesc;
	}

	public void setLocationDesc(String locationDesc) {
		this.locationDesc = locationDesc;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Long updateTime) {
		this.updateTime = updateTime;
	}
}
