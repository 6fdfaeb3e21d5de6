package com.galtelio.edu.net;

import com.android.volley.n;
import com.android.volley.t;
import com.android.volley.toolbox.j;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class StringBodyRequest extends j {

    private String body;

    public StringBodyRequest(int method, String url, JSONObject jsonRequest, String body, n.b_2<JSONObject> listener, n.a_2 errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.body = body;
    }

    /**
     * A non-null body is sent as UTF-8 bytes in place of the JSON object; a null body falls back
     * to super.p(). If the encoding fails, this logs and returns null.
     */
    @Override
    public byte[] p() {
        byte[] requestBody = null;
        if(body != null) {
            try {
                requestBody = body == null ? null : body.getBytes("utf-8");
            } catch (UnsupportedEncodingException uee) {
                t.d("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
            }
        } else {
            requestBody = super.p();
        }
        return requestBody;
    }
}
