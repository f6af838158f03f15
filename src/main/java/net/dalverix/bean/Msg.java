/*
 * Immutable message record that stores its id with slashes turned into dashes and hands it back
 * with dashes turned into slashes.
 */
package net.dalverix.bean;

import android.text.TextUtils;

public class Msg {
	public final String number;
	public final String name;
	public final String content;
	public final String date;
	public final int type;
	public final int direction;
	public final String messageId;
	public final String msgStatus;
	public final double msgProgress;
	public final String msgUUID;
	public final String imgStatus;
	public final String duration;
	public final String calltype;
	public String msgid;

	public Msg(String number, String name, String content, String date, int type, int direction,
			String messageId, String msgStatus, double msgProgress, String msgUUID, String imgStatus, String duration, String calltype) {
		this.number = number;
		this.name = name;
		this.content = content;
		this.date = date;
		this.type = type;
		this.direction = direction;
		this.messageId = convertMsgid(messageId);
		this.msgStatus = msgStatus;
		this.msgProgress = msgProgress;
		this.msgUUID = msgUUID;
		this.imgStatus = imgStatus;
		this.duration = duration;
		this.calltype = calltype;
	}

	/**
	 * Called from the constructor, so messageId must not be null. For example, "a/b/c" is stored
	 * as "a-b-c".
	 */
	public String convertMsgid(String msgId) {
		return msgId.replaceAll("/", "-");
	}
	
	/**
	 * Reverses convertMsgid, so "a-b-c" returns "a/b/c". An empty messageId returns "".
	 */
	public String getMsgId(){
		String msgId = "";
		if(!TextUtils.isEmpty(messageId)){
			msgId = messageId.replaceAll("-", "/");
		}
		return msgId;
	}
}
