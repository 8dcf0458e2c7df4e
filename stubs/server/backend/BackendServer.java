/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * serves what it has been given and records what it is sent. GET of a path answers the file stored
 * under that path in a data folder (Content-Type from the file name, JSON when it has none, plus the
 * "Name: value" lines of a "<file>.headers" file beside it), GET of a folder a JSON array of the JSON
 * files in it, HEAD answers the same headers, and POST stores the body it got under the path.
 * Run: java stubs/server/backend/BackendServer.java DATA_DIR [PORT]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class BackendServer implements Closeable {
    private final Path data;
    private final HttpServer server;

    public BackendServer(Path data, int port) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL that the app's ServerUrl setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Path file = data.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        String method = exchange.getRequestMethod();
        if (!file.startsWith(data)) {
            exchange.sendResponseHeaders(403, -1);
        } else if (method.equals("POST") || method.equals("PUT")) {
            Files.createDirectories(file.getParent());
            Files.write(file, exchange.getRequestBody().readAllBytes());
            send(exchange, 200, "{}".getBytes());
        } else if (method.equals("GET") && Files.isDirectory(file)) {
            List<String> items = new ArrayList<>();
            try (Stream<Path> files = Files.list(file).sorted()) {
                for (Path item : (Iterable<Path>) files::iterator) {
                    if (Files.isRegularFile(item) && type(item) == null && !item.toString().endsWith(".headers"))
                        items.add(Files.readString(item));
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, 200, ("[" + String.join(",", items) + "]").getBytes());
        } else if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String type = type(file);
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/json");
            Path headers = file.resolveSibling(file.getFileName() + ".headers");
            if (Files.isRegularFile(headers)) {
                for (String line : Files.readAllLines(headers)) {
                    int colon = line.indexOf(':');
                    if (colon > 0)
                        exchange.getResponseHeaders().set(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            if (method.equals("HEAD"))
                exchange.sendResponseHeaders(200, -1);
            else
                send(exchange, 200, Files.readAllBytes(file));
        }
        exchange.close();
    }

    /** The Content-Type that the file's name gives; null for JSON. */
    private static String type(Path file) {
        return URLConnection.guessContentTypeFromName(file.getFileName().toString());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + " at " + server.url());
    }
}
