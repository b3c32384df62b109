/*
 * Checks the SDK's request layer against the test server and a second local HttpServer: how
 * HttpRequestTask handles good, unknown, unreadable and unsealed replies, how often ApiRequestTask
 * retries, how RsaCipher sizes its blocks, and the wording DeviceUtils gives a login time. Every
 * request goes through the request helper. It appends the callback's outcome to the shared answers
 * list and blocks until the list grows, so answers holds outcomes in call order and one final
 * assertion checks the whole sequence. Setting the yxo.server and yxo.rsa.key properties sends the
 * later requests to the server and key they name.
 */
package com.alnenor.sdk.release;

import android.util.Base64;
import android.util.ArrayMap;

import com.minolia.proguard.ApiRequestTask;
import com.minolia.proguard.DeviceUtils;
import com.minolia.proguard.HttpCallback;
import com.minolia.proguard.HttpRequestTask;
import com.minolia.proguard.RsaCipher;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RequestRulesTest extends SdkTestBase {
    /**
     * Holds "ok <data>" for a success or "<code> <message>" for a failure. The callbacks append to
     * it while await's polling reads it, which a CopyOnWriteArrayList allows without locking.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();

    private void request(HttpRequestTask task, String path, ArrayMap<String, Object> params) throws Exception {
        // The size is taken before the call so that await waits for exactly one new entry. If the
        // callback never fires, await fails with "timed out" after 30 s.
        int count = answers.size();
        task.startRequest(path, params, null, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                answers.add("ok " + data);
            }

            @Override
            public void onFailure(int code, String message, JSONObject data) {
                answers.add(code + " " + message);
            }
        });
        // await idles the main looper, which is where the callback is delivered.
        await(() -> answers.size() > count);
    }

    @Test
    public void httpRequestTaskHandsOnTheReplyAndFailsOnBadOrMissingReplies() throws Exception {
        // These two go to the base server: a known path answers "ok {}" and an unknown one "404
        // Unknown path", the first two entries of the final list.
        request(new HttpRequestTask(app), "user/sdk/load/report", null);
        request(new HttpRequestTask(app), "no/such/path", null);
        // After a good reply the server's extra object is kept in the static
        // HttpRequestTask.extra.
        assertEquals("stand-in", HttpRequestTask.extra.getString("server"));
        // a server of its own key that answers no JSON, a body the key cannot read, or a reply without extra
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte RSA blocks.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Replies are sealed with the private key, and the SDK gets the public half through
        // yxo.rsa.key below.
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        // A sealed body with code 0 and data but no extra field.
        String bare = Base64.encodeToString(cipher.doFinal("{\"code\":0,\"data\":{}}".getBytes()), Base64.NO_WRAP);
        // Port 0 lets the system pick a free port, which is read back for yxo.server.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /plain answers text that is no JSON, /open answers JSON that is not sealed, /bare
            // answers the sealed body without extra, and any other path (such as /sealed) answers
            // content the key cannot read.
            String reply = path.equals("/plain") ? "not json" : path.equals("/open") ? "{\"code\":0,\"data\":{}}"
                    : "{\"content\":\"" + (path.equals("/bare") ? bare : "bm90IGpzb24=") + "\"}";
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // a two-byte character that comes in two reads
        other.createContext("/split", exchange -> {
            // "é" is two bytes in UTF-8. The first byte is flushed on its own and the second
            // follows after a pause, so httpRequest passes only if it decodes the whole body and
            // not each read.
            byte[] body = "é".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body, 0, 1);
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            exchange.getResponseBody().write(body, 1, 1);
            exchange.close();
        });
        other.start();
        System.setProperty("yxo.server", "http://127.0.0.1:" + other.getAddress().getPort());
        System.setProperty("yxo.rsa.key", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        // Text that is no JSON fails with -1.
        request(new HttpRequestTask(app), "plain", null);
        // Content the key cannot read fails with -2, and the check after it shows that a failed
        // reply leaves the earlier extra in place.
        request(new HttpRequestTask(app), "sealed", null);
        assertEquals("stand-in", HttpRequestTask.extra.getString("server"));
        // A readable reply without extra succeeds and sets extra to null.
        request(new HttpRequestTask(app), "bare", null);
        assertNull(HttpRequestTask.extra);
        // a reply that is not sealed is no answer of the server's
        request(new ApiRequestTask(app), "open", null);
        assertEquals("é", DeviceUtils.httpRequest(System.getProperty("yxo.server") + "/split", "POST", "application/json", "{}"));
        // stop(0) closes the server at once, so the next request reaches a closed port and fails
        // with -1.
        other.stop(0);
        request(new HttpRequestTask(app), "plain", null);
        String error = app.getString(R.string.yxo_http_error);
        // Seven entries, one per request call, in the order the calls were made.
        assertEquals(Arrays.asList("ok {}", "404 Unknown path", "-1 " + error, "-2 " + error, "ok {}", "-1 " + error, "-1 " + error), answers);
    }

    @Test
    public void apiRequestTaskRetriesUntilCodeZeroOrItsCount() throws Exception {
        ApiRequestTask failing = new ApiRequestTask(app);
        // Together with the default task below, this reaches the unknown path four times: three
        // attempts for a count of 3 and one for the default.
        failing.retryCount = 3;
        request(failing, "no/such/path", null);
        ApiRequestTask once = new ApiRequestTask(app);
        request(once, "no/such/path", null);
        ApiRequestTask succeeding = new ApiRequestTask(app);
        succeeding.retryCount = 3;
        // Code 0 ends the attempts, so the server sees one request. Each task reports a single
        // answer however many attempts it makes.
        request(succeeding, "user/sdk/load/report", null);
        assertEquals(4, server.received("no/such/path").size());
        assertEquals(1, server.received("user/sdk/load/report").size());
        assertEquals(Arrays.asList("404 Unknown path", "404 Unknown path", "ok {}"), answers);
    }

    @Test
    public void rsaCipherSplitsIntoBlocksTheServerReads() throws Exception {
        // With PKCS#1 padding a 128-byte block carries at most 117 bytes, so the size is 128 ×
        // ceil(length / 117). That gives 117 → 128, 118 → 256 and 300 → 384 bytes.
        for (int length : new int[]{117, 118, 300}) {
            String sealed = RsaCipher.rsaEncrypt(new String(new char[length]).replace('\0', 'a'));
            assertEquals(128 * ((length + 116) / 117), Base64.decode(sealed, Base64.NO_WRAP).length);
        }
        // 500 characters need five blocks. The server's reading of the parameter must give back
        // the same text.
        String text = new String(new char[500]).replace('\0', 'b');
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("text", text);
        request(new HttpRequestTask(app), "user/sdk/load/report", params);
        assertEquals(text, server.received("user/sdk/load/report").get(0).getString("text"));
        // A body that does not decrypt yields an empty string rather than an exception.
        assertEquals("", RsaCipher.rsaDecrypt("bm90IGpzb24="));
    }

    @Test
    public void loginTimeUsesTheLargestUnitAboveOne() {
        // formatLoginTime takes seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        assertEquals("Last login over a month ago", DeviceUtils.formatLoginTime(app, now - 31 * 86400));
        // 30 days less 100 s is 2591900 s, and 2591900 / 86400 rounds down to 29.
        assertEquals("Last login 29 days ago", DeviceUtils.formatLoginTime(app, now - 30 * 86400 + 100));
        // 7300 s is 2.03 hours, shown as 2.
        assertEquals("Last login 2 hours ago", DeviceUtils.formatLoginTime(app, now - 7300));
        assertEquals("Last login 5 minutes ago", DeviceUtils.formatLoginTime(app, now - 310));
        // Less than a minute, and a time in the future, both show the smallest value, 1 minutes.
        assertEquals("Last login 1 minutes ago", DeviceUtils.formatLoginTime(app, now - 30));
        assertEquals("Last login 1 minutes ago", DeviceUtils.formatLoginTime(app, now + 600));
    }
}
