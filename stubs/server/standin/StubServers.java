// Stand-in for the servers the app calls that cannot be had here: the backend API (https://api3.example),
// the STS token service (https://api.uploader.example/sts/token), Aliyun object storage
// (https://<bucket>.oss-cn-hangzhou.aliyuncs.com), the image hosts (https://img.*) and the update
// download. Data comes from stubs/data.json; every reply is computed from the request and that data.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {
    private static final String DATA = "stubs/data.json";
    private static final String KEY_STORE = "stubs/stub.p12";
    private static final char[] PASS = "stubpass".toCharArray();
    private static final String API_HOST = "api3.example";
    private static final String STS_HOST = "api.uploader.example";
    private static final String OSS_SUFFIX = ".oss-cn-hangzhou.aliyuncs.com";
    private static final String BUCKET = "searchimg";
    private static final String THUMB_PREFIX = "https://img.photolib.example/";
    private static final String ORIGIN_PREFIX = "https://img.uploader.example/";
    private static final Set<String> IMAGE_HOSTS = new HashSet<>(Arrays.asList(
            "img.example", "img.gallery.example", "img.photolib.example", "img.uploader.example"));
    private static final Object LOCK = new Object();

    private static ServerSocket https;
    private static ExecutorService pool;
    private static final Set<Socket> connections = Collections.synchronizedSet(new HashSet<>());

    private static Map<Integer, JsonObject> teams;
    private static JsonArray fieldParamList;
    private static JsonArray versions;
    private static List<JsonObject> products;
    private static Map<String, byte[]> objects;
    private static Map<String, String> objectTypes;
    private static Map<String, Session> sessions;
    private static Map<String, String> accounts;
    private static Set<String> stsTokens;
    private static long lastChange;
    private static long nextId;

    private static class Session {
        String userId;
        int teamId;
        String state;
    }

    private static class Reply {
        int status;
        String type;
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Loads stubs/data.json afresh and listens on 127.0.0.1:443 (TLS). */
    public static synchronized void start() throws Exception {
        if (https != null) {
            return;
        }
        load();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = ssl.getServerSocketFactory().createServerSocket();
        https.setReuseAddress(true);
        https.bind(new InetSocketAddress("127.0.0.1", 443));
        ServerSocket listening = https;
        pool.execute(() -> acceptLoop(listening));
    }

    /** Frees port 443; start() may be called again afterwards. */
    public static synchronized void stop() {
        if (https == null) {
            return;
        }
        try {
            https.close();
        } catch (IOException ignored) {
        }
        https = null;
        synchronized (connections) {
            for (Socket s : connections) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            connections.clear();
        }
        pool.shutdownNow();
        try {
            // port 443 is free only once the accept loop has left accept()
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    private static void load() throws IOException {
        JsonObject root;
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(DATA), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        teams = new LinkedHashMap<>();
        for (JsonElement t : root.getAsJsonArray("teams")) {
            teams.put(t.getAsJsonObject().get("teamId").getAsInt(), t.getAsJsonObject());
        }
        fieldParamList = root.getAsJsonArray("fieldParamList");
        versions = root.getAsJsonArray("versions");
        products = new ArrayList<>();
        lastChange = 0;
        nextId = 1;
        for (JsonElement p : root.getAsJsonArray("products")) {
            JsonObject product = p.getAsJsonObject();
            products.add(product);
            lastChange = Math.max(lastChange, product.get("updateTime").getAsLong());
            nextId = Math.max(nextId, product.get("id").getAsLong() + 1);
        }
        objects = new HashMap<>();
        objectTypes = new HashMap<>();
        sessions = new HashMap<>();
        accounts = new HashMap<>();
        stsTokens = new HashSet<>();
    }

    // ---------------------------------------------------------------- routing

    private static Reply route(String method, String host, String path, Map<String, String> headers, byte[] body) {
        synchronized (LOCK) {
            if (API_HOST.equals(host)) {
                if (path.startsWith("/apk/")) {
                    return apk(path.substring("/apk/".length()));
                }
                JsonObject reply = api(path, headers.get("loginToken"), body);
                return reply == null ? json(404, result("404", "接口不存在")) : json(200, reply);
            }
            if (STS_HOST.equals(host) && "/sts/token".equals(path)) {
                return json(200, sts());
            }
            if (host.endsWith(OSS_SUFFIX)) {
                return oss(method, host.substring(0, host.length() - OSS_SUFFIX.length()), path.substring(1), headers, body);
            }
            if (IMAGE_HOSTS.contains(host)) {
                return image(path.substring(1));
            }
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- backend API

    private static JsonObject api(String path, String token, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        JsonObject req = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        if ("/phone/user/login".equals(path)) {
            return login(req);
        }
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            return result("000002", "登录已过期，请重新登录");
        }
        switch (path) {
            case "/phone/team/getTeamList":
                return teamList(token, session);
            case "/phone/team/changeTeam":
                return changeTeam(token, session, req);
            case "/phone/product/getStateList": {
                JsonObject reply = result("0", "成功");
                reply.add("data", states(teams.get(session.teamId)));
                return reply;
            }
            case "/phone/product/getListBySearch":
                return search(session, req);
            case "/phone/product/imageSync":
                return imageSync(session, req);
            case "/phone/product/findOriginalSrc":
                return originalSrc(req);
            case "/phone/mq/insert":
                return insert(session, req);
            case "/phone/systemAppVersion/getByType":
                return version(req);
            default:
                return null;
        }
    }

    private static JsonObject login(JsonObject req) {
        String account = str(req, "account");
        if (account.isEmpty() || str(req, "password").isEmpty()) {
            return result("000001", "账号或密码不能为空");
        }
        String userId = accounts.computeIfAbsent(account, a -> String.valueOf(accounts.size() + 1));
        Session session = new Session();
        session.userId = userId;
        session.teamId = teams.keySet().iterator().next();
        session.state = firstState(teams.get(session.teamId));
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, session);
        JsonObject reply = result("0", "登录成功");
        reply.addProperty("loginToken", token);
        JsonObject data = new JsonObject();
        data.addProperty("userId", userId);
        reply.add("data", data);
        return reply;
    }

    private static JsonObject teamList(String token, Session session) {
        JsonObject team = teams.get(session.teamId);
        JsonObject data = new JsonObject();
        data.addProperty("teamId", session.teamId);
        data.addProperty("teamName", str(team, "teamName"));
        data.addProperty("stateId", session.state);
        data.addProperty("stateName", stateName(team, session.state));
        JsonObject field = fieldParamList.get(0).getAsJsonObject();
        data.addProperty("fieldCode", str(field, "fieldCode"));
        data.addProperty("fieldKey", str(field, "fieldKey"));
        JsonArray teamList = new JsonArray();
        for (Map.Entry<Integer, JsonObject> t : teams.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("teamId", t.getKey());
            item.addProperty("teamName", str(t.getValue(), "teamName"));
            item.addProperty("chooseFlag", t.getKey() == session.teamId);
            teamList.add(item);
        }
        data.add("teamList", teamList);
        data.add("stateList", states(team));
        data.add("fieldParamList", fieldParamList.deepCopy());
        JsonObject reply = result("0", "成功");
        reply.addProperty("loginToken", token);
        reply.add("data", data);
        return reply;
    }

    private static JsonObject changeTeam(String token, Session session, JsonObject req) {
        String teamId = str(req, "teamId");
        JsonObject team = teamId.isEmpty() ? null : teams.get((int) Double.parseDouble(teamId));
        if (team == null) {
            return result("000003", "团队不存在");
        }
        session.teamId = team.get("teamId").getAsInt();
        session.state = firstState(team);
        JsonObject reply = result("0", "成功");
        reply.addProperty("loginToken", token);
        reply.add("data", states(team));
        return reply;
    }

    private static JsonObject imageSync(Session session, JsonObject req) {
        String since = str(req, "updateTime");
        long updateTime = since.isEmpty() ? 0 : (long) Double.parseDouble(since);
        String state = str(req, "state");
        JsonArray changedIds = new JsonArray();
        JsonArray updates = new JsonArray();
        long newest = 0;
        for (JsonObject p : newestFirst()) {
            if (p.get("teamId").getAsInt() != session.teamId) {
                continue;
            }
            long changed = p.get("updateTime").getAsLong();
            newest = Math.max(newest, changed);
            if (changed > updateTime) {
                if (updateTime > 0) {
                    changedIds.add(p.get("id"));
                }
                if (state.isEmpty() || state.equals(str(p, "state"))) {
                    updates.add(item(p, ""));
                }
            }
        }
        if (newest == 0) {
            lastChange = Math.max(lastChange, System.currentTimeMillis());
            newest = lastChange;
        }
        JsonObject data = new JsonObject();
        data.addProperty("teamId", session.teamId);
        data.addProperty("updateTime", newest);
        data.add("productIdList", changedIds);
        data.add("productUpdateList", updates);
        JsonObject reply = result("0", "成功");
        reply.add("data", data);
        return reply;
    }

    private static JsonObject search(Session session, JsonObject req) {
        String fieldCode = str(req, "fieldCode");
        String state = str(req, "state");
        String fieldValue = str(req, "fieldValue");
        JsonArray data = new JsonArray();
        for (JsonObject p : newestFirst()) {
            if (p.get("teamId").getAsInt() != session.teamId || (!state.isEmpty() && !state.equals(str(p, "state")))) {
                continue;
            }
            JsonObject fields = p.getAsJsonObject("fields");
            boolean match = false;
            for (Map.Entry<String, JsonElement> f : fields.entrySet()) {
                if ((fieldCode.isEmpty() || fieldCode.equals(f.getKey())) && f.getValue().getAsString().contains(fieldValue)) {
                    match = true;
                }
            }
            if (match) {
                data.add(item(p, THUMB_PREFIX));
            }
        }
        JsonObject reply = result("0", "成功");
        reply.add("data", data);
        return reply;
    }

    private static JsonObject originalSrc(JsonObject req) {
        JsonObject product = productById(str(req, "id"));
        if (product == null) {
            return result("000004", "图片不存在");
        }
        JsonObject data = new JsonObject();
        data.addProperty("originSrc", ORIGIN_PREFIX + str(product, "imageSrc"));
        data.addProperty("length", String.format("%.2f", product.get("size").getAsLong() / 1048576.0));
        JsonObject reply = result("0", "成功");
        reply.add("data", data);
        return reply;
    }

    private static JsonObject insert(Session session, JsonObject req) {
        String src = str(req, "originalImageSrc");
        String key = src.contains("://") ? src.substring(src.indexOf('/', src.indexOf("://") + 3) + 1) : src;
        String fileName = str(req, "fileName");
        String baseName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        lastChange = Math.max(System.currentTimeMillis(), lastChange + 1);
        JsonObject product = new JsonObject();
        product.addProperty("id", nextId++);
        product.addProperty("teamId", session.teamId);
        product.addProperty("state", str(req, "state"));
        product.addProperty("imageSrc", key);
        product.addProperty("gmtCreate", lastChange);
        product.addProperty("updateTime", lastChange);
        JsonObject fields = new JsonObject();
        for (JsonElement f : fieldParamList) {
            fields.addProperty(str(f.getAsJsonObject(), "fieldCode"), baseName);
        }
        product.add("fields", fields);
        product.addProperty("size", objects.containsKey(key) ? objects.get(key).length : 0);
        products.add(product);
        return result("0", "成功");
    }

    private static JsonObject version(JsonObject req) {
        JsonObject record = versionBy("type", str(req, "type"));
        if (record == null) {
            return result("000005", "没有该类型的版本");
        }
        JsonObject data = new JsonObject();
        data.addProperty("versionLow", record.get("versionLow").getAsInt());
        data.addProperty("versionNum", record.get("versionNum").getAsInt());
        data.addProperty("versionDes", str(record, "versionDes"));
        data.addProperty("url", "https://" + API_HOST + "/apk/" + str(record, "apk"));
        JsonObject reply = result("0", "成功");
        reply.add("data", data);
        return reply;
    }

    private static Reply apk(String name) {
        JsonObject record = versionBy("apk", name);
        if (record == null) {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\r\nVersion: " + record.get("versionNum").getAsInt() + "\r\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] filler = new byte[48 * 1024];
            // The archive holds only a manifest and random bytes named classes.dex, with no
            // AndroidManifest.xml and no signature. It can be downloaded and compared, but unlike
            // a real update package it cannot be installed on Android.
            new Random(name.hashCode()).nextBytes(filler);
            zip.write(filler);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "application/vnd.android.package-archive", out.toByteArray());
    }

    // ---------------------------------------------------------------- token service, storage, images

    private static JsonObject sts() {
        String securityToken = randomHex(32);
        stsTokens.add(securityToken);
        JsonObject reply = new JsonObject();
        reply.addProperty("StatusCode", 200);
        reply.addProperty("AccessKeyId", "STS." + randomHex(8));
        reply.addProperty("AccessKeySecret", randomHex(16));
        reply.addProperty("SecurityToken", securityToken);
        reply.addProperty("Expiration", "2099-01-01T00:00:00Z");
        return reply;
    }

    private static Reply oss(String method, String bucket, String key, Map<String, String> headers, byte[] body) {
        Reply reply;
        if (!BUCKET.equals(bucket)) {
            reply = ossError(404, "NoSuchBucket", "The specified bucket does not exist.", bucket);
        } else if ("PUT".equals(method)) {
            // Only the security token is checked, against the tokens sts() has handed out, and
            // those never expire here. The request signature in the Authorization header is not
            // verified, whereas Aliyun OSS rejects a PUT whose signature does not match and one
            // whose security token has expired.
            if (!stsTokens.contains(headers.get("x-oss-security-token"))) {
                reply = ossError(403, "InvalidAccessKeyId", "The security token is not valid.", bucket);
            } else {
                objects.put(key, body);
                objectTypes.put(key, headers.getOrDefault("Content-Type", "application/octet-stream"));
                reply = new Reply(200, "text/plain", new byte[0]);
                reply.headers.put("ETag", "\"" + md5(body) + "\"");
            }
        } else if (objects.containsKey(key)) {
            reply = new Reply(200, objectTypes.get(key), objects.get(key));
            reply.headers.put("ETag", "\"" + md5(objects.get(key)) + "\"");
        } else {
            reply = ossError(404, "NoSuchKey", "The specified key does not exist.", bucket);
        }
        reply.headers.put("x-oss-request-id", randomHex(12).toUpperCase());
        return reply;
    }

    private static Reply ossError(int status, String code, String message, String bucket) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + randomHex(12).toUpperCase() + "</RequestId><HostId>" + bucket + OSS_SUFFIX
                + "</HostId></Error>";
        return new Reply(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply image(String key) {
        if (objects.containsKey(key)) {
            return new Reply(200, objectTypes.get(key), objects.get(key));
        }
        for (JsonObject p : products) {
            if (key.equals(str(p, "imageSrc")) && p.has("color")) {
                return new Reply(200, "image/png", png(str(p, "color"), 200));
            }
        }
        return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** A square PNG of one colour ("#RRGGBB"). */
    private static byte[] png(String color, int size) {
        int rgb = Integer.parseInt(color.substring(1), 16);
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            rows.write(0);
            for (int x = 0; x < size; x++) {
                rows.write(rgb >> 16);
                rows.write(rgb >> 8);
                rows.write(rgb);
            }
        }
        try {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(packed)) {
                rows.writeTo(deflater);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
            chunk(out, "IDAT", packed.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        d.writeInt(data.length);
        d.write(typeBytes);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject result(String code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        return reply;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonArray states(JsonObject team) {
        JsonArray list = new JsonArray();
        for (JsonElement s : team.getAsJsonArray("states")) {
            JsonObject item = new JsonObject();
            item.addProperty("state", str(s.getAsJsonObject(), "state"));
            item.addProperty("name", str(s.getAsJsonObject(), "name"));
            item.addProperty("teamName", str(team, "teamName"));
            item.addProperty("teamId", team.get("teamId").getAsInt());
            list.add(item);
        }
        return list;
    }

    private static String firstState(JsonObject team) {
        return str(team.getAsJsonArray("states").get(0).getAsJsonObject(), "state");
    }

    private static String stateName(JsonObject team, String state) {
        for (JsonElement s : team.getAsJsonArray("states")) {
            if (state.equals(str(s.getAsJsonObject(), "state"))) {
                return str(s.getAsJsonObject(), "name");
            }
        }
        return "";
    }

    private static JsonObject item(JsonObject p, String prefix) {
        JsonObject item = new JsonObject();
        item.add("id", p.get("id"));
        item.addProperty("imageSrc", prefix + str(p, "imageSrc"));
        item.addProperty("state", str(p, "state"));
        item.addProperty("teamId", p.get("teamId").getAsInt());
        item.addProperty("gmtCreate", p.get("gmtCreate").getAsLong());
        return item;
    }

    private static List<JsonObject> newestFirst() {
        List<JsonObject> list = new ArrayList<>(products);
        list.sort(Comparator.comparingLong((JsonObject p) -> p.get("gmtCreate").getAsLong()).reversed());
        return list;
    }

    private static JsonObject productById(String id) {
        for (JsonObject p : products) {
            if (str(p, "id").equals(id)) {
                return p;
            }
        }
        return null;
    }

    private static JsonObject versionBy(String name, String value) {
        for (JsonElement v : versions) {
            if (str(v.getAsJsonObject(), name).equals(value)) {
                return v.getAsJsonObject();
            }
        }
        return null;
    }

    private static Reply json(int status, JsonObject body) {
        return new Reply(status, "application/json;charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }

    private static String hostOf(String hostHeader) {
        String host = hostHeader == null ? "" : hostHeader.toLowerCase();
        return host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
    }

    // ---------------------------------------------------------------- port 443 (TLS, raw HTTP/1.1, keeps header case)

    private static void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                connections.add(socket);
                pool.execute(() -> serve(socket));
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(in)) != null && !requestLine.isEmpty()) {
                String[] parts = requestLine.split(" ");
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
                byte[] body;
                if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
                    body = readChunked(in);
                } else {
                    body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
                }
                Reply reply = route(parts[0], hostOf(headers.get("Host")), URI.create(parts[1]).getPath(), headers, body);
                boolean head = "HEAD".equals(parts[0]);
                StringBuilder response = new StringBuilder("HTTP/1.1 ").append(reply.status).append(' ')
                        .append(reply.status == 200 ? "OK" : reply.status == 403 ? "Forbidden" : "Not Found").append("\r\n");
                response.append("Content-Type: ").append(reply.type).append("\r\n");
                response.append("Content-Length: ").append(reply.body.length).append("\r\n");
                for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                    response.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
                }
                response.append("\r\n");
                out.write(response.toString().getBytes(StandardCharsets.ISO_8859_1));
                if (!head) {
                    out.write(reply.body);
                }
                out.flush();
                if ("close".equalsIgnoreCase(headers.get("Connection"))) {
                    break;
                }
            }
        } catch (Exception ignored) {
        } finally {
            connections.remove(socket);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readLine(in);
            int size = Integer.parseInt(sizeLine.split(";")[0].trim(), 16);
            if (size == 0) {
                String trailer;
                while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                    // trailers are not used
                }
                return body.toByteArray();
            }
            body.write(in.readNBytes(size));
            readLine(in);
        }
    }
}
