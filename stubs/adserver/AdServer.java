/*
 * Stand-in for the cross-promotion ad server (an ad service that can't be had here), on
 * 127.0.0.1. POST /v1/ads answers the campaigns of campaigns.json beside this file, whose image
 * URLs point back here ({host}); GET /NAME.png serves the placeholder images beside it; every
 * POST of v1/ads/impression, click, close, install and error answers 200, any other 404. Each POST
 * is printed as one line: the action and the form fields received.
 *
 * Run: java stubs/adserver/AdServer.java PORT   (from the project's root)
 */
package com.zenrito.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AdServer {
    /** The lines printed so far, one a request. */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;
    private final Path dir;

    public AdServer(int port, Path dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The campaigns of campaigns.json, their image URLs pointing here. */
    public String campaigns() throws IOException {
        return Files.readString(dir.resolve("campaigns.json")).replace("{host}", "127.0.0.1:" + getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        if (exchange.getRequestMethod().equals("GET")) {
            Path image = dir.resolve(path.substring(path.lastIndexOf('/') + 1));
            if (path.endsWith(".png") && Files.isRegularFile(image)) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                body = Files.readAllBytes(image);
            } else {
                status = 404;
                body = new byte[0];
            }
        } else {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder(path.substring(1));
            for (String field : form.split("&")) {
                line.append(' ').append(URLDecoder.decode(field, StandardCharsets.UTF_8));
            }
            System.out.println("ad server: " + line);
            requests.add(line.toString());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            body = (path.equals("/v1/ads") ? campaigns() : "{}").getBytes(StandardCharsets.UTF_8);
            if (!path.matches("/v1/ads(/(impression|click|close|install|error))?")) {
                status = 404;
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(Integer.parseInt(args[0]), Paths.get("stubs/adserver"));
        System.out.println("ad server on http://127.0.0.1:" + server.getPort());
    }
}
