/*
 * Stand-in for the game's servers: one small HTTP server on 127.0.0.1, on the port of kGameServerURL in
 * src/main/assets/SystemInfo.plist (whose kSaveDataHashKey signs the item files). It answers from state kept
 * in memory plus the files folder beside this class (standin/files on the test class path):
 *   game server    getStatus3.php, syncSave2.php, paySendAndroid.php, fbBind.php, noticeReport.php,
 *                  statItem.php, stat/login.php, stat/payment.php
 *   topgame        topgame/prizeTask.php            Facebook token link   fb/auth/loginbyfacebook
 *   remote data    rd/auth/create, rd/data/update, rd/data/get (HmacMD5 sig over the values in key order)
 *   misc server    misc/... (form data = Base64(DES-CBC(json)), reply {"usezip":0,"data":...})
 *   login server   login/efun.php (accounts in files/efun-accounts.json)
 *   image server   images/** from files/images (item_files/* get the hash line of the hashed-data format)
 * Only JDK classes are used (no org.json), so it runs the same inside and outside Robolectric.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class GameServer {
    private static final String PLIST = "src/main/assets/SystemInfo.plist";
    private static final String SHARED_KEY = "standin.GameServer.received";
    private static final String CROSS_PROMO_SALT = "<CROSS_PROMO_SALT>"; // SNSServerHelper.hashCrossPromoParams
    private static final String RD_DEFAULT_SECRET = "default key";       // SNSRemoteDataHelper
    private static final byte[] DES_KEY = "CHANGEME".getBytes(UTF_8); // key and iv
    private static final String TW_UDID_PREFIX = "9876543210-";           // SNSServerStatusTWRequest.start
    private static final String[] ORDER_FIELDS =
            {"googleOrder", "amazonOrder", "apusOrder", "mmOrder", "alipayOrder", "otherOrder"};
    private static final int DEVICE_LIMIT = 3;      // remote-data devices per account
    private static final int ROOM_SECONDS = 600;    // race room length
    private static final double STAGE1 = 100000, STAGE2 = 1000000; // race score marks; STAGE2 ends the race

    private static GameServer running;

    // Received requests per path (form/query fields; misc requests also "json" = the decoded data).
    // Only JDK types, so a GameServer class of another Robolectric sandbox can read the same map.
    private final Map<String, List<Map<String, String>>> received;
    private final String baseUrl;
    private final String hashKey;

    // State (used by the instance that listens)
    private Path files;
    private Map<String, Object> remoteConfig;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();      // sessionKey -> userID
    private List<?> efunAccounts;                                      // files/efun-accounts.json
    private final Map<String, String> efunUsers = new HashMap<>();     // efun uid -> userID
    private final Set<String> orders = new HashSet<>();
    private final Set<String> tasks = new HashSet<>();                // appID-noticeID-userID
    private final Map<String, String> fbOwners = new HashMap<>();     // fbid -> userID
    private final Map<String, Account> accounts = new HashMap<>();    // type/uuid -> account
    private final Map<String, Account> rdSessions = new HashMap<>();  // token -> account
    private final Map<String, String> rdSecrets = new HashMap<>();    // token -> secret
    private final Map<String, Map<String, Object>> profiles = new HashMap<>();
    private final Map<String, Vip> vips = new HashMap<>();
    private final List<Map<String, Object>> rewards = new ArrayList<>(); // {uid, name, reward, reward_at}
    private final Map<String, Double> repre = new HashMap<>();
    private Room room;                                                 // the room new players join
    private final Map<String, Room> roomOf = new HashMap<>();          // uid -> the last room joined
    private int nextUserID = 100001, nextRdUid = 500001, nextRoom = 1;

    private static final class User {
        final String id;
        String sessionKey, saveInfo;
        int saveID;
        User(String id) { this.id = id; }
    }

    private static final class Account {
        final String type, uuid, password;
        final int uid;
        final Set<String> devices = new HashSet<>();
        final Map<String, String> data = new LinkedHashMap<>();
        final Map<String, Integer> cas = new HashMap<>();
        Account(String type, String uuid, String password, int uid) {
            this.type = type;
            this.uuid = uuid;
            this.password = password;
            this.uid = uid;
        }
    }

    private static final class Vip {
        double total;
        int count, reward;
        String seed = "";
    }

    private static final class Room {
        final int id;
        final long expire = now() + ROOM_SECONDS;
        int status = 1; // 1 running, 2 finished
        double pool;
        final Map<String, double[]> scores = new LinkedHashMap<>(); // uid -> {score}
        final Map<String, String> fids = new HashMap<>(), flags = new HashMap<>();
        final Set<String> applied = new HashSet<>();
        Room(int id) { this.id = id; }
    }

    private GameServer(Map<String, List<Map<String, String>>> received) {
        this.received = received;
        try {
            String plist = Files.readString(Paths.get(PLIST));
            baseUrl = plistString(plist, "kGameServerURL");
            hashKey = plistString(plist, "kSaveDataHashKey");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the server once per JVM (also across Robolectric sandboxes) and returns it. */
    public static synchronized GameServer start() {
        if (running != null) {
            return running;
        }
        Map<Object, Object> props = System.getProperties();
        synchronized (props) {
            @SuppressWarnings("unchecked")
            Map<String, List<Map<String, String>>> shared =
                    (Map<String, List<Map<String, String>>>) props.get(SHARED_KEY);
            if (shared != null) {
                running = new GameServer(shared); // view on the server another class loader started
            } else {
                running = new GameServer(new ConcurrentHashMap<>());
                running.listen();
                props.put(SHARED_KEY, running.received);
            }
        }
        return running;
    }

    /** The game server's address, e.g. "http://127.0.0.1:18731/". */
    public String baseUrl() {
        return baseUrl;
    }

    /** Requests received on a path such as "/syncSave2.php" or "/misc/hall/join", oldest first. */
    public List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = received.get(path.startsWith("/") ? path : "/" + path);
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private void listen() {
        try {
            URL dir = GameServer.class.getResource("files/");
            if (dir == null) {
                throw new IOException("standin/files not on the class path");
            }
            files = Paths.get(dir.toURI());
            String config = Files.readString(files.resolve("remote-config.json"));
            remoteConfig = asMap(parse(config.replace("{server}", baseUrl)));
            efunAccounts = (List<?>) parse(Files.readString(files.resolve("efun-accounts.json")));
            int port = URI.create(baseUrl).getPort();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "game-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("game server stand-in: " + e, e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
            Object reply;
            synchronized (this) {
                reply = answer(path, p);
            }
            received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>()))
                    .add(Collections.unmodifiableMap(p));
            if (reply == null) {
                code = 404;
                out = "not found".getBytes(UTF_8);
                type = "text/plain";
            } else if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
            } else {
                out = (reply instanceof String ? (String) reply : json(reply)).getBytes(UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            out = String.valueOf(e).getBytes(UTF_8);
            type = "text/plain";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Sg-Hash-Info", md5(out));
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object answer(String path, Map<String, String> p) throws Exception {
        if (path.startsWith("/images/")) {
            return file(path);
        }
        if (path.startsWith("/rd/")) {
            return remoteData(path.substring(4), p);
        }
        if (path.startsWith("/misc/")) {
            return misc(path.substring(6), p);
        }
        switch (path) {
            case "/getStatus3.php": return status(p);
            case "/syncSave2.php": return syncSave(p);
            case "/paySendAndroid.php": return pay(p);
            case "/fbBind.php": return fbBind(p);
            case "/noticeReport.php": return report(path, p, "noticeID", "actionType");
            case "/statItem.php": return report(path, p, "itemID", "userID");
            case "/stat/login.php": return report(path, p, "appID", "userID");
            case "/stat/payment.php": return report(path, p, "appID", "iapID");
            case "/topgame/prizeTask.php": return prizeTask(p);
            case "/fb/auth/loginbyfacebook": return fbToken(p);
            case "/login/efun.php": return efun(p);
            default: return null;
        }
    }

    // ---- game server ----

    private Object status(Map<String, String> p) {
        String udid = p.getOrDefault("udid", "");
        String id = p.getOrDefault("userID", "");
        if (udid.startsWith(TW_UDID_PREFIX)) { // efun account: one game user per efun uid
            String efunUid = udid.substring(TW_UDID_PREFIX.length());
            if (efunAccount(efunUid, null, null) == null) {
                return obj("userID", "", "error_code", 1);
            }
            id = efunUsers.computeIfAbsent(efunUid, k -> newUserID());
        } else if (!id.matches("[1-9][0-9]{0,9}")) { // empty or "0": a new user; another number is kept
            id = newUserID();
        }
        User u = users.computeIfAbsent(id, User::new);
        // Earlier keys stay valid: the start uploads the save with the last key while it asks for a new one.
        u.sessionKey = UUID.randomUUID().toString().replace("-", "");
        sessions.put(u.sessionKey, u.id);
        Map<String, Object> reply = new LinkedHashMap<>(remoteConfig);
        reply.put("userID", u.id);
        reply.put("sessionKey", u.sessionKey);
        reply.put("saveID", u.saveID);
        return reply;
    }

    private String newUserID() {
        while (users.containsKey(String.valueOf(nextUserID))) {
            nextUserID++;
        }
        return String.valueOf(nextUserID++);
    }

    private Object syncSave(Map<String, String> p) {
        User u = users.get(sessions.get(p.get("sessionKey")));
        if (u == null) {
            return obj("success", 0, "msg", "unknown sessionKey");
        }
        String saveInfo = p.get("saveInfo");
        if (!"save".equals(p.get("action")) || saveInfo == null || !saveInfo.startsWith("|SNSUserInfo|")) {
            return obj("success", 0, "msg", "bad save");
        }
        u.saveInfo = saveInfo;
        u.saveID = (int) num(p.get("saveID"));
        return obj("success", 1, "saveID", u.saveID);
    }

    // A receipt in JSON must name the order (orderId, else receiptId) as tid; other text must contain tid.
    private Object pay(Map<String, String> p) {
        String tid = p.getOrDefault("tid", "");
        String receipt = null;
        for (String f : ORDER_FIELDS) {
            if (receipt == null) {
                receipt = p.get(f);
            }
        }
        if (receipt == null || receipt.isEmpty() || tid.isEmpty()) {
            return obj("success", 0, "msg", "no receipt");
        }
        boolean ok;
        if (receipt.trim().startsWith("{")) {
            Map<String, Object> r;
            try {
                r = asMap(parse(receipt));
            } catch (RuntimeException e) {
                return obj("success", 0, "msg", "unreadable receipt");
            }
            ok = tid.equals(str(r.containsKey("orderId") ? r.get("orderId") : r.get("receiptId")));
        } else {
            ok = receipt.contains(tid);
        }
        if (!ok) {
            return obj("success", 0, "msg", "receipt does not match tid");
        }
        if (!orders.add(tid)) {
            return obj("success", 0, "msg", "order already used");
        }
        return obj("success", 1, "tid", tid, "iapID", p.getOrDefault("iapID", ""));
    }

    private Object fbBind(Map<String, String> p) {
        String userID = sessions.get(p.get("sessionKey"));
        String fbid = p.getOrDefault("fbid", "");
        if (userID == null || fbid.isEmpty()) {
            return obj("success", 0, "msg", "unknown session or fbid");
        }
        String owner = fbOwners.putIfAbsent(fbid, userID);
        if (owner == null) {
            return obj("success", 1, "uid", userID);
        }
        return obj("success", owner.equals(userID) ? -1 : -2, "uid", owner);
    }

    // Reports are kept in received; the reply counts the reports on the path so far.
    private Object report(String path, Map<String, String> p, String need1, String need2) {
        if (p.getOrDefault(need1, "").isEmpty() || p.getOrDefault(need2, "").isEmpty()) {
            return obj("success", 0, "msg", need1 + " and " + need2 + " required");
        }
        return obj("success", 1, "count", requests(path).size() + 1);
    }

    private Object prizeTask(Map<String, String> p) {
        String appID = p.getOrDefault("appID", ""), noticeID = p.getOrDefault("noticeID", "");
        String userID = p.getOrDefault("userID", "");
        String main = appID + "-" + noticeID + "-" + userID + "-" + p.getOrDefault("time", "");
        if (!md5(md5(main) + CROSS_PROMO_SALT).equals(p.get("sig"))) {
            return obj("status", 0, "msg", "bad sig");
        }
        String task = appID + "-" + noticeID + "-" + userID;
        if ("create".equals(p.get("action"))) {
            tasks.add(task);
            return obj("status", 1);
        }
        if ("check".equals(p.get("action"))) {
            return obj("status", tasks.contains(task) ? 1 : 0);
        }
        return obj("status", 0, "msg", "unknown action");
    }

    private Object fbToken(Map<String, String> p) {
        String accessToken = p.getOrDefault("access_token", "");
        if (accessToken.isEmpty()) {
            return obj("ret", 1, "msg", "access_token required");
        }
        return obj("token", md5("fb-token-" + accessToken));
    }

    private Object efun(Map<String, String> p) {
        Map<String, Object> a = efunAccount(null, p.get("user_name"), p.get("user_password"));
        return obj("uid", a == null ? 0 : a.get("uid"));
    }

    // The efun account with that uid, or with that name and password.
    private Map<String, Object> efunAccount(String uid, String name, String password) {
        for (Object o : efunAccounts) {
            Map<String, Object> a = asMap(o);
            if (uid != null ? str(a.get("uid")).equals(uid)
                    : str(a.get("user_name")).equals(name) && str(a.get("user_password")).equals(password)) {
                return a;
            }
        }
        return null;
    }

    private Object file(String path) throws IOException {
        Path f = files.resolve(path.substring(1)).normalize();
        if (!f.startsWith(files.resolve("images")) || !Files.isRegularFile(f)) {
            return null;
        }
        byte[] bytes = Files.readAllBytes(f);
        if (!path.startsWith("/images/item_files/")) {
            return bytes;
        }
        String payload = new String(bytes, UTF_8).replaceAll("\\s+$", "");
        return payload + "\n" + md5(payload + hashKey);
    }

    // ---- remote-data service ----

    private Object remoteData(String op, Map<String, String> p) throws Exception {
        Account self = rdSessions.get(p.get("token"));
        if (self == null && !op.equals("auth/create")) {
            return obj("ret", 401, "msg", "invalid token");
        }
        String secret = op.equals("auth/create") ? RD_DEFAULT_SECRET : rdSecrets.get(p.get("token"));
        if (!hmacMd5(secret, p).equals(p.get("sig"))) {
            return obj("ret", 400, "msg", "invalid sig");
        }
        switch (op) {
            case "auth/create": return rdAuth(p);
            case "data/update": return rdUpdate(self, p);
            case "data/get": return rdGet(self, p);
            default: return null;
        }
    }

    private Object rdAuth(Map<String, String> p) {
        String type = p.getOrDefault("type", ""), uuid = p.getOrDefault("uuid", "");
        if (type.isEmpty() || uuid.isEmpty()) {
            return obj("ret", 1, "msg", "type and uuid required");
        }
        Account a = accounts.get(type + "/" + uuid);
        boolean isNew = a == null;
        if (isNew) {
            a = new Account(type, uuid, p.get("password"), nextRdUid++);
            accounts.put(type + "/" + uuid, a);
        } else if (a.password != null && !a.password.equals(p.get("password"))) {
            return obj("ret", 1001, "msg", "wrong password");
        }
        String duid = p.get("duid");
        if (duid != null && !a.devices.contains(duid)) {
            if (a.devices.size() >= DEVICE_LIMIT) {
                return obj("ret", 1004, "msg", "device limit reached");
            }
            a.devices.add(duid);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        rdSessions.put(token, a);
        rdSecrets.put(token, secret);
        return obj("ret", 0, "token", token, "secret", secret, "uid", a.uid, "newuser", isNew ? 1 : 0);
    }

    private Object rdUpdate(Account a, Map<String, String> p) {
        String key = p.getOrDefault("key", "default");
        if (p.get("data") == null) {
            return obj("ret", 1, "msg", "data required");
        }
        int cas = a.cas.getOrDefault(key, 0);
        if (p.containsKey("cas") && !p.get("cas").equals(String.valueOf(cas))) {
            return obj("ret", 1002, "msg", "cas mismatch", "cas", cas);
        }
        a.data.put(key, p.get("data"));
        a.cas.put(key, cas + 1);
        return obj("ret", 0, "cas", cas + 1);
    }

    // Entities of the uuids asked (comma list, of the type asked), with the data of the keys asked (or all).
    private Object rdGet(Account self, Map<String, String> p) {
        String type = p.getOrDefault("type", self.type);
        Set<String> keys = p.containsKey("key") ? new HashSet<>(List.of(p.get("key").split(","))) : null;
        List<Object> entities = new ArrayList<>();
        for (String uuid : p.getOrDefault("uuid", "").split(",")) {
            Account a = accounts.get(type + "/" + uuid);
            if (a == null) {
                continue;
            }
            List<Object> data = new ArrayList<>();
            for (Map.Entry<String, String> e : a.data.entrySet()) {
                if (keys == null || keys.contains(e.getKey())) {
                    data.add(obj("key", e.getKey(), "val", e.getValue(), "cas", a.cas.get(e.getKey())));
                }
            }
            entities.add(obj("uuid", a.uuid, "type", a.type, "uid", a.uid, "data", data));
        }
        return obj("ret", 0, "entities", entities);
    }

    // ---- misc server (DES envelope) ----

    private Object misc(String op, Map<String, String> p) throws Exception {
        String data64 = p.getOrDefault("data", "").replace(' ', '+'); // a raw '+' decodes to ' '
        byte[] plain = des(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(data64));
        if ("1".equals(p.get("usezip"))) {
            Inflater inf = new Inflater();
            inf.setInput(plain);
            byte[] buf = new byte[65536];
            try {
                plain = Arrays.copyOf(buf, inf.inflate(buf));
            } catch (DataFormatException e) {
                return "failed"; // zipped bytes the client passed through new String(): mostly not decodable
            }
        }
        String text = new String(plain, UTF_8);
        p.put("json", text);
        Map<String, Object> q = asMap(parse(text));
        Object reply = miscAnswer(op, q, str(q.get("uid")));
        if (reply == null) {
            return null;
        }
        byte[] data = des(Cipher.ENCRYPT_MODE, json(reply).getBytes(UTF_8));
        return obj("usezip", 0, "data", Base64.getEncoder().encodeToString(data));
    }

    private Object miscAnswer(String op, Map<String, Object> q, String uid) {
        switch (op) {
            case "info/sync":
                profiles.put(uid, q);
                return obj("result", 1);
            case "info/get": {
                Map<String, Object> pr = profiles.getOrDefault(uid, Collections.emptyMap());
                return obj("name", str(pr.get("name")), "gender", (int) num(pr.get("gender")),
                        "email", str(pr.get("email")), "country", str(pr.get("country")));
            }
            case "slots_misc/info/repre":
                return obj("num", repre.merge(uid, num(q.get("num")), Double::sum));
            case "vip/sync": {
                Vip v = vips.computeIfAbsent(uid, k -> new Vip());
                v.total = num(q.get("total"));
                issue(uid, v);
                return obj("reward", v.reward, "seed", v.seed);
            }
            case "vip/apply": { // the offered reward and seed are granted once; anything else -> result 1
                Vip v = vips.get(uid);
                if (v == null || v.seed.isEmpty() || !v.seed.equals(str(q.get("seed")))
                        || v.reward != (int) num(q.get("reward"))) {
                    return obj("result", 1);
                }
                rewards.add(obj("uid", uid, "name", name(uid), "reward", v.reward, "reward_at", now()));
                issue(uid, v);
                return obj("result", 0, "reward", v.reward, "seed", v.seed);
            }
            case "reward/recent": {
                List<Object> list = new ArrayList<>();
                for (int i = rewards.size() - 1; i >= 0 && list.size() < 10; i--) {
                    Map<String, Object> r = rewards.get(i);
                    list.add(obj("name", r.get("name"), "reward", r.get("reward"), "reward_at", r.get("reward_at")));
                }
                return list;
            }
            case "reward/rank": {
                Map<String, Double> totals = new HashMap<>();
                for (Map<String, Object> r : rewards) {
                    totals.merge(str(r.get("uid")), num(r.get("reward")), Double::sum);
                }
                List<Map.Entry<String, Double>> sorted = new ArrayList<>(totals.entrySet());
                sorted.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
                List<Object> list = new ArrayList<>();
                for (Map.Entry<String, Double> e : sorted.subList(0, Math.min(10, sorted.size()))) {
                    list.add(obj("name", name(e.getKey()), "reward_total", e.getValue()));
                }
                return list;
            }
            case "reward/gets": {
                // Two callers read two shapes: a player in a running race room (Race_req type 6) gets "list" as
                // an array; anyone else (the big wheel, getNewBigWheelReward2 type 6) an object keyed "1", "2", ...
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> r : rewards) {
                    if (uid.equals(r.get("uid"))) {
                        Object reward = r.get("reward");
                        list.add(obj("content", "Big wheel reward " + reward, "reward", reward, "status", 1));
                    }
                }
                if (roomOf.containsKey(uid) && !finish(roomOf.get(uid))) {
                    return obj("list", list);
                }
                Map<String, Object> byKey = new LinkedHashMap<>();
                for (int i = 0; i < list.size(); i++) {
                    byKey.put(String.valueOf(i + 1), list.get(i));
                }
                return obj("list", byKey);
            }
            default:
                return hall(op, q, uid, roomOf.get(uid));
        }
    }

    // The race hall: players join the open room, spins add their win to their score and the bet to the pool.
    private Object hall(String op, Map<String, Object> q, String uid, Room r) {
        switch (op) {
            case "hall/join":
                if (room == null || finish(room)) {
                    room = new Room(nextRoom++);
                }
                r = room;
                roomOf.put(uid, r);
                r.scores.putIfAbsent(uid, new double[1]);
                r.fids.put(uid, str(q.get("fid")));
                return obj("room", roomInfo(r, uid, false), "stage1", STAGE1, "stage2", STAGE2,
                        "rank", obj("list", rank(r, 0, 1000)));
            case "hall/spin":
                if (r == null) {
                    return obj("room", obj("status", 0), "rank", obj("list", List.of()));
                }
                if (!finish(r)) {
                    r.scores.get(uid)[0] += num(q.get("win"));
                    r.pool += num(q.get("bet"));
                    finish(r);
                }
                return obj("room", roomInfo(r, uid, true), "rank", obj("list", rank(r, 0, 1000)));
            case "hall/reward": {
                Map<String, Object> list = new LinkedHashMap<>();
                for (int i = 1; r != null && i <= 3; i++) {
                    list.put(String.valueOf(i), prize(r, i));
                }
                return obj("list", list);
            }
            case "hall/apply": { // the flag of a finished room pays the player's prize once
                boolean paid = r != null && finish(r) && str(q.get("flag")).equals(r.flags.get(uid))
                        && r.applied.add(uid);
                return obj("reward", paid ? prize(r, 1 + order(r).indexOf(uid)) : 0.0);
            }
            case "hall/rank":
                return obj("list", r == null ? List.of()
                        : rank(r, (int) num(q.get("offset")), (int) num(q.get("limit"))));
            default:
                return null;
        }
    }

    private void issue(String uid, Vip v) {
        v.count++;
        v.reward = 10000 * (1 + v.count % 5) + 1000 * (int) v.total;
        v.seed = md5(uid + "-" + v.count).substring(0, 16);
    }

    private String name(String uid) {
        Map<String, Object> pr = profiles.get(uid);
        return pr != null && !str(pr.get("name")).isEmpty() ? str(pr.get("name")) : "Player " + uid;
    }

    // Ends the room when its time is up or a score reached STAGE2; each member then gets a flag for hall/apply.
    private static boolean finish(Room r) {
        if (r.status == 1) {
            boolean done = now() >= r.expire;
            for (double[] s : r.scores.values()) {
                done |= s[0] >= STAGE2;
            }
            if (done) {
                r.status = 2;
                for (String uid : r.scores.keySet()) {
                    r.flags.put(uid, md5(r.id + "-" + uid).substring(0, 12));
                }
            }
        }
        return r.status == 2;
    }

    private static Map<String, Object> roomInfo(Room r, String uid, boolean withFlag) {
        Map<String, Object> info =
                obj("status", r.status, "expire", r.expire, "member", r.scores.size(), "pool", r.pool);
        if (withFlag) {
            info.put("flag", r.flags.getOrDefault(uid, ""));
        }
        return info;
    }

    private static double prize(Room r, int rank) {
        return rank == 1 ? r.pool * 0.5 : rank == 2 ? r.pool * 0.3 : rank == 3 ? r.pool * 0.2 : 0;
    }

    // Members by score, highest first: {fid, score, uid (a number), rank}.
    private static List<Object> rank(Room r, int offset, int limit) {
        List<String> uids = order(r);
        List<Object> list = new ArrayList<>();
        for (int i = Math.max(0, offset); i < uids.size() && list.size() < limit; i++) {
            String uid = uids.get(i);
            Object numericUid = uid.matches("[0-9]{1,18}") ? Long.parseLong(uid) : uid;
            list.add(obj("fid", r.fids.get(uid), "score", r.scores.get(uid)[0], "uid", numericUid, "rank", i + 1));
        }
        return list;
    }

    private static List<String> order(Room r) {
        List<String> uids = new ArrayList<>(r.scores.keySet());
        uids.sort((a, b) -> Double.compare(r.scores.get(b)[0], r.scores.get(a)[0]));
        return uids;
    }

    // ---- helpers ----

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static byte[] des(int mode, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(DES_KEY, "DES"), new IvParameterSpec(DES_KEY));
        return c.doFinal(data);
    }

    // As SNSRemoteDataHelper.makeHMACParamsFromArray: HmacMD5 over the values in key order (sig left out).
    private static String hmacMd5(String secret, Map<String, String> p) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacMD5"));
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("sig")) {
                mac.update(e.getValue().getBytes(UTF_8));
            }
        }
        return hex(mac.doFinal());
    }

    static String md5(String s) {
        return md5(s.getBytes(UTF_8));
    }

    static String md5(byte[] b) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(b));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        return String.format("%0" + 2 * b.length + "x", new BigInteger(1, b));
    }

    private static String plistString(String plist, String key) {
        Matcher m = Pattern.compile("<key>" + key + "</key>\\s*<string>([^<]*)</string>").matcher(plist);
        if (!m.find()) {
            throw new IllegalStateException(key + " missing in " + PLIST);
        }
        return m.group(1);
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("JSON object expected");
        }
        return (Map<String, Object>) o;
    }

    private static String str(Object o) {
        return o == null ? "" : o instanceof Double ? json(o) : String.valueOf(o);
    }

    private static double num(Object o) {
        try {
            return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(str(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- minimal JSON (objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double) ----

    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        writeJson(b, v);
        return b.toString();
    }

    private static void writeJson(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                writeJson(b, String.valueOf(e.getKey()));
                b.append(':');
                writeJson(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                b.append(sep);
                writeJson(b, o);
                sep = ",";
            }
            b.append(']');
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        } else if (v instanceof Double && (Double) v == Math.rint((Double) v) && Math.abs((Double) v) < 1e15) {
            b.append(((Double) v).longValue());
        } else {
            b.append(v); // Long, Integer, Double, Boolean, null
        }
    }

    static Object parse(String text) {
        Parser j = new Parser(text);
        Object v = j.value();
        j.ws();
        if (j.i != text.length()) {
            throw new IllegalArgumentException("trailing text in JSON at " + j.i);
        }
        return v;
    }

    private static final class Parser {
        final String s;
        int i;
        Parser(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (!eat('}')) {
                    do {
                        String k = (String) value();
                        expect(':');
                        m.put(k, value());
                    } while (eat(','));
                    expect('}');
                }
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (!eat(']')) {
                    do {
                        l.add(value());
                    } while (eat(','));
                    expect(']');
                }
                return l;
            }
            if (eat('"')) {
                StringBuilder b = new StringBuilder();
                for (char x; (x = s.charAt(i++)) != '"'; ) {
                    if (x == '\\') {
                        x = s.charAt(i++);
                        if (x == 'u') {
                            x = (char) Integer.parseInt(s.substring(i, i += 4), 16);
                        } else {
                            int k = "ntrbf".indexOf(x);
                            x = k < 0 ? x : "\n\t\r\b\f".charAt(k);
                        }
                    }
                    b.append(x);
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && "{}[],:\" \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String w = s.substring(start, i);
            if (w.equals("true") || w.equals("false")) {
                return Boolean.valueOf(w);
            }
            if (w.equals("null")) {
                return null;
            }
            return w.matches("-?[0-9]{1,18}") ? (Object) Long.parseLong(w) : (Object) Double.parseDouble(w);
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!eat(c)) {
                throw new IllegalArgumentException("'" + c + "' expected in JSON at " + i);
            }
        }
    }
}
