/*
 * Runs a local HTTP server on a free port that serves one block of pseudo-random bytes, plus fixed
 * redirect, error and JSON replies, for download tests. The file handler stores each request's
 * headers in a shared field and writes its body in two halves. Between the halves it flushes and
 * waits on the optional gate, so a test can hold a transfer midway.
 */
package com.brinotor.download;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A local file host on 127.0.0.1: /file serves the bytes and honours Range, /unsized serves them
 * with no length and no ranges, /redirect points at /file, /noloc redirects without a Location,
 * /missing is 404 and /json has no "response".
 */
public class FileServer implements AutoCloseable {
    /**
     * Filled from a Random seeded with the size, so equal sizes give equal bytes and a test can
     * compare a download against this array.
     */
    public final byte[] data;
    /** The last /file or /unsized request's headers. */
    public volatile Headers lastHeaders;
    /** When set, /file and /unsized send the first half of their bytes, then wait for the gate. */
    public volatile CountDownLatch gate;
    private final HttpServer server;

    public FileServer(int size) throws IOException {
        data = new byte[size];
        new Random(size).nextBytes(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than the default single thread, so a handler held at the gate does not
        // stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/file", this::serveFile);
        server.createContext("/unsized", this::serveFile);
        server.createContext("/redirect", exchange -> {
            exchange.getResponseHeaders().set("Location", url("/file"));
            send(exchange, 302, new byte[0]);
        });
        server.createContext("/noloc", exchange -> send(exchange, 302, new byte[0]));
        server.createContext("/missing", exchange -> send(exchange, 404, new byte[0]));
        server.createContext("/json", exchange -> send(exchange, 200, "{\"error\":\"x\"}".getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        lastHeaders = exchange.getRequestHeaders();
        // Both contexts share this handler, and only /file reads Range and sends a length.
        boolean sized = exchange.getHttpContext().getPath().equals("/file");
        String range = sized ? lastHeaders.getFirst("Range") : null;
        int from = 0;
        int to = data.length - 1;
        if (range != null) {
            // Accepts "bytes=a-b" or "bytes=a-". With 100 bytes, "bytes=10-" splits into one part,
            // so from is 10, to stays 99, and Content-Range is "bytes 10-99/100".
            String[] bounds = range.substring("bytes=".length()).split("-");
            from = Integer.parseInt(bounds[0]);
            to = bounds.length > 1 ? Integer.parseInt(bounds[1]) : to;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        if (sized) {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        }
        // A length of 0 makes HttpServer use chunked encoding, which is how /unsized hides its
        // size.
        exchange.sendResponseHeaders(range != null ? 206 : 200, sized ? to - from + 1 : 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // For 10..99, half is 55, so 45 bytes go before the pause and 45 after. For a one-byte
            // body the first write is empty.
            int half = from + (to - from + 1) / 2;
            out.write(data, from, half - from);
            out.flush();
            if (gate != null) {
                // The await result is ignored, so after five seconds the rest is sent even if the
                // gate never opens.
                gate.await(5, TimeUnit.SECONDS);
            }
            out.write(data, half, to + 1 - half);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
