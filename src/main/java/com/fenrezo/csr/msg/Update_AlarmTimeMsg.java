/*
 * Message carrying one int alarm time under the Update_AlarmTime id; the constructor stores the
 * value through setAlarmTime.
 */
package com.fenrezo.csr.msg;

public class Update_AlarmTimeMsg extends AMsg {
    private int alarmTime;

    public Update_AlarmTimeMsg(int alarmTime) {
        super(ConstMsgId.Update_AlarmTime);
        setAlarmTime(alarmTime);
    }

    public int getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(int alarmTime) {
        this.alarmTime = alarmTime;
    }
}
