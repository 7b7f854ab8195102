package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the promotions server, which can't be had here. It serves the files of a folder
 * (the manifest and the promotion packages) on GET, and keeps the body of each POST (the metrics
 * upload) in that folder under the name of the request path, answering 200.
 *
 * Run on its own: java stubs/server/PromoServer.java stubs/sample 8080
 */
public final class PromoServer {

    private final HttpServer mServer;

    private PromoServer(final Path folder, int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", exchange -> handle(folder, exchange));
        mServer.start();
    }

    /**
     * Serves the folder on the given port of this machine; port 0 takes a free one.
     */
    public static PromoServer start(Path folder, int port) throws IOException {
        return new PromoServer(folder.toAbsolutePath().normalize(), port);
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static void handle(Path folder, HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        int status = 200;
        byte[] body = new byte[0];
        if (!file.startsWith(folder)) {
            status = 404;
        } else if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                Files.write(file, in.readAllBytes());
            }
        } else if (Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/sample");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        PromoServer server = start(folder, port);
        System.out.println("Serving " + folder + " on http://localhost:" + server.port() + "/");
    }
}
