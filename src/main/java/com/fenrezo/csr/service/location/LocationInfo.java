package com.fenrezo.csr.service.location;

public class LocationInfo {

	private int Status;
	private String gTime;
	private String StarNum;
	private String Lat;
	private String Lng;
	private String posDescribe;
	private String ChannelFlag;
	private int distance;
	private int step;
	private int battery;
	private String Alarm;

	/**
	 * @return the status
	 */
	public int getStatus() {
		return Status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		Status = status;
	}

	/**
	 * @return the gTime
	 */
	public String getGTime() {
		return this.gTime;
	}

	/**
	 * @param gTime
	 *            the gTime to set
	 */
	public void setGTime(String gTime) {
		this.gTime = gTime;
	}
	
	/**
	 * @return the Alarm
	 */
	public String getAlarm() {
		return this.Alarm;
	}

	/**
	 * @param Alarm
	 *            the Alarm to set
	 */
	public void setAlarm(String Alarm) {
		this.Alarm = Alarm;
	}

	/**
	 * @param battery
	 *            the battery to set
	 */
	public void setBattery(int battery) {
		this.battery = battery;
	}

	/**
	 * @return the battery
	 */
	public int getBattery() {
		return this.battery;
	}

	/**
	 * @return the lat
	 */
	public String getLat() {
		return Lat;
	}

	/**
	 * @param lat
	 *            the lat to set
	 */
	public void setLat(String lat) {
		Lat = lat;
	}

	/**
	 * @return the lng
	 */
	public String getLng() {
		return Lng;
	}

	/**
	 * @param lng
	 *            the lng to set
	 */
	public void setLng(String lng) {
		Lng = lng;
	}

	/**
	 * @return the posDescribe
	 */
	public String getPosDescribe() {
		return posDescribe;
	}

	/**
	 * @param posDescribe
	 *            the posDescribe to set
	 */
	public void setPosDescribe(String posDescribe) {
		this.posDescribe = posDescribe;
	}

	/**
	 * @return the starNum
	 */
	public String getStarNum() {
		return StarNum;
	}

	/**
	 * @param starNum
	 *            the starNum to set
	 */
	public void setStarNum(String starNum) {
		StarNum = starNum;
	}

	/**
	 * @return the channelFlag
	 */
	public String getChannelFlag() {
		return ChannelFlag;
	}

	/**
	 * @param channelFlag
	 *            the channelFlag to set
	 */
	public void setChannelFlag(String channelFlag) {
		ChannelFlag = channelFlag;
	}

	/**
	 * @return the distance
	 */
	public int getDistance() {
		return distance;
	}

	/**
	 * @param distance
	 *            the distance to set
	 */
	public void setDistance(int distance) {
		this.distance = distance;
	}

	/**
	 * @return the step
	 */
	public int getStep() {
		return step;
	}

	/**
	 * @param step the step to set
	 */
	public void setStep(int step) {
		this.step = step;
	}

	@Override
	public String toString() {
		return String.format("StarNum=%s,Lat=%s,Lng=%s,PosDescribe=%s,ChannelFlag=%s,Status=%s,Distance=%s,Battery=%s,GTime=%s,Alarm=%s,Step=%s",
				StarNum, Lat, Lng, posDescribe, ChannelFlag, Status,
				distance, battery,gTime,Alarm,step);
	}

	public static LocationInfo Parse(String location) {
		LocationInfo info = new LocationInfo();
		for (String kvString : location.split(",")) {
			String[] arr = kvString.split("=");
			if (arr.length == 2) {
				if ("StarNum".equals(arr[0]))
					info.setStarNum(arr[1]);
				else if ("Lat".equals(arr[0]))
					info.setLat(arr[1]);
				else if ("Lng".equals(arr[0]))
					info.setLng(arr[1]);
				else if ("PosDescribe".equals(arr[0]))
					info.setPosDescribe(arr[1]);
				else if ("ChannelFlag".equals(arr[0]))
					info.setChannelFlag(arr[1]);
				else if ("Status".equals(arr[0]))
					info.setStatus(Integer.parseInt(arr[1]));
				else if ("Distance".equals(arr[0]))
					info.setDistance(Integer.parseInt(arr[1]));
				else if ("Battery".equals(arr[0]))
					info.setBattery(Integer.parseInt(arr[1]));
				else if ("GTime".equals(arr[0]))
					info.setGTime(arr[1]);
				else if ("Alarm".equals(arr[0]))
					info.setAlarm(arr[1]);
				else if ("Step".equals(arr[0]))
					info.setStep(Integer.parseInt(arr[1]));
			}
		}
		return info;
	}
}
