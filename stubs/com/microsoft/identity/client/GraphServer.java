// Stand-in for Microsoft Graph's /v1.0/me: a small HTTP server on 127.0.0.1 that answers with the
// profile of the account a token was issued for, and 401 for any other token. It routes every
// https://graph.microsoft.com URL of this process to itself, so the app keeps Graph's URL.
package com.microsoft.identity.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class GraphServer {
    static final String GRAPH_HOST = "graph.microsoft.com";
    private static final Map<String, User> sTokens = new ConcurrentHashMap<>();
    private static int sPort = 0;

    static synchronized void start() {
        if (sPort != 0) return;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/v1.0/me", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                    // Tokens here never expire; Graph rejects an expired token with 401.
                    User user = authorization == null ? null : sTokens.get(authorization.replaceFirst("^Bearer ", ""));
                    // Graph nests the error as an object with a code; here the error is a bare
                    // string.
                    byte[] body = (user == null ? "{\"error\":\"InvalidAuthenticationToken\"}" : user.getProfile().toString()).getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(user == null ? 401 : 200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
            server.start();
            sPort = server.getAddress().getPort();
            // A URL made before the factory is set keeps the platform's https handler for other hosts.
            final URL platformHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (!"https".equals(protocol)) return null;
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            if (GRAPH_HOST.equalsIgnoreCase(url.getHost())) {
                                return new URL("http", "127.0.0.1", sPort, url.getFile()).openConnection();
                            }
                            return new URL(platformHttps, url.toExternalForm()).openConnection();
                        }
                    };
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException("The Graph stand-in could not start", e);
        }
    }

    static void register(String token, User user) {
        sTokens.put(token, user);
    }
}
