// Stand-in for the game's login server, which can't be had; not compiled into the app.
// POST /login with sid=<session id> answers {"code":0,"url":"//game.example/index.html?sid=<sid>"},
// an empty or missing sid a non-zero code and a message.
package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LoginServer {

    /**
     * Starts the server over TLS, with a certificate for game.example that keytool makes and the
     * JVM's HTTPS connections trust, behind a tunnelling proxy on 127.0.0.1 at the given port
     * (0: a free one); points the JVM's HTTPS proxy at it, so that the app's loginUrl
     * (https://game.example/login) reaches it unchanged.
     */
    public static HttpServer startAsProxy(int port) throws Exception {
        SSLContext tls = selfSigned("game.example");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/login", LoginServer::login);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        ServerSocket proxy = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client, server.getAddress().getPort()));
            }
        });
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        return server;
    }

    private static SSLContext selfSigned(String host) throws Exception {
        File store = File.createTempFile("loginserver", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] password = "loginserver".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", host, "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                "-validity", "1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(password)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    /** Answers a CONNECT request, whatever its host, with a tunnel to the server's port. */
    private static void tunnel(Socket client, int serverPort) throws IOException {
        InputStream in = client.getInputStream();
        for (int c, last = 0, run = 0; run < 4 && (c = in.read()) != -1; last = c) {
            run = c == '\r' || (c == '\n' && last == '\r') ? run + 1 : 0;
        }
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        Socket server = new Socket("127.0.0.1", serverPort);
        daemon(() -> in.transferTo(server.getOutputStream()));
        daemon(() -> server.getInputStream().transferTo(client.getOutputStream()));
    }

    private interface Work {
        void run() throws IOException;
    }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (IOException e) {
                // the connection or the proxy is closed
            }
        });
        thread.setDaemon(true);
        thread.start();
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
