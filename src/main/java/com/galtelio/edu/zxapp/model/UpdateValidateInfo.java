/*
 * Update-check record holding the app's name, version text and code, the required minimum version
 * text and code, and a description. appName and requiredMinVersion can be set but not read back;
 * appVersion, desc and both int codes have getters too.
 */
package com.galtelio.edu.zxapp.model;

public class UpdateValidateInfo {

	private String appName;
	private String appVersion;
	private String requiredMinVersion;
	private int appCode;
	private int requiredMinCode;
	private String desc;

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppVersion() {
		return this.appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setRequiredMinVersion(String requiredMinVersion) {
		this.requiredMinVersion = requiredMinVersion;
	}

	public int getAppCode() {
		return this.appCode;
	}

	public void setAppCode(int appCode) {
		this.appCode = appCode;
	}

	public int getRequiredMinCode() {
		return this.requiredMinCode;
	}

	public void setRequiredMinCode(int requiredMinCode) {
		this.requiredMinCode = requiredMinCode;
	}

	public String getDesc() {
		return this.desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
