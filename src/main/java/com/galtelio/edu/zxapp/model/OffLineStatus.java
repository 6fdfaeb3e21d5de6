/*
 * Processing stages of an exam in order, each with an int code from 0 to 6 read through getValue.
 */
package com.galtelio.edu.zxapp.model;

public enum OffLineStatus {

	UnPick(0), // 新建未取卷
	Uploaded(1), // 已取卷未智批
	Picked(2), // 智批中
	Identify(3), // 已智批未校正
	Correct(4), // 校正中
	Grading(5), // 已校正未批阅
	Check(6); //已批阅与未校验
	private int value;

	private OffLineStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
