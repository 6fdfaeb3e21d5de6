/*
 * Describes one pen: its id, serial number, state and status strings, start and end times as ints,
 * and a use count. The accessors only store and return values and check nothing.
 */
package com.galtelio.edu.zxapp.model;

import java.io.Serializable;

public class PenInfo implements Serializable {

	private int endTime;
	private String penId;
	/**
	 * penState and status are separate strings, and no relation between them is enforced here.
	 */
	private String penState;
	private String serialNum;// 序列号
	private int startTime;
	private String status;
	/**
	 * useTimes is a plain counter; nothing here increments it, so it holds whatever value was last
	 * set.
	 */
	private int useTimes;

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public int getEndTime() {
		return this.endTime;
	}

	public void setPenId(String penId) {
		this.penId = penId;
	}

	public String getPenId() {
		return this.penId;
	}

	public void setPenState(String penState) {
		this.penState = penState;
	}

	public String getPenState() {
		return this.penState;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public String getSerialNum() {
		return this.serialNum;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getStartTime() {
		return this.startTime;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return this.status;
	}

	public void setUseTimes(int useTimes) {
		this.useTimes = useTimes;
	}

	public int getUseTimes() {
		return this.useTimes;
	}

}
