// Stand-in for the game's login server, which can't be had; not compiled into the app.
// POST /login with sid=<session id> answers {"code":0,"url":"//game.example/index.html?sid=<sid>"},
// an empty or missing sid a non-zero code and a message.
package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LoginServer {

    /**
     * Starts the server on 127.0.0.1 at the given port (0: a free one) and points the JVM's HTTP
     * proxy at it, so that the app's loginUrl (http://game.example/login) reaches it unchanged.
     */
    public static HttpServer startAsProxy(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/login", LoginServer::login);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private static void login(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String sid = "";
        for (String pair : body.split("&")) {
            if (pair.startsWith("sid=")) {
                sid = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
            }
        }
        String answer = sid.isEmpty() ? "{\"code\":1,\"msg\":\"sid is empty\"}"
                : "{\"code\":0,\"url\":\"//game.example/index.html?sid="
                        + URLEncoder.encode(sid, StandardCharsets.UTF_8) + "\"}";
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
