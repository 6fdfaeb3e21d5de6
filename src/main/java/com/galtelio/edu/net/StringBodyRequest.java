package com.galtelio.edu.net;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class StringBodyRequest extends JsonObjectRequest {

    private String body;

    public StringBodyRequest(int method, String url, JSONObject jsonRequest, String body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.body = body;
    }

    /**
     * A non-null body is sent as UTF-8 bytes in place of the JSON object; a null body falls back
     * to super.getBody(). If the encoding fails, this logs and returns null.
     */
    @Override
    public byte[] getBody() {
        byte[] requestBody = null;
        if(body != null) {
            try {
                requestBody = body == null ? null : body.getBytes("utf-8");
            } catch (UnsupportedEncodingException uee) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
            }
        } else {
            requestBody = super.getBody();
        }
        return requestBody;
    }
}
