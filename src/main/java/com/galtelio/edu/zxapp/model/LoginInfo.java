/*
 * Carries the data of one login session: the access token, account id, account type as both text
 * and number, login name, status, student and class ids, a server time value and the user's
 * UserInfo list. It is a serializable bean whose plain accessors check nothing, so a null token or
 * an empty list is stored as is.
 */
package com.galtelio.edu.zxapp.model;

import java.io.Serializable;
import java.util.List;

public class LoginInfo implements Serializable {

	private static final long serialVersionUID = 6196682270844520873L;

	/**
	 * Named with an underscore, unlike the other fields; its accessors follow the same spelling.
	 */
	private String access_token;
	private String accountId;
	private String accountType;
	/**
	 * accountType and accountTypeNum are set independently; nothing keeps the text and the number
	 * in agreement.
	 */
	private int accountTypeNum;
	private String loginName;
	private String status;
	private String studentId;
	private String classId;

	private int systemCurrentTime;
	/**
	 * Stored and returned by reference; serialization requires every UserInfo element to be
	 * serializable.
	 */
	private List<UserInfo> userInfos;

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getAccess_token() {
		return this.access_token;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	public String getStudentId() {
		return this.studentId;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getAccountType() {
		return this.accountType;
	}

	public void setAccountTypeNum(int accountTypeNum) {
		this.accountTypeNum = accountTypeNum;
	}

	public int getAccountTypeNum() {
		return this.accountTypeNum;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginName() {
		return this.loginName;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return this.status;
	}

	public void setSystemCurrentTime(int systemCurrentTime) {
		this.systemCurrentTime = systemCurrentTime;
	}

	public int getSystemCurrentTime() {
		return this.systemCurrentTime;
	}

	public void setUserInfos(List<UserInfo> userInfos) {
		this.userInfos = userInfos;
	}

	public List<UserInfo> getUserInfos() {
		return this.userInfos;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountId() {
		return this.accountId;
	}

	public String getClassId() {
		return this.classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

}
