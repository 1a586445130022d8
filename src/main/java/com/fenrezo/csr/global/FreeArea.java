/*
 * Write-only holder for one do-not-disturb area: every field has a setter, but the class has no
 * getter.
 */
package com.fenrezo.csr.global;

/** 免打扰区域（由 Wi-Fi 热点 MAC 列表确定） */
public class FreeArea {

	private String areaid;
	private String name;
	private String macs;
	private boolean open;

	public void setAreaid(String areaid) {
		this.areaid = areaid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMacs(String macs) {
		this.macs = macs;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

}
