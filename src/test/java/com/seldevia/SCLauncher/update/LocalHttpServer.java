/*
 * An HTTP server bound to the host and port of LauncherPaths.downloadBaseUrl, so code that builds
 * URLs from that base reaches it. Tests fill files before making requests and stop the server
 * through try-with-resources.
 */
package com.seldevia.SCLauncher.update;

import com.seldevia.SCLauncher.LauncherPaths;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves {@link #files} (by request path) at the tests' downloadUrl; anything else is 404. */
final class LocalHttpServer implements AutoCloseable {
    /**
     * Handler threads read this map while the test thread writes to it, hence a concurrent map.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    LocalHttpServer() throws IOException {
        URI base = URI.create(LauncherPaths.downloadBaseUrl);
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                boolean head = exchange.getRequestMethod().equals("HEAD");
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                // A HEAD request gets the Content-Length header but no body (-1), so a client can
                // learn the size without downloading the file.
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
