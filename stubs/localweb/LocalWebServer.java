/*
 * Serves a root folder over HTTP on the loopback address, with every sub-folder acting as both a
 * subreddit and a site. Each request path is routed to one of five handlers: a token grant, a
 * subreddit's about, listing or comments page, a numbered page of GIFs, or a raw file. Bearer
 * tokens issued by the grant are shared by all instances in the process.
 */
package localweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the web that the app browses (reddit's API and page-numbered GIF sites), which can't be
 * reached here: a small HTTP server on the loopback address that serves a folder of media files. Each
 * sub-folder is both a subreddit and a site:
 * <pre>
 * POST /api/v1/access_token                 an installed-client grant (Basic auth) gets a bearer token
 * GET  /r/SUB/about                         the subreddit, 404 when there is no folder SUB
 * GET  /r/SUB/hot|new|top/.json?count=&after=   25 posts a page, one per file of SUB (needs the token)
 * GET  /r/SUB/comments/ID                   the post's page
 * GET  /SUB/page/N                          page N of SUB's GIFs as img elements, newest first
 * GET  /SUB/FILE                            the file
 * </pre>
 * The app reaches it through its reddit host setting (preference reddit_host = http://127.0.0.1:PORT) and
 * through a site added with the add-site wizard (base URL http://127.0.0.1:PORT/SUB/page/).
 * Run: java -cp target/classes localweb.LocalWebServer FOLDER [PORT]
 */
public class LocalWebServer {
    public static final int POSTS_PER_PAGE = 25;
    public static final int GIFS_PER_PAGE = 10;
    private static final String INSTALLED_CLIENT = "https://oauth.reddit.com/grants/installed_client";
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("gif", "image/gif");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("png", "image/png");
        TYPES.put("mp4", "video/mp4");
        TYPES.put("html", "text/html; charset=utf-8");
        TYPES.put("json", "application/json");
    }

    private final File root;
    private final HttpServer server;
    // Tokens hold for every server of the process, as reddit's hold for all its hosts.
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public LocalWebServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        LocalWebServer server = new LocalWebServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        server.start();
        System.out.println("Serving " + args[0] + " at " + server.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String[] parts = path.substring(1).split("/");
        if (path.equals("/api/v1/access_token")) {
            token(exchange);
        } else if (parts.length >= 3 && parts[0].equals("r")) {
            File folder = folder(parts[1]);
            if (folder == null) {
                send(exchange, 404, "application/json", "{\"error\":404}".getBytes(StandardCharsets.UTF_8));
            } else if (parts[2].equals("comments") && parts.length == 4) {
                comments(exchange, folder, parts[3]);
            } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("(?i)^bearer ", ""))) {
                send(exchange, 401, "application/json", "{\"error\":401}".getBytes(StandardCharsets.UTF_8));
            } else if (parts[2].equals("about") && parts.length == 3) {
                sendText(exchange, "application/json", "{\"kind\":\"t5\",\"data\":{\"id\":" + quote(id(folder.getName()))
                        + ",\"display_name\":" + quote(folder.getName()) + ",\"url\":" + quote("/r/" + folder.getName() + "/") + "}}");
            } else if (parts.length == 4 && parts[3].equals(".json") && Arrays.asList("hot", "new", "top").contains(parts[2])) {
                listing(exchange, folder, parts[2], query);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } else if (parts.length == 3 && parts[1].equals("page") && folder(parts[0]) != null && parts[2].matches("\\d+")) {
            page(exchange, folder(parts[0]), Integer.parseInt(parts[2]));
        } else if (parts.length == 2 && folder(parts[0]) != null && new File(folder(parts[0]), parts[1]).isFile()) {
            File file = new File(folder(parts[0]), parts[1]);
            String type = TYPES.get(file.getName().replaceAll(".*\\.", "").toLowerCase());
            send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Any installed-client grant with a client id gets a new token for an hour. */
    private void token(HttpExchange exchange) throws IOException {
        // Only the request method, the presence of a Basic header, the grant type and a device_id
        // are checked; the credentials in the header are never verified, unlike reddit, which
        // rejects an unknown client id.
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!exchange.getRequestMethod().equals("POST") || auth == null || !auth.startsWith("Basic ")
                || !INSTALLED_CLIENT.equals(form.get("grant_type")) || form.get("device_id") == null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = UUID.randomUUID().toString();
        // Tokens are never removed, so they keep working past the advertised expires_in of 3600
        // seconds, whereas reddit's expire after an hour.
        tokens.add(token);
        sendText(exchange, "application/json", "{\"access_token\":" + quote(token) + ",\"token_type\":\"bearer\",\"device_id\":"
                + quote(form.get("device_id")) + ",\"expires_in\":3600,\"scope\":\"*\"}");
    }

    /** hot: by name, new: newest first, top: largest first; after is the last post's name ("t3_" + id). */
    private void listing(HttpExchange exchange, File folder, String sort, Map<String, String> query) throws IOException {
        // Only after is read from the query; limit, before and the t time range of top are
        // ignored, so a page is always up to 25 posts drawn from all files, unlike reddit, which
        // honours limit and filters top by t.
        List<File> files = files(folder, "");
        // Here hot ranks by file name and top by file size, not by votes and age as on reddit.
        if (sort.equals("new"))
            files.sort(Comparator.comparingLong(File::lastModified).reversed());
        else if (sort.equals("top"))
            files.sort(Comparator.comparingLong(File::length).reversed());
        int start = 0;
        String after = query.get("after");
        for (int i = 0; after != null && !after.isEmpty() && i < files.size(); i++)
            if (after.equals("t3_" + id(files.get(i).getName())))
                start = i + 1;
        int end = Math.min(files.size(), start + POSTS_PER_PAGE);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder json = new StringBuilder("{\"kind\":\"Listing\",\"data\":{\"after\":");
        json.append(end < files.size() ? quote("t3_" + id(files.get(end - 1).getName())) : "null").append(",\"children\":[");
        for (int i = start; i < end; i++) {
            File file = files.get(i);
            String id = id(file.getName());
            String url = base + "/" + folder.getName() + "/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
            // An mp4 is posted as reddit posts its hosted videos: domain v.redd.it, the file as the fallback.
            boolean video = file.getName().endsWith(".mp4");
            json.append(i > start ? "," : "").append("{\"kind\":\"t3\",\"data\":{\"id\":").append(quote(id))
                    .append(",\"name\":").append(quote("t3_" + id))
                    .append(",\"title\":").append(quote(file.getName().replaceAll("\\.[^.]*$", "")))
                    .append(",\"url\":").append(quote(url))
                    .append(",\"domain\":").append(quote(video ? "v.redd.it" : exchange.getRequestHeaders().getFirst("Host")))
                    .append(",\"thumbnail\":").append(quote(url.matches(".*\\.(gif|jpg|png)$") ? url : "default"))
                    .append(",\"author\":\"local\",\"created_utc\":").append(file.lastModified() / 1000)
                    .append(",\"num_comments\":0,\"score\":").append(file.length())
                    .append(video ? ",\"is_video\":true,\"media\":{\"reddit_video\":{\"fallback_url\":" + quote(url) + "}}" : "")
                    .append(",\"stickied\":false,\"over_18\":false,\"subreddit\":").append(quote(folder.getName()))
                    .append(",\"permalink\":").append(quote("/r/" + folder.getName() + "/comments/" + id)).append("}}");
        }
        sendText(exchange, "application/json", json.append("]}}").toString());
    }

    private void comments(HttpExchange exchange, File folder, String id) throws IOException {
        for (File file : files(folder, ""))
            if (id(file.getName()).equals(id)) {
                sendText(exchange, "text/html; charset=utf-8", "<html><head><title>" + file.getName() + "</title></head><body><h1>"
                        + file.getName() + "</h1><p>0 comments</p></body></html>");
                return;
            }
        send(exchange, 404, "text/plain", new byte[0]);
    }

    /** Page n (from 1) of the folder's GIFs, newest first; a page past the end is 404. */
    private void page(HttpExchange exchange, File folder, int n) throws IOException {
        List<File> gifs = files(folder, ".gif");
        gifs.sort(Comparator.comparingLong(File::lastModified).reversed().thenComparing(File::getName));
        int start = (n - 1) * GIFS_PER_PAGE;
        if (n < 1 || start >= gifs.size()) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder html = new StringBuilder("<html><head><title>" + folder.getName() + " - page " + n + "</title></head><body>");
        for (File gif : gifs.subList(start, Math.min(gifs.size(), start + GIFS_PER_PAGE)))
            html.append("<img src=\"http://").append(exchange.getRequestHeaders().getFirst("Host")).append('/').append(folder.getName()).append('/').append(gif.getName())
                    .append("\" alt=\"").append(gif.getName().replace("&", "&amp;").replace("\"", "&quot;")).append("\">");
        sendText(exchange, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    private File folder(String name) {
        File folder = new File(root, name);
        return !name.isEmpty() && !name.startsWith(".") && folder.isDirectory() ? folder : null;
    }

    private static List<File> files(File folder, String suffix) {
        List<File> files = new ArrayList<>();
        for (File file : folder.listFiles())
            if (file.isFile() && !file.getName().startsWith(".") && file.getName().toLowerCase().endsWith(suffix))
                files.add(file);
        Collections.sort(files);
        return files;
    }

    private static String id(String name) {
        return Integer.toString(name.hashCode() & 0x7fffffff, 36);
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (form != null)
            for (String pair : form.split("&"))
                if (!pair.isEmpty())
                    map.put(URLDecoder.decode(pair.replaceAll("=.*", ""), "UTF-8"), URLDecoder.decode(pair.contains("=") ? pair.replaceFirst("^[^=]*=", "") : "", "UTF-8"));
        return map;
    }

    private static String quote(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray())
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return sb.append('"').toString();
    }

    private static void sendText(HttpExchange exchange, String type, String text) throws IOException {
        send(exchange, 200, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
