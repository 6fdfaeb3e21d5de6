/*
 * Exercises the HTTP request builder, the two caches and path filling against an HttpServer on a
 * free loopback port. startServer creates a fresh server for every test, and its single handler
 * records the last request in lastRequest. The handler answers by path: /missing gives a 404,
 * /hang waits three seconds, /plain answers plain text and every other path gets a JSON success.
 * Requests run through Background.call so that Volley's main-looper delivery keeps moving. The
 * assertions then read both the returned RequestBuilder and lastRequest.
 */
package com.galtelio.edu.zxapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;

import com.galtelio.edu.commons.cache.ExpiringLruCache;
import com.galtelio.edu.commons.client.RequestBuilder;
import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.util.PathParamFiller;
import com.galtelio.edu.zxapp.commons.ObjectCache;
import com.galtelio.edu.zxapp.commons.http.HttpRequests;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The HTTP client, caches and path filling that every job rests on. */
@RunWith(RobolectricTestRunner.class)
public class CoreLayersTest {

    private HttpServer server;
    /**
     * Base URL of the server. failuresCarryStatusAndBodyInRequestException points it at a closed
     * port partway through.
     */
    private String base;
    /**
     * Written by the handler thread. It stays null when no request reached the server, which
     * aFileThatFailsWhileReadFailsTheSend relies on.
     */
    private String lastRequest;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
                // Method, URI, access_token header and body joined by spaces. The first GET, for
                // example, gives "GET /rest/exam/exam1/s1?v=1&pageSize=10 tok " with an empty
                // body. The header reads null when it is absent.
                lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("access_token") + " " + body;
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/hang")) {
                    try {
                        // Holds the reply for three seconds, longer than the timeout of 1 that
                        // assertFailure sets for /hang.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                int status = path.startsWith("/missing") ? 404 : 200;
                // The reply text follows the path: a 404 gets "no such exam", /plain gets a
                // non-JSON text and any other path gets the JSON success body.
                byte[] reply = (status == 404 ? "no such exam" : path.startsWith("/plain") ? "send advice success" : "{\"success\":true}").getBytes("UTF-8");
                exchange.sendResponseHeaders(status, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Every request goes through Background.call. A blocking execute, validate or send on the test
     * thread would wait on a main looper that nobody idles.
     */
    private RequestBuilder run(Callable<RequestBuilder> call) throws Exception {
        return Background.call(call);
    }

    @Test
    public void executeValidateAndSendReachTheServerAsTheCallersSendThem() throws Exception {
        RequestBuilder get = run(new Callable<RequestBuilder>() {
            public RequestBuilder call() throws Exception {
                // addQuery fills the :examId and :studentId path parameters. addRequestParam is
                // appended after the existing v=1 with an ampersand, as the assertions below
                // check.
                return HttpRequests.newGetRequest(base + "/rest/exam/:examId/:studentId?v=1")
                        .addQuery("examId", "exam1").addQuery("studentId", "s1")
                        .addHeader("access_token", "tok").addRequestParam("pageSize", "10").execute();
            }
        });
        assertEquals(200, get.getStatusCode());
        assertEquals("{\"success\":true}", get.getBody());
        assertTrue(lastRequest, lastRequest.startsWith("GET /rest/exam/exam1/s1?v=1&"));
        assertTrue(lastRequest, lastRequest.contains("pageSize=10") && lastRequest.contains(" tok "));

        RequestBuilder validate = run(new Callable<RequestBuilder>() {
            public RequestBuilder call() throws Exception {
                // validate posts the form fields as a JSON object in the body, and the non-JSON
                // reply still comes back as the body.
                return HttpRequests.newPostRequest(base + "/plain").addFormField("userName", "小明").validate();
            }
        });
        assertEquals("send advice success", validate.getBody());
        assertTrue(lastRequest, lastRequest.endsWith("{\"userName\":\"小明\"}"));

        RequestBuilder send = run(new Callable<RequestBuilder>() {
            public RequestBuilder call() throws Exception {
                // send builds a multipart form: each addParam becomes a named part, and addFile
                // puts the stream's bytes in a part of their own.
                return HttpRequests.newDefaultRequest(base + "/upload").addParam("accountId", "a1")
                        .addFile("file", new ByteArrayInputStream("PNGDATA".getBytes()), "file").send();
            }
        });
        assertEquals("{\"success\":true}", send.getBody());
        assertTrue(lastRequest, lastRequest.startsWith("POST /upload"));
        assertTrue(lastRequest, lastRequest.contains("name=\"accountId\"") && lastRequest.contains("PNGDATA"));
    }

    @Test
    public void aFormOfTextAloneOrOfNothingIsSent() throws Exception {
        RequestBuilder text = run(new Callable<RequestBuilder>() {
            public RequestBuilder call() throws Exception {
                return HttpRequests.newDefaultRequest(base + "/upload").addParam("accountId", "a1").send();
            }
        });
        assertEquals("{\"success\":true}", text.getBody());
        // A form with text parts only still ends with the closing boundary's two dashes and CRLF,
        // and a form with no parts at all still goes out as a POST.
        assertTrue(lastRequest, lastRequest.contains("name=\"accountId\"\r\n\r\na1\r\n") && lastRequest.endsWith("--\r\n"));
        run(new Callable<RequestBuilder>() {
            public RequestBuilder call() throws Exception {
                return HttpRequests.newDefaultRequest(base + "/empty").send();
            }
        });
        assertTrue(lastRequest, lastRequest.startsWith("POST /empty"));
    }

    @Test
    public void aFileThatFailsWhileReadFailsTheSend() throws Exception {
        // Gives three bytes and then fails, so the failure happens partway through reading the
        // file.
        final InputStream cut = new InputStream() {
            int read;

            public int read() throws IOException {
                if (read++ < 3) {
                    return 'P';
                }
                throw new IOException("the file went away");
            }
        };
        try {
            run(new Callable<RequestBuilder>() {
                public RequestBuilder call() throws Exception {
                    return HttpRequests.newDefaultRequest(base + "/upload").addFile("file", cut, "file").send();
                }
            });
            fail("a cut file was sent");
        } catch (RequestException e) {
            // lastRequest is still null, which shows the send failed before anything reached the
            // server.
            assertNull(lastRequest);
        }
    }

    @Test
    public void failuresCarryStatusAndBodyInRequestException() throws Exception {
        // Three kinds of failure, each surfacing as a RequestException whose response carries a
        // status. They are the server's 404 with its body, 40102 with "time out" after the
        // timeout, and 40101 when the connection is refused.
        assertFailure("/missing/1", 0, 404, "no such exam");
        assertFailure("/hang", 1, 40102, "time out");
        // Binding a ServerSocket and then closing it leaves a local port with nothing listening,
        // so the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        base = "http://127.0.0.1:" + port;
        RequestBuilder refused = assertFailure("/x", 0, 40101, null);
        // The refused case must carry some non-empty body, but its wording is not pinned.
        assertTrue(refused.getBody() != null && !refused.getBody().isEmpty());
    }

    /**
     * Runs a GET to path, with a timeout when one is given, and expects a RequestException. It
     * checks the status code, the body when one is given, and a message that starts with "request
     * failure <status>". It returns the failed response for further checks.
     */
    private RequestBuilder assertFailure(final String path, final int timeout, int status, String body) throws Exception {
        try {
            run(new Callable<RequestBuilder>() {
                public RequestBuilder call() throws Exception {
                    RequestBuilder request = HttpRequests.newGetRequest(base + path);
                    if (timeout > 0) {
                        request.setTimeout(timeout);
                    }
                    return request.execute();
                }
            });
            fail("expected a RequestException");
            // Only satisfies the return type, since fail always throws.
            return null;
        } catch (RequestException e) {
            assertEquals(status, e.getResponse().getStatusCode());
            if (body != null) {
                assertEquals(body, e.getResponse().getBody());
            }
            assertTrue(e.getMessage(), e.getMessage().startsWith("request failure " + status));
            return e.getResponse();
        }
    }

    @Test
    public void expiringCacheForgetsAnEntryAfterItsTime() {
        ExpiringLruCache<String, Object> cache = new ExpiringLruCache<String, Object>(10);
        cache.putWithTtl("exams", "list", 1000);
        // With a 1000 ms TTL the entry is still fresh at exactly 1000 ms on Robolectric's clock
        // and gone at 1001 ms. Expiry therefore begins strictly after the TTL.
        SystemClock.sleep(1000);
        assertEquals("list", cache.getIfFresh("exams"));
        ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
        assertNull(cache.getIfFresh("exams"));
    }

    @Test
    public void objectCacheKeepsValuesAcrossANewInitButNotANewVersion() throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "obj-test");
        // A second init with the same directory and version 1 reads back what the earlier instance
        // stored. Version 2 starts with nothing under key 5.
        ObjectCache.init(dir, 1);
        ObjectCache.getInstance().put(5, new String[] {"pen-1"});
        ObjectCache.init(dir, 1);
        assertEquals("pen-1", ((String[]) ObjectCache.getInstance().get(5))[0]);
        ObjectCache.init(dir, 2);
        assertNull(ObjectCache.getInstance().get(5));
    }

    @Test
    public void pathParamsAreFilledAndAPortSurvives() {
        // Only the named :pageNum and :pageSize are replaced; the :8080 port and the ?v=5 query
        // stay as written.
        assertEquals("http://test.www.school.example:8080/rest/exam/search/1/10?v=5",
                PathParamFiller.fill("http://test.www.school.example:8080/rest/exam/search/:pageNum/:pageSize?v=5",
                        "pageNum", "1", "pageSize", "10"));
        // A parameter with no value in the map is left in place as written.
        assertEquals("/a/:b", PathParamFiller.fill("/a/:b", Collections.<String, String>emptyMap()));
    }
}
