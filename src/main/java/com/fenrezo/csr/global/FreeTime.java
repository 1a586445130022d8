/*
 * Mutable holder for one free-time entry: an id, a start string, an int offset, a validity string
 * and an open flag. Each has a plain getter and setter with no checks. Lists of these are kept
 * under string keys in Info.freeTimeTBL.
 */
package com.fenrezo.csr.global;

public class FreeTime {
	
	private String timeid;
	private String Start;
	private int Offset;
	private String Valid;
	private boolean Open;
	public String getTimeid() {
		return timeid;
	}
	public void setTimeid(String timeid) {
		this.timeid = timeid;
	}
	public String getStart() {
		return Start;
	}
	public void setStart(String start) {
		Start = start;
	}
	public int getOffset() {
		return Offset;
	}
	public void setOffset(int offset) {
		Offset = offset;
	}
	public String getValid() {
		return Valid;
	}
	public void setValid(String valid) {
		Valid = valid;
	}
	public boolean getOpen() {
		return Open;
	}
	public void setOpen(boolean open) {
		Open = open;
	}

}
