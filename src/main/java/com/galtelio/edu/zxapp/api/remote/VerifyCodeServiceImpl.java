/*
 * Requests and checks verification codes tied to a cell phone number. Both methods post form
 * fields and read the body as JSON. An explicit success of false is turned into a RequestException
 * that carries the server's message and the request.
 */
package com.galtelio.edu.zxapp.api.remote;

import com.galtelio.edu.zxapp.api.DeviceApi;
import com.galtelio.edu.zxapp.commons.http.HttpRequests;
import com.galtelio.edu.commons.client.RequestBuilder;
import com.galtelio.edu.commons.client.RequestException;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeServiceImpl extends CachedApi implements DeviceApi {

    @Override
    public boolean sendVerifyCode(String moblie, String clientType,
            String codeType) throws RequestException, JSONException {
    	RequestBuilder request = HttpRequests.newPostRequest(buildUrl("/rest/account/verify/sendcode"));
        request.addFormField("cellPhoneNumber", moblie)
                .addFormField("clientType", clientType)
                .addFormField("codeType", codeType).validate();
        JSONObject json = new JSONObject(request.getBody());
        // An explicit false throws, true returns true, and a body without success returns false
        // instead of throwing.
        if(json.has("success")&&!json.getBoolean("success")){
        	throw new RequestException(json.getString("message"),request);
        }else{
        	return json.has("success")&&json.getBoolean("success");
        }
    }

    @Override
    public void validateVerifyCode(String moblie, String clientType,
            String codeType, String verifyCode) throws RequestException, JSONException {
        RequestBuilder request = HttpRequests.newPostRequest(buildUrl("/rest/account/verify/validcode"));
        request.addFormField("cellPhoneNumber", moblie)
                .addFormField("clientType", clientType)
                .addFormField("codeType", codeType)
                .addFormField("verifyCode", verifyCode).validate();
        JSONObject json = new JSONObject(request.getBody());
        // Only an explicit false throws; a body lacking success returns normally, the same as a
        // passed check.
        if(json.has("success")&&!json.getBoolean("success")){
        	throw new RequestException(json.getString("message"),request);
        }
    }

}
