/*
 * Wraps one OkHttpClient that uses the platform's default certificate trust and 12-second connect
 * and read timeouts. It makes blocking HTTP calls and returns each response body as text. fetch
 * sends a plain request with an HTML accept header. postForm sends only the caller's headers, and
 * postBody also sends a URL-encoded form body. Every call runs synchronously on the calling
 * thread, so on Android it must run off the main thread.
 */
package com.evvofen.v.miningobserver2.data.api;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApiClient {
    private final OkHttpClient client;

    public ApiClient() {
        X509TrustManager trustManager;
        SSLSocketFactory sslSocketFactory;
        try {
            // platform default trust store
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // The first manager is cast to X509; OkHttp's sslSocketFactory call below needs this
            // same manager paired with the factory built from it.
            trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            // Wrapping these as an unchecked exception means a failure here aborts the
            // constructor, and with it whatever is building this client.
            throw new RuntimeException("Failed to create a SSL socket factory", e);
        }

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(12000, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(12000, TimeUnit.MILLISECONDS);
        clientBuilder.sslSocketFactory(sslSocketFactory, trustManager);
        client = clientBuilder.build();
    }

    public String fetch(String url) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/89.0.4389.90 Safari/537.36");
        builder.addHeader("accept", "text/html");
        Request request = builder.build();
        // execute() blocks until a response arrives or a 12-second timeout passes, and throws
        // IOException on network failure; the status code is not checked, so an error page's body
        // is returned like any other.
        Response response = client.newCall(request).execute();
        ResponseBody body = response.body();
        // Stays empty when the response has no body, so callers get "" rather than null.
        String json = "";
        if (body != null) {
            // string() reads the whole body into memory at once and decodes it with the response's
            // charset, or UTF-8 if none is given.
            json = body.string();
            body.close();
        }
        response.close();
        return json;
    }

    public String postForm(String url, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/89.0.4389.90 Safari/537.36");
        // replaces all headers set so far
        builder.headers(Headers.of(headers));
        // No method or body is set here, so OkHttp sends this request as a GET.
        Request request = builder.build();
        Response response = client.newCall(request).execute();
        ResponseBody body = response.body();
        String json = "";
        if (body != null) {
            json = body.string();
            body.close();
        }
        response.close();
        return json;
    }

    public String postBody(String url, Map<String, String> headers, String body) throws IOException {
        Request.Builder builder = new Request.Builder();
        // The body text is sent exactly as given, so the caller must already have URL-encoded keys
        // and values, for example "a=1&b=x%20y".
        RequestBody requestBody = RequestBody.create(
                body, MediaType.get("application/x-www-form-urlencoded; charset=UTF-8")
        );
        builder.method("POST", requestBody);
        builder.url(url);
        builder.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/89.0.4389.90 Safari/537.36");
        // replaces all headers set so far
        builder.headers(Headers.of(headers));
        Request request = builder.build();
        Response response = client.newCall(request).execute();
        ResponseBody responseBody = response.body();
        String json = "";
        if (responseBody != null) {
            json = responseBody.string();
            responseBody.close();
        }
        response.close();
        return json;
    }
}
