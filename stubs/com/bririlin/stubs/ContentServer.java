/*
 * Stand-in for the publisher's content server (config JSON, cover images, issue zips). A plain
 * JDK HTTP server on 127.0.0.1:8765 serving the folder stubs/content of the project directory (the
 * working directory): GET /X answers stubs/content/X; /issues/<id>.zip, when stubs/content/issues/<id>/
 * is a folder, is that folder zipped on the fly. It answers 304 when If-Modified-Since is not older
 * than the file, and 404 for what it does not hold.
 * Start: ContentServer.start() / stop(), or run main() to keep it serving.
 */
package com.bririlin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {

    private static final int PORT = 8765;
    public static final String BASE_URL = "http://localhost:" + PORT + "/";

    private static HttpServer sServer;

    /**
     * Starts serving unless this or another copy of the class already serves the port.
     */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        server.createContext("/", ContentServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "ContentServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        sServer = server;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    public static File root() {
        return new File("stubs/content").getAbsoluteFile();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && "/download-tracking".equals(path)) {
                // The download tracker's endpoint: a message is taken and acknowledged.
                send(exchange, 200, "OK".getBytes("UTF-8"));
                return;
            }
            File file = new File(root(), path);
            byte[] body = null;
            long lastModified = 0;
            if (path.contains("..")) {
                file = null;
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                lastModified = file.lastModified();
            } else if (path.startsWith("/issues/") && path.endsWith(".zip")) {
                File folder = new File(root(), path.substring(0, path.length() - 4));
                if (folder.isDirectory()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                        lastModified = addToZip(zip, folder, "");
                    }
                    body = bytes.toByteArray();
                }
            }
            if (body == null) {
                send(exchange, 404, "Not found".getBytes("UTF-8"));
                return;
            }
            Date since = parseHttpDate(exchange.getRequestHeaders().getFirst("If-Modified-Since"));
            exchange.getResponseHeaders().set("Last-Modified", httpDateFormat().format(new Date(lastModified)));
            if (since != null && lastModified / 1000 <= since.getTime() / 1000) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(path));
            send(exchange, 200, body);
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes("UTF-8"));
        }
    }

    /** Adds the folder's files under prefix and returns the newest file time. */
    private static long addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        long newest = folder.lastModified();
        File[] children = folder.listFiles();
        if (children == null) {
            return newest;
        }
        java.util.Arrays.sort(children);
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                newest = Math.max(newest, addToZip(zip, child, name + "/"));
            } else {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
                newest = Math.max(newest, child.lastModified());
            }
        }
        return newest;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static Date parseHttpDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            return httpDateFormat().parse(value);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".zip")) {
            return "application/zip";
        } else if (path.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Content stand-in serving " + root() + " at " + BASE_URL);
        Thread.currentThread().join();
    }
}
