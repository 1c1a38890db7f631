package com.jallador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the sign-in service (OAuth 2.0) of the training log the dashboards upload to, and a
 * small working replacement for its upload API (servers that are not here), on this machine's
 * loopback. /oauth/authorize signs the user in at once: it redirects to the redirect_uri with a new
 * code. /oauth/token trades a code it issued (once) for a bearer token. /v1/file takes the JSON
 * post {Filename, UploadClient, Data (base64)} with a token it issued and keeps the decoded file.
 * start() points the app at it through the system properties rpm2.oauth.server and rpm2.api.server.
 */
public class UploadService {
    private final HttpServer server;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();
    private int issued;
    /** The uploaded files (decoded Data) by Filename, in order. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<>());

    private UploadService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth/authorize", exchange -> {
            String code = "code" + issued++;
            codes.add(code);
            exchange.getResponseHeaders().add("Location", query(exchange.getRequestURI().getRawQuery())
                    .get("redirect_uri") + "?code=" + code);
            answer(exchange, 302, "");
        });
        server.createContext("/oauth/token", exchange -> {
            Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"authorization_code".equals(form.get("grant_type")) || !codes.remove(form.get("code"))) {
                answer(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String token = "token" + issued++;
            tokens.add(token);
            answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":600,"
                    + "\"refresh_token\":\"refresh" + token + "\"}");
        });
        server.createContext("/v1/file", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !tokens.contains(auth.replace("Bearer ", ""))) {
                answer(exchange, 401, "");
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                files.put(json.getString("Filename"), Base64.getMimeDecoder().decode(json.getString("Data")));
                answer(exchange, 201, "{\"Filename\":\"" + json.getString("Filename") + "\"}");
            } catch (Exception e) {
                answer(exchange, 400, "");
            }
        });
    }

    public static UploadService start() throws IOException {
        UploadService service = new UploadService();
        service.server.start();
        String address = "http://127.0.0.1:" + service.server.getAddress().getPort();
        System.setProperty("rpm2.oauth.server", address);
        System.setProperty("rpm2.api.server", address);
        return service;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("rpm2.oauth.server");
        System.clearProperty("rpm2.api.server");
    }

    private static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
