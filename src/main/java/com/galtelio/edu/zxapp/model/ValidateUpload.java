/*
 * Upload state enum keyed by the ints 0, 1 and 2.
 */
package com.galtelio.edu.zxapp.model;

public enum ValidateUpload {

	failed(0), // 不能上传
	waiting(1), // 等待上传
	success(2); // 已上传
	private int value;

	private ValidateUpload(int value) {
		this.value = value;
	}

	/**
	 * Scans values() in order; an int outside 0 to 2 returns null rather than throwing.
	 */
	public static ValidateUpload valueOf(int value) {
		for (ValidateUpload status : values()) {
			if (status.value == value) {
				return status;
			}
		}
		return null;
	}
}
