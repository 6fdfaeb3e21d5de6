/*
 * Stand-in for the school's servers (REST API http://test.www.school.example, update server
 * http://test.upgrade.example, error-log server, Qiniu upload service): the in-memory state
 * behind StandInServer, seeded from data.json. Seed strings "@<days>" become times in ms
 * relative to the start ("@-2" = two days ago). Records are Gson trees, as the app reads them.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class State {

    /** ValidateUpload codes of /rest/upload/validate/status. */
    public static final int FAILED = 0, WAITING = 1, SUCCESS = 2;

    private final JsonObject data;
    private final long now = System.currentTimeMillis();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final List<JsonObject> feedbacks = new ArrayList<JsonObject>();
    private final List<JsonObject> errorLogs = new ArrayList<JsonObject>();
    private final Map<String, byte[]> logFiles = new LinkedHashMap<String, byte[]>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, Map<String, JsonObject>> uploads = new HashMap<String, Map<String, JsonObject>>();
    private final Map<String, Set<String>> penMd5s = new HashMap<String, Set<String>>();
    private final Set<String> read = new HashSet<String>();
    private int nextId = 2001;

    State(JsonObject data) {
        this.data = data;
        times(data);
        for (JsonElement m : data.getAsJsonArray("messages")) {
            JsonObject msg = m.getAsJsonObject(), remark = msg.getAsJsonObject("remark");
            msg.addProperty("sendTime", format(msg.get("sendTime").getAsLong()));
            if (remark.has("startTime")) {
                remark.addProperty("startTime", format(remark.get("startTime").getAsLong()));
            }
            msg.addProperty("remark", remark.toString());
        }
    }

    public static State load(File file) throws IOException {
        return new State(JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getAsJsonObject());
    }

    private void times(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement v : e.getAsJsonArray()) {
                times(v);
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                String v = en.getValue().isJsonPrimitive() ? en.getValue().getAsString() : "";
                if (v.startsWith("@")) {
                    en.setValue(new JsonPrimitive(now + (long) (Double.parseDouble(v.substring(1)) * 86400000L)));
                } else {
                    times(en.getValue());
                }
            }
        }
    }

    // ---- for tests

    public String lastSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public void setUpdate(int code, String version, String desc) {
        JsonObject u = data.getAsJsonObject("update");
        u.addProperty("AppCode", code);
        u.addProperty("AppVersion", version);
        u.addProperty("Desc", desc);
    }

    /** Installed versions below this code must update (update.xml RequiredMinCode). */
    public void setRequiredMinCode(int code) {
        data.getAsJsonObject("update").addProperty("RequiredMinCode", code);
    }

    /** The live account record (password = md5) by accountId, studentId, loginName or mobile. */
    public JsonObject account(String id) {
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            for (String k : new String[] {"accountId", "studentId", "loginName", "mobile"}) {
                if (a.get(k).getAsString().equalsIgnoreCase(id)) {
                    return a;
                }
            }
        }
        return null;
    }

    public List<JsonObject> feedbacks() {
        return feedbacks;
    }

    public List<JsonObject> errorLogs() {
        return errorLogs;
    }

    /** Files put to Qiniu, by "bucket:key". */
    public Map<String, byte[]> logFiles() {
        return logFiles;
    }

    /** One student's pen uploads for one exam, by license (the multipart fields, size, uploadTime). */
    public Map<String, JsonObject> uploads(String examId, String studentId) {
        Map<String, JsonObject> m = uploads.get(examId + "|" + sid(account(studentId)));
        return m == null ? new LinkedHashMap<String, JsonObject>() : m;
    }

    /** The penData zip of one upload. */
    public byte[] penData(String examId, String studentId, String license) {
        return files.get(examId + "|" + sid(account(studentId)) + "|" + license);
    }

    public boolean isRead(String studentId, String msgId) {
        return read.contains(sid(account(studentId)) + "|" + msgId);
    }

    /** A seed list ("exams", "trainPage"...) as the server holds it, for a test to change. */
    public JsonArray list(String name) {
        return data.getAsJsonArray(name);
    }

    // ---- helpers

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o == null || o.get(key) == null || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    private static String sid(JsonObject a) {
        return str(a, "studentId");
    }

    private static String format(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    static String md5(byte[] b) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject classOf(JsonObject a) {
        return str(a, "classId") == null ? null : find("classes", "classId", str(a, "classId"));
    }

    private static JsonObject copy(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            o.add(k, from.get(k));
        }
        return o;
    }

    private static Set<String> csv(String s) {
        Set<String> set = new LinkedHashSet<String>();
        for (String x : (s == null ? "" : s.replace(" ", "")).split(",")) {
            if (!x.isEmpty()) {
                set.add(x);
            }
        }
        return set;
    }

    private static Set<String> set(JsonArray a) {
        Set<String> s = new LinkedHashSet<String>();
        for (JsonElement e : a) {
            s.add(e.getAsString());
        }
        return s;
    }

    private static String join(Set<String> items) {
        return items.toString().replaceAll("[\\[\\] ]", "");
    }

    // ---- accounts

    JsonObject byToken(String token) {
        return token == null || !tokens.containsKey(token) ? null : account(tokens.get(token));
    }

    JsonObject login(String loginName, String password) {
        JsonObject a = account(loginName);
        if (a == null || !a.get("password").getAsString().equalsIgnoreCase(password)) {
            return fail(a == null ? "account doesn't exist!" : "account password is wrong!");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, str(a, "accountId"));
        JsonObject o = copy(a, "accountId", "accountType", "accountTypeNum", "loginName", "studentId", "classId");
        o.addProperty("access_token", token);
        o.addProperty("status", "normal");
        o.addProperty("systemCurrentTime", (int) (System.currentTimeMillis() / 1000));
        JsonObject u = copy(a, "reallyName");
        u.add("accountId", a.get("studentId"));
        JsonArray infos = new JsonArray();
        infos.add(u);
        o.add("userInfos", infos);
        return o;
    }

    JsonObject sendCode(String mobile, String codeType) {
        boolean known = account(mobile) != null;
        if ("register".equals(codeType) == known) {
            return fail(known ? "account already exists!" : "account doesn't exist!");
        }
        String code = String.format("%06d", new Random().nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return ok();
    }

    JsonObject checkCode(String mobile, String code) {
        return code != null && code.equals(smsCodes.get(mobile)) ? ok() : fail("verify code is wrong!");
    }

    /** null when code and passwords pass. */
    private JsonObject refuse(String mobile, String code, String password, String confirm) {
        JsonObject res = checkCode(mobile, code);
        if (!res.get("success").getAsBoolean()) {
            return res;
        }
        return password == null || !password.equals(confirm) ? fail("passwords don't match!") : null;
    }

    JsonObject register(Map<String, String> p) {
        String mobile = p.get("cellPhoneNumber");
        JsonObject res = account(mobile) != null ? fail("account already exists!")
                : refuse(mobile, p.get("verifyCode"), p.get("password"), p.get("confirmPassword"));
        if (res != null) {
            return res;
        }
        smsCodes.remove(mobile);
        int n = nextId++;
        JsonObject a = data.getAsJsonObject("newAccount").deepCopy();
        a.addProperty("accountId", "a" + n);
        a.addProperty("studentId", "s" + n);
        a.addProperty("loginName", mobile);
        a.addProperty("mobile", mobile);
        a.addProperty("password", p.get("password"));
        a.addProperty("reallyName", p.get("reallyName") != null ? p.get("reallyName") : p.get("nickName"));
        a.addProperty("userName", p.get("nickName"));
        a.addProperty("sex", p.get("sex"));
        a.getAsJsonObject("correctionAnalysis").addProperty("accountId", "a" + n);
        data.getAsJsonArray("accounts").add(a);
        return ok();
    }

    JsonObject resetPassword(String mobile, String password, String confirm, String code) {
        JsonObject a = account(mobile);
        JsonObject res = a == null ? fail("account doesn't exist!") : refuse(mobile, code, password, confirm);
        if (res != null) {
            return res;
        }
        smsCodes.remove(mobile);
        a.addProperty("password", password);
        return ok();
    }

    JsonObject changePassword(String userId, String oldPassword, String newPassword) {
        JsonObject a = account(userId);
        if (a == null || !a.get("password").getAsString().equalsIgnoreCase(oldPassword)) {
            return fail(a == null ? "account doesn't exist!" : "account original password is wrong!");
        }
        a.addProperty("password", newPassword);
        return ok();
    }

    JsonObject edit(String id, JsonObject me, String field, String value) {
        JsonObject a = id != null ? account(id) : me;
        if (a == null) {
            return fail("account doesn't exist!");
        }
        a.addProperty(field, value);
        return ok();
    }

    /** The image is served at FILE_ADDRESS + headImage. */
    JsonObject uploadAvatar(String id, JsonObject me, byte[] image) {
        String name = sid(id != null ? account(id) : me) + "_" + nextId++ + ".png";
        files.put(name, image);
        return image == null ? fail("file is missing!") : edit(id, me, "headImage", "avatar/" + name);
    }

    byte[] avatar(String name) {
        return files.get(name);
    }

    JsonObject studentInfo(JsonObject a) {
        JsonObject o = copy(a, "studentId", "reallyName", "userName", "loginName", "sex", "headImage");
        o.addProperty("fileAddress", "http://test.www.school.example/file/");
        if (classOf(a) != null) {
            o.add("classInfo", classes(a).get(0));
        }
        o.add("bookList", books(a));
        return o;
    }

    JsonArray classes(JsonObject a) {
        JsonArray arr = new JsonArray();
        if (classOf(a) != null) {
            arr.add(copy(classOf(a), "classId", "className", "schoolId", "schoolName"));
        }
        return arr;
    }

    JsonObject joinClass(String studentId, JsonObject me, String classCode) {
        JsonObject c = find("classes", "classCode", String.valueOf(classCode));
        return c == null ? fail("class doesn't exist!") : edit(studentId, me, "classId", str(c, "classId"));
    }

    JsonObject exitClass(JsonObject a, String classId, String password) {
        if (!a.get("password").getAsString().equalsIgnoreCase(password) || !classId.equals(str(a, "classId"))) {
            return fail(classId.equals(str(a, "classId")) ? "account password is wrong!" : "class doesn't exist!");
        }
        a.remove("classId");
        return ok();
    }

    /** Feedback and error logs: the fields as sent (and the sender's accountId). */
    JsonObject keep(List<JsonObject> list, Map<String, String> p, JsonObject me) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        o.addProperty("sender", str(me, "accountId"));
        list.add(o);
        return ok();
    }

    /** Qiniu form upload; token = "ak:sign:base64url({"scope":bucket,..})". */
    JsonObject storeLogFile(String token, String key, byte[] file) throws Exception {
        JsonObject o = new JsonObject();
        String[] t = String.valueOf(token).split(":");
        if (t.length != 3 || file == null) {
            o.addProperty("error", file == null ? "file is missing" : "bad token");
            return o;
        }
        // The scope is read from the token's third part without checking the signature in the
        // second part, unlike Qiniu, which rejects an upload token whose signature does not match
        // the access key's secret.
        String scope = str(JsonParser.parseString(new String(Base64.getUrlDecoder().decode(t[2]), "UTF-8")).getAsJsonObject(), "scope");
        // The hash here is the MD5 of the file, unlike Qiniu, whose returned hash is its own etag
        // of the content and not an MD5.
        o.addProperty("hash", md5(file));
        o.addProperty("key", key != null ? key : md5(file));
        logFiles.put(scope + ":" + str(o, "key"), file);
        return o;
    }

    String updateXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Update>\n");
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("update").entrySet()) {
            String v = e.getValue().getAsString().replace("&", "&amp;").replace("<", "&lt;");
            sb.append("  <").append(e.getKey()).append('>').append(v).append("</").append(e.getKey()).append(">\n");
        }
        return sb.append("</Update>\n").toString();
    }

    // ---- workbooks, messages

    JsonArray books(JsonObject a) {
        JsonArray arr = new JsonArray();
        for (JsonElement id : classOf(a) == null ? new JsonArray() : classOf(a).getAsJsonArray("books")) {
            arr.add(find("books", "bookId", id.getAsString()));
        }
        return arr;
    }

    /** {"items":[{"completeCount":..,"sectionId":..,"totalCount":..}]} in this key order, for every section level. */
    JsonObject bookStatistic(JsonObject a, String bookId) {
        JsonArray out = new JsonArray();
        for (JsonElement b : books(a)) {
            if (str(b.getAsJsonObject(), "bookId").equals(bookId)) {
                sections(b.getAsJsonObject().getAsJsonArray("sections"), out);
            }
        }
        JsonObject o = new JsonObject();
        o.add("items", out);
        return o;
    }

    private static void sections(JsonArray nodes, JsonArray out) {
        for (JsonElement e : nodes == null ? new JsonArray() : nodes) {
            out.add(copy(e.getAsJsonObject(), "completeCount", "sectionId", "totalCount"));
            sections(e.getAsJsonObject().getAsJsonArray("children"), out);
        }
    }

    /** The unread ones, or the read ones (the app's 已读 tab). */
    JsonArray messages(JsonObject a, boolean unread) {
        JsonArray arr = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("messages")) {
            if (unread != read.contains(sid(a) + "|" + str(e.getAsJsonObject(), "msgId"))) {
                arr.add(e);
            }
        }
        return arr;
    }

    JsonObject readMessage(JsonObject a, String msgId) {
        read.add(sid(a) + "|" + msgId);
        return find("messages", "msgId", msgId);
    }

    // ---- exams and pen uploads

    static String type(String examId) {
        for (String p : new String[] {"exam", "exerh", "exerc", "train", "exert"}) {
            if (examId.toLowerCase().startsWith(p)) {
                return p;
            }
        }
        return "exam";
    }

    /** The exam if it is one of the student's class. */
    private JsonObject exam(JsonObject a, String examId) {
        JsonObject e = find("exams", "examId", String.valueOf(examId));
        return e != null && str(e, "classId").equals(str(a, "classId")) ? e : null;
    }

    private static boolean closed(JsonObject exam) {
        return exam == null || exam.has("uploadClosed");
    }

    /**
     * The exam as the student sees it: class names filled in; once pen data is uploaded,
     * offLineStatus is at least 1 (some licenses) or 2 (all), and it counts as done with the pen.
     */
    private JsonArray views(JsonObject a) {
        JsonArray arr = new JsonArray();
        JsonObject c = classOf(a);
        for (JsonElement el : data.getAsJsonArray("exams")) {
            JsonObject e = el.getAsJsonObject(), v = e.deepCopy();
            if (c == null || !str(e, "classId").equals(str(c, "classId"))) {
                continue;
            }
            v.remove("licenses");
            v.add("sectionName", c.get("className"));
            v.add("parSectionName", c.get("schoolName"));
            Map<String, JsonObject> up = uploads(str(e, "examId"), sid(a));
            long last = 0;
            for (JsonObject r : up.values()) {
                last = Math.max(last, r.get("uploadTime").getAsLong());
            }
            if (last > 0) {
                int status = up.keySet().containsAll(set(e.getAsJsonArray("licenses"))) ? 2 : 1;
                v.addProperty("offLineStatus", Math.max(e.get("offLineStatus").getAsInt(), status));
                v.addProperty("penUseStatus", "VEEIFY_STATUS_YES");
                v.addProperty("status", 1);
                v.addProperty("uploadTime", last);
            }
            arr.add(v);
        }
        return arr;
    }

    JsonArray examinations(JsonObject a) {
        JsonArray arr = new JsonArray();
        for (JsonElement v : views(a)) {
            JsonObject o = new JsonObject();
            o.add("examination", v);
            arr.add(o);
        }
        return arr;
    }

    /** kind: "exerh", "!exerh" (the other types) or "ofrank" (checked exams); dates "yyyy-MM-dd HH:mm:ss" or empty. */
    JsonArray exams(JsonObject a, String kind, String start, String end) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long from = start == null || start.isEmpty() ? Long.MIN_VALUE : f.parse(start).getTime();
        long to = end == null || end.isEmpty() ? Long.MAX_VALUE : f.parse(end).getTime();
        JsonArray arr = new JsonArray();
        for (JsonElement el : views(a)) {
            JsonObject v = el.getAsJsonObject();
            String t = type(str(v, "examId"));
            long time = v.get("examStartTime").getAsLong();
            boolean take = "ofrank".equals(kind) ? "exam".equals(t) && v.get("offLineStatus").getAsInt() == 6
                    : "exerh".equals(kind) == "exerh".equals(t);
            if (take && time >= from && time <= to) {
                arr.add(v);
            }
        }
        return arr;
    }

    JsonArray examsForLicenses(JsonObject a, String licenses) {
        JsonArray arr = new JsonArray();
        for (JsonElement v : views(a)) {
            Set<String> mine = set(exam(a, str(v.getAsJsonObject(), "examId")).getAsJsonArray("licenses"));
            mine.retainAll(csv(licenses));
            if (!mine.isEmpty()) {
                JsonObject o = copy(v.getAsJsonObject(), "examId");
                o.add("exam", v);
                JsonArray lic = new JsonArray();
                for (String l : mine) {
                    lic.add(l);
                }
                o.add("licenses", lic);
                o.add("student", copy(a, "studentId", "reallyName"));
                arr.add(o);
            }
        }
        return arr;
    }

    JsonArray trainPage(JsonObject a, int pageNum, int pageSize) {
        JsonArray arr = new JsonArray(), all = data.getAsJsonArray("trainPage");
        Map<String, JsonElement> up = new HashMap<String, JsonElement>();
        for (JsonElement v : views(a)) {
            JsonElement t = v.getAsJsonObject().get("uploadTime");
            if (t != null && t.getAsLong() > 0) {
                up.put(str(v.getAsJsonObject(), "examId"), t);
            }
        }
        for (int i = (pageNum - 1) * pageSize; i < all.size() && i < pageNum * pageSize && classOf(a) != null; i++) {
            JsonObject t = all.get(i).getAsJsonObject().deepCopy();
            if (up.containsKey(str(t, "examId"))) {
                t.add("uploadTime", up.get(str(t, "examId")));
                t.addProperty("status", 1);
            }
            arr.add(t);
        }
        return arr;
    }

    /** {"status":..,"licenses":"a,b"}: failed if the exam is closed for upload; waiting with the licenses still expected ("" = all); success once all are in. */
    JsonObject validateStatus(String examId, JsonObject a) {
        JsonObject e = exam(a, examId), o = new JsonObject();
        if (closed(e)) {
            o.addProperty("status", FAILED);
            return o;
        }
        Set<String> done = uploads(examId, sid(a)).keySet(), left = set(e.getAsJsonArray("licenses"));
        left.removeAll(done);
        o.addProperty("status", left.isEmpty() ? SUCCESS : WAITING);
        o.addProperty("licenses", done.isEmpty() ? "" : join(left));
        return o;
    }

    /** {"<license>":"md5,md5"} of the single pen files already uploaded. */
    JsonObject penMd5s(JsonObject a, String licenses) {
        JsonObject o = new JsonObject();
        for (String l : csv(licenses)) {
            if (penMd5s.containsKey(sid(a) + "|" + l)) {
                o.addProperty(l, join(penMd5s.get(sid(a) + "|" + l)));
            }
        }
        return o;
    }

    JsonObject uploadPenData(Map<String, String> p, byte[] zip, JsonObject me) throws Exception {
        JsonObject a = account(p.get("studentId")) != null ? account(p.get("studentId")) : me, e = exam(a, p.get("examId"));
        String license = p.get("license");
        if (closed(e) || zip == null || license == null) {
            return fail(closed(e) ? "exam is closed for upload!" : "penData is missing!");
        }
        if (!md5(zip).equalsIgnoreCase(p.get("penMd5"))) {
            return fail("penMd5 doesn't match!");
        }
        JsonObject r = new JsonObject();
        for (Map.Entry<String, String> en : p.entrySet()) {
            r.addProperty(en.getKey(), en.getValue());
        }
        r.remove("access_token");
        r.addProperty("size", zip.length);
        r.addProperty("uploadTime", System.currentTimeMillis());
        String key = str(e, "examId") + "|" + sid(a);
        if (!uploads.containsKey(key)) {
            uploads.put(key, new LinkedHashMap<String, JsonObject>());
        }
        uploads.get(key).put(license, r);
        files.put(key + "|" + license, zip);
        if (!penMd5s.containsKey(sid(a) + "|" + license)) {
            penMd5s.put(sid(a) + "|" + license, new LinkedHashSet<String>());
        }
        penMd5s.get(sid(a) + "|" + license).addAll(csv(p.get("singlePenMd5")));
        return ok();
    }
}
