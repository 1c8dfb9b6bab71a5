package com.evvofen.v.miningobserver2.data.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ApiClient that answers each URL with the response a test gave for it, and fails like a
 * network error for any other. It keeps every URL asked for and the last headers sent.
 */
public class FakeApiClient extends ApiClient {
    public final Map<String, String> responses = new HashMap<>();
    public final List<String> requested = new ArrayList<>();
    public Map<String, String> lastHeaders;
    public String lastBody;

    public FakeApiClient answer(String url, String response) {
        responses.put(url, response);
        return this;
    }

    @Override
    public String fetch(String url) throws IOException {
        requested.add(url);
        String response = responses.get(url);
        if (response == null) {
            throw new IOException("No response for " + url);
        }
        return response;
    }

    @Override
    public String postForm(String url, Map<String, String> headers) throws IOException {
        lastHeaders = headers;
        return fetch(url);
    }

    @Override
    public String postBody(String url, Map<String, String> headers, String body) throws IOException {
        lastBody = body;
        return postForm(url, headers);
    }
}
