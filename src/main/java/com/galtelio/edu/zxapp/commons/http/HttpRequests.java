/*
 * Builds ApiClient requests for API paths. init sets client defaults and registers an OkHttp-based
 * handler with HttpManager. Each factory creates an ApiClient on HttpManager.requestQueue, adds a
 * ClientInfo parameter describing the device and network, then attaches the logged-in user's
 * access token. The GET and POST factories differ only in the HTTP method.
 */
package com.galtelio.edu.zxapp.commons.http;

import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.squareup.okhttp.OkHttpClient;
import com.galtelio.edu.commons.client.RequestBuilder;
import com.galtelio.edu.util.AppInitializer;
import com.galtelio.edu.util.HttpManager;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.NetworkUtils;
import com.galtelio.edu.zxapp.util.UserSession;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpRequests {

    public synchronized static void init(Context context) {
        ApiClient.initDefaults() ;

        // 只对指定主机的请求交给父类处理
        HttpManager.init(context, new HttpManager.ClientHandler(new OkHttpClient()) {
            @Override
            public void handle(OkHttpClient client, String address) {
                try {
                    URL url = new URL(address);
                    // Only addresses whose host occurs as a substring of one of the two literal
                    // strings go to super.handle; any other host falls through with no handling.
                    if ("http://test.www.school.example".contains(url.getHost()))
                        super.handle(client, address);
                    else if ("http://test.upgrade.example".contains(url.getHost())) {
                        super.handle(client, address);
                    }
                } catch (MalformedURLException e) {
                    // A malformed address is rethrown as an unchecked exception rather than
                    // skipped.
                    throw new RuntimeException("MalformedURLException", e);
                }
            }
        });
    }

    private static String buildClientInfo() {
        StringBuilder sb = new StringBuilder();
        // For example, this yields "Android,<release>,<model>,Wifi" on Wi-Fi, and otherwise
        // "Mobile " followed by AppInitializer's network type in the last field.
        sb.append("Android,").append(Build.VERSION.RELEASE)
                .append(',').append(Build.MODEL).append(',')
                .append(NetworkUtils.isWifi() ? "Wifi" : "Mobile " + AppInitializer.getNetworkType());
        return sb.toString();
    }

    public static <RESULT> RequestBuilder newGetRequest(String apiPath) {
        ApiClient request = createRequest(apiPath, Request.Method.GET);
        attachAccessToken(request);
        return request;
    }

    private static <RESULT> ApiClient<RESULT> createRequest(String apiPath, int type) {
        // Every request shares HttpManager.requestQueue and always carries ClientInfo, which is
        // added before the token.
        ApiClient<RESULT> request = new ApiClient<RESULT>(apiPath, type, HttpManager.requestQueue);
        // ClientInfo
        request.addRequestParam("ClientInfo", buildClientInfo());
        return request;
    }

    public static <RESULT> RequestBuilder newPostRequest(String apiPath) {
        ApiClient request = createRequest(apiPath, Request.Method.POST);
        attachAccessToken(request);
        return request;
    }

    /**
     * The token goes as request parameter and as form part; no login info or a lookup failure leaves the
     * request without it.
     */
    private static void attachAccessToken(ApiClient request) {
        try {
            LoginInfo loginInfo = UserSession.getLoginInfo();
            if (loginInfo != null) {
                request.addRequestParam("access_token", loginInfo.getAccess_token());
                request.addParam("access_token", loginInfo.getAccess_token());
            }

        } catch (Exception e) {
            AppLogger.error("set token fault", e);
        }
    }

    /**
     * Builds exactly the same GET request as newGetRequest.
     */
    public static RequestBuilder newDefaultRequest(String apiPath) {
        ApiClient request = createRequest(apiPath, Request.Method.GET);
        attachAccessToken(request);
        return request;
    }
}
