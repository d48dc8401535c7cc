// Stand-in for the OTA server (Google Drive download links): serves the manifests and files that a run puts.
package com.cydevia.standin;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP server on loopback (a free port, see getPort), serving requests side by side. GET of a path
 * that a run put answers 200 with its bytes (with Content-Length); any other path gets 404. Entries
 * are keyed by path and query, whatever the host. start() points the host of the app's fixed
 * manifest URLs (HUD_MANIFEST_URL, OBD_MANIFEST_URL) at it with LocalUrls; put(url, ...) with a
 * full URL points that URL's host at it too, so a manifest's "url" may name any https host.
 */
public class OtaServer {
    static final String TAG = "hud OtaServer";

    /** SoftwareUpdateActivity.HUD_INFO_PATH: the HUD firmware manifest. */
    public static final String HUD_MANIFEST_URL = "https://docs.google.com/uc?export=download&id=HUD_INFO_FILE_ID";
    /** SpeedControl.HUD_OBDII_TEST_PATH: the OBD package manifest the app fetches. */
    public static final String OBD_MANIFEST_URL = "https://docs.google.com/uc?export=download&id=10QNGuRHXGdjRgBuwOWTqm7RX7wGrzgXV";

    private HttpServer server = null;
    private ExecutorService executor = null;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final List<String> redirectedHosts = new ArrayList<String>();
    private final List<String> requests = new ArrayList<String>();

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        // Requests are served side by side, as the app opens a second connection before reading the first.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        redirectHost(URI.create(HUD_MANIFEST_URL).getHost());
        redirectHost(URI.create(OBD_MANIFEST_URL).getHost());
        Log.d(TAG, "listening on " + getPort());
    }

    /** Stops serving and ends the redirections this server made. */
    public void stop() {
        if (server != null) {
            synchronized (files) {
                for (String host : redirectedHosts) {
                    LocalUrls.redirect(host, null);
                }
                redirectedHosts.clear();
            }
            server.stop(0);
            server = null;
            executor.shutdownNow();
            executor = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT" */
    public String getBase() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Serves body at url: a full http/https URL (its host is redirected here; the server is to be
     * started first) or a path with an optional query ("/uc?export=download&id=X"). A null body
     * removes the entry.
     */
    public void put(String url, byte[] body) {
        URI uri = URI.create(url);
        String key = key(uri);
        synchronized (files) {
            if (uri.getHost() != null) {
                redirectHost(uri.getHost());
            }
            if (body == null) {
                files.remove(key);
            } else {
                files.put(key, body.clone());
            }
        }
    }

    /** Every request as "METHOD /path?query", in order. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void redirectHost(String host) {
        synchronized (files) {
            if (!redirectedHosts.contains(host)) {
                LocalUrls.redirect(host, getBase());
                redirectedHosts.add(host);
            }
        }
    }

    private static String key(URI uri) {
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String key = key(exchange.getRequestURI());
        Log.d(TAG, exchange.getRequestMethod() + " " + key);
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + key);
        }
        byte[] body;
        synchronized (files) {
            body = files.get(key);
        }
        if (body == null || !"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        // -1: an empty body (length 0 would mean chunked).
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
    }
}
