/*
 * Read-only correction record: name, creation time as a long, an int type, status and comment. It
 * has no setters and is not Serializable.
 */
package com.galtelio.edu.zxapp.model;

public class CorrectionInfo {

	private String correctName;
	private long createTime;
	private int correctType;
	private String status;
	private String comment;

	public String getCorrectName() {
		return this.correctName;
	}

	public long getCreateTime() {
		return this.createTime;
	}

	public int getCorrectType() {
		return this.correctType;
	}

	public String getStatus() {
		return this.status;
	}

	public String getComment() {
		return this.comment;
	}
}
