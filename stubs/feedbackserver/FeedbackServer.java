/*
 * Stand-in for the feedback server that RateBolt's FeedbackClient posts to; the real one can't be
 * had here. It runs on the JDK's own HTTP server at 127.0.0.1:
 *     java stubs/feedbackserver/FeedbackServer.java <port>
 * and the library is pointed at it with -Dratebolt.server=http://127.0.0.1:<port>.
 */
package feedbackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /api/app/&lt;appKey&gt;/feedback creates a record holding the posted form fields and replies
 * {"id": &lt;id&gt;}; POST /api/app/&lt;appKey&gt;/feedback/&lt;id&gt; adds the fields to that record, or
 * answers 404 for an id it never gave.
 */
public class FeedbackServer {
    static final Pattern PATH = Pattern.compile("/api/app/([^/]+)/feedback(?:/(\\d{1,9}))?");

    public static class Record {
        public final String appKey;
        public final Map<String, String> fields = new ConcurrentHashMap<>();

        Record(String appKey) {
            this.appKey = appKey;
        }
    }

    /** The records by id, in memory. */
    public final Map<Integer, Record> records = new ConcurrentHashMap<>();
    final AtomicInteger lastId = new AtomicInteger();
    final HttpServer server;

    public FeedbackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher m = PATH.matcher(path);
        int status = 404;
        String reply = "";
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (m.matches()) {
            Map<String, String> fields = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("POST " + path + " " + fields);
            int id;
            Record record;
            if (m.group(2) == null) {
                id = lastId.incrementAndGet();
                record = new Record(m.group(1));
                records.put(id, record);
            } else {
                id = Integer.parseInt(m.group(2));
                record = records.get(id);
            }
            if (record != null) {
                record.fields.putAll(fields);
                status = 200;
                reply = "{\"id\": " + id + "}";
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new ConcurrentHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        FeedbackServer server = new FeedbackServer(Integer.parseInt(args[0]));
        System.out.println("Feedback server stand-in on 127.0.0.1:" + server.getPort());
    }
}
