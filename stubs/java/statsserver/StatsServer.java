package statsserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the stats server, which can't be had here. It takes Connector's POSTs, decodes each
 * line of the body from Base64 and prints each event's JSON after the sender's token, package name
 * and advertising id, then answers 200.
 * Start: java stubs/java/statsserver/StatsServer.java [port], 8765 by default.
 */
public class StatsServer {
    public static HttpServer start(int port, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String line : body.split("\n")) {
                if (!line.isEmpty()) {
                    String event = new String(Base64.getDecoder().decode(line), StandardCharsets.UTF_8);
                    out.println(query.get("token") + " " + query.get("package") + " " + query.get("aid") + ": " + event);
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port, System.out);
        System.out.println("Stats server listening on http://localhost:" + port + "/");
    }
}
