import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's online score server (the real one is not rebuilt): listens on
 * 127.0.0.1:8080 at /gamma/req, reads the query ContentLoader POSTs ("MAXX/R/name/<prefix>_<competition>/score",
 * spaces sent as underscores, the bytes of writeUTF without its length), keeps each well-formed
 * score and answers the accepted text; a malformed query gets an error text.
 * Start: java stubs/ScoreServer.java [port]
 */
public class ScoreServer {
    static final List<String> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gamma/req", ScoreServer::handle);
        server.start();
        System.out.println("score server on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            reply = keep(decode(exchange.getRequestBody()));
        } catch (IOException | RuntimeException e) {
            reply = "ERR/Zle_zapytanie.";
        }
        byte[] body = reply.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The body is modified UTF-8 without writeUTF's two length bytes: put them back and read it. */
    static String decode(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        framed.write(bytes.length >> 8);
        framed.write(bytes.length);
        framed.write(bytes);
        return new DataInputStream(new java.io.ByteArrayInputStream(framed.toByteArray())).readUTF();
    }

    static String keep(String query) {
        String[] parts = query.split("/", -1);
        int cut = parts.length == 5 ? parts[3].indexOf('_') : -1;
        if (cut < 1 || !parts[0].equals("MAXX") || !parts[1].equals("R") || parts[2].isEmpty()) {
            throw new IllegalArgumentException(query);
        }
        int score = Integer.parseInt(parts[4]);
        String kept = parts[2].replace('_', ' ') + " " + parts[3].substring(cut + 1) + " " + score;
        synchronized (scores) {
            scores.add(kept);
        }
        System.out.println("kept " + kept);
        return "INF/Wynik_zostal_wprowadzony.";
    }
}
