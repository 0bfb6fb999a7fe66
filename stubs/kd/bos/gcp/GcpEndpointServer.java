// Stand-in for the host platform (kd.bos.gcp): a small working GCP endpoint, an HTTP server on this machine that
// checks the digest headers of each request and answers JSON computed from the request by the api a test or the
// host's part registers.
package kd.bos.gcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GcpEndpointServer implements AutoCloseable {

    /** Host the endpoint listens on and names in its url: a setting, this machine by default. */
    public static final String HOST_PROPERTY = "gcp.endpoint.host";

    /** Error codes of the replies: unknown app or a digest that does not match, and an unknown path. */
    public static final int DIGEST_ERROR = 401;
    public static final int NO_API_ERROR = 404;

    private final String host = System.getProperty(HOST_PROPERTY, "localhost");
    private final HttpServer server;
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, Function<JSONObject, Object>> apis = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts the endpoint on a free port. */
    public GcpEndpointServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The app's digest key as the GCP side knows it: the deployment's key part followed by the app's public key. */
    public void addApp(String appId, String secret) {
        secrets.put(appId, secret);
    }

    /** The api at the path: computes a reply's data from the request's JSON body. */
    public void addApi(String path, Function<JSONObject, Object> api) {
        apis.put(path, api);
    }

    /** Base url, to be followed by an api path. */
    public String getUrl() {
        return "http://" + host + ":" + server.getAddress().getPort();
    }

    /** Paths of the requests received so far, in order. */
    public List<String> getRequests() {
        return requests;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String body = read(exchange.getRequestBody());
            byte[] reply = answer(path, exchange.getRequestHeaders(), body).toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String path, Headers headers, String body) {
        String appId = headers.getFirst("appid");
        String timestamp = headers.getFirst("timestamp");
        String nonce = headers.getFirst("nonce");
        String digest = headers.getFirst("digest");
        String secret = appId == null ? null : secrets.get(appId);
        if (secret == null || isEmpty(headers.getFirst("userphone")) || isEmpty(timestamp) || isEmpty(nonce)
                || isEmpty(digest)) {
            return error(DIGEST_ERROR, "unknown appid or missing digest headers");
        }
        String expected = hmacSha256(secret, timestamp + nonce + body);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), digest.getBytes(StandardCharsets.UTF_8))) {
            return error(DIGEST_ERROR, "digest does not match");
        }
        Function<JSONObject, Object> api = apis.get(path);
        if (api == null) {
            return error(NO_API_ERROR, "no api at " + path);
        }
        JSONObject reply = new JSONObject();
        reply.put("success", true);
        reply.put("errorCode", 0);
        reply.put("errorDesc", "");
        reply.put("data", api.apply(body.isEmpty() ? new JSONObject() : JSON.parseObject(body)));
        return reply;
    }

    private static JSONObject error(int code, String desc) {
        JSONObject reply = new JSONObject();
        reply.put("success", false);
        reply.put("errorCode", code);
        reply.put("errorDesc", desc);
        return reply;
    }

    private static String hmacSha256(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
