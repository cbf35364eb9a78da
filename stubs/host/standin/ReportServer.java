/*
 * Stand-in for the subscription server's POST /api/v1/traffic/report, written from
 * TrafficAccountant's calls. It binds to loopback, checks the Bearer token (401), refuses a
 * malformed entry (400) and an unknown node (404), and counts each session_id#seq once, uplink
 * (the entry's "" key) plus "down", against the subscription's limit.
 *
 * Args: PORT TOKEN LIMIT_BYTES NODE_ID[,NODE_ID...] (see the README).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportServer {
    private final HttpServer http;
    private final String token;
    private final Set<String> nodes;
    private final long limit;
    private final Set<String> counted = new HashSet<>();
    private long used;

    public ReportServer(int port, String token, Set<String> nodes, long limit) throws IOException {
        this.token = token;
        this.nodes = nodes;
        this.limit = limit;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/v1/traffic/report", ex -> {
            try {
                report(ex);
            } catch (JSONException e) {
                answer(ex, 400, "{}");
            }
        });
        http.start();
    }

    public static void main(String[] args) throws IOException {
        ReportServer server = new ReportServer(Integer.parseInt(args[0]), args[1],
                new HashSet<>(List.of(args[3].split(","))), Long.parseLong(args[2]));
        System.out.println("report server on " + server.base());
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized long used() {
        return used;
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void report(HttpExchange ex) throws IOException, JSONException {
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            answer(ex, 401, "{}");
            return;
        }
        JSONObject entry = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        long up = entry.optLong("", -1);
        long down = entry.optLong("down", -1);
        String session = entry.optString("session_id");
        int seq = entry.optInt("seq");
        if (session.isEmpty() || seq < 1 || up < 0 || down < 0) {
            answer(ex, 400, "{}");
            return;
        }
        if (!nodes.contains(entry.optString("node_id"))) {
            answer(ex, 404, "{}");
            return;
        }
        if (counted.add(session + "#" + seq)) used += up + down;
        boolean over = used >= limit;
        answer(ex, 200, new JSONObject()
                .put("traffic_used", used)
                .put("traffic_limit", limit)
                .put("traffic_remaining", Math.max(0, limit - used))
                .put("disconnect", over)
                .put("reason", over ? "exhausted" : "")
                .toString());
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
