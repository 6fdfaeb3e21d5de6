package com.galtelio.edu.zxapp.api;

import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.ResultInfo;
import com.galtelio.edu.zxapp.model.UserGender;

import java.io.InputStream;

import org.json.JSONException;

public interface AccountApi {
	public LoginInfo login(String username, String password, String clientType) throws RequestException;

	public ResultInfo updateGender(String accessToken, String userId, UserGender gender) throws RequestException;

	public ResultInfo uploadAvatar(String accessToken, String userId, InputStream inputStream) throws RequestException;

	public ResultInfo updateProfile(String accessToken, String userId, String realname, String phone) throws RequestException, JSONException;

	public boolean changePassword(String accessToken, String newPw) throws RequestException, JSONException;

	public boolean resetPassword(String account, String code, String newPw, String repeatPw, String clientId, String clientVersionCode, String clientType) throws RequestException, JSONException;

	public boolean verifyCode(String account, String code, String type) throws RequestException, JSONException;
}
