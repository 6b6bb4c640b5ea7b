// Stand-in for the Yandex Disk REST API, which can't be reached here: a small working server on
// 127.0.0.1 that keeps the disk's files in a folder it is given and serves only what
// YandexDiskClient calls. It accepts only "Authorization: OAuth <token>" with its own token.
package yandexdisk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;

public class YandexDiskServer {
    private final HttpServer server;
    private final File root;
    private final String token;
    private final JSONObject user;

    public YandexDiskServer(File root, String token, String displayName, String login) throws Exception {
        this.root = root;
        this.token = token;
        this.user = new JSONObject().put("display_name", displayName).put("login", login);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/disk", this::api);
        server.createContext("/file", this::file);
        server.start();
    }

    /** The API's address, to be given to the client. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        try {
            if (!("OAuth " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, error("UnauthorizedError"));
                return;
            }
            String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String path = query(exchange, "path");
            File target = new File(root, path == null ? "" : path);
            switch (call) {
                case "GET /v1/disk":
                    reply(exchange, 200, new JSONObject().put("user", user));
                    break;
                case "GET /v1/disk/resources":
                    // A path that names a file gives 404 here, while the real API returns that
                    // file's metadata; each listed item carries only name and type.
                    reply(exchange, target.isDirectory() ? 200 : 404, target.isDirectory() ? listing(target) : error("DiskNotFoundError"));
                    break;
                case "PUT /v1/disk/resources":
                    reply(exchange, target.mkdir() ? 201 : 409, new JSONObject());
                    break;
                case "DELETE /v1/disk/resources":
                    if (!target.exists()) {
                        reply(exchange, 404, error("DiskNotFoundError"));
                    } else {
                        delete(target);
                        // Deletion finishes at once with 204 here, while the real API may answer
                        // 202 with an operation link when it removes a folder.
                        reply(exchange, 204, null);
                    }
                    break;
                case "GET /v1/disk/resources/download":
                    reply(exchange, target.isFile() ? 200 : 404, target.isFile() ? link(path) : error("DiskNotFoundError"));
                    break;
                case "GET /v1/disk/resources/upload":
                    boolean free = (!target.exists() || "true".equals(query(exchange, "overwrite"))) && target.getParentFile().isDirectory();
                    reply(exchange, free ? 200 : 409, free ? link(path) : error("DiskResourceAlreadyExistsError"));
                    break;
                default:
                    reply(exchange, 404, error("NotFound"));
            }
        } catch (Exception e) {
            reply(exchange, 500, error(e.toString()));
        }
    }

    /** The links that download and upload hand out: GET serves the file's bytes, POST stores a multipart upload's file part. */
    private void file(HttpExchange exchange) throws IOException {
        File target = new File(root, exchange.getRequestURI().getPath().substring("/file".length()));
        if ("GET".equals(exchange.getRequestMethod()) && target.isFile()) {
            byte[] bytes = Files.readAllBytes(target.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        // The upload link accepts a multipart POST and stores its part named file, while the real
        // API's upload href takes the raw bytes in a PUT.
        if ("POST".equals(exchange.getRequestMethod())) {
            String boundary = MediaType.parse(exchange.getRequestHeaders().getFirst("Content-Type")).parameter("boundary");
            try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())), boundary)) {
                for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                    if (part.headers().get("Content-Disposition").contains("name=\"file\"")) {
                        Files.write(target.toPath(), part.body().readByteArray());
                        reply(exchange, 201, new JSONObject());
                        return;
                    }
                }
            }
        }
        reply(exchange, 404, error("NotFound"));
    }

    /** The folder's entries, oldest first, as sort=modified gives them. */
    private static JSONObject listing(File folder) throws Exception {
        File[] entries = folder.listFiles();
        // The listing is always sorted by modification time and sent whole, whatever the sort,
        // limit and offset parameters say, while the real API honours those parameters and pages
        // the items.
        Arrays.sort(entries, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        JSONArray items = new JSONArray();
        for (File entry : entries) {
            items.put(new JSONObject().put("name", entry.getName()).put("type", entry.isDirectory() ? "dir" : "file"));
        }
        return new JSONObject().put("_embedded", new JSONObject().put("items", items));
    }

    private JSONObject link(String path) throws Exception {
        String file = "/file" + (path.startsWith("/") ? "" : "/") + path;
        return new JSONObject().put("href", new URI("http", null, "127.0.0.1", server.getAddress().getPort(), file, null, null).toASCIIString());
    }

    private static JSONObject error(String name) {
        try {
            return new JSONObject().put("error", name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A query parameter, decoded. */
    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
