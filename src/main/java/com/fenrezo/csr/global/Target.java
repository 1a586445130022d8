/*
 * Describes one bound device: its connection state, battery and level, step data and alarm
 * settings. It can be passed between Android components as a Parcelable. writeToParcel writes
 * every field in a fixed order, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order. Adding or reordering a field therefore means changing both methods
 * together. getMac derives the address from devNo instead of returning the stored mac field.
 */
package com.fenrezo.csr.global;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fenrezo.csr.util.Util;

public class Target implements Parcelable {

    /**
     * Named int values for the connection state; setState stores any int without checking it
     * against these.
     */
    public static final int DISCONNECT = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    private String targetId; // 绑定设备ID
    private String targetName; // 绑定设备别名
    private String devNo; // 绑定设备DEVNO
    private String mac; // 绑定设备MAC
    private String devTypeID; // 绑定设备类型ID
    private int heartBeat; // 绑定设备心跳包
    private String image; // 绑定设备头像
    private int state; // 绑定设备连接状态
    private int level; // 绑定设备电量
    private int sign;
    private int steps;
    private int sportType;

    /**
     * Boxed, so it can be null; it is null until it is set or read from a parcel, and a caller
     * that unboxes it must check for that first.
     */
    private Long statusChangeTime;

    private int battery; // 防丢器电量

    private int disConnect; // 是否距离远，超出警戒范围
    private boolean isDisConnectAlarm; // 距离远的同时是否会报警（防丢器设置）

    private String alarm;               // 距离远的同时是否会报警（计步器设置）
    private String alarmTime;           // 计步器报警时间

    public String getAlarm() {
        return alarm;
    }

    public void setAlarm(String alarm) {
        this.alarm = alarm;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public int getDisConnect() {
        return disConnect;
    }

    public void setDisConnect(int disConnect) {
        this.disConnect = disConnect;
    }

    public boolean isDisConnectAlarm() {
        return isDisConnectAlarm;
    }

    public void setDisConnectAlarm(boolean isDisConnectAlarm) {
        this.isDisConnectAlarm = isDisConnectAlarm;
    }

    public int getSign() {
		return sign;
	}

	public void setSign(int sign) {
		this.sign = sign;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

    public int getSportType() {
        return sportType;
    }

    public void setSportType(int sportType) {
        this.sportType = sportType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getDevNo() {
        return devNo;
    }

    public void setDevNo(String devNo) {
        this.devNo = devNo;
    }

    /**
     * Computed from devNo on each call, so it follows setDevNo; the mac field set through setMac
     * or the parcel is not consulted here.
     */
    public String getMac() {
        return Util.changeDevnoToMac(devNo);
    }

    public String getDevTypeID() {
        return devTypeID;
    }

    public void setDevTypeID(String devTypeID) {
        this.devTypeID = devTypeID;
    }

    public int getHeartBeat() {
        return heartBeat;
    }

    public void setHeartBeat(int heartBeat) {
        this.heartBeat = heartBeat;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Only affects what writeToParcel sends; getMac ignores this field.
     */
    public void setMac(String mac) {
        this.mac = mac;
    }

    public Long getStatusChangeTime() {
        return statusChangeTime;
    }

    public void setStatusChangeTime(Long statusChangeTime) {
        this.statusChangeTime = statusChangeTime;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        Log.e("1111", String.valueOf(battery));
        this.battery = battery;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is the wire format: each write must line up with the read at the same position in
        // Target(Parcel), or later fields get the wrong values.
        dest.writeString(targetId);
        dest.writeString(targetName);
        dest.writeString(devNo);
        dest.writeString(mac);
        dest.writeString(devTypeID);
        dest.writeInt(heartBeat);
        dest.writeString(image);
        dest.writeInt(state);
        dest.writeInt(level);
        dest.writeInt(sign);
        dest.writeInt(steps);
        dest.writeInt(sportType);
        // writeValue records a type tag along with the value, so a null Long survives the round
        // trip, which writeLong could not carry.
        dest.writeValue(statusChangeTime);
        dest.writeInt(battery);
        dest.writeInt(disConnect);
        // Parcel has no boolean write here, so the flag travels as 1 or 0 and is read back as "not
        // zero".
        dest.writeInt(isDisConnectAlarm ? 1 : 0);
        dest.writeString(alarm);
        dest.writeString(alarmTime);
    }

    /**
     * Android uses this to rebuild Target objects from a parcel; newArray hands back an array of
     * nulls for the framework to fill.
     */
    public static final Parcelable.Creator<Target> CREATOR = new Creator<Target>() {

        @Override
        public Target[] newArray(int size) {
            return new Target[size];
        }

        @Override
        public Target createFromParcel(Parcel source) {
            return new Target(source);
        }
    };

    /**
     * Leaves strings and statusChangeTime null and ints at 0, so state starts equal to DISCONNECT.
     */
    public Target(){

    }

    public Target(Parcel parcel) {
        this.targetId = parcel.readString();
        this.targetName = parcel.readString();
        this.devNo = parcel.readString();
        // mac is upper-cased on the way in, so a lower-case address comes back changed after one
        // round trip; a null address stays null.
        String mac = parcel.readString();
        this.mac = mac != null ? mac.toUpperCase() : null;
        this.devTypeID = parcel.readString();
        this.heartBeat = parcel.readInt();
        this.image = parcel.readString();
        this.state = parcel.readInt();
        this.level = parcel.readInt();
        this.sign = parcel.readInt();
        this.steps = parcel.readInt();
        this.sportType = parcel.readInt();
        // Reads the tagged value written by writeValue; the cast gives null when null was written.
        this.statusChangeTime = (Long) parcel.readValue(Long.class.getClassLoader());
        this.battery = parcel.readInt();
        this.disConnect = parcel.readInt();
        this.isDisConnectAlarm = parcel.readInt() != 0;
        this.alarm = parcel.readString();
        this.alarmTime = parcel.readString();
    }

}
