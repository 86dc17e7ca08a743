// Stand-in for the station API server (behind com.calravel.rbm) and the PBS MVault membership API.
package com.calravel.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves stubs/server/data (relative to the working directory) on 127.0.0.1 and keeps registered
 * users in memory. The station API lives under baseUrl(); MVault, feeds and media under root().
 * "{root}" in data files becomes http://(the request's Host).
 */
public final class StubServer {

    private static final Path DATA = Paths.get("stubs/server/data");

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    /** login -> password */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /** email -> MVault membership object; none unless a test sets one */
    private final Map<String, String> memberships = new ConcurrentHashMap<>();

    private StubServer(HttpServer http) throws IOException {
        this.http = http;
        for (String line : Files.readAllLines(DATA.resolve("users.txt"))) {
            String[] user = line.split(":", 2);
            if (user.length == 2) {
                users.put(user[0], user[1]);
            }
        }
    }

    /** Starts on the port (0 = a free one). */
    public static StubServer start(int port) {
        try {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
            HttpServer http = HttpServer.create(address, 0);
            StubServer server = new StubServer(http);
            http.createContext("/", server::handle);
            http.setExecutor(server.executor);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** What https://mvault.services.pbs.org maps to. */
    public String root() {
        return "http://127.0.0.1:" + port();
    }

    /** The value for RbmApi.config.baseUrl. */
    public String baseUrl() {
        return root() + "/rbm";
    }

    /** Makes MVault answer this membership for the email (dates as ISO-8601). Tests only. */
    public void setMembership(String email, String status, String startDate, String gracePeriod) {
        memberships.put(email.toLowerCase(), "{\"status\":" + quote(status) + ",\"start_date\":" + quote(startDate)
                + ",\"grace_period\":" + quote(gracePeriod) + "}");
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server at " + server.root() + " (station API: " + server.baseUrl() + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            try {
                route(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                json(ex, 500, "{\"error\":" + quote(String.valueOf(e)) + "}");
            }
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        String root = "http://" + (host != null ? host : "127.0.0.1:" + port());
        boolean post = "POST".equals(ex.getRequestMethod());
        if (path.matches("/rbm/stations/\\d+")) {
            file(ex, "stations/" + path.substring(14) + ".json", root);
        } else if (path.matches("/rbm/stations/\\d+/on_demand")) {
            file(ex, "ondemand/" + path.split("/")[3] + ".json", root);
        } else if (path.equals("/rbm/registration/config")) {
            file(ex, "registration_config.json", root);
        } else if (path.equals("/rbm/users") && post) {
            register(ex);
        } else if (path.equals("/rbm/users/anonymous") && post) {
            String login = "anon-" + UUID.randomUUID().toString().substring(0, 8);
            String password = UUID.randomUUID().toString();
            users.put(login, password);
            json(ex, 201, "{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}");
        } else if (path.equals("/rbm/users/me")) {
            String[] creds = basicAuth(ex);
            if (creds != null && creds[1].equals(users.get(creds[0]))) {
                json(ex, 200, "{\"login\":" + quote(creds[0]) + "}");
            } else {
                json(ex, 401, "{\"error\":\"Invalid login or password\"}");
            }
        } else if (path.matches("/api/\\w+/memberships/filter/active")) {
            // Any caller gets an answer here, because the station part of the path and any
            // credentials are ignored; the MVault API itself requires HTTP Basic authentication
            // with the station's API key and secret.
            String email = query(ex).getOrDefault("email", "");
            if (email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) {
                String membership = memberships.get(email.toLowerCase());
                json(ex, 200, "{\"objects\":[" + (membership != null ? membership : "") + "]}");
            } else {
                json(ex, 200, "{\"errors\":\"Invalid email\"}");
            }
        } else if (path.matches("/feeds/(protected/)?[\\w-]+\\.xml")) {
            String[] creds = basicAuth(ex);
            boolean sent = ex.getRequestHeaders().containsKey("Authorization");
            if (path.startsWith("/feeds/protected/") && sent && (creds == null || !creds[1].equals(users.get(creds[0])))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"members\"");
                json(ex, 401, "{\"error\":\"Invalid login or password\"}");
            } else {
                file(ex, path.substring(1), root);
            }
        } else if (path.matches("/media/[\\w-]+\\.mp3")) {
            String media = path.substring(7, path.length() - 4);
            Path icy = DATA.resolve("icy/" + media + ".txt");
            if ("1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData")) && Files.exists(icy)) {
                icyStream(ex, Files.readAllLines(icy), root);
            } else {
                send(ex, 200, "audio/mpeg", silentMp3(seconds(media)));
            }
        } else if (path.matches("/media/[\\w-]+\\.png")) {
            send(ex, 200, "image/png", png());
        } else {
            json(ex, 404, "{\"error\":\"Not found\"}");
        }
    }

