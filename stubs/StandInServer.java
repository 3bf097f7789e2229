/*
 * Stand-in for the app's outside servers, on this machine only: the licence activation server and
 * the purchase page (the about page answers too). It is not the real service. The activation server
 * always refuses (403, never a licence). The purchase page always answers unpaid and links nowhere.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class StandInServer {
    /** The port the app's URL strings name. */
    public static final int PORT = 8765;

    private final HttpServer m_server;

    private StandInServer(HttpServer server) {
        m_server = server;
    }

    /**
     * Starts the stand-ins on localhost.
     */
    public static StandInServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/activate", exchange ->
                answer(exchange, 403, "text/plain", "Activation refused: this is a stand-in server."));
        server.createContext("/purchase", exchange ->
                answer(exchange, 200, "text/html", "<html><body><p>Not paid. This stand-in takes no payments.</p></body></html>"));
        server.createContext("/about", exchange ->
                answer(exchange, 200, "text/html", "<html><body><p>System monitor.</p></body></html>"));
        server.start();
        return new StandInServer(server);
    }

    /**
     * Stops the stand-ins.
     */
    public void stop() {
        m_server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start();
        System.out.println("Stand-ins listening on http://localhost:" + PORT + " (Enter stops them)");
        System.in.read();
        server.stop();
    }
}
