/*
 * Data holder for one do-not-disturb area record. It pairs a server areaId and a name with a macs
 * string and an on/off flag. targetId and mobile are write-only here.
 */
package com.fenrezo.csr.entity;

public class NoTroubleArea {

	private int id;
	private String areaId;
	private String targetId;
	private String mobile;
	private String name;
	private String macs;
	private boolean isOpen;

	public NoTroubleArea() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMacs() {
		return macs;
	}

	public void setMacs(String macs) {
		this.macs = macs;
	}

	/**
	 * The boolean field isOpen is read through isOpen() and written through setOpen(), which is
	 * bean naming for a property called open.
	 */
	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}
}
