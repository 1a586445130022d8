/*
 * Holds the signed-in user's profile and health targets as plain fields. alarm, track, userID,
 * code and alarmTime have setters only, so they can be stored here but not read back through this
 * class. The alarm state exists twice, as the int alarm and the boolean isAlarm, and setting one
 * does not change the other. Every other field has both a getter and a setter.
 */
package com.fenrezo.csr.global;

public class UserInfo {

    private int alarm; // 是否报警（0/1）
    private boolean isAlarm; // 是否报警
    private int track; // 是否追踪
    private String userID; // 用户ID
    private String code; // 用户编码
    private String userImage; // 头像URL
    private String userName; // 昵称
    private String userSimNo; // 手机号
    private int alarmTime; // 报警时间
    private int height; // 身高(cm)
    private double weight; // 体重(kg)
    // 生日 yyyy/MM/dd；未登录取到资料前为“未设置”（MinePager 据此显示）
    private String birthday = "未设置";
    private int sex; // 性别 0男 1女
    private int targetSteps; // 目标步数
    private double targetWeight; // 目标体重(kg)

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public boolean getIsAlarm() {
        return isAlarm;
    }

    public void setIsAlarm(boolean isAlarm) {
        this.isAlarm = isAlarm;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserSimNo() {
        return userSimNo;
    }

    public void setUserSimNo(String userSimNo) {
        this.userSimNo = userSimNo;
    }

    public void setAlarmTime(int alarmTime) {
        this.alarmTime = alarmTime;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getBirthday() {
        return birthday;
    }

    /**
     * Replaces the 未设置 default; passing null stores null rather than restoring the default.
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getSex() {
        return sex;
    }

    /**
     * No range check is made, so any value other than 0 or 1 is stored as given.
     */
    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getTargetSteps() {
        return targetSteps;
    }

    /**
     * Not validated; zero or negative targets are kept as given, and the same applies to
     * setTargetWeight.
     */
    public void setTargetSteps(int targetSteps) {
        this.targetSteps = targetSteps;
    }

    public double getTargetWeight() {
        return targetWeight;
    }

    public void setTargetWeight(double targetWeight) {
        this.targetWeight = targetWeight;
    }
}
