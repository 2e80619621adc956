// Stand-in for the QuaraNor push server (not available here): binds loopback only and answers the
// SDK's three calls. register gives each push token its client id (kept when the device sends it
// back); receipt and event are recorded. Every call needs the QuaraNorSdkKey header. send() is the
// service's side (the backend asking it to push): the message gets its id and waits in the outbox for
// FCM to take it to the phone with that push token.
package com.quaranor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
    private final HttpServer server;
    /** push token to client id */
    public final Map<String, String> clients = new ConcurrentHashMap<>();
    /** bodies of the receipt and event calls, in order, each with its "path" */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    /** messages on their way to FCM: each the push token and the message data */
    public final List<Map.Entry<String, JSONObject>> outbox = new CopyOnWriteArrayList<>();

    /** port 0 takes any free port */
    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/sdk/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sends the message data to the client id's phone; returns the message's id, or null for a client id it doesn't know. */
    public String send(String cid, JSONObject data) throws org.json.JSONException {
        for (Map.Entry<String, String> client : clients.entrySet()) {
            if (client.getValue().equals(cid)) {
                String msgId = "m_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                outbox.add(Map.entry(client.getKey(), new JSONObject(data.toString()).put("msg_id", msgId)));
                return msgId;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (exchange.getRequestHeaders().getFirst("QuaraNorSdkKey") == null) {
                code = 401;
            } else if (path.endsWith("/register")) {
                String token = body.getString("push_token");
                String cid = body.optString("cid", clients.get(token));
                if (cid == null || cid.isEmpty()) {
                    cid = "m_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                }
                clients.put(token, cid);
                answer.put("cid", cid);
            } else if (path.endsWith("/receipt") || path.endsWith("/event")) {
                reports.add(body.put("path", path));
            } else {
                code = 404;
            }
        } catch (Exception e) {
            code = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
