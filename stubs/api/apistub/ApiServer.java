package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the story list API (https://viewer-api.example/api/v2/...) and for the blog pages
 * its stories link to, neither of which can be had here. It serves, on 127.0.0.1, the endpoints
 * JsonQuery calls, computed from stubs/api/data.json, and a page for each story under /blog/.
 */
public final class ApiServer {
    private static final int PAGE_SIZE = 10;
    private static final Pattern OWNER = Pattern.compile("/api/v2/(tags|sites|authors)/(\\d+)\\.json");
    private static final Pattern PAGE = Pattern.compile("/blog/(\\d+)/(\\d+)\\.html");

    private final JsonObject data;
    private final HttpServer server;

    public ApiServer(Path dataFile) throws IOException {
        data = new Gson().fromJson(Files.readString(dataFile), JsonObject.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts the server and points the app's viewer.api setting at it.
     */
    public static ApiServer start() throws IOException {
        ApiServer api = new ApiServer(Paths.get("stubs/api/data.json"));
        api.server.start();
        System.setProperty("viewer.api", api.baseUrl());
        return api;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Matcher owner = OWNER.matcher(path);
        Matcher page = PAGE.matcher(path);
        JsonObject body = null;
        String html = null;
        switch (path) {
            case "/api/v2/archives.json":
                body = archives("作品一覧", "archives", 0, visibleStories(query), query, host);
                break;
            case "/api/v2/c_top.json":
                List<JsonObject> top = visibleStories(query);
                top.sort(Comparator.comparingInt((JsonObject s) -> s.get("comments").getAsInt()).reversed());
                body = archives("人気作品", "c_top", 0, top.subList(0, Math.min(PAGE_SIZE, top.size())), query, host);
                break;
            case "/api/v2/c_100.json":
                body = archives("人気100", "c_100", 0, visibleStories(query).stream()
                        .filter(s -> s.get("comments").getAsInt() >= 100).collect(Collectors.toList()), query, host);
                break;
            case "/api/v2/tags.json":
            case "/api/v2/sites.json":
            case "/api/v2/authors.json":
                body = owners(path.substring(8, path.length() - 5), query);
                break;
            case "/api/v2/selector.json":
                body = selector(query.getOrDefault("id", ""), host);
                break;
            default:
                if (owner.matches()) {
                    body = ownerArchives(owner.group(1), Integer.parseInt(owner.group(2)), query, host);
                } else if (page.matches()) {
                    html = storyPage(Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2)), host);
                }
        }
        if (body == null && html == null) {
            send(exchange, 404, "application/json", "{\"error\":\"not found\"}");
        } else if (body != null) {
            send(exchange, 200, "application/json; charset=utf-8", body.toString());
        } else {
            send(exchange, 200, "text/html; charset=utf-8", html);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private List<JsonObject> list(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(name)) list.add(e.getAsJsonObject());
        return list;
    }

    private JsonObject find(String name, int id) {
        for (JsonObject o : list(name)) {
            if (o.get("id").getAsInt() == id) return o;
        }
        return null;
    }

    /**
     * Stories that r18 lets through (0 leaves flagged ones out) and whose name holds the search s.
     */
    private List<JsonObject> visibleStories(Map<String, String> query) {
        boolean r18 = "1".equals(query.get("r18"));
        String search = query.getOrDefault("s", "");
        return list("stories").stream()
                .filter(s -> r18 || !s.get("r18").getAsBoolean())
                .filter(s -> s.get("name").getAsString().contains(search))
                .collect(Collectors.toList());
    }

    /**
     * sort col1 orders by name, col2 by date; order a is ascending, d descending.
     */
    private static void sortByQuery(List<JsonObject> items, Map<String, String> query) {
        String key = "col1".equals(query.get("sort")) ? "name" : "date";
        Comparator<JsonObject> comparator = Comparator.comparing(o -> o.get(key).getAsString());
        items.sort("a".equals(query.get("order")) ? comparator : comparator.reversed());
    }

    private static JsonObject page(String name, String type, int id, List<JsonObject> items,
                                   Map<String, String> query, String arrayKey) {
        sortByQuery(items, query);
        int pages = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        JsonObject stem = new JsonObject();
        stem.addProperty("id", id);
        stem.addProperty("name", name);
        stem.addProperty("date", items.isEmpty() ? "" : items.get(0).get("date").getAsString());
        stem.addProperty("type", type);
        stem.addProperty("page", page);
        stem.addProperty("pages", pages);
        JsonArray leaves = new JsonArray();
        items.stream().skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE).forEach(leaves::add);
        JsonObject body = new JsonObject();
        body.add("base", stem);
        body.add(arrayKey, leaves);
        return body;
    }

    private JsonObject leaf(JsonObject story, String host) {
        JsonObject site = find("sites", story.get("site").getAsInt());
        JsonObject tag = find("tags", story.get("tag").getAsInt());
        JsonObject author = find("authors", story.get("author").getAsInt());
        JsonObject leaf = new JsonObject();
        leaf.addProperty("id", story.get("id").getAsInt());
        leaf.addProperty("name", story.get("name").getAsString());
        leaf.addProperty("date", story.get("date").getAsString());
        leaf.addProperty("type", "archive");
        leaf.addProperty("site_id", site.get("id").getAsInt());
        leaf.addProperty("site_name", site.get("name").getAsString());
        leaf.addProperty("tag_id", tag.get("id").getAsInt());
        leaf.addProperty("tag_name", tag.get("name").getAsString());
        leaf.addProperty("hash", "h" + story.get("id").getAsInt());
        leaf.addProperty("author_id", author.get("id").getAsInt());
        leaf.addProperty("author_name", author.get("name").getAsString());
        leaf.addProperty("uid", author.get("uid").getAsString());
        leaf.addProperty("css", site.get("css").getAsString());
        leaf.addProperty("url", host + "/blog/" + site.get("id").getAsInt() + "/" + story.get("id").getAsInt() + ".html");
        return leaf;
    }

    private JsonObject archives(String name, String type, int id, List<JsonObject> stories,
                                Map<String, String> query, String host) {
        List<JsonObject> leaves = stories.stream().map(s -> leaf(s, host)).collect(Collectors.toList());
        return page(name, type, id, leaves, query, "archives");
    }

    private static String singular(String kind) {
        return kind.substring(0, kind.length() - 1);
    }

    /**
     * tags.json, sites.json and authors.json: one leaf per owner, dated by its newest story.
     */
    private JsonObject owners(String kind, Map<String, String> query) {
        List<JsonObject> stories = visibleStories(Map.of("r18", query.getOrDefault("r18", "0")));
        String search = query.getOrDefault("s", "");
        List<JsonObject> leaves = new ArrayList<>();
        for (JsonObject owner : list(kind)) {
            int id = owner.get("id").getAsInt();
            String name = owner.get("name").getAsString();
            List<JsonObject> own = stories.stream()
                    .filter(s -> s.get(singular(kind)).getAsInt() == id).collect(Collectors.toList());
            if (own.isEmpty() || !name.contains(search)) continue;
            JsonObject leaf = new JsonObject();
            leaf.addProperty("id", id);
            leaf.addProperty("name", name);
            leaf.addProperty("date", own.stream().map(s -> s.get("date").getAsString()).max(String::compareTo).get());
            leaf.addProperty("type", singular(kind));
            leaf.addProperty(singular(kind) + "_name", name);
            if (owner.has("uid")) leaf.addProperty("uid", owner.get("uid").getAsString());
            leaves.add(leaf);
        }
        String title = kind.equals("tags") ? "タグ一覧" : kind.equals("sites") ? "サイト一覧" : "作者一覧";
        return page(title, kind, 0, leaves, query, kind);
    }

    private JsonObject ownerArchives(String kind, int id, Map<String, String> query, String host) {
        JsonObject owner = find(kind, id);
        if (owner == null) return null;
        List<JsonObject> stories = visibleStories(query).stream()
                .filter(s -> s.get(singular(kind)).getAsInt() == id).collect(Collectors.toList());
        return archives(owner.get("name").getAsString(), singular(kind) + "_archives", id, stories, query, host);
    }

    private JsonObject selector(String id, String host) {
        if (!id.matches("\\d+")) return null;
        JsonObject story = find("stories", Integer.parseInt(id));
        if (story == null) return null;
        List<JsonObject> leaves = new ArrayList<>(List.of(leaf(story, host)));
        return page(story.get("name").getAsString(), "selector", story.get("id").getAsInt(), leaves, Map.of(), "selector");
    }

    /**
     * A blog page: the story inside the element its site's selector names, among the parts the
     * app's parser strips (scripts, styles, ads, links and images from other hosts).
     */
    private String storyPage(int siteId, int storyId, String host) {
        JsonObject story = find("stories", storyId);
        JsonObject site = find("sites", siteId);
        if (story == null || site == null || story.get("site").getAsInt() != siteId) return null;
        String css = site.get("css").getAsString();
        String open = css.contains("#")
                ? "<div id=\"" + css.substring(css.indexOf('#') + 1) + "\">"
                : "<div class=\"" + css.substring(css.indexOf('.') + 1) + "\">";
        StringBuilder text = new StringBuilder();
        for (JsonElement line : story.getAsJsonArray("body")) {
            text.append("<dt>").append(line.getAsString()).append("</dt>\n");
        }
        return "<html><head><title>" + story.get("name").getAsString() + "</title>"
                + "<style>body { color: red; }</style><script>var tracking = 1;</script></head><body>"
                + "<header><h1>" + site.get("name").getAsString() + "</h1></header>"
                + open + "<h2>" + story.get("name").getAsString() + "</h2>\n"
                + "<dl>" + text + "</dl>"
                + "<div class=\"AdContainer\">広告</div>"
                + "<a href=\"http://ads.invalid/click\">広告リンク</a>"
                + "<a href=\"" + host + "/blog/" + siteId + "/\">サイトのトップ</a>"
                + "<img src=\"http://ads.invalid/banner.png\">"
                + "<img src=\"" + host + "/blog/" + siteId + "/cover.png\">"
                + "<div align=\"right\">このブログについて</div>"
                + "</div><aside>関連記事</aside><footer>" + site.get("name").getAsString() + "</footer></body></html>";
    }
}
