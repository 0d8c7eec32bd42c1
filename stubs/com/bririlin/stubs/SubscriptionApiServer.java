/*
 * Stand-in for the subscription sign-in service (the "standard" subscription API that
 * SelveVioAuthenticateUserTask and SelveVioAuthoriseIssuesTask call):
 * POST {base}/{magazineCode}/authenticate and POST {base}/{publicationCode}/authorise, with HTTP Basic
 * credentials. A plain JDK HTTP server on localhost. It knows no account and grants no issue until a
 * test's own call registers the account (registerAccount) and its entitlement (entitle); unknown
 * credentials are refused with status 401 and a message.
 */
package com.bririlin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SubscriptionApiServer {

    private static final int PORT = 8766;
    public static final String REFUSED_MESSAGE = "The email address or password is not recognised.";

    private static HttpServer sServer;
    private static final Map<String, String> sPasswords = new HashMap<String, String>();
    private static final Map<String, String> sUserIds = new HashMap<String, String>();
    private static final Map<String, Set<String>> sEntitlements = new HashMap<String, Set<String>>();

    private SubscriptionApiServer() {
    }

    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        sServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        sServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply;
                try {
                    reply = answer(exchange).toString().getBytes("UTF-8");
                } catch (Exception e) {
                    reply = ("{\"status\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}").getBytes("UTF-8");
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** A test's own call: the service knows this account from now on. @return its user id. */
    public static synchronized String registerAccount(String email, String password) {
        sPasswords.put(email, password);
        if (!sUserIds.containsKey(email)) {
            sUserIds.put(email, "user-" + (sUserIds.size() + 1));
        }
        return sUserIds.get(email);
    }

    /** A test's own call: the account may read this issue from now on. */
    public static synchronized void entitle(String email, String issueIdentifier) {
        Set<String> issues = sEntitlements.get(email);
        if (issues == null) {
            issues = new HashSet<String>();
            sEntitlements.put(email, issues);
        }
        issues.add(issueIdentifier);
    }

    /** Forgets every account and entitlement. */
    public static synchronized void reset() {
        sPasswords.clear();
        sUserIds.clear();
        sEntitlements.clear();
    }

    private static synchronized Object answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String email = null;
        String password = null;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            // The app encodes with the URL-safe alphabet; accept both alphabets.
            String encoded = authorization.substring(6).trim().replace('-', '+').replace('_', '/');
            String pair = new String(Base64.getMimeDecoder().decode(encoded), "UTF-8");
            int colon = pair.indexOf(':');
            if (colon > 0) {
                email = pair.substring(0, colon);
                password = pair.substring(colon + 1);
            }
        }
        if (email == null || password == null || !password.equals(sPasswords.get(email))) {
            return new JSONObject().put("status", 401).put("message", REFUSED_MESSAGE);
        }
        String userId = sUserIds.get(email);
        if (path.endsWith("/authenticate")) {
            return new JSONObject().put("status", 200).put("user", userId);
        }
        if (path.endsWith("/authorise")) {
            JSONObject request = new JSONObject(readBody(exchange.getRequestBody()));
            JSONArray asked = request.optJSONArray("issues");
            JSONArray issues = new JSONArray();
            Set<String> entitled = sEntitlements.get(email);
            for (int i = 0; asked != null && i < asked.length(); i++) {
                String issueId = asked.getJSONObject(i).getString("issueId");
                boolean granted = entitled != null && entitled.contains(issueId);
                issues.put(new JSONObject().put("status", granted ? 200 : 403).put("issue", issueId));
            }
            return new JSONObject().put("issues", issues).put("user", userId);
        }
        return new JSONObject().put("status", 404).put("message", "Unknown service " + path);
    }

    static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Subscription API stand-in on http://localhost:" + PORT + "/mobileauth");
    }
}
