/*
 * Runs a JDK HttpServer whose single handler answers every path from the files map. Tests fill
 * files and set delayMs from their own thread while handler threads read them, hence the
 * concurrent maps and the volatile field.
 */
package com.fennovo.huaxiSurgery.patient;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small HTTP server on this machine's loopback for download tests: serves files[path] at
 * url(path), 404 for any other path, counts requests, and can send slowly (delayMs per KB).
 */
final class FileServer implements AutoCloseable {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    volatile int delayMs;
    private final HttpServer server;

    FileServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each request its own thread, so a slowed download does not hold up
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            // Requests are counted before the lookup, so 404s show up in hits too.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = files.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends 1024-byte chunks, sleeping delayMs after each flushed chunk; for example,
                // 3000 bytes go out as 1024, 1024 and 952.
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    if (delayMs > 0) {
                        Thread.sleep(delayMs);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + path;
    }

    /**
     * A path never requested counts as 0.
     */
    int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
