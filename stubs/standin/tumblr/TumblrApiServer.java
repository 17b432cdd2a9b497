/*
 * Answers blog-post and image requests on a loopback port from a local JSON file and image folder.
 * The Tumblr API instead serves live blogs, hosts photos on its own servers and validates the
 * api_key value; here only the key's presence is checked.
 */
package standin.tumblr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Tumblr v2 API (a remote service that cannot be reached here). It serves, on
 * loopback, the blog and posts of a data file (data/blog.json, read on every request so that a changed
 * file is a changed blog) and the images of its folder data/img:
 * GET /v2/blog/{blog}/posts[/{type}]?api_key=&limit=&offset=&tag=&id= and GET /img/{file}.
 * Photo urls in the data start with {base}, which is replaced by this server's own address.
 */
public class TumblrApiServer {

    private final HttpServer server;

    private final File dataFile;

    private final File imageDir;

    public TumblrApiServer(File dataFile, File imageDir) throws IOException {
        this.dataFile = dataFile;
        this.imageDir = imageDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/blog/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handlePosts(exchange);
            }
        });
        server.createContext("/img/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleImage(exchange);
            }
        });
        server.start();
    }

    /** host:port of this server, for the app's API setting. */
    public String getAuthority() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handlePosts(HttpExchange exchange) throws IOException {
        // /v2/blog/{blog}/posts[/{type}]
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.length < 5 || path.length > 6 || !path[4].equals("posts")) {
            send(exchange, 404, error(404, "Not Found"));
            return;
        }
        if (query.get("api_key") == null) {
            send(exchange, 401, error(401, "Not Authorized"));
            return;
        }
        JsonObject data;
        Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8);
        try {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
        JsonObject blog = data.getAsJsonObject("blog");
        String name = blog.get("name").getAsString();
        if (!path[3].equals(name) && !path[3].equals(name + ".tumblr.com")) {
            send(exchange, 404, error(404, "Not Found"));
            return;
        }
        String type = path.length == 6 ? path[5] : null;
        List<JsonObject> matching = new ArrayList<JsonObject>();
        for (JsonElement element : data.getAsJsonArray("posts")) {
            JsonObject post = element.getAsJsonObject();
            if (type != null && !type.equals(post.get("type").getAsString())) {
                continue;
            }
            if (query.get("id") != null && !query.get("id").equals(post.get("id").getAsString())) {
                continue;
            }
            if (query.get("tag") != null && !hasTag(post, query.get("tag"))) {
                continue;
            }
            matching.add(post);
        }
        Collections.sort(matching, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong());
            }
        });
        int offset = query.get("offset") != null ? Integer.parseInt(query.get("offset")) : 0;
        // Any limit is accepted here, while the Tumblr API allows only 1 to 20 posts per request.
        int limit = query.get("limit") != null ? Integer.parseInt(query.get("limit")) : 20;
        JsonArray posts = new JsonArray();
        for (int i = offset; i < matching.size() && i < offset + limit; i++) {
            posts.add(matching.get(i));
        }
        JsonObject response = new JsonObject();
        response.add("blog", blog);
        response.add("posts", posts);
        response.addProperty("total_posts", matching.size());
        JsonObject body = error(200, "OK");
        body.add("response", response);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        send(exchange, 200, body.toString().replace("{base}", base));
    }

    private static boolean hasTag(JsonObject post, String tag) {
        for (JsonElement element : post.getAsJsonArray("tags")) {
            if (element.getAsString().equals(tag)) {
                return true;
            }
        }
        return false;
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/img/".length());
        File file = new File(imageDir, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, error(404, "Not Found"));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".gif") ? "image/gif" : "image/png");
        sendBytes(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static JsonObject error(int status, String msg) {
        JsonObject meta = new JsonObject();
        meta.addProperty("status", status);
        meta.addProperty("msg", msg);
        JsonObject body = new JsonObject();
        body.add("meta", meta);
        return body;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        sendBytes(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
