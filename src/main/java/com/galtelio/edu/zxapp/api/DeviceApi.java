package com.galtelio.edu.zxapp.api;

import com.galtelio.edu.commons.client.RequestException;

import org.json.JSONException;

public interface DeviceApi {
	public void reportDevice(String accessToken, String clientModel, String osName, String clientId) throws RequestException, JSONException;

	public boolean checkDevice(String accessToken, String checkItems, String clientId) throws RequestException, JSONException;
}
