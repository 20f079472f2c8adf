/*
 * Stand-in for the collector that UploadClient posts each session to, which can't be had here:
 * one small HTTP server on 127.0.0.1. A POST to /collect whose body is a JSON object with an id
 * is kept, printed and answered with status 1, a message and the policy the server was started
 * with; any other body gets status 0 and a message saying why. Other paths answer 404.
 *
 * Run (org.json comes from the android-all jar that the build fetches):
 *   java -cp ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar \
 *       stubs/collector/CollectorServer.java [port, 8660] [policy JSON, {}]
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectorServer {
    private final HttpServer server;
    private final JSONObject policy;
    private final List<JSONObject> received = new ArrayList<JSONObject>();

    public CollectorServer(int port, String policy) throws IOException, JSONException {
        this.policy = new JSONObject(policy);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/collect", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/collect";
    }

    /**
     * The payloads kept so far, oldest first.
     */
    public synchronized List<JSONObject> received() {
        return new ArrayList<JSONObject>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] bytes;
        try {
            bytes = answer(exchange.getRequestMethod(), body).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String method, String body) throws JSONException {
        if (!"POST".equals(method)) {
            return new JSONObject().put("status", 0).put("message", "only a POST is taken");
        }
        JSONObject payload;
        try {
            payload = new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject().put("status", 0).put("message", "the body is not a JSON object: " + e.getMessage());
        }
        if (!payload.has("id")) {
            return new JSONObject().put("status", 0).put("message", "the session has no id");
        }
        synchronized (this) {
            received.add(payload);
        }
        System.out.println("collector received: " + payload);
        return new JSONObject().put("status", 1).put("message", "kept session " + payload.get("id"))
                .put("policy", policy);
    }

    public static void main(String[] args) throws Exception {
        CollectorServer collector = new CollectorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8660,
                args.length > 1 ? args[1] : "{}");
        System.out.println("collector listening on " + collector.url());
    }
}
