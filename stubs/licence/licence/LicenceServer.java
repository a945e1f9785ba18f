// Stand-in for the seller's licence server, which can't be had here. It refuses every pass, with a
// reason, and nothing makes it accept. Start: java stubs/licence/licence/LicenceServer.java [port]
// prints the address to put into config.json as licence_url.
package licence;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServer {
    private LicenceServer() {
    }

    // Listens on 127.0.0.1 at the port given, or at a free one for 0.
    public static HttpServer start(final int port) throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            final byte[] body = "{\"ok\": false, \"reason\": \"this pass is not recognised\"}"
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(final String[] args) throws Exception {
        final HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("licence_url: http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
