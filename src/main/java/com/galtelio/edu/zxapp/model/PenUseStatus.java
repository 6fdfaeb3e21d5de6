/*
 * Enum with a single constant, which getValue maps to the int 1.
 */
package com.galtelio.edu.zxapp.model;

public enum PenUseStatus {

	VEEIFY_STATUS_YES(1); // 已使用笔作答
	private int value;

	private PenUseStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
