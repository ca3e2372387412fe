// Stand-in for the mod-hosting site's web API (v2: a project's versions with loader and game-version filters, their files' downloads), on loopback, answering from a data file.
package stubs.site;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Serves the projects of a data file (or of {@code site.json} in a given folder):
 * <pre>
 * {"projects": [{"id": "...", "slug": "example", "versions": [{"version_number": "1.1.0",
 *   "version_type": "release", "game_versions": ["1.21.11"], "loaders": ["fabric"],
 *   "date_published": "2025-01-02T00:00:00Z", "changelog": "- Fixed", "file": "example-1.1.0.jar"}]}]}
 * </pre>
 * {@code file} is a path beside the data file. The data is read again for every request.
 * <ul>
 * <li>{@code GET /v2/project/{id|slug}/version[?loaders=[..]&game_versions=[..]]}: the versions that
 * match both filters, newest first, each with its {@code files} ({@code url}, {@code filename},
 * {@code primary}); 404 for a project the data does not have.</li>
 * <li>{@code GET /files/{project}/{version}/{filename}}: the jar; 404 when it is not on disk.</li>
 * </ul>
 * Start it from a test ({@link #start}), from the command line ({@code main: DATA [PORT]}), or for
 * the host runner with the system property {@value #DATA_PROPERTY} (see {@link #startIfAsked}). Its
 * threads never keep the program running.
 */
public final class SiteApiServer implements AutoCloseable {
    /** The data the runner's server answers from. */
    public static final String DATA_PROPERTY = "walksylib.site";
    /** The port the runner's server listens on; any free one when unset. */
    public static final String PORT_PROPERTY = "walksylib.sitePort";
    /** The client's setting for the API's base address. */
    private static final String CLIENT_PROPERTY = "walksylib.api";

    private final HttpServer server;
    private final Path data;

    private SiteApiServer(HttpServer server, Path data) {
        this.server = server;
        this.data = Files.isDirectory(data) ? data.resolve("site.json") : data;
        server.createContext("/v2/project/", this::versions);
        server.createContext("/files/", this::file);
    }

    /** Serves {@code data} on 127.0.0.1, at {@code port} or, for 0, any free port. */
    public static SiteApiServer start(Path data, int port) throws IOException {
        // Threads inherit being daemons from the thread that starts them.
        FutureTask<SiteApiServer> task = new FutureTask<>(() -> {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            SiteApiServer site = new SiteApiServer(http, data.toAbsolutePath());
            http.start();
            return site;
        });
        Thread starter = new Thread(task, "Site API stand-in");
        starter.setDaemon(true);
        starter.start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new IOException("Could not start the site API stand-in", e);
        }
    }

    /**
     * For the host runner: when {@value #DATA_PROPERTY} names a data file or folder, serves it and
     * points the client's {@value #CLIENT_PROPERTY} setting at it.
     */
    public static void startIfAsked() throws IOException {
        String data = System.getProperty(DATA_PROPERTY);
        if (data == null || data.isBlank()) return;
        SiteApiServer site = start(Path.of(data), Integer.getInteger(PORT_PROPERTY, 0));
        System.setProperty(CLIENT_PROPERTY, site.baseUrl());
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: SiteApiServer DATA [PORT]");
            System.exit(2);
        }
        SiteApiServer site = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(site.baseUrl());
        Thread.currentThread().join();
    }

    /** The address to give the client as its API base. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v2";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void versions(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        // "", "v2", "project", id, "version"
        if (path.length != 5 || !"version".equals(path[4]) || !"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 404, error("No such route"));
            return;
        }
        JsonObject project = project(path[3]);
        if (project == null) {
            send(exchange, 404, error("The project " + path[3] + " does not exist"));
            return;
        }
        Map<String, List<String>> filters = filters(exchange.getRequestURI().getRawQuery());
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement element : array(project, "versions")) {
            JsonObject version = element.getAsJsonObject();
            if (matches(version, "loaders", filters) && matches(version, "game_versions", filters)) {
                matching.add(answer(project, version, host));
            }
        }
        matching.sort(Comparator.comparing((JsonObject version) -> published(version)).reversed());
        JsonArray body = new JsonArray();
        matching.forEach(body::add);
        send(exchange, 200, body.toString());
    }

    private void file(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        // "", "files", project, version, filename
        JsonObject project = path.length == 5 ? project(path[2]) : null;
        if (project != null) {
            for (JsonElement element : array(project, "versions")) {
                JsonObject version = element.getAsJsonObject();
                Path jar = jar(version);
                if (path[3].equals(text(version, "version_number")) && jar != null
                        && path[4].equals(jar.getFileName().toString()) && Files.isRegularFile(jar)) {
                    byte[] bytes = Files.readAllBytes(jar);
                    exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                    return;
                }
            }
        }
        send(exchange, 404, error("No such file"));
    }

    /** The project whose id or slug is {@code key}; null when the data has none. */
    private JsonObject project(String key) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        for (JsonElement element : array(root, "projects")) {
            JsonObject project = element.getAsJsonObject();
            if (key.equals(text(project, "id")) || key.equals(text(project, "slug"))) return project;
        }
        return null;
    }

    /** The version as the site shows it: the data's fields and its file with a download address. */
    private JsonObject answer(JsonObject project, JsonObject version, String host) {
        JsonObject shown = version.deepCopy();
        shown.remove("file");
        JsonArray files = new JsonArray();
        Path jar = jar(version);
        if (jar != null) {
            JsonObject file = new JsonObject();
            String name = jar.getFileName().toString();
            file.addProperty("url", host + "/files/" + text(project, "slug") + "/"
                    + text(version, "version_number") + "/" + name);
            file.addProperty("filename", name);
            file.addProperty("primary", true);
            files.add(file);
        }
        shown.add("files", files);
        return shown;
    }

    private Path jar(JsonObject version) {
        String file = text(version, "file");
        return file.isEmpty() ? null : data.resolveSibling(file);
    }

    /** On when the request does not filter by {@code key}, or the version lists one of the wanted values. */
    private static boolean matches(JsonObject version, String key, Map<String, List<String>> filters) {
        List<String> wanted = filters.get(key);
        if (wanted == null) return true;
        for (JsonElement value : array(version, key)) {
            if (wanted.contains(value.getAsString())) return true;
        }
        return false;
    }

    /** The query's JSON-array parameters, such as {@code loaders=["fabric"]}. */
    private static Map<String, List<String>> filters(String query) {
        Map<String, List<String>> filters = new HashMap<>();
        if (query == null) return filters;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            List<String> values = new ArrayList<>();
            JsonParser.parseString(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8))
                    .getAsJsonArray().forEach(value -> values.add(value.getAsString()));
            filters.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), values);
        }
        return filters;
    }

    private static Instant published(JsonObject version) {
        String date = text(version, "date_published");
        return date.isEmpty() ? Instant.EPOCH : DateTimeFormatter.ISO_DATE_TIME.parse(date, Instant::from);
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String error(String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", "not_found");
        body.addProperty("description", description);
        return body.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
