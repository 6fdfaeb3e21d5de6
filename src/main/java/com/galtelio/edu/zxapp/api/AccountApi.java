/*
 * Declares the account operations the app needs: logging in, changing gender, nickname and head
 * image, uploading an avatar, resetting a password and sending feedback. Every method can fail
 * with RequestException. Those that also declare JSONException pass response parsing errors
 * straight to the caller.
 */
package com.galtelio.edu.zxapp.api;

import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.ResultInfo;
import com.galtelio.edu.zxapp.model.UserGender;

import java.io.InputStream;

import org.json.JSONException;

public interface AccountApi {
	/**
	 * Takes a user name and password instead of an access token, unlike the update calls below.
	 */
	public LoginInfo login(String username, String password, String clientType) throws RequestException;

	public ResultInfo updateGender(String accessToken, String userId, UserGender gender) throws RequestException;

	public ResultInfo uploadAvatar(String accessToken, String userId, InputStream inputStream) throws RequestException;

	public ResultInfo resetPassword(String cellPhoneNumber, String password, String confirmPassword, String verifyCode) throws RequestException, JSONException;

	/**
	 * Takes only the token, with no user id.
	 */
	public boolean updateNickname(String accessToken, String userName) throws RequestException, JSONException;

	public boolean submitFeedback(String accessToken, String adviceContent, String accountId, String pageUrl, String callName, String schoolId, String classId) throws RequestException, JSONException;

	public boolean updateHeadImage(String accessToken, String userInfoId, String imageInfo) throws RequestException, JSONException;
}
