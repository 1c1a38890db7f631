package com.jallador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the insole service that WebService talks to (a server that is not here), on this
 * machine's loopback. Its subscription check always refuses ("no subscription"); its firmware
 * service answers the form post with the URL of the firmware image it holds, and serves that image
 * (404, as a server without the file, while it holds none).
 * start() points the app at it through the system property rpm2.server.
 */
public class InsoleService {
    private final HttpServer server;
    public volatile byte[] firmware;
    /** The form bodies posted to it, in order. */
    public final List<String> posts = new ArrayList<>();

    public InsoleService(byte[] firmware) throws IOException {
        this.firmware = firmware;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/system/valid_sub_test.php", exchange -> answer(exchange, "no subscription".getBytes()));
        server.createContext("/index.php", exchange -> answer(exchange, ("{\"result\":1,\"url\":\"" + address()
                + "/firmware/rpm2.bin\"}").getBytes()));
        server.createContext("/firmware/", exchange -> {
            if (this.firmware == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                answer(exchange, this.firmware);
            }
        });
    }

    public static InsoleService start(byte[] firmware) throws IOException {
        InsoleService service = new InsoleService(firmware);
        service.server.start();
        System.setProperty("rpm2.server", service.address());
        return service;
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("rpm2.server");
    }

    private void answer(HttpExchange exchange, byte[] body) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String posted = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!posted.isEmpty()) {
                synchronized (posts) {
                    posts.add(posted);
                }
            }
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
