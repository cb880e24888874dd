/*
 * Replacement for the maker's API, which can't be had here: a small HTTP server on 127.0.0.1
 * written from SpeedTestApi's calls. It answers the init post from its own settings and the
 * request, checks the hashes of the result posts and records every post.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    /** One recorded post: the path it reached and its form fields. */
    public static class Post {
        public final String path;
        public final Map<String, String> form;

        Post(String path, Map<String, String> form) {
            this.path = path;
            this.form = form;
        }

        @Override
        public String toString() {
            return path + " " + form;
        }
    }

    public String status = "OK";
    public String isp = "Lokalny Operator";
    public String org = "lokalny.test";
    public String key = "k3y-local";
    public int speedPort = 5060;
    public int policyWindow = 0;
    public String policyUrl = "";
    public String logoUrl = "";
    public int statsOn = 1;
    /** Each server as id, name, city, assign (its rank); all point at the speed-test replacement here. */
    public String[][] servers = {{"1", "Serwer lokalny", "Warszawa", "2"}, {"2", "Serwer zapasowy", "Kraków", "1"}};
    public String recordFile;
    public final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());

    private HttpServer http;

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public List<Post> posts(String action) {
        List<Post> found = new ArrayList<>();
        synchronized (posts) {
            for (Post post : posts) if (action.equals(post.form.get("action"))) found.add(post);
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parseForm(body);
        String path = exchange.getRequestURI().getPath();
        Post post = new Post(path, form);
        posts.add(post);
        if (recordFile != null) {
            try (FileWriter out = new FileWriter(recordFile, true)) {
                out.write(post + "\n");
            }
        }
        String action = form.getOrDefault("action", "");
        String answer;
        if (action.equals("init")) {
            answer = init(exchange.getRemoteAddress().getAddress().getHostAddress());
        } else if (action.equals("mresult")) {
            boolean ok = form.getOrDefault("hash", "").equals(md5("mresult" + join(form, "session", "latency", "jitter",
                    "download", "upload", "server", "socket", "longitude", "latitude", "accuracy", "coordinates_mode",
                    "misc", "custom") + key));
            answer = "{\"status\":\"ok\",\"integrity\":" + (ok ? 1 : 0) + "}";
        } else if (action.equals("result")) {
            boolean ok = form.getOrDefault("hash", "").equals(md5("result" + join(form, "session", "latency", "jitter",
                    "download", "upload", "app", "server", "isp", "org", "longitude", "latitude", "accuracy",
                    "coordinates_mode", "misc", "custom") + key));
            answer = "status: ok\nintegrity: " + (ok ? 1 : 0);
        } else {
            answer = "ok";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String init(String callerIp) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < servers.length; i++) {
            list.append(i == 0 ? "" : ",").append("{\"id\":").append(Integer.parseInt(servers[i][0]))
                    .append(",\"host\":\"127.0.0.1\",\"port\":").append(speedPort)
                    .append(",\"legacyurl\":\"http://127.0.0.1/probe.php\",\"name\":").append(quote(servers[i][1]))
                    .append(",\"city\":").append(quote(servers[i][2]))
                    .append(",\"longitude\":").append(210122870 + i * 10000000)
                    .append(",\"latitude\":").append(522296760 - i * 10000000)
                    .append(",\"assign\":").append(servers[i][3]).append("}");
        }
        return "{\"status\":" + quote(status) + ",\"ip\":" + quote(callerIp) + ",\"isp\":" + quote(isp)
                + ",\"org\":" + quote(org) + ",\"servers\":[" + list + "],\"sort\":1,\"sockettimeout\":1"
                + ",\"policywindow\":" + policyWindow + ",\"policyurl\":" + quote(policyUrl)
                + ",\"logourl\":" + quote(logoUrl) + ",\"key\":" + quote(key)
                + ",\"posturl\":" + quote(baseUrl() + "/result") + ",\"proxy\":0,\"port\":" + speedPort
                + ",\"stats\":{\"bradetec\":" + statsOn + ",\"stats\":" + statsOn + ",\"mobile\":" + statsOn
                + ",\"speedtestpl\":" + statsOn + "}}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String join(Map<String, String> form, String... names) {
        StringBuilder joined = new StringBuilder();
        for (String name : names) joined.append(form.getOrDefault(name, ""));
        return joined.toString();
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    /** Arguments: port, speed-test port, file to record the posts in, and optionally a status. */
    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer();
        server.speedPort = Integer.parseInt(args[1]);
        server.recordFile = args[2];
        if (args.length > 3) server.status = args[3];
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("API replacement on " + server.baseUrl() + ", posts recorded in " + args[2] + " (port " + port + ")");
    }
}
