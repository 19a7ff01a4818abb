// Stand-in for the metadata, upload and pairing servers, which are not here: a small HTTP server on this
// machine's loopback address. It serves the metadata published for an app key, keeps every upload it
// receives, and tells a pairing check whether its code was marked paired. The preview server's stand-in
// (PreviewServer) takes its port and relays to it every request that is not the preview channel.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StubServer {
    private final HttpServer http;
    private final Map<String, String> metadata = new ConcurrentHashMap<>();
    private final List<String> uploads = new CopyOnWriteArrayList<>();
    private final Set<String> pairedCodes = ConcurrentHashMap.newKeySet();
    private final PreviewServer preview;

    public StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/metadata/", exchange -> {
            String body = metadata.get(exchange.getRequestURI().getPath().substring("/metadata/".length()));
            respond(exchange, body == null ? 404 : 200, body == null ? "" : body);
        });
        http.createContext("/pairing", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            boolean paired = false;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                paired |= pair.startsWith("code=") && pairedCodes.contains(URLDecoder.decode(pair.substring(5), "UTF-8"));
            }
            respond(exchange, 200, "{\"paired\":" + paired + "}");
        });
        http.createContext("/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "");
                return;
            }
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            respond(exchange, 200, "{}");
        });
        http.start();
        preview = new PreviewServer(http.getAddress());
    }

    // The base address that the library's server setting takes
    public String url() {
        return "http://localhost:" + preview.port() + "/";
    }

    public PreviewServer preview() {
        return preview;
    }

    public void publish(String appKey, String metadataJson) {
        metadata.put(appKey, metadataJson);
    }

    public List<String> uploads() {
        return uploads;
    }

    public void pair(String code) {
        pairedCodes.add(code);
    }

    public void stop() {
        preview.stop();
        http.stop(0);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
