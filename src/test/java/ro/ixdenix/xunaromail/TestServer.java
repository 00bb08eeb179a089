package ro.ixdenix.xunaromail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The tests' stand-in for the mail and account servers: HTTPS on this machine's port 443, where
 * surefire's hosts file maps both names, with the key store the build makes. Each path answers as a
 * test set it; every request is kept for the test to read.
 */
final class TestServer {
    record Request(String method, String path, Headers headers, byte[] body) {}
    record Answer(int status, String type, byte[] body, String[] headers) {}
    static final Map<String, Answer> answers = new ConcurrentHashMap<>();
    static final List<Request> requests = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    static synchronized void start() throws Exception {
        answers.clear(); requests.clear(); if (server != null) return;
        KeyStore store = KeyStore.getInstance("JKS"); try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(in, "changeit".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0); server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes()));
            Answer answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Answer(404, null, new byte[0], new String[0]));
            if (answer.type != null) exchange.getResponseHeaders().add("Content-Type", answer.type);
            for (int i = 0; i < answer.headers.length; i += 2) exchange.getResponseHeaders().add(answer.headers[i], answer.headers[i + 1]);
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length); exchange.getResponseBody().write(answer.body); exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool()); server.start();
    }

    /** The last request for a path; the app's own update check may come in at any time. */
    static Request last(String path) { Request last = null; for (Request request : requests) if (request.path.equals(path)) last = request; return last; }
    static void on(String path, int status, String type, byte[] body, String... headers) { answers.put(path, new Answer(status, type, body, headers)); }
}
