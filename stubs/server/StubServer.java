/*
 * Stand-in for the outside servers the app reads: the pools' APIs, www.coincalculators.io and
 * zergpool.com. One small program on 127.0.0.1, run with plain java:
 *
 *   java stubs/server/StubServer.java DATA_DIR PORT KEYSTORE PASSWORD
 *
 * Pool requests are answered from the files of DATA_DIR: DATA_DIR/HOST/NAME, where NAME is the
 * request's path and query URL-encoded as java.net.URLEncoder does (one file per host, path and
 * query; whoever runs it writes them). www.coincalculators.io is computed from the coin table
 * DATA_DIR/coins.tsv (name, symbol, reward per hash per day, BTC price, USD price, tab-separated).
 * The app reaches the fixed hosts through the JVM's proxy properties: a CONNECT is answered and
 * the tunnel served with TLS, with the keytool certificate in KEYSTORE.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class StubServer {
    private static final String CALCULATOR = "www.coincalculators.io";

    private final Path data;
    private final SSLSocketFactory tls;

    StubServer(Path data, SSLSocketFactory tls) {
        this.data = data;
        this.tls = tls;
    }

    public static void main(String[] args) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = args[3].toCharArray();
        try (InputStream in = new FileInputStream(args[2])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        StubServer server = new StubServer(Paths.get(args[0]), context.getSocketFactory());
        try (ServerSocket socket = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("stand-in server on 127.0.0.1:" + socket.getLocalPort());
            while (true) {
                Socket client = socket.accept();
                new Thread(() -> server.serve(client)).start();
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            if ("CONNECT".equals(request[0])) {
                String host = request[1].split(":")[0];
                OutputStream out = client.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket secure = (SSLSocket) tls.createSocket(client, host, client.getPort(), true);
                secure.setUseClientMode(false);
                InputStream tunnel = new BufferedInputStream(secure.getInputStream());
                String line;
                // Each request on the tunnel is answered in turn until the client closes it.
                while (!(line = readLine(tunnel)).isEmpty()) {
                    String[] inner = line.split(" ");
                    Map<String, String> innerHeaders = readHeaders(tunnel);
                    skipBody(tunnel, innerHeaders);
                    answer(secure.getOutputStream(), host, inner[1]);
                }
            } else {
                skipBody(in, headers);
                URI uri = URI.create(request[1]);
                String host = uri.getHost() != null ? uri.getHost() : headers.getOrDefault("host", "").split(":")[0];
                answer(client.getOutputStream(), host, uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            }
        } catch (IOException e) {
            System.err.println("stand-in server: " + e);
        }
    }

    private void answer(OutputStream out, String host, String target) throws IOException {
        String pathAndQuery = target.startsWith("http") ? pathOf(URI.create(target)) : target;
        byte[] body;
        int status = 200;
        if (CALCULATOR.equals(host)) {
            body = calculate(pathAndQuery);
        } else {
            Path file = data.resolve(host).resolve(URLEncoder.encode(pathAndQuery, "UTF-8"));
            body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
        if (body == null) {
            status = 404;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        }
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Length: " + body.length
                + "\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String pathOf(URI uri) {
        return uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    /**
     * api/allcoins.aspx lists every coin's name and symbol; api.aspx?name=SLUG&hashrate=H gives
     * rewardsInDay = H x the coin's reward per hash per day, with its prices. SLUG is the coin's
     * name in lower case.
     */
    private byte[] calculate(String pathAndQuery) throws IOException {
        List<String> rows = Files.readAllLines(data.resolve("coins.tsv"), StandardCharsets.UTF_8);
        Map<String, String> query = new HashMap<>();
        int mark = pathAndQuery.indexOf('?');
        if (mark >= 0) {
            for (String pair : pathAndQuery.substring(mark + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String path = mark >= 0 ? pathAndQuery.substring(0, mark) : pathAndQuery;
        StringBuilder json = new StringBuilder();
        if (path.equals("/api/allcoins.aspx")) {
            for (String row : rows) {
                String[] coin = row.split("\t");
                json.append(json.length() == 0 ? "[" : ",").append("{\"name\":\"").append(coin[0])
                        .append("\",\"symbol\":\"").append(coin[1]).append("\"}");
            }
            return json.append(json.length() == 0 ? "[]" : "]").toString().getBytes(StandardCharsets.UTF_8);
        }
        if (path.equals("/api.aspx")) {
            double hashrate = Double.parseDouble(query.getOrDefault("hashrate", "0"));
            for (String row : rows) {
                String[] coin = row.split("\t");
                if (coin[0].toLowerCase(Locale.ROOT).equals(query.get("name"))) {
                    return String.format(Locale.ROOT, "{\"name\":\"%s\",\"rewardsInDay\":%s,\"price_btc\":%s,\"price_usd\":%s}",
                            coin[0], hashrate * Double.parseDouble(coin[2]), coin[3], coin[4]).getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private static void skipBody(InputStream in, Map<String, String> headers) throws IOException {
        in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
    }
}
