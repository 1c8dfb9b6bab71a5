/*
 * Before each test a JDK HttpServer starts on a free loopback port. It records the method, URI,
 * chosen headers and body of each request into seen, and always answers 404 with a fixed JSON
 * body. Each test makes one ApiClient call against base, then checks the returned text and what
 * the server recorded. Because the reply is always 404, getting the body back shows that these
 * calls do not treat an error status as a failure.
 */
package com.evvofen.v.miningobserver2.data.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ApiClient against a server on this machine: what each call sends and that it returns the body.
 */
public class ApiClientTest {
    private HttpServer server;
    /**
     * Written on the server's thread and read after the call returns; each request overwrites the
     * keys, and a header that was not sent is stored as null.
     */
    private final Map<String, String> seen = new HashMap<>();
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.put("method", exchange.getRequestMethod());
            seen.put("path", exchange.getRequestURI().toString());
            seen.put("agent", exchange.getRequestHeaders().getFirst("User-Agent"));
            seen.put("accept", exchange.getRequestHeaders().getFirst("accept"));
            seen.put("token", exchange.getRequestHeaders().getFirst("X-Token"));
            seen.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            try (InputStream in = exchange.getRequestBody()) {
                seen.put("body", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] reply = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void fetchSendsABrowserAgentAndReturnsTheBodyWhateverTheStatus() throws Exception {
        assertEquals("{\"ok\":true}", new ApiClient().fetch(base + "/stats?address=a"));
        assertEquals("GET", seen.get("method"));
        assertEquals("/stats?address=a", seen.get("path"));
        assertEquals("text/html", seen.get("accept"));
        assertEquals(true, seen.get("agent").startsWith("Mozilla/5.0"));
    }

    @Test
    public void postFormSendsOnlyTheGivenHeaders() throws Exception {
        String body = new ApiClient().postForm(base + "/workers", Collections.singletonMap("X-Token", "t1"));
        assertEquals("{\"ok\":true}", body);
        // postForm is expected to send a GET despite its name.
        assertEquals("GET", seen.get("method"));
        assertEquals("t1", seen.get("token"));
        // String.valueOf turns a missing User-Agent into "null" rather than failing, so both a
        // missing agent and a non-browser one pass.
        assertEquals(false, String.valueOf(seen.get("agent")).startsWith("Mozilla"));
    }

    @Test
    public void postBodySendsAFormBody() throws Exception {
        String body = new ApiClient().postBody(base + "/ajax", Collections.singletonMap("X-Token", "t2"), "wallet=abc");
        assertEquals("{\"ok\":true}", body);
        assertEquals("POST", seen.get("method"));
        assertEquals("wallet=abc", seen.get("body"));
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", seen.get("type"));
        // postBody sends no accept header, unlike fetch.
        assertNull(seen.get("accept"));
    }
}
