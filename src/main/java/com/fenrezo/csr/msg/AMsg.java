package com.fenrezo.csr.msg;

/** 待发送消息的基类，msgId 为 ConstMsgId 中的 MSGID */
public abstract class AMsg {

	protected String msgId;

	public AMsg(String msgId) {
		this.msgId = msgId;
	}
}
