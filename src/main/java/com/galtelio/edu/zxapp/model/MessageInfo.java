/*
 * Serializable message record with id, title, send time as text, content and remark; it is
 * read-only and declares no serialVersionUID.
 */
package com.galtelio.edu.zxapp.model;

import java.io.Serializable;

public class MessageInfo implements Serializable {

	private String msgId;
	private String title;
	private String sendTime;
	private String content;
	private String remark;

	public String getMsgId() {
		return this.msgId;
	}

	public String getTitle() {
		return this.title;
	}

	public String getSendTime() {
		return this.sendTime;
	}

	public String getContent() {
		return this.content;
	}

	public String getRemark() {
		return this.remark;
	}
}
