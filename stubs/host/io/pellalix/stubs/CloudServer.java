// Stand-in for the lock's cloud server (none can be had here): an embedded Moquette MQTT broker on 127.0.0.1:1883 and a client answering the app's requests from its own state.
package io.pellalix.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Requests arrive on "tx/158/&lt;topic&gt;/&lt;action&gt;", where topic is the app's usertoken once logged in;
 * each is answered on "ta/&lt;topic&gt;/&lt;action&gt;". Error codes: "15" unknown token, "100" a field
 * missing, "101" name taken, "102" wrong phone or password, "103" no such lock of this account,
 * "106" phone taken.
 */
public final class CloudServer {
    private static final String PREFIX = "tx/158/";
    private static final String KEY = "io.pellalix.stubs.CloudServer";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static CloudServer instance;

    private final Gson gson = new Gson();
    private final Server broker = new Server();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable stopper = this::stop;
    private MqttClient client;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new LinkedHashMap<>();
    private final Map<String, Lock> locks = new LinkedHashMap<>();
    private final Map<String, List<String>> requests = new LinkedHashMap<>();
    private String version;
    private String explanation;

    private static final class Account {
        String phone, password, name, appId, cid;
    }

    private static final class Lock {
        String devId, devName, bindTime;
        Account owner;
        final List<JsonObject> users = new ArrayList<>();
        final List<JsonObject> records = new ArrayList<>();
    }

    private CloudServer() {
    }

    /**
     * Starts the broker and the server once per JVM and returns it. Each Robolectric sandbox loads this class anew:
     * the one started last stops the one before, which a later start in the old sandbox then replaces again.
     */
    public static synchronized CloudServer start() {
        if (instance == null || System.getProperties().get(KEY) != instance.stopper) {
            Object old = System.getProperties().get(KEY);
            if (old instanceof Runnable) {
                ((Runnable) old).run();
            }
            CloudServer server = new CloudServer();
            server.reset();
            try {
                Properties config = new Properties();
                config.setProperty("host", "127.0.0.1");
                config.setProperty("port", "1883");
                config.setProperty("allow_anonymous", "true");
                config.setProperty("persistence_enabled", "false");
                config.setProperty("telemetry_enabled", "false");
                server.broker.startServer(config);
                server.client = new MqttClient("tcp://127.0.0.1:1883", "cloud-server", new MemoryPersistence());
                server.client.connect();
                server.client.subscribe(PREFIX + "#", 1, (topic, message) -> {
                    String body = new String(message.getPayload(), "UTF-8");
                    server.worker.execute(() -> server.handle(topic.substring(PREFIX.length()), body));
                });
            } catch (Exception e) {
                server.stop();
                throw new IllegalStateException("cloud server did not start", e);
            }
            System.getProperties().put(KEY, server.stopper);
            instance = server;
        }
        return instance;
    }

    private void stop() {
        try {
            if (client != null) {
                client.disconnectForcibly(0, 1000);
                client.close();
            }
        } catch (Exception ignored) {
            // the broker goes down next anyway
        }
        worker.shutdownNow();
        broker.stopServer();
    }

    /** Forgets every account, token, lock, user, record and request; the app version is back to "1.9". */
    public synchronized void reset() {
        accounts.clear();
        tokens.clear();
        locks.clear();
        requests.clear();
        version = "1.9";
        explanation = "";
    }

    /** Bodies of the requests whose topic ended in action, oldest first (a device token is its own action). */
    public synchronized List<String> requests(String action) {
        return new ArrayList<>(requests.getOrDefault(action, List.of()));
    }

    /** Creates an account and returns its appId. */
    public synchronized String addAccount(String phone, String password, String name) {
        Account account = new Account();
        account.phone = phone;
        account.password = password;
        account.name = name;
        account.appId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        accounts.put(phone, account);
        return account.appId;
    }

