/*
 * Sets up the shared Volley queue so that one OkHttpClient opens every request's connection and
 * its host lookups can be overridden. Before each connection, OkHttpStack asks the ClientHandler
 * to resolve the URL's host through HostLookup and caches the addresses by host name. The client's
 * Dns then serves those addresses, or uses the system lookup when none are cached. init must run
 * before anything uses requestQueue.
 */
package com.galtelio.edu.util;

import android.content.Context;

import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.galtelio.edu.commons.lookup.HostLookup;
import com.galtelio.edu.zxapp.dns.DnsServers;
import com.squareup.okhttp.Dns;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局共用的 Volley 请求队列，连接由 OkHttp 打开。
 */
public class HttpManager {

    /**
     * Null until init runs; FormPoster and other callers read it directly.
     */
    public static RequestQueue requestQueue;

    /**
     * Makes and starts the shared queue. The handler's client opens every connection, and the
     * handler sees each request's URL just before its connection is opened.
     */
    public static void init(Context context, ClientHandler handler) {
        requestQueue = Volley.newRequestQueue(context, new OkHttpStack(handler));
    }

    /**
     * 每个请求打开连接前的回调
     */
    public static class ClientHandler {

        private OkHttpClient client;

        /**
         * 经 HostLookup 查到的地址，按主机名
         */
        private final Map<String, List<InetAddress>> resolved = new ConcurrentHashMap<String, List<InetAddress>>();

        public ClientHandler(OkHttpClient client) {
            this.client = client;
            client.setDns(new Dns() {
                @Override
                public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                    List<InetAddress> addresses = resolved.get(hostname);
                    // The cache is keyed by the host name exactly as it appears in the URL.
                    return addresses != null ? addresses : Dns.SYSTEM.lookup(hostname);
                }
            });
        }

        /**
         * Resolves the address's host against DnsServers.servers; the client then connects to
         * what was found, or falls back to the system's lookup when nothing was.
         */
        public void handle(OkHttpClient client, String address) {
            try {
                String host = new URL(address).getHost();
                List<InetAddress> addresses = new ArrayList<InetAddress>();
                for (String ip : new HostLookup(DnsServers.servers).resolve(host)) {
                    // Each address text is turned into raw bytes and paired with the host name.
                    // The resulting InetAddress connects to the looked-up address but keeps the
                    // URL's host name. getByName on a numeric address needs no lookup.
                    addresses.add(InetAddress.getByAddress(host, InetAddress.getByName(ip).getAddress()));
                }
                if (addresses.isEmpty()) {
                    // An empty result removes any earlier entry, so the next connection to that
                    // host uses the system lookup instead of old addresses.
                    resolved.remove(host);
                } else {
                    resolved.put(host, addresses);
                }
            } catch (Exception e) {
                // A failed lookup leaves the cache as it was and does not stop the connection; an
                // earlier entry for the host, if any, is still used.
                Log.w("zxapp", "dns lookup failed: " + address, e);
            }
        }
    }

    private static class OkHttpStack extends HurlStack {

        private final ClientHandler handler;

        OkHttpStack(ClientHandler handler) {
            this.handler = handler;
        }

        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            // The lookup runs on the calling thread before the connection is opened, so a slow
            // lookup delays the request.
            handler.handle(handler.client, url.toString());
            // A new OkUrlFactory is made each time, but every one wraps the same client, so they
            // share its Dns and settings.
            return new OkUrlFactory(handler.client).open(url);
        }
    }
}
