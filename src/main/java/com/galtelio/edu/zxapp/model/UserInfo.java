/*
 * Serializable account record with an account id and a real name, read through getters only.
 */
package com.galtelio.edu.zxapp.model;

import java.io.Serializable;

public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String accountId;
	private String reallyName;

	public String getAccountId() {
		return this.accountId;
	}

	public String getReallyName() {
		return this.reallyName;
	}
}
