// Stand-in for the server's HTTP side (which cannot be had): an HTTP server on this machine's
// loopback that serves the files the server publishes for the app, e.g. the Android client's
// release (client/android/version.txt, which names the newest version and its apk, and the apk).
// While it is open, the setting belrazo.server points the app at it.
package com.belrazo.binder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves fixed byte arrays over HTTP on a free loopback port. Opening it points belrazo.server at
 * it; close stops it and puts the property back. Files are looked up by exact request path, so
 * publish them before the app asks.
 */
public final class ServerHttpSide implements AutoCloseable {
    private final HttpServer http;
    /**
     * Request paths map to bodies here. The map is concurrent because the server's threads read it
     * while the test thread writes it.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Field initializers run before the constructor body, so this holds the setting from before
     * this instance overwrote it. `close` restores it.
     */
    private final String previous = System.getProperty("belrazo.server");

    public ServerHttpSide() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes the default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only GET of a published path gets a body. Any other method or path gets null,
                // and so a 404. The path excludes the query string.
                byte[] body = "GET".equals(exchange.getRequestMethod()) ? files.get(exchange.getRequestURI().getPath()) : null;
                // A length of -1 sends no body with the 404. An empty published file gets length
                // 0, which HttpServer treats as chunked, and closing the stream ends it.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        http.start();
        System.setProperty("belrazo.server", getUrl());
    }

    public String getUrl() {
        // The address is read back from the started server, so the URL carries the port the system
        // actually chose.
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    /** Publishes a release of the Android client: the apk, and version.txt naming it as the newest. */
    public void publishClient(String version, String apkName, byte[] apk) {
        // Each apk is kept under its own name, so earlier releases stay fetchable.
        files.put("/client/android/" + apkName, apk);
        // version.txt is overwritten, so the last call names the newest release. For example,
        // ("1.2", "a.apk") yields {"version":"1.2","name":"a.apk"}.
        files.put("/client/android/version.txt", ("{\"version\":\"" + version + "\",\"name\":\"" + apkName + "\"}")
                .getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges in flight.
        http.stop(0);
        if (previous == null) {
            System.clearProperty("belrazo.server");
        } else {
            System.setProperty("belrazo.server", previous);
        }
    }
}
