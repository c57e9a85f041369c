/*
 * Stand-in (stubs/) for the servers the app talks to, which can't be had here, on one HTTP server
 * at 127.0.0.1 and a free port:
 * - the push SDK's API server: POST c/register, c/log, c/location and GET c/msg/{mid}, each
 *   checked for "authkey <apiKey>" and its X-Signature (hex HMAC-SHA1 with apiSecret over method,
 *   path, query and body); a wrong one gets 401. c/register answers {"uuid": endpoint id}, one id
 *   per device_id, made at its first registration; c/msg/{mid} answers the contents stored for
 *   that message, 404 when there are none;
 * - its log server: GET /log/richpush/ad/;
 * - the app's REG_URL: GET /reg, which keeps device_token and uuid and answers "OK";
 * - the media host: GET /media/{name} serves the files of one folder.
 * Its API answers name their type, application/json; charset=UTF-8.
 * It keeps what it accepted (the body of a POST, the query of a GET) for a run or a test to read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class StandInServer {
    private final HttpServer server;
    private final String apiKey;
    private final String apiSecret;
    private final File mediaDir;
    private final List<String[]> received = new ArrayList<String[]>();

    /** device_id → endpoint id */
    public final Map<String, String> endpointIds = new ConcurrentHashMap<String, String>();
    /** mid → the contents c/msg/{mid} answers */
    public final Map<String, String> contents = new ConcurrentHashMap<String, String>();
    /** device_token → uuid, as sent to REG_URL */
    public final Map<String, String> deviceTokens = new ConcurrentHashMap<String, String>();

    public StandInServer(String apiKey, String apiSecret, File mediaDir) throws IOException {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The API server's URL, for RequestParams.API_SERVER_URL. */
    public String url() {
        return "http://" + host() + "/";
    }

    /** Host and port, for LogServerRequestExecutor.LOG_SERVER_DOMAIN. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What was accepted at this path, in order: bodies of POSTs, queries of GETs. */
    public List<String> received(String path) {
        List<String> result = new ArrayList<String>();
        synchronized (received) {
            for (String[] request : received) {
                if (request[0].equals(path)) result.add(request[1]);
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.startsWith("/c/")) {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                String signed = method + path + (query == null ? "" : "?" + query) + body;
                if (!("authkey " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                        || !hmacSha1(signed).equals(exchange.getRequestHeaders().getFirst("X-Signature"))) {
                    respond(exchange, 401, "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if (method.equals("POST") && path.equals("/c/register")) {
                String deviceId = new JSONObject(body).getString("device_id");
                String endpointId = endpointIds.computeIfAbsent(deviceId, key -> UUID.randomUUID().toString());
                keep(path, body);
                respond(exchange, 200, new JSONObject().put("uuid", endpointId).toString().getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && (path.equals("/c/log") || path.equals("/c/location"))) {
                new JSONObject(body);
                keep(path, body);
                respond(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.startsWith("/c/msg/")) {
                String stored = contents.get(path.substring("/c/msg/".length()));
                keep(path, query);
                respond(exchange, stored == null ? 404 : 200, stored == null ? new byte[0] : stored.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals("/log/richpush/ad/")) {
                keep(path, query);
                respond(exchange, 200, new byte[0]);
            } else if (method.equals("GET") && path.equals("/reg")) {
                Map<String, String> params = parseQuery(query);
                deviceTokens.put(params.get("device_token"), params.get("uuid"));
                keep(path, query);
                respond(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.startsWith("/media/")) {
                File file = new File(mediaDir, new File(path).getName());
                respond(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            } else {
                respond(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            respond(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void keep(String path, String data) {
        synchronized (received) {
            received.add(new String[] {path, data});
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private String hmacSha1(String value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(value.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
