/*
 * Stand-in for the Hunter backend (its servers can't be had): a small HTTP server on this
 * machine's loopback that answers the four calls of network.ApiService. Each call checks the
 * parameters it needs and answers {"error": false}, or {"error": true} when one is missing or
 * empty; getTime answers the current time as "yyyyMMdd HH:mm:ss". Every request is recorded.
 * The app reaches it when the system property "hunter.server.url" holds getUrl(). See README.md.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class HunterBackend {
    private static final Map<String, List<String>> REQUIRED = Map.of(
            "/actualizarInfoUsuario", List.of("usuario", "clave", "app", "pushID", "numeroCelular"),
            "/confirmarRecepcionPING", List.of("usuario", "app", "pushID"),
            "/requestUpdateStateAlert", List.of("idAlert", "app"),
            "/getTime", List.of());

    /** One request as received: its path and its form parameters. */
    public static class Request {
        public final String path;
        public final Map<String, String> parameters;

        Request(String path, Map<String, String> parameters) {
            this.path = path;
            this.parameters = parameters;
        }

        @Override
        public String toString() {
            return path + " " + parameters;
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();

    public HunterBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** The next request received, waiting up to the given seconds; null when none came. */
    public Request takeRequest(long seconds) throws InterruptedException {
        return requests.poll(seconds, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> parameters = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
            }
        }
        requests.add(new Request(path, parameters));

        List<String> required = REQUIRED.get(path);
        String answer;
        if (required == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } else if (path.equals("/getTime")) {
            answer = "{\"time\": \"" + new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()) + "\"}";
        } else {
            boolean missing = required.stream().anyMatch(name -> parameters.getOrDefault(name, "").isEmpty());
            answer = "{\"error\": " + missing + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
