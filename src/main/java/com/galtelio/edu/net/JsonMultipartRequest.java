package com.galtelio.edu.net;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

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
public class JsonMultipartRequest extends Request<JSONObject> {

    private MultipartBuilder builder = null;
    private HttpEntity entity = null;
    private ByteArrayOutputStream bodyStream = null;

    private final Response.Listener<JSONObject> listener;

    public JsonMultipartRequest(MultipartBuilder builder, String url, Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.builder = builder;
        this.listener = listener;

    }

    /**
     * The body is built once and the same bytes are returned on every later call, so the builder's
     * input streams are read only once. A body that could not be written is not kept, so no later
     * call returns part of it.
     */
    @Override
    public byte[] getBody() throws com.android.volley.AuthFailureError {
        if (bodyStream == null) {
            // only initialize once
            bodyStream = new ByteArrayOutputStream();
            if (builder != null) {
                entity = builder.build();
                try {
                    // A builder with no parts gives no entity and an empty body. If the write
                    // fails, the request fails rather than send part of the body.
                    if (entity != null)
                        entity.writeTo(bodyStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("zxapp", "IOException writing to ByteArrayOutputStream");
                    bodyStream = null;
                    throw new com.android.volley.AuthFailureError("multipart body not written", e);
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
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException error) {
            return Response.error(new ParseError(response));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }

    /**
     * An empty map from super is swapped for a new HashMap, so callers always get a non-null map
     * they can add to.
     */
    @Override
    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
        Map<String, String> params = super.getHeaders();
        if (params == null || params.equals(Collections.emptyMap()))
            params = new HashMap<String, String>();
        return params;
    }

    /**
     * entity is only set inside getBody(); without it (no builder, no parts, or getBody() not yet
     * run) the default content type is given.
     */
    @Override
    public String getBodyContentType() {
        return entity == null ? super.getBodyContentType() : entity.getContentType().getValue();
    }
}
