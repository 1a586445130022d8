/*
 * Data holder for one do-not-disturb time rule. It carries a timeID string besides the numeric id,
 * plus a startTime string, a week string, an integer offSet and an open flag, tied to a mobile.
 * targetId can be set but has no getter. No field is validated or parsed here; every value is
 * stored exactly as given.
 */
package com.fenrezo.csr.entity;

public class NoTroubleTime {

	private int id;
	private String mobile;
	private String targetId;
	private String timeID;
	private String startTime;
	private String week;
	private int offSet;
	private boolean open;

	public NoTroubleTime() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTimeID() {
		return timeID;
	}

	public void setTimeID(String timeID) {
		this.timeID = timeID;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public int getOffSet() {
		return offSet;
	}

	public void setOffSet(int offSet) {
		this.offSet = offSet;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}
}
