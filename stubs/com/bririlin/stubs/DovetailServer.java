/*
 * Stand-in for the Dovetail customer web service (SOAP 1.1, operation checkUserCredentials, called by
 * DovetailSubscriptionValidationTask): a plain JDK HTTP server on localhost at /CustomerServiceBean.
 * Answers 401 for credentials it does not know, 3002 for a known account that is not entitled to the
 * issue, and 200 only for an issue date a test's own call entitled (registerAccount, entitle).
 */
package com.bririlin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DovetailServer {

    private static final int PORT = 8767;

    private static final Pattern ARG = Pattern.compile("<arg(\\d)>([^<]*)</arg\\1>");

    private static HttpServer sServer;
    private static final Map<String, String> sPasswords = new HashMap<String, String>();
    private static final Map<String, Set<String>> sEntitledDates = new HashMap<String, Set<String>>();

    private DovetailServer() {
    }

    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        sServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        sServer.createContext("/CustomerServiceBean", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] args = new String[5];
                Matcher matcher = ARG.matcher(SubscriptionApiServer.readBody(exchange.getRequestBody()));
                while (matcher.find()) {
                    int index = Integer.parseInt(matcher.group(1));
                    if (index < args.length) {
                        args[index] = matcher.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
                    }
                }
                byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                        + "<ns2:checkUserCredentialsResponse xmlns:ns2=\"http://magazine.webservices.example/\">"
                        + "<return>" + check(args[1], args[2], args[4]) + "</return>"
                        + "</ns2:checkUserCredentialsResponse></S:Body></S:Envelope>").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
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

    /** A test's own call: the service knows this account from now on. */
    public static synchronized void registerAccount(String email, String password) {
        sPasswords.put(email, password);
    }

    /** A test's own call: the account may read the issue published on this day. */
    public static synchronized void entitle(String email, Date publishedDate) {
        Set<String> dates = sEntitledDates.get(email);
        if (dates == null) {
            dates = new HashSet<String>();
            sEntitledDates.put(email, dates);
        }
        dates.add(new SimpleDateFormat("ddMMyyyy").format(publishedDate));
    }

    /** Forgets every account and entitlement. */
    public static synchronized void reset() {
        sPasswords.clear();
        sEntitledDates.clear();
    }

    private static synchronized int check(String email, String password, String publishedDate) {
        if (email == null || password == null || !password.equals(sPasswords.get(email))) {
            return 401;
        }
        Set<String> dates = sEntitledDates.get(email);
        return dates != null && dates.contains(publishedDate) ? 200 : 3002;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Dovetail stand-in on http://localhost:" + PORT + "/CustomerServiceBean");
    }
}
