/*
 * Message carrying a single alarm on/off flag under the Update_AlarmSetting id; the flag can still
 * be changed after construction through setAlarm.
 */
package com.fenrezo.csr.msg;

/**
 * MSG:     设置是否报警
 *
 */
public class Update_AlarmSettingMsg extends AMsg {

    private boolean isAlarm;

    public Update_AlarmSettingMsg(boolean isAlarm) {
        super(ConstMsgId.Update_AlarmSetting);
        this.isAlarm = isAlarm;
    }

    public boolean isAlarm() {
        return isAlarm;
    }

    public void setAlarm(boolean isAlarm) {
        this.isAlarm = isAlarm;
    }
}
