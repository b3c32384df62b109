// Stand-in of the SDK's backend server (the real one can't be had here), run in-process on 127.0.0.1.
// It keeps users, tokens, orders and every request body it received in memory, and speaks the
// SDK's wire format: RSA-encrypted JSON, with plain JSON for heartbeat/report.
package com.minolia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    private static class User {
        long uid;
        int loginType;
        String uname;
        String password;
        String thirdToken;
        String token;
    }

    private static class Order {
        long uid;
        double amount;
        int paidSeq;
    }

    private final KeyPair keys;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<String> gameOrderIds = new ArrayList<>();
    private long nextUid = 10001;
    private int paidCount = 0;
    private JSONArray events = new JSONArray();

    public StandInServer() throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (GeneralSecurityException | JSONException e) {
                throw new IOException(e);
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /** The events that the following role reports' replies hand the SDK to track. */
    public synchronized void sendEvents(JSONArray events) {
        this.events = events;
    }

    public synchronized List<JSONObject> received(String path) {
        List<JSONObject> list = received.get(path);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
    }

    private void handle(HttpExchange exchange) throws IOException, GeneralSecurityException, JSONException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if ("GET".equals(exchange.getRequestMethod())) {
            send(exchange, "text/html", "<html><head><title>" + path + "</title></head><body>"
                    + path + "</body></html>");
            return;
        }
        JSONObject body = new JSONObject(read(exchange.getRequestBody()));
        if (path.equals("heartbeat/report")) {
            send(exchange, "application/json", heartbeat(body).toString());
            return;
        }
        byte[] plain = crypt(Cipher.DECRYPT_MODE, keys.getPrivate(),
                Base64.getDecoder().decode(body.getString("content")), 128);
        JSONObject reply = answer(path, new JSONObject(new String(plain, StandardCharsets.UTF_8)));
        byte[] sealed = crypt(Cipher.ENCRYPT_MODE, keys.getPrivate(),
                reply.toString().getBytes(StandardCharsets.UTF_8), 117);
        send(exchange, "application/json",
                new JSONObject().put("content", Base64.getEncoder().encodeToString(sealed)).toString());
    }

    private synchronized JSONObject heartbeat(JSONObject p) throws JSONException {
        record("heartbeat/report", p);
        JSONObject reply = new JSONObject().put("code", 0);
        if (p.optInt("dataType") == 2) {
            return reply.put("message", "ok").put("data", new JSONObject());
        }
        boolean offline = userByToken(p.optString("token")) == null;
        return reply.put("message", offline ? "Your account has logged in on another device" : "")
                .put("data", new JSONObject().put("eventList", new JSONArray()).put("offline", offline ? 1 : 0));
    }

    private synchronized JSONObject answer(String path, JSONObject p) throws JSONException {
        record(path, p);
        JSONObject data = new JSONObject();
        switch (path) {
            case "user/sdk/init":
                data.put("sessionId", UUID.randomUUID().toString())
                        .put("userProtocol", url() + "/page/agreement")
                        .put("privacyPolicy", url() + "/page/privacy")
                        .put("retrievePwd", url() + "/page/password/find")
                        .put("defaultChecked", 0)
                        .put("loginTypes", new JSONArray().put(3).put(5).put(6))
                        .put("thirdConfig", new JSONObject().put("gpClientId", "standin-gp-client")
                                .put("fbAppId", "standin-fb-app").put("lineChannelId", "standin-line-channel"));
                break;
            case "user/sdk/load/report":
                break;
            case "user/sdk/login":
                return login(p);
            case "user/sdk/login/token": {
                User user = null;
                for (User u : users) {
                    if (u.uid == p.optLong("uid")) {
                        user = u;
                    }
                }
                if (user == null || !user.token.equals(p.optString("token"))) {
                    return reply(1003, "Login expired, please log in again", data);
                }
                return loggedIn(user);
            }
            case "order/create": {
                User user = userByToken(p.optString("token"));
                if (user == null) {
                    return reply(401, "Not logged in", data);
                }
                String orderId = p.optString("orderId");
                if (gameOrderIds.contains(orderId)) {
                    return reply(600, "Duplicate order", data.put("csType", 2));
                }
                gameOrderIds.add(orderId);
                Order order = new Order();
                order.uid = user.uid;
                order.amount = p.optDouble("amount");
                String sdkOrderId = UUID.randomUUID().toString();
                orders.put(sdkOrderId, order);
                data.put("sdkOrderId", sdkOrderId);
                if (user.password != null && user.password.length() < 6) {
                    data.put("changeUrl", url() + "/page/password/change");
                }
                break;
            }
            case "order/client/notify": {
                Order order = orders.get(p.optString("sdkOrderId"));
                if (order == null) {
                    return reply(404, "Order not found", data);
                }
                if (order.paidSeq == 0) {
                    order.paidSeq = ++paidCount;
                }
                break;
            }
            case "order/query": {
                Order order = orders.get(p.optString("sdkOrderId"));
                if (order == null) {
                    return reply(404, "Order not found", data);
                }
                boolean first = order.paidSeq > 0;
                for (Order o : orders.values()) {
                    if (o.uid == order.uid && o.paidSeq > 0 && o.paidSeq < order.paidSeq) {
                        first = false;
                    }
                }
                data.put("isReport", order.paidSeq > 0 ? 1 : 0).put("amount", order.amount)
                        .put("isFirst", first ? 1 : 0);
                break;
            }
            case "report/role":
                data.put("eventList", events);
                break;
            case "user/adTracking/attribution":
                data.put("analyticsMode", 0);
                break;
            default:
                return reply(404, "Unknown path", data);
        }
        return reply(0, "ok", data);
    }

    private JSONObject login(JSONObject p) throws JSONException {
        int type = p.optInt("loginType");
        User user = null;
        if (type == 1) {
            String uname = p.optString("uname");
            for (User u : users) {
                if (u.loginType == 1 && u.uname.equals(uname)) {
                    user = u;
                }
            }
            if (user == null) {
                user = newUser(type);
                user.uname = uname;
                user.password = p.optString("password");
            } else if (!user.password.equals(p.optString("password"))) {
                return reply(1002, "Wrong account or password", new JSONObject());
            }
        } else {
            String thirdToken = p.optString("thirdToken");
            for (User u : users) {
                if (u.loginType == type && u.thirdToken.equals(thirdToken)) {
                    user = u;
                }
            }
            if (user == null) {
                user = newUser(type);
                user.thirdToken = thirdToken;
                user.uname = (type == 3 ? "google_" : type == 5 ? "facebook_" : "line_") + user.uid;
            }
        }
        return loggedIn(user);
    }

    private User newUser(int type) {
        User user = new User();
        user.uid = nextUid++;
        user.loginType = type;
        users.add(user);
        return user;
    }

    private JSONObject loggedIn(User user) throws JSONException {
        user.token = UUID.randomUUID().toString();
        return reply(0, "ok", new JSONObject().put("uid", user.uid).put("token", user.token)
                .put("uname", user.uname).put("email", "").put("loginType", user.loginType));
    }

    private User userByToken(String token) {
        for (User u : users) {
            if (u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    private void record(String path, JSONObject p) {
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(p);
    }

    private static JSONObject reply(int code, String message, JSONObject data) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).put("data", data)
                .put("extra", new JSONObject().put("server", "stand-in"));
    }

    private static byte[] crypt(int mode, Key key, byte[] input, int block) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < input.length; offset += block) {
            byte[] chunk = cipher.doFinal(input, offset, Math.min(block, input.length - offset));
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
