/*
 * Declares the verify-code calls for a mobile number: sending a code and validating it.
 * validateVerifyCode returns nothing, so a failed check can only show up as a thrown exception.
 */
package com.galtelio.edu.zxapp.api;

import com.galtelio.edu.commons.client.RequestException;

import org.json.JSONException;

public interface DeviceApi {
	public void validateVerifyCode(String mobile, String clientType, String codeType, String verifyCode) throws RequestException, JSONException;

	public boolean sendVerifyCode(String mobile, String clientType, String codeType) throws RequestException, JSONException;
}
