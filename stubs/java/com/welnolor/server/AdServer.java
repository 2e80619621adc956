// Stand-in for the ad servers (not available here), bound to loopback only. For ADP it answers
// GET /api/v1/adp/config?appId=… with the config put in `configs` for that app (404 when none) and
// records each POST /api/v1/adp/log body in `events`. For ADX it is the config bucket: any other GET
// is the file of that path under the root folder it is given. Every path asked is kept in `requests`.
package com.welnolor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
    private final HttpServer server;
    private final File root;
    public final Map<String, String> configs = new ConcurrentHashMap<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** the path of every request, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** port 0 takes any free port */
    public AdServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body = new byte[0];
        int code = 200;
        try {
            if (path.equals("/api/v1/adp/log")) {
                events.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.equals("/api/v1/adp/config")) {
                String query = exchange.getRequestURI().getRawQuery();
                String appId = query == null ? "" : URLDecoder.decode(query.replaceFirst("^appId=", ""), "UTF-8");
                String config = configs.get(appId);
                if (config == null) {
                    code = 404;
                } else {
                    body = config.getBytes(StandardCharsets.UTF_8);
                }
            } else {
                File file = new File(root, URLDecoder.decode(path, "UTF-8")).getCanonicalFile();
                if (file.getPath().startsWith(root.getCanonicalPath()) && file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                } else {
                    code = 404;
                }
            }
        } catch (Exception e) {
            code = 400;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
