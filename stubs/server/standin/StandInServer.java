/*
 * Stand-in for the school's servers, for tests and local runs only: the REST API at
 * http://test.www.school.example, the update server http://test.upgrade.example, the error-log
 * server (ErrorLogRemoteApi's fixed address) and the Qiniu upload service (LogUploader).
 * The app keeps its URL literals; runs point the JVM's http.proxyHost/http.proxyPort here
 * (useAsProxy) and this server routes on the absolute URL it receives. Nothing is forwarded.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer implements HttpHandler {

    public static final File DATA = new File("stubs/server/standin/data.json");
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /** "METHOD HOST PATH HANDLER [open = no access_token needed]"; hosts: S school REST, U update server,
     *  L error log, Q Qiniu (any when asked directly on 127.0.0.1). Literal routes before :params. */
    private static final String[] ROUTES = {
        "POST S /rest/access/login login open",
        "POST S /rest/advice/add advice",
        "GET U /down/android/update.xml updateXml open",
        "GET U /down/android/zxyxapp.apk apk open",
        "POST S /rest/student/update/headimage headimage",
        "POST S /rest/student/update/username username",
        "POST S /rest/account/password/reset reset open",
        "POST S /rest/account/headimg/upload/app avatarUpload",
        "POST S /rest/account/userInfo/edit gender",
        "GET S /rest/student/detail/:id detail",
        "POST S /rest/student/updatePasswords password",
        "GET S /rest/student/pens/:id pens",
        "POST S /rest/account/register/student register open",
        "POST S /rest/student/class/join join",
        "POST S /rest/student/class/exit/:id/:cid exit",
        "GET S /rest/student/class/:id classes",
        "GET S /rest/student/search/book/statistic/:id/:bookId bookStat",
        "GET S /rest/student/search/book/:id/:pageNum/:pageSize books",
        "GET S /rest/question/statistic/:id questions",
        "GET S /rest/correct/analysis/:id correctStat",
        "GET S /rest/correct/search/:id/:pageNum/:pageSize corrections",
        "POST S /rest/account/verify/sendcode sendcode open",
        "POST S /rest/account/verify/validcode validcode open",
        "GET S /rest/exam/search/license_v2 licenses",
        "GET S /rest/exam/search/student/ofrank ranked",
        "GET S /rest/exam/search/student byDate",
        "GET S /rest/exam/search/:pageNum/:pageSize exams",
        "GET S /rest/exam/search/:id/:pageNum/:pageSize trains",
        "GET S /rest/exerhome/search/student exerhes",
        "GET S /rest/upload/validate/status/:examId/:id status",
        "GET S /rest/upload/validate/get/pens/md5/:id md5s",
        "POST S /rest/client/data/upload/pen/batch/single penUpload",
        "GET S /rest/message/search/unread/msgs/:id unread",
        "GET S /rest/message/search/msgs/:id messages",
        "GET S /rest/message/search/detail/:id/:messageId read",
        "GET S /file/avatar/:name avatar open",
        "POST L /tem-logserver/rest/log/err_upload errorLog open",
        "POST Q / qiniu open",
    };

    private final HttpServer server;
    private final State state;

    public static StandInServer start(int port, File dataFile) throws IOException {
        return new StandInServer(port, State.load(dataFile));
    }

    /** On a free port with the seed data in stubs/server/standin/data.json. */
    public static StandInServer start() throws IOException {
        return start(0, DATA);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? new File(args[1]) : DATA);
        System.out.println("stand-in server on 127.0.0.1:" + s.getPort() + " (use it as the HTTP proxy)");
    }

    private StandInServer(int port, State state) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }
        }));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Points this JVM's plain-http traffic at the stand-in. */
    public StandInServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.clearProperty("http.nonProxyHosts");
        return this;
    }

    public State state() {
        return state;
    }

    public String lastSmsCode(String mobile) {
        return state.lastSmsCode(mobile);
    }

    public void setUpdate(int code, String version, String desc) {
        state.setUpdate(code, version, desc);
    }

    private static final class Reply {
        int code;
        String type;
        byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply r;
        URI uri = ex.getRequestURI();
        try {
            // proxy-style requests carry the absolute URL; direct ones only a path and a Host header
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            Map<String, String> p = new HashMap<String, String>();
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            parseForm(uri.getRawQuery(), p);
            byte[] body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/")) {
                parseMultipart(body, ct.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), p, files);
            } else if (body.length > 0 && new String(body, UTF8).trim().startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, UTF8)).getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    p.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            } else if (body.length > 0) {
                parseForm(new String(body, UTF8), p);
            }
            String token = ex.getRequestHeaders().getFirst("access_token");
            if (token == null) {
                token = p.get("access_token");
            }
            synchronized (state) {
                r = route(ex.getRequestMethod(), hostKey(host), uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath(), p, files, token);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = json(500, State.fail(String.valueOf(e)));
        }
        System.out.println("standin: " + ex.getRequestMethod() + " " + uri + " -> " + r.code);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.getResponseHeaders().set("X-Reqid", "standin" + System.nanoTime()); // Qiniu's Response.isOK() needs it
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(r.body);
        out.close();
    }

    private static String hostKey(String host) {
        if (host.equals("test.www.school.example")) return "S";
        if (host.equals("test.upgrade.example")) return "U";
        if (host.equals("172.16.40.99")) return "L";
        if (host.endsWith("qiniu.com")) return "Q";
        if (host.equals("127.0.0.1") || host.equals("localhost")) return "*";
        return "?";
    }

    private Reply route(String method, String hk, String path, Map<String, String> p, Map<String, byte[]> files, String token) throws Exception {
        String[] b = path.split("/");
        for (String route : ROUTES) {
            String[] rp = route.split(" ");
            String[] a = rp[2].split("/");
            boolean match = rp[0].equals(method) && (hk.equals("*") || rp[1].equals(hk)) && a.length == b.length;
            Map<String, String> pp = new HashMap<String, String>();
            for (int i = 0; i < a.length && match; i++) {
                if (a[i].startsWith(":")) {
                    pp.put(a[i].substring(1), b[i]);
                } else {
                    match = a[i].equals(b[i]);
                }
            }
            if (!match) {
                continue;
            }
            p.putAll(pp);
            JsonObject me = state.byToken(token);
            JsonObject who = p.containsKey("id") ? state.account(p.get("id")) : me;
            if (rp.length < 5 && me == null) {
                return json(401, State.fail("invalid access_token!"));
            }
            if (p.containsKey("id") && who == null) {
                return json(404, State.fail("account doesn't exist!"));
            }
            Object o = dispatch(rp[3], p, files, me, who, state.account(p.get("studentId")));
            return o instanceof Reply ? (Reply) o : json(200, (JsonElement) o);
        }
        return json(404, State.fail("no such path: " + hk + " " + method + " " + path));
    }

    /** A JsonElement is sent with 200; who = the :id account, stu = the studentId param's. */
    private Object dispatch(String name, Map<String, String> p, Map<String, byte[]> files, JsonObject me, JsonObject who, JsonObject stu) throws Exception {
        State s = state;
        JsonObject res;
        switch (name) {
            case "login":
                res = s.login(p.get("loginName"), p.get("password"));
                return json(res.has("message") ? 400 : 200, res);
            case "advice":
                return s.keep(s.feedbacks(), p, me);
            case "updateXml":
                return new Reply(200, "text/xml;charset=UTF-8", s.updateXml().getBytes(UTF8));
            case "apk":
                // The package served here is only a zip whose AndroidManifest.xml entry holds the
                // update XML as plain text, unlike a real Android package, which is signed and
                // whose manifest is compiled binary XML, so nothing that installs or inspects a
                // genuine APK will accept it.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(bytes);
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write(s.updateXml().getBytes(UTF8));
                zip.close();
                return new Reply(200, "application/vnd.android.package-archive", bytes.toByteArray());
            case "headimage":
                return s.edit(p.get("userInfoId"), me, "headImage", p.get("imageInfo"));
            case "username":
                return s.edit(null, me, "userName", p.get("userName"));
            case "gender":
                return s.edit(p.get("accountId"), me, "sex", p.get("sex"));
            case "reset":
                return s.resetPassword(p.get("cellPhoneNumber"), p.get("password"), p.get("confirmPassword"), p.get("verifyCode"));
            case "avatarUpload":
                return s.uploadAvatar(p.get("accountId"), me, files.get("file"));
            case "detail":
                return s.studentInfo(who);
            case "password":
                return s.changePassword(p.get("userId"), p.get("oldPasswords"), p.get("newPasswords"));
            case "pens":
                return wrap("pens", who.get("pens"));
            case "register":
                return s.register(p);
            case "join":
                return s.joinClass(p.get("studentId"), me, p.get("classCode"));
            case "exit":
                return s.exitClass(who, p.get("cid"), p.get("password"));
            case "classes":
                return s.classes(who);
            case "bookStat":
                return s.bookStatistic(who, p.get("bookId"));
            case "books":
                return items(s.books(who));
            case "questions":
                return who.get("questionCount");
            case "correctStat":
                return who.get("correctionAnalysis");
            case "corrections":
                return items(who.get("corrections"));
            case "sendcode":
                return s.sendCode(p.get("cellPhoneNumber"), p.get("codeType"));
            case "validcode":
                return s.checkCode(p.get("cellPhoneNumber"), p.get("verifyCode"));
            case "licenses":
                return items(s.examsForLicenses(stu, p.get("licenses")));
            case "ranked":
                return items(s.exams(stu, "ofrank", null, null));
            case "byDate":
                return items(s.exams(stu, "!exerh", p.get("startDate"), p.get("endDate")));
            case "exerhes":
                return items(s.exams(stu, "exerh", p.get("startDate"), p.get("endDate")));
            case "exams":
                return items(s.examinations(s.account(p.get("teacherId"))));
            case "trains":
                return items(s.trainPage(who, Integer.parseInt(p.get("pageNum")), Integer.parseInt(p.get("pageSize"))));
            case "status":
                return s.validateStatus(p.get("examId"), who);
            case "md5s":
                return s.penMd5s(who, p.get("licenses"));
            case "penUpload":
                res = s.uploadPenData(p, files.get("penData"), me);
                return json(res.get("success").getAsBoolean() ? 200 : 400, res);
            case "unread":
                return items(s.messages(who, true));
            case "messages":
                return items(s.messages(who, false));
            case "read":
                res = s.readMessage(who, p.get("messageId"));
                return res == null ? json(404, State.fail("message doesn't exist!")) : res;
            case "avatar":
                byte[] img = s.avatar(p.get("name"));
                return img == null ? json(404, State.fail("no such file")) : new Reply(200, "image/png", img);
            case "errorLog":
                return s.keep(s.errorLogs(), p, null);
            default: // Qiniu form upload: fields token, key, file
                res = s.storeLogFile(p.get("token"), p.get("key"), files.get("file"));
                return json(res.has("error") ? 401 : 200, res);
        }
    }

    private static JsonObject items(JsonElement a) {
        return wrap("items", a);
    }

    private static JsonObject wrap(String key, JsonElement e) {
        JsonObject o = new JsonObject();
        o.add(key, e);
        return o;
    }

    private static Reply json(int code, JsonElement e) {
        return new Reply(code, "application/json;charset=UTF-8", e.toString().getBytes(UTF8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        String all = new String(body, LATIN1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) {
                continue;
            }
            String head = part.substring(0, h);
            String name = head.replaceFirst("(?s).*?[;\\s]name=\"([^\"]*)\".*", "$1");
            String value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (head.contains("filename=")) {
                files.put(name, value.getBytes(LATIN1));
            } else {
                p.put(name, new String(value.getBytes(LATIN1), UTF8));
            }
        }
    }
}
