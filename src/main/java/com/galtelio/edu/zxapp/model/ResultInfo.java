/*
 * Success flag with a message, read through getters only.
 */
package com.galtelio.edu.zxapp.model;

public class ResultInfo {

	private boolean success;
	private String message;

	public boolean isSuccess() {
		return this.success;
	}

	public String getMessage() {
		return this.message;
	}
}
