/*
 * Holds one int refresh flag, set by the constructor and changed through the setter.
 */
package com.fenrezo.csr.entity;

public class EventStateRefresh {
	private int isRefresh = 0;

	public EventStateRefresh(int isRefresh) {
		super();
		this.isRefresh = isRefresh;
	}

	public int getIsRefresh() {
		return isRefresh;
	}

	public void setIsRefresh(int isRefresh) {
		this.isRefresh = isRefresh;
	}
}