    /** Logs the account of phone in and returns its new usertoken (IllegalArgumentException: no such account). */
    public synchronized String token(String phone) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account(phone));
        return token;
    }

    /** The push client id that the account of phone sent last (updateCid), or null. */
    public synchronized String cid(String phone) {
        return account(phone).cid;
    }

    /** Registers a lock; bound to the account of phone unless phone is null (IllegalArgumentException: no such account). */
    public synchronized void addLock(String devId, String devName, String phone) {
        Lock lock = lock(devId);
        lock.devName = devName;
        if (phone != null) {
            bond(lock, account(phone));
        }
    }

    /** Adds a user of the lock, created now. */
    public synchronized void addLockUser(String devId, String lockUserId, String lockUserType, String lockUserName) {
        lock(devId).users.add(user(devId, lockUserId, lockUserType, now(), lockUserName));
    }

    /** Adds an event the lock reported (event code 1-10, the user's type and id, a picture address). */
    public synchronized void addRecord(String devId, String opTime, String event, String lockUserType, String lockUserId, String detail) {
        JsonObject record = new JsonObject();
        record.addProperty("detail", detail);
        record.addProperty("event", event);
        record.addProperty("lockUserId", lockUserId);
        record.addProperty("lockUserType", lockUserType);
        record.addProperty("opTime", opTime);
        lock(devId).records.add(record);
    }

    /** Sets the version that getAppVersion answers. */
    public synchronized void setAppVersion(String version, String explanation) {
        this.version = version;
        this.explanation = explanation;
    }

    /** The lock came online after Wi-Fi setup with this appId: binds it to that account and tells the app. */
    public synchronized void bind(String devId, String appId) {
        Account account = accounts.values().stream().filter(a -> a.appId.equals(appId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no account with appId " + appId));
        bond(lock(devId), account);
        publish("ta/" + appId + "/bind", json("errCode", "0"));
    }

    /** The lock rings: sends the call's channel to its owner's app. */
    public synchronized void call(String devId, String appid, String token, String channelName) {
        JsonObject info = json("appid", appid, "token", token, "channelName", channelName, "time", now(), "devid", devId);
        publish("ta/" + owner(devId).appId + "/agoraInfo", info);
    }

    /** The lock asks for a video call on a channel (the videoCall message BondActivity prompts on). */
    public synchronized void videoCall(String devId, String channel) {
        publish("ta/" + owner(devId).appId + "/videoCall", json("channel", channel));
    }

    private Account owner(String devId) {
        Lock lock = locks.get(devId);
        if (lock == null || lock.owner == null) {
            throw new IllegalStateException("lock " + devId + " is bound to no account");
        }
        return lock.owner;
    }

    private synchronized void handle(String path, String body) {
        int slash = path.indexOf('/');
        String topic = slash < 0 ? path : path.substring(0, slash);
        String action = path.substring(slash + 1);
        requests.computeIfAbsent(action, a -> new ArrayList<>()).add(body);
        JsonObject in = new JsonObject();
        try {
            JsonElement parsed = JsonParser.parseString(body);
            if (parsed.isJsonObject()) {
                in = parsed.getAsJsonObject();
            }
        } catch (RuntimeException notJson) {
            // an empty body asks about the topic alone
        }
        JsonObject out = answer(action, tokens.get(topic), in);
        if (out != null) {
            publish("ta/" + topic + "/" + action, out);
        }
    }

    private JsonObject answer(String action, Account me, JsonObject in) {
        switch (action) {
            case "appregister":
                return register(text(in, "phone"), text(in, "appAccount"), text(in, "password"));
            case "applogin":
                Account account = accounts.get(text(in, "phone"));
                if (account == null || !account.password.equals(text(in, "password"))) {
                    return json("errCode", "102");
                }
                return json("errCode", "0", "appAccount", account.name, "phone", account.phone,
                        "appId", account.appId, "usertoken", token(account.phone));
            case "getAppVersion":
                return json("errCode", "0", "version", version, "explanation", explanation);
            case "checktoken":
            case "appQueryBond":
            case "getappbond":
            case "appbond":
            case "isbond":
            case "unbind":
            case "unregister":
            case "updateCid":
            case "queryUser":
            case "renameUser":
            case "deleteUser":
            case "clearUser":
            case "apprecover":
            case "queryRecord":
                return me == null ? json("errCode", "15") : answer(action, me, in, locks.get(text(in, "devId")));
            default:
                return null;
        }
    }

    private JsonObject answer(String action, Account me, JsonObject in, Lock lock) {
        boolean mine = lock != null && lock.owner == me;
        boolean writable = lock == null || lock.owner == null || mine;
        JsonObject ok = json("errCode", "0");
        switch (action) {
            case "checktoken":
                return json("errCode", "0", "appAccount", me.name, "phone", me.phone, "appId", me.appId);
            case "appQueryBond":
                JsonArray bonds = new JsonArray();
                for (Lock each : locks.values()) {
                    if (each.owner == me) {
                        bonds.add(json("id", String.valueOf(bonds.size() + 1), "devId", each.devId, "devName", each.devName,
                                "appId", me.appId, "phone", me.phone, "bindFlag", "1", "bindTime", each.bindTime));
                    }
                }
                ok.add("bondList", bonds);
                return ok;
            case "getappbond":
                if (!me.phone.equals(text(in, "phone"))) {
                    return json("errCode", "103");
                }
                ok.add("bondList", gson.toJsonTree(locks.values().stream().filter(l -> l.owner == me).map(l -> l.devId).toArray(String[]::new)));
                return ok;
            case "appbond":
                if (lock == null || !writable || !me.phone.equals(text(in, "phone"))) {
                    return json("errCode", "103");
                }
                bond(lock, me);
                return ok;
            case "isbond":
                return mine ? ok : json("errCode", "103");
            case "unbind":
                if (!mine) {
                    return json("errCode", "103");
                }
                lock.owner = null;
                return ok;
            case "unregister":
                if (!me.phone.equals(text(in, "phone"))) {
                    return json("errCode", "103");
                }
                accounts.remove(me.phone);
                tokens.values().removeIf(a -> a == me);
                locks.values().stream().filter(l -> l.owner == me).forEach(l -> l.owner = null);
                return ok;
            case "updateCid":
                me.cid = text(in, "cid");
                return ok;
            case "queryUser":
                if (!mine) {
                    return json("errCode", "103");
                }
                ok.add("userList", page(lock.users, in));
                return ok;
            case "queryRecord":
                if (!mine) { // none of this account's records: the app still merges the empty list
                    JsonObject none = json("errCode", "103");
                    none.addProperty("count", 0);
                    none.add("recordList", new JsonArray());
                    return none;
                }
                List<JsonObject> records = new ArrayList<>(lock.records);
                records.sort(Comparator.comparing((JsonObject r) -> r.get("opTime").getAsString()).reversed());
                for (JsonObject record : records) {
                    JsonObject user = find(lock, text(record, "lockUserId"));
                    record.addProperty("lockUserName", user == null ? "" : text(user, "lockUserName"));
                }
                ok.addProperty("count", records.size());
                ok.add("recordList", page(records, in));
                return ok;
            default: // the lock's users: renameUser (which adds a new one), deleteUser, clearUser, apprecover
                if (!writable || !in.has("devId")) {
                    return json("errCode", "103");
                }
                lock = lock(text(in, "devId"));
                JsonObject user = find(lock, text(in, "lockUserId"));
                if (action.equals("renameUser") && user == null) {
                    lock.users.add(user(lock.devId, text(in, "lockUserId"), text(in, "lockUserType"), text(in, "createTime"), text(in, "lockUserName")));
                } else if (action.equals("renameUser")) {
                    user.addProperty("lockUserName", text(in, "lockUserName"));
                } else if (action.equals("deleteUser") && !lock.users.remove(user)) {
                    return json("errCode", "103");
                } else if (!action.equals("deleteUser")) {
                    lock.users.clear();
                }
                return ok;
        }
    }

    private JsonObject register(String phone, String name, String password) {
        if (phone == null || phone.isEmpty() || name == null || name.isEmpty() || password == null || password.isEmpty()) {
            return json("errCode", "100");
        }
        if (accounts.containsKey(phone)) {
            return json("errCode", "106");
        }
        if (accounts.values().stream().anyMatch(a -> a.name.equals(name))) {
            return json("errCode", "101");
        }
        return json("errCode", "0", "appAccount", name, "phone", phone, "appId", addAccount(phone, password, name));
    }

    private JsonArray page(List<JsonObject> list, JsonObject in) {
        int start = Integer.parseInt(text(in, "startIdx"));
        int end = Math.min(list.size(), start + Integer.parseInt(text(in, "lenght")));
        JsonArray page = new JsonArray();
        for (int i = start; i < end; i++) {
            page.add(list.get(i));
        }
        return page;
    }

    /** Ids compare as numbers when both are: the lock's "0298" is the app's "298". */
    private static JsonObject find(Lock lock, String id) {
        for (JsonObject user : lock.users) {
            String other = text(user, "lockUserId");
            if (other.equals(id) || other.matches("\\d+") && id != null && id.matches("\\d+")
                    && Long.parseLong(other) == Long.parseLong(id)) {
                return user;
            }
        }
        return null;
    }

    private Account account(String phone) {
        Account account = accounts.get(phone);
        if (account == null) {
            throw new IllegalArgumentException("no account for " + phone);
        }
        return account;
    }

    private void bond(Lock lock, Account account) {
        lock.owner = account;
        lock.bindTime = now();
    }

    private Lock lock(String devId) {
        return locks.computeIfAbsent(devId, id -> {
            Lock lock = new Lock();
            lock.devId = id;
            lock.devName = id;
            return lock;
        });
    }

    private static JsonObject user(String devId, String id, String type, String createTime, String name) {
        return json("devId", devId, "lockUserId", id, "lockUserType", type, "createTime", createTime, "lockUserName", name);
    }

    private void publish(String topic, JsonObject body) {
        try {
            client.publish(topic, new MqttMessage(body.toString().getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException("publish to " + topic, e);
        }
    }

    private static String text(JsonObject in, String name) {
        JsonElement value = in.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject json(String... pairs) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            out.addProperty(pairs[i], pairs[i + 1]);
        }
        return out;
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }
}
