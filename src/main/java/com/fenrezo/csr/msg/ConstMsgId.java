/*
 * String message identifiers; each Update_ message class passes one of these to the AMsg
 * constructor as its id.
 */
package com.fenrezo.csr.msg;

public class ConstMsgId {

    public static final String Update_AlarmSetting = "HBLE_UPDATEALARMSETTING";

    public static final String Update_AlarmTime = "HBLE_UPDATEALARMTIME";

    public static final String Update_TargetName = "HBLE_UPDATETARGETNAME";

    public static final String Update_TrackSetting = "HBLE_UPDATETRACKSETTING";
}
