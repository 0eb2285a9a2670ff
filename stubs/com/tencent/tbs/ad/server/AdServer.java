package com.tencent.tbs.ad.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the ad server, on loopback. GET /ads?type=N answers the inventory's ads of that
 * type as a JSON array, with each tracking path made a URL back at this server, and 400 when the
 * type is missing or not a number. GET /track/... answers 204 and logs the hit.
 */
public class AdServer {
    public static HttpServer start(int port, File inventoryFile) throws Exception {
        final JSONArray inventory = new JSONArray(new String(Files.readAllBytes(inventoryFile.toPath()), "UTF-8"));
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/ads", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int type;
                try {
                    type = Integer.parseInt(queryParameter(exchange.getRequestURI().getRawQuery(), "type"));
                } catch (NumberFormatException e) {
                    respond(exchange, 400, "type must be a number");
                    return;
                }
                JSONArray ads = new JSONArray();
                try {
                    for (int i = 0; i < inventory.length(); i++) {
                        JSONObject ad = new JSONObject(inventory.getJSONObject(i).toString());
                        if (ad.getInt("type") == type) {
                            for (String key : new String[]{"show", "click"}) {
                                JSONArray paths = ad.getJSONArray(key);
                                for (int j = 0; j < paths.length(); j++) {
                                    paths.put(j, base + paths.getString(j));
                                }
                            }
                            ads.put(ad);
                        }
                    }
                } catch (Exception e) {
                    respond(exchange, 500, String.valueOf(e));
                    return;
                }
                respond(exchange, 200, ads.toString());
            }
        });
        server.createContext("/track", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                System.out.println("AdServer: tracking hit " + exchange.getRequestURI());
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String queryParameter(String query, String name) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2) {
                return URLDecoder.decode(parts[1], "UTF-8");
            }
        }
        return null;
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs alone: java ... AdServer PORT INVENTORY_FILE
     */
    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("AdServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}
