/*
 * Checked exception for API failures; ResultApi.updatePassword declares it.
 */
package com.galtelio.edu.zxapp.api;

public class ApiException extends Exception {

	public ApiException() {
		super();
	}

	public ApiException(String detailMessage) {
		super(detailMessage);
	}

}
