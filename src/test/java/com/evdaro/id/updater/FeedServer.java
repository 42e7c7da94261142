/*
 * Runs a JDK HttpServer that answers every path with one fixed status and body. It records the
 * last path requested, so tests can check what the code under test asked for. feed() builds the
 * JSON body, and close() stops the server.
 */
package com.evdaro.id.updater;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Test helper: answers every request with one status and body on the port updater.properties names. */
final class FeedServer implements AutoCloseable {

    private final HttpServer server;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile.
     */
    volatile String lastPath;

    FeedServer(int status, String body) throws IOException {
        // Because the port is fixed, only one FeedServer may be open at a time. Tests close each
        // one with try-with-resources before opening the next.
        server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        server.createContext("/", exchange -> {
            lastPath = exchange.getRequestURI().getPath();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so a non-ASCII body is
            // not cut short.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** A feed with the given entries (JSON objects) and a ttl of an hour. */
    static String feed(String entries) {
        return "{\"response\":{\"ttl\":60,\"entries\":[" + entries + "]}}";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
