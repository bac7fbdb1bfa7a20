/*
 * Stand-in for the inspection server that the app talks to; it is not that server. A JDK-only
 * HTTP server that keeps the record last stored for each staff code and date in memory, embeds
 * the master rows of stubs/masters.json on request, and serves an update APK as Base64 text.
 *
 * Run from the project's root: java stubs/InspectionServer.java PORT [APK_FILE]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InspectionServer {

    static final String INSPECTIONS = "/api/v1.0/inspections/";
    static final String APK = "/api/download/apk/";

    private final Map<String, String> records = new ConcurrentHashMap<>();
    private final String masters;
    private final Path apk;

    InspectionServer(String masters, Path apk) {
        this.masters = masters;
        this.apk = apk;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path apk = args.length > 1 ? Path.of(args[1]) : null;
        String masters = Files.readString(Path.of("stubs", "masters.json")).trim();
        InspectionServer stub = new InspectionServer(masters, apk);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, error(e.toString()));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("InspectionServer listening on 127.0.0.1:" + port);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith(APK) && method.equals("GET")) {
            if (apk == null) {
                send(exchange, 404, error("no apk"));
            } else {
                byte[] text = Base64.getEncoder().encode(Files.readAllBytes(apk));
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=US-ASCII");
                exchange.sendResponseHeaders(200, text.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(text);
                }
            }
            return;
        }
        if (!path.startsWith(INSPECTIONS)) {
            send(exchange, 404, error("not found"));
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            send(exchange, 401, error("unauthorized"));
            return;
        }
        // {staffCd}/datas/{targetDate}
        String[] parts = path.substring(INSPECTIONS.length()).split("/", -1);
        if (parts.length != 3 || !parts[1].equals("datas") || parts[0].isEmpty() || parts[2].isEmpty()) {
            send(exchange, 404, error("not found"));
            return;
        }
        String key = parts[0] + "/" + parts[2];
        if (method.equals("GET")) {
            String record = records.getOrDefault(key, newRecord(parts[0], parts[2]));
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.contains("embed=masters")) {
                record = record.substring(0, record.lastIndexOf('}')) + ",\"masters\":" + masters + "}";
            }
            send(exchange, 200, record);
        } else if (method.equals("PUT")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!body.startsWith("{") || !body.endsWith("}")) {
                send(exchange, 400, error("a JSON object is expected"));
                return;
            }
            records.put(key, body);
            send(exchange, 200, body);
        } else {
            send(exchange, 405, error("method not allowed"));
        }
    }

    static String newRecord(String staffCd, String targetDate) {
        return "{\"staffCd\":" + quote(staffCd) + ",\"centerCd\":\"\",\"blockCd\":\"\",\"courseCd\":\"\""
                + ",\"targetDate\":" + quote(targetDate)
                + ",\"attendance\":0,\"keyMobile\":0,\"card\":0,\"gargle\":0,\"drinking\":0,\"health\":0"
                + ",\"sleeping\":\"\",\"bodyTemperature\":-1,\"note\":\"\",\"clientTimestamp\":0}";
    }

    static String error(String message) {
        return "{\"error\":" + quote(message) + "}";
    }

    static String quote(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
