package com.galtelio.edu.zxapp.model;

public class ResultInfo {

	private boolean success;

	public boolean isSuccess() {
		return this.success;
	}
}
