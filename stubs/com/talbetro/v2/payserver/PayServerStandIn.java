/*
 * Serves canned answers over loopback HTTP. A lookup reads only the prepayid and getAndPayType
 * form fields and the ctoken header. Every payment gets one shared paid or unpaid answer, set by
 * setPaid, whatever order or amount was sent.
 */
package com.talbetro.v2.payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the pay back end, an HTTP server on 127.0.0.1 that a run or a test starts and points
 * Constants.PAY_SERVER at. /turbo/getandpayorder looks up (getAndPayType=1) the orders put in with
 * putOrder, and pays (getAndPayType=2); /gameuser/purchaseproduct pays. Paying answers unpaid
 * unless a test calls setPaid(true).
 */
public class PayServerStandIn {
    private final HttpServer server;
    private final Map<String, JSONObject> orders = new HashMap<>();
    private volatile boolean paid;

    public PayServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/turbo/getandpayorder", this::getAndPayOrder);
        server.createContext("/gameuser/purchaseproduct", exchange -> answer(exchange, payAnswer()));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void putOrder(String orderId, String body, int totalFee) {
        orders.put(orderId, json("body", body, "total_fee", totalFee));
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void stop() {
        server.stop(0);
    }

    private void getAndPayOrder(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONObject order = orders.get(form.get("prepayid"));
        String ctoken = exchange.getRequestHeaders().getFirst("ctoken");
        if (ctoken == null || ctoken.isEmpty()) {
            answer(exchange, failure("ctoken无效"));
        } else if (order == null) {
            answer(exchange, failure("订单不存在"));
        } else if ("1".equals(form.get("getAndPayType"))) {
            answer(exchange, json("status", 0, "data", json("resultOrder", order)));
        } else {
            answer(exchange, payAnswer());
        }
    }

    private JSONObject payAnswer() {
        return paid ? json("status", 0, "data", json()) : failure("未支付");
    }

    private static JSONObject failure(String message) {
        return json("status", 1, "data", message);
    }

    private static JSONObject json(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
