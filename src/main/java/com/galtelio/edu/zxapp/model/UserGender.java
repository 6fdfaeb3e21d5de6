/*
 * Two genders, each carrying the display text that getValue returns.
 */
package com.galtelio.edu.zxapp.model;

public enum UserGender {

	Male("男"),
	Female("女");
	private String value;

	private UserGender(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
