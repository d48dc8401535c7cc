// Stand-in for the TMAP EDC licence server (http://service.example/edc/): it refuses every certification.
package com.cydevia.standin;

import android.util.Log;

import com.skt.tmap.standard.network.SeedUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP server on loopback (a free port, see getPort). POST /edc/getCertification takes the
 * SEED-encrypted request XML, keeps the decrypted text and answers 200 with a plain XML response
 * whose errorStatus is 401 "not authorized". Every other path gets 404. A run points the app's
 * host at it with LocalUrls.redirect("service.example", "http://127.0.0.1:" + getPort()).
 */
public class EdcServerStandIn {
    static final String TAG = "hud EdcServerStandIn";

    public static final String HOST = "service.example";
    public static final String CERTIFICATION_PATH = "/edc/getCertification";
    public static final int ERROR_CODE = 401;
    public static final String ERROR_MESSAGE = "not authorized";

    // Same key text as Requester's SEED_PUB_KEY.
    static final String SEED_PUB_KEY = "SEED_KEY_HERE___";

    private HttpServer server = null;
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
        server.start();
        Log.d(TAG, "listening on " + getPort());
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The decrypted request XML of every certification request, in order; an entry is null when
     * the body could not be decrypted.
     */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        Log.d(TAG, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + body.length + " bytes)");

        if (!"POST".equals(exchange.getRequestMethod()) || !CERTIFICATION_PATH.equals(path)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }

        String request = null;
        try {
            request = SeedUtil.getSeedDecrypt(new String(body, StandardCharsets.US_ASCII),
                    SeedUtil.getSeedRoundKey(SEED_PUB_KEY));
        } catch (Exception e) {
            Log.d(TAG, "cannot decrypt the request : " + e);
        }
        synchronized (requests) {
            requests.add(request);
        }

        byte[] response = ("<response><errorStatus><errorCode>" + ERROR_CODE + "</errorCode>"
                + "<errorMessage>" + ERROR_MESSAGE + "</errorMessage></errorStatus></response>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, response.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response);
        out.flush();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
