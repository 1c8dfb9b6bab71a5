package com.evvofen.v.miningobserver2;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A pool API on this machine for the screen tests: it answers each path and query with the body a
 * test gave for it, and any other with 404 and an empty object.
 */
public class PoolServer implements AutoCloseable {
    public final Map<String, String> responses = new ConcurrentHashMap<>();
    /**
     * Milliseconds that the next request waits for its answer.
     */
    public volatile long delay;
    private final HttpServer server;

    public PoolServer() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            long wait = delay;
            delay = 0;
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String body = responses.get(exchange.getRequestURI().toString());
            byte[] reply = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    /**
     * The pool API base URL, as a coin's api_url gives it.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Answers an address-API pool (type 5) for one address: its workers, balance and payments.
     */
    public void addressPool(String address, String workers, double balance, String payment) {
        responses.put("/workers?address=" + address, workers);
        responses.put("/stats?address=" + address, "{\"balance\":" + balance + "}");
        responses.put("/payments?address=" + address, "{\"payments\":[\"" + payment + "\"]}");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