    /** Form fields first_name, last_name, email, password; the email is the login. */
    private void register(HttpExchange ex) throws IOException {
        Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String email = form.getOrDefault("email", "").trim().toLowerCase();
        String password = form.getOrDefault("password", "");
        if (email.isEmpty() || password.isEmpty()) {
            json(ex, 422, "{\"error\":\"Email and password are required\"}");
        } else if (users.putIfAbsent(email, password) != null) {
            json(ex, 422, "{\"error\":\"Login has already been taken\"}");
        } else {
            json(ex, 201, "{\"login\":" + quote(email) + ",\"password\":" + quote(password) + "}");
        }
    }

    /** A data file with {root} replaced, or 404 when there is none. */
    private static void file(HttpExchange ex, String name, String root) throws IOException {
        try {
            String text = Files.readString(DATA.resolve(name)).replace("{root}", root);
            send(ex, 200, name.endsWith(".xml") ? "application/rss+xml; charset=utf-8" : "application/json",
                    text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchFileException e) {
            json(ex, 404, "{\"error\":\"Not found\"}");
        }
    }

    /** {login, password} of a Basic Authorization header, or null. */
    private static String[] basicAuth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        try {
            byte[] decoded = Base64.getDecoder().decode(header.substring(6).trim());
            String[] creds = new String(decoded, StandardCharsets.UTF_8).split(":", 2);
            return header.startsWith("Basic ") && creds.length == 2 ? creds : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        String query = ex.getRequestURI().getRawQuery();
        return params(query == null ? "" : query);
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> result = new HashMap<>();
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** A live stream with ICY metadata: 20 s of silence before each line's block; it ends after the last. */
    private static void icyStream(HttpExchange ex, List<String> lines, String root) throws IOException {
        byte[] audio = silentMp3(20);
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-metaint", String.valueOf(audio.length));
        ex.sendResponseHeaders(200, 0);
        for (String line : lines) {
            byte[] metadata = line.replace("{root}", root).getBytes(StandardCharsets.UTF_8);
            int blocks = (metadata.length + 15) / 16;
            ex.getResponseBody().write(audio);
            ex.getResponseBody().write(blocks);
            ex.getResponseBody().write(Arrays.copyOf(metadata, blocks * 16));
        }
    }

    /** A segment's media lasts the length its on-demand data gives; any other media 2 s. */
    private static int seconds(String media) throws IOException {
        Pattern length = Pattern.compile("/media/" + media + "\\.mp3\"[^}]*\"length\":(\\d+)");
        try (DirectoryStream<Path> files = Files.newDirectoryStream(DATA.resolve("ondemand"))) {
            for (Path file : files) {
                Matcher m = length.matcher(Files.readString(file).replace("{root}", ""));
                if (m.find()) {
                    return Integer.parseInt(m.group(1));
                }
            }
        }
        return 2;
    }

    /** Silence: MPEG-1 Layer III frames of 36 ms, 32 kbit/s, 32 kHz, mono, all-zero data. */
    private static byte[] silentMp3(int seconds) {
        byte[] mp3 = new byte[144 * (seconds * 1000 / 36)];
        for (int i = 0; i < mp3.length; i += 144) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = (byte) 0x18;
            mp3[i + 3] = (byte) 0xC0;
        }
        return mp3;
    }

    /** A 4x3 gray image. */
    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 12; i++) {
            image.setRGB(i % 4, i / 4, 0x808080);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
