package com.galtelio.edu.net;

import android.util.Log;

import com.android.volley.i;
import com.android.volley.k;
import com.android.volley.l;
import com.android.volley.n;
import com.android.volley.toolbox.e;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a MultipartBuilder's parts as a POST and delivers the reply as a JSONObject.
 */
public class JsonMultipartRequest extends l<JSONObject> {

    private MultipartBuilder builder = null;
    private HttpEntity entity = null;
    private ByteArrayOutputStream bodyStream = null;

    private final n.b_2<JSONObject> listener;

    public JsonMultipartRequest(MultipartBuilder builder, String url, n.b_2<JSONObject> listener,
                                n.a_2 errorListener) {
        // 1 = POST
        super(1, url, errorListener);
        this.builder = builder;
        this.listener = listener;

    }

    /**
     * The body is built once and the same bytes are returned on every later call, so the builder's
     * input streams are read only once.
     */
    @Override
    public byte[] p() throws com.android.volley.a_2 {
        if (bodyStream == null) {
            // only initialize once
            bodyStream = new ByteArrayOutputStream();
            if (builder != null) {
                entity = builder.build();
                try {
                    // If the write fails, the bytes written so far are still returned.
                    entity.writeTo(bodyStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("zxapp", "IOException writing to ByteArrayOutputStream");
                }
            }
        }

        return bodyStream.toByteArray();
    }

    /**
     * A body that is not valid JSON, or whose charset is unsupported, becomes an error result that
     * wraps the response.
     */
    @Override
    protected n<JSONObject> a(i response) {
        try {
            String jsonString = new String(response.b, e.a(response.c));
            return n.a(new JSONObject(jsonString), e.a(response));
        } catch (UnsupportedEncodingException | JSONException error) {
            return n.a(new k(response));
        }
    }

    @Override
    protected void a(JSONObject response) {
        listener.a(response);
    }

    /**
     * An empty map from super is swapped for a new HashMap, so callers always get a non-null map
     * they can add to.
     */
    @Override
    public Map<String, String> h() throws com.android.volley.a_2 {
        Map<String, String> params = super.h();
        if (params == null || params.equals(Collections.emptyMap()))
            params = new HashMap<String, String>();
        return params;
    }

    /**
     * entity is only set inside p(), so this depends on p() having run.
     */
    @Override
    public String o() {
        return entity.getContentType().getValue();
    }
}
