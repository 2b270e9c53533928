/*
 * Stand-in for the game's statistics server, which can't be had here. It listens on 127.0.0.1,
 * answers every GET under /TrackClickInstall/ with {"Result":1} or the body its caller set, keeps
 * each request's path and query for its caller, and prints each one. Left out of the library's jar.
 */
package statistics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatisticsServer {
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String body = "{\"Result\":1}";

    /** Port 0 takes any free port; getPort tells which. */
    public StatisticsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/TrackClickInstall/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** Each request as its raw path, "?" and raw query, in the order they came. */
    public List<String> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery();
        System.out.println("statistics server: " + exchange.getRequestMethod() + " " + request);
        requests.add(request);
        byte[] reply = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
