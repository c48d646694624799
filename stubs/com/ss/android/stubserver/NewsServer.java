/*
 * Stand-in for the SDK's news, comment and account servers (the maker's feed/content API, its
 * comment and item-action API, its sign-in service, the ad/config/report endpoints and the app-log
 * and device-register service), which can't be had here. A small HTTP server on 127.0.0.1 that
 * answers every endpoint the SDK's jobs call, in the JSON shapes the SDK's parsers read, computed
 * from its data file (system property "ss.news.data", else stubs/news-data.json) and from what
 * clients send (see NewsStore). Requests are routed by path suffix, so host prefixes don't matter.
 * Start by hand: java ... com.ss.android.stubserver.NewsServer [port]; in tests: startForSdk(),
 * which points the SDK's one host setting (system property "ss.news.host", read by BaseUrls) at it.
 */
package com.ss.android.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

import static com.ss.android.stubserver.NewsStore.*;

public class NewsServer implements HttpHandler {
    private static NewsServer sdkServer;

    private final HttpServer server;
    private final ExecutorService executor;
    private final NewsStore store;
    private final String baseUrl;

    /** One request: method, path, query and form parameters, and a JSON body if one was sent. */
    static class Req {
        String method, path;
        Map<String, String> params = new HashMap<String, String>();
        JSONObject json;
        String body = "";

        String param(String k) {
            String v = params.get(k);
            return v == null ? "" : v;
        }

        long longParam(String k, long def) {
            try {
                return Long.parseLong(param(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** A computed answer: status, content type and body. */
    static class Resp {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;

        Resp(Object json) {
            this(200, json);
        }

        Resp(int status, Object json) {
            this.status = status;
            this.body = String.valueOf(json).getBytes(UTF8);
        }

        Resp(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    static final java.nio.charset.Charset UTF8 = java.nio.charset.Charset.forName("UTF-8");

    private NewsServer(int port, JSONObject data) throws IOException {
        store = new NewsStore(data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "NewsServer");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", this);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        store.base = baseUrl;
        server.start();
    }

    /** Starts on the given port (0: a free one), loading the data file. */
    public static NewsServer start(int port) throws IOException {
        String path = System.getProperty("ss.news.data", "stubs/news-data.json");
        String text = new String(Files.readAllBytes(new File(path).toPath()), UTF8);
        try {
            return new NewsServer(port, new JSONObject(text));
        } catch (org.json.JSONException e) {
            throw new IOException("bad data file " + path + ": " + e);
        }
    }

    /** Once per JVM: starts on a free port and sets "ss.news.host" to it. */
    public static synchronized NewsServer startForSdk() {
        if (sdkServer != null && sdkServer.baseUrl.equals(System.getProperty("ss.news.host"))) {
            return sdkServer;
        }
        if (sdkServer == null) {
            try {
                // A host already set (the build reserves a free port) is where the SDK looks.
                String host = System.getProperty("ss.news.host", "");
                int colon = host.lastIndexOf(':');
                try {
                    sdkServer = start(colon > 5 ? Integer.parseInt(host.substring(colon + 1).replace("/", "")) : 0);
                } catch (java.net.BindException e) { // held by the stand-in of a test sandbox in another graphics mode
                    sdkServer = start(0);
                }
            } catch (IOException e) {
                throw new IllegalStateException("news server stand-in did not start", e);
            }
        }
        System.setProperty("ss.news.host", sdkServer.baseUrl);
        return sdkServer;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (NewsServer.class) {
            if (sdkServer == this) {
                sdkServer = null;
            }
        }
    }

    // ------------------------------------------------------------------ accessors for tests

    /** Comments stored for a group, newest first. */
    public List<JSONObject> comments(long groupId) {
        synchronized (store) {
            List<JSONObject> out = new ArrayList<JSONObject>();
            if (store.comments.containsKey(groupId)) {
                for (Cmt c : store.sortedComments(groupId, false)) {
                    out.add(store.commentJson(c));
                }
            }
            return out;
        }
    }

    public List<JSONObject> reports() {
        synchronized (store) {
            return new ArrayList<JSONObject>(store.reports);
        }
    }

    public List<JSONObject> appLogs() {
        synchronized (store) {
            return new ArrayList<JSONObject>(store.appLogs);
        }
    }

    public List<JSONObject> devices() {
        synchronized (store) {
            return new ArrayList<JSONObject>(store.devices);
        }
    }

    /** Ad events received (/2/ad/track, /2/ad/click, /2/ad/event and track URLs there): parameters plus "kind". */
    public List<JSONObject> adEvents() {
        synchronized (store) {
            return new ArrayList<JSONObject>(store.adEvents);
        }
    }

    /** Item actions received through the batch endpoint, in order. */
    public List<JSONObject> actions() {
        synchronized (store) {
            return new ArrayList<JSONObject>(store.actions);
        }
    }

    /** Counts and the user's flags of a group, as the item-action answer gives them; null if unknown. */
    public JSONObject itemState(long groupId) {
        synchronized (store) {
            Art a = store.arts.get(groupId);
            return a == null ? null : store.counts(a);
        }
    }

    /** Publishes an article (the data file's form) as of now, as the news side would; returns its id. */
    public long publish(JSONObject article) {
        synchronized (store) {
            return store.add(article, System.currentTimeMillis() / 1000).id;
        }
    }

    /** Feed (stream) requests received, in order, with their parameters. */
    public List<JSONObject> feedRequests() {
        synchronized (store) {
            return new ArrayList<JSONObject>(store.feedRequests);
        }
    }

    /** Takes a published article away again. */
    public void withdraw(long groupId) {
        synchronized (store) {
            store.arts.remove(groupId);
            store.comments.remove(groupId);
        }
    }

    public Set<Long> subscribedMedia() {
        synchronized (store) {
            return new LinkedHashSet<Long>(store.subscribed);
        }
    }

    public static void main(String[] args) throws IOException {
        NewsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    // ------------------------------------------------------------------ HTTP plumbing

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req req = parse(ex);
            synchronized (store) {
                resp = route(req);
            }
        } catch (Exception e) {
            resp = new Resp(500, obj("message", "error", "data", obj("name", "server_error", "description", String.valueOf(e))));
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.status, resp.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(resp.body);
        out.close();
    }

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        form(r.params, ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (body.length > 2 && (((body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) || "gzip".equalsIgnoreCase(enc))) {
            body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        }
        r.body = new String(body, UTF8);
        String t = r.body.trim();
        if (t.startsWith("{")) {
            try {
                r.json = new JSONObject(t);
                for (Iterator<String> it = r.json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (!(r.json.opt(k) instanceof JSONObject) && !(r.json.opt(k) instanceof JSONArray)) {
                        r.params.put(k, r.json.optString(k));
                    }
                }
            } catch (org.json.JSONException e) {
                r.json = null;
            }
        } else if (t.length() > 0) {
            form(r.params, t);
        }
        return r;
    }

    static void form(Map<String, String> p, String q) throws IOException {
        if (q == null) {
            return;
        }
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (kv.length() > 0) {
                p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    // ------------------------------------------------------------------ routing

    private static final String[][] ROUTES = {
            {"/article/category/get/v2", "categories"}, {"/article/v27/stream", "stream"},
            {"/article/v27/refresh_tip", "tip"}, {"/article/information/v10", "info"}, {"/article/content", "content"},
            {"/video_api/related/v1", "related"}, {"/article/v27/search", "search"}, {"/article/hot_words", "hotwords"},
            {"/article/search_sug", "sug"}, {"/wap/search", "wapsearch"}, {"/article/category/group_page/v1", "grouppage"},
            {"/data/v4/get_comments", "comments"}, {"/data/v1/get_new_comments", "comments"}, {"/article/v1/tab_comments", "comments"},
            {"/article/v3/all_comments", "allcomments"}, {"/data/get_essay_comments", "essaycomments"},
            {"/data/post_message", "post"}, {"/data/comment_action", "commentaction"}, {"/data/delete_comment", "deletecomment"},
            {"/data/item_action", "itemaction"}, {"/article/item_action", "itemaction"},
            {"/user_data/batch_action", "batch"}, {"/data/batch_item_action", "batch"},
            {"/data/get_favorites", "favorites"}, {"/data/v27/favorites", "favorites"},
            {"/ad/action/dislike/v1", "addislike"}, {"/ad/action/undislike/v1", "addislike"},
            {"/entry/profile/v1", "entry"}, {"/entry/subscription_list/v1", "sublist"}, {"/pgc/like", "pgc"}, {"/pgc/unlike", "pgc"},
            {"/feedback/1/report", "report"}, {"/feedback/1/report_user", "report"}, {"/feedback/1/article_video", "report"},
            {"/article/app_config", "config"}, {"/ad/config", "adconfig"}, {"/download/white_list", "whitelist"},
            {"/ad/track", "adevent"}, {"/ad/click", "adevent"}, {"/ad/event", "adevent"},
            {"/register_device/v2", "register"}, {"/service/2/device_register", "register"}, {"/app_log", "applog"},
            {"/all/detail", "detail"}, {"/forum/info/v2", "forum"}, {"/panel/template", "panel"}, {"/panel/data", "panel"},
            {"/user/info", "userinfo"}, {"/auth/login/v2", "login"}, {"/auth/sso_callback/v2", "login"},
            {"/auth/logout", "logout"}, {"/user/logout", "logout"}, {"/user/update/v2", "userupdate"},
    };

    Resp route(Req r) throws Exception {
        String path = r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        if (path.startsWith("/img/")) {
            return new Resp("image/png", png(path, (int) r.longParam("w", 120), (int) r.longParam("h", 90)));
        }
        if (path.startsWith("/a/")) {
            return articlePage(r.longParam("id", parseLong(path.substring(3))));
        }
        if (path.startsWith("/ad/land/")) { // an ad's landing page
            return html(page("ad " + parseLong(path.substring(9)), r).append("</body></html>"));
        }
        if (path.startsWith("/download/app/")) { // an ad's app download
            return new Resp("application/vnd.android.package-archive", new byte[]{'P', 'K', 3, 4});
        }
        if (path.contains("/video/file/")) {
            return new Resp("video/mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        if (path.contains("/video/urls")) {
            return videoUrls(r, path);
        }
        String name = null;
        for (String[] route : ROUTES) {
            if (path.endsWith(route[0])) {
                name = route[1];
                break;
            }
        }
        if (name == null) {
            return new Resp(404, obj("message", "error"));
        }
        return handle(name, r, path);
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s.replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Resp handle(String name, Req r, String path) throws Exception {
        Art art = store.arts.get(r.longParam("group_id", 0));
        long now = System.currentTimeMillis() / 1000;
        switch (name) {
            case "categories": {
                // tip_new marks the channels the client did not send as known (new to it). A client
                // already on this list version sends its own selection, and default_add follows it.
                final String known = r.param("categories");
                boolean own = known.length() > 2 && store.data.optString("version").equals(r.param("version"));
                JSONArray list = new JSONArray();
                final JSONArray chs = store.data.optJSONArray("channels");
                List<Integer> order = new ArrayList<Integer>();
                for (int i = 0; i < chs.length(); i++) {
                    order.add(i);
                }
                if (own) { // the client's own channels first, in the order it sent them
                    Collections.sort(order, new Comparator<Integer>() {
                        public int compare(Integer a, Integer b) {
                            return Integer.compare(rank(a), rank(b));
                        }

                        int rank(int i) {
                            int at = known.indexOf("\"" + chs.optJSONObject(i).optString("category") + "\"");
                            return at < 0 ? known.length() : at;
                        }
                    });
                }
                for (int i : order) {
                    JSONObject c = chs.optJSONObject(i);
                    list.put(obj("category", c.optString("category"), "name", c.optString("name"), "type", c.optInt("type", 4),
                            "id", i + 1, "default_add", own ? (known.contains("\"" + c.optString("category") + "\"") ? 1 : 0)
                                    : c.optInt("default_add"), "flags", 0,
                            "tip_new", known.length() > 2 && !known.contains("\"" + c.optString("category") + "\"") ? 1 : 0,
                            "description", store.channel(c.optString("category")).size() + "篇", "icon_url", "",
                            "web_url", c.optString("web_url").replace("{base}", baseUrl)));
                }
                return new Resp(ok(obj("version", store.data.optString("version"), "data", list)));
            }
            case "stream":
                return stream(r);
            case "tip": {
                String cat = r.params.containsKey("category") ? r.param("category") : "__all__";
                int n = 0;
                for (Art a : store.channel(cat)) {
                    n += a.behot > r.longParam("min_behot_time", 0) ? 1 : 0;
                }
                return new Resp(ok(obj("count", n, "tip", n > 0 ? "有" + n + "条新内容" : "", "category", cat)));
            }
            case "info": {
                if (art == null) {
                    return new Resp(404, error("not_found"));
                }
                JSONObject d = store.counts(art);
                put(d, "item_id", art.id);
                put(d, "user_digg", art.userDigg);
                put(d, "user_bury", art.userBury);
                put(d, "user_repin", art.userRepin);
                put(d, "share_url", baseUrl + "/a/" + art.id + "/");
                put(d, "display_url", baseUrl + "/a/" + art.id + "/");
                put(d, "display_title", art.src.optString("title"));
                put(d, "info_flag", 1); // every article shows the like bar
                if (art.src.has("ad")) { // the article's detail ads; "{base}" in them is this server
                    put(d, "ad", new JSONObject(art.src.optJSONObject("ad").toString().replace("{base}", baseUrl)));
                }
                JSONArray tags = new JSONArray();
                for (String k : art.keywords) {
                    tags.put(obj("name", k, "keyword", k));
                }
                put(d, "tags", tags);
                JSONArray rel = new JSONArray();
                for (Art b : store.related(art, false)) {
                    rel.put(store.cell(b));
                }
                put(d, "related_article", rel);
                return new Resp(ok(d));
            }
            case "content": {
                if (art == null) {
                    return new Resp(404, error("not_found"));
                }
                JSONArray imgs = new JSONArray();
                JSONArray thumbs = new JSONArray();
                for (int i = 0; i < art.src.optInt("images"); i++) {
                    imgs.put(store.image("a" + art.id + "_" + i, 640, 427));
                    thumbs.put(store.image("a" + art.id + "_" + i, 228, 152));
                }
                String html = contentHtml(art);
                return new Resp(ok(obj("group_id", art.id, "content", html, "cache_token", md5(html), "expire_seconds", 600,
                        "delete", false, "image_detail", imgs, "thumb_image", thumbs, "article", store.cell(art))));
            }
            case "related": {
                if (art == null) {
                    return new Resp(404, error("not_found"));
                }
                JSONArray list = new JSONArray();
                for (Art b : store.related(art, true)) {
                    JSONObject v = b.src.optJSONObject("video");
                    list.put(obj("title", b.src.optString("title"), "group_id", b.id, "item_id", b.id, "source", b.src.optString("source"),
                            "middle_image", store.image("a" + b.id + "_0", 228, 152), "video_id", v.optString("id"),
                            "video_duration", v.optInt("duration"), "open_url", "sslocal://detail?groupid=" + b.id + "&item_id=" + b.id));
                }
                return new Resp(ok(obj("displaytype", 0, "related_videos", list)));
            }
            case "search": {
                String kw = r.param("keyword");
                List<Art> found = store.search(kw);
                Integer c = store.searchCounts.get(kw.trim());
                if (kw.trim().length() > 0) {
                    store.searchCounts.put(kw.trim(), c == null ? 1 : c + 1);
                }
                int offset = (int) Math.max(0, r.longParam("offset", 0));
                int count = (int) Math.max(1, Math.min(50, r.longParam("count", 20)));
                JSONArray list = new JSONArray();
                String[] terms = terms(kw);
                for (Art a : found.subList(Math.min(offset, found.size()), Math.min(offset + count, found.size()))) {
                    JSONObject cell = store.cell(a);
                    put(cell, "highlight", obj("title", marks(a.src.optString("title"), terms), "abstract",
                            marks(a.src.optString("abstract"), terms)));
                    list.put(cell);
                }
                return new Resp(obj("message", "success", "data", list, "has_more", offset + count < found.size(),
                        "total_number", found.size(), "offset", offset + list.length()));
            }
            case "hotwords":
                return new Resp(ok(new JSONArray(store.hotWords())));
            case "sug": {
                JSONArray list = new JSONArray();
                for (String s : store.suggestions(r.param("keyword"))) {
                    list.put(obj("keyword", s));
                }
                return new Resp(ok(list));
            }
            case "wapsearch":
                return wapSearch(r);
            case "grouppage": {
                StringBuilder sb = page("频道", r);
                JSONArray chs = store.data.optJSONArray("channels");
                sb.append("<ul>");
                for (int i = 0; i < chs.length(); i++) {
                    JSONObject c = chs.optJSONObject(i);
                    sb.append("<li><a href=\"sslocal://feed?category=").append(c.optString("category")).append("&name=")
                            .append(esc(c.optString("name"))).append("&type=").append(c.optInt("type")).append("\">")
                            .append(esc(c.optString("name"))).append("</a> ").append(store.channel(c.optString("category")).size())
                            .append("</li>");
                }
                return html(sb.append("</ul></body></html>"));
            }
            case "comments":
            case "essaycomments":
            case "allcomments":
                return comments(name, r, art);
            case "post": {
                if (store.sessionUser == null) {
                    return new Resp(obj("message", "error", "data", obj("name", "session_expired")));
                }
                if (art == null || r.param("text").trim().length() == 0) {
                    return new Resp(error(art == null ? "not_found" : "empty_text"));
                }
                Cmt c = new Cmt();
                c.id = store.nextCommentId++;
                c.groupId = art.id;
                c.userId = store.sessionUser;
                c.text = r.param("text").trim();
                c.time = now;
                c.replyTo = r.longParam("reply_to_comment_id", 0);
                Cmt target = store.findComment(c.replyTo);
                if (target != null) {
                    target.replies++;
                }
                if (!"0".equals(r.param("is_comment"))) {
                    store.comments.get(art.id).add(c);
                }
                return new Resp(ok(store.commentJson(c)));
            }
            case "commentaction":
            case "deletecomment": {
                Cmt c = store.findComment(r.longParam("comment_id", r.longParam("id", 0)));
                String action = "deletecomment".equals(name) ? "delete" : r.param("action");
                if (c == null) {
                    return new Resp(error("not_found"));
                }
                String exist = "";
                if ("digg".equals(action)) {
                    if (c.userDigg) exist = "digg"; else { c.userDigg = true; c.digg++; }
                } else if ("bury".equals(action)) {
                    if (c.userBury) exist = "bury"; else { c.userBury = true; c.bury++; }
                } else if ("undigg".equals(action) || "cancel_digg".equals(action)) {
                    if (c.userDigg) { c.userDigg = false; c.digg--; }
                } else if ("unbury".equals(action) || "cancel_bury".equals(action)) {
                    if (c.userBury) { c.userBury = false; c.bury--; }
                } else if ("delete".equals(action)) {
                    if (store.sessionUser == null || c.userId != store.sessionUser) {
                        return new Resp(error("permission_denied"));
                    }
                    store.comments.get(c.groupId).remove(c);
                } else {
                    return new Resp(error("unknown_action"));
                }
                return new Resp(obj("message", "success", "action_exist", exist, "digg_count", c.digg, "bury_count", c.bury,
                        "user_digg", c.userDigg ? 1 : 0, "user_bury", c.userBury ? 1 : 0, "data", store.commentJson(c)));
            }
            case "itemaction":
                if (art == null) {
                    return new Resp(error("not_found"));
                }
                if (!store.apply(art, r.param("action"))) {
                    return new Resp(error("unknown_action"));
                }
                return new Resp(ok(store.counts(art)));
            case "batch": {
                JSONArray acts = r.json != null ? r.json.optJSONArray("actions") : null;
                if (acts == null) {
                    return new Resp(error("bad_request"));
                }
                int applied = 0;
                for (int i = 0; i < acts.length(); i++) {
                    JSONObject a = acts.optJSONObject(i);
                    Art target = a == null ? null : store.arts.get(a.optLong("id", a.optLong("group_id")));
                    if (target != null && store.apply(target, a.optString("action"))) {
                        applied++;
                    }
                    if (a != null) {
                        store.actions.add(a);
                    }
                }
                return new Resp(obj("message", "success", "data", obj("applied", applied)));
            }
            case "favorites": {
                List<Art> favs = new ArrayList<Art>();
                for (Art a : store.arts.values()) {
                    if (a.userRepin) favs.add(a);
                }
                Collections.sort(favs, new Comparator<Art>() {
                    public int compare(Art x, Art y) {
                        return Long.compare(y.repinTime, x.repinTime);
                    }
                });
                JSONArray list = new JSONArray();
                for (Art a : favs) list.put(store.cell(a));
                return new Resp(obj("message", "success", "data", list, "has_more", false));
            }
            case "addislike": {
                long ad = r.longParam("ad_id", 0);
                if (ad <= 0) return new Resp(error("bad_request"));
                if (path.contains("undislike")) store.dislikedAds.remove(ad); else store.dislikedAds.add(ad);
                return new Resp(ok(obj("ad_id", ad, "disliked", store.dislikedAds.contains(ad))));
            }
            case "entry": {
                long id = r.longParam("entry_id", r.longParam("media_id", 0));
                return store.media.containsKey(id) ? new Resp(ok(store.entryJson(id))) : new Resp(404, error("not_found"));
            }
            case "sublist": {
                JSONArray list = new JSONArray();
                for (long id : store.subscribed) list.put(store.entryJson(id));
                String version = md5(list.toString()).substring(0, 8);
                return new Resp(ok(obj("version", version, "tip_new", false, "refresh", !version.equals(r.param("version")), "data", list)));
            }
            case "pgc": {
                long id = r.longParam("media_id", 0);
                if (!store.media.containsKey(id)) return new Resp(error("not_found"));
                boolean join = !path.endsWith("unlike");
                if (join != store.subscribed.contains(id)) {
                    store.mediaCount.put(id, store.mediaCount.get(id) + (join ? 1 : -1));
                    if (join) store.subscribed.add(id); else store.subscribed.remove(id);
                }
                return new Resp(ok(obj("media_id", id, "is_subscribed", join, "subscribe_count", store.mediaCount.get(id))));
            }
            case "report": {
                JSONObject rep = r.json != null ? new JSONObject(r.json.toString()) : new JSONObject(r.params);
                put(rep, "report_kind", path.substring(path.lastIndexOf('/') + 1));
                put(rep, "received_time", now);
                store.reports.add(rep);
                return new Resp(ok(obj("report_id", store.reports.size())));
            }
            case "config": {
                JSONObject d = new JSONObject(store.data.optJSONObject("settings").toString());
                JSONArray wl = store.data.optJSONArray("download_white_list");
                put(d, "download_white_list", wl);
                put(d, "download_white_list_file_url", baseUrl + "/download/white_list/");
                put(d, "download_white_list_file_md5", md5(wl.toString()));
                return new Resp(ok(d));
            }
            case "whitelist":
                return new Resp(store.data.optJSONArray("download_white_list"));
            case "adconfig":
                return new Resp(ok(store.data.optJSONObject("ad_config")));
            case "adevent": {
                JSONObject ev = new JSONObject(r.params);
                put(ev, "kind", path.substring(path.lastIndexOf('/') + 1));
                store.adEvents.add(ev);
                return new Resp(obj("message", "success"));
            }
            case "register": {
                JSONObject header = r.json != null && r.json.optJSONObject("header") != null ? r.json.optJSONObject("header") : new JSONObject(r.params);
                String key = header.optString("clientudid") + header.optString("openudid") + header.optString("package");
                long deviceId = 10000000000L + (key.hashCode() & 0x7fffffffL);
                boolean fresh = true;
                for (JSONObject d : store.devices) fresh &= d.optLong("device_id") != deviceId;
                store.devices.add(obj("device_id", deviceId, "header", header, "time", now));
                return new Resp(obj("message", "success", "device_id", deviceId, "install_id", deviceId * 10 + store.devices.size(),
                        "server_time", now, "new_user", fresh ? 1 : 0));
            }
            case "applog": {
                store.appLogs.add(r.json != null ? r.json : new JSONObject(r.params));
                return new Resp(obj("message", "success", "magic_tag", "ss_app_log", "server_time", now));
            }
            case "detail":
                return art == null ? new Resp(404, error("not_found")) : new Resp(ok(store.cell(art)));
            case "forum": {
                JSONArray fs = store.data.optJSONArray("forums");
                for (int i = 0; fs != null && i < fs.length(); i++) {
                    JSONObject f = fs.optJSONObject(i);
                    if (f.optLong("id") == r.longParam("forum_id", 0)) {
                        int talks = store.search(f.optString("keyword")).size();
                        return new Resp(ok(obj("id", f.optLong("id"), "name", f.optString("name"), "desc", f.optString("desc"),
                                "avatar_url", store.image("forum_" + f.optLong("id"), 100, 100).optString("url"),
                                "url", baseUrl + "/forum/" + f.optLong("id") + "/", "follower_count", f.optInt("follower_count"),
                                "talk_count", talks, "participant_count", talks, "count_desc", talks + "个讨论", "is_followed", false,
                                "timestamp", now)));
                    }
                }
                return new Resp(404, error("not_found"));
            }
            case "panel":
                return panel(r, path.endsWith("template"));
            case "userinfo":
                return store.sessionUser == null ? new Resp(obj("message", "error", "data", obj("name", "session_expired")))
                        : new Resp(ok(session()));
            case "login": {
                long uid = r.longParam("user_id", store.data.optLong("session_user"));
                if (!store.users.containsKey(uid)) return new Resp(error("user_not_found"));
                store.sessionUser = uid;
                return new Resp(ok(session()));
            }
            case "logout":
                store.sessionUser = null;
                return new Resp(obj("message", "success", "data", new JSONObject()));
            case "userupdate": {
                if (store.sessionUser == null) return new Resp(obj("message", "error", "data", obj("name", "session_expired")));
                JSONObject u = store.users.get(store.sessionUser);
                for (String k : new String[]{"name", "screen_name", "description", "gender"}) {
                    if (r.params.containsKey(k)) put(u, k, "gender".equals(k) ? (Object) (int) r.longParam(k, 0) : r.param(k));
                }
                return new Resp(ok(session()));
            }
            default:
                return new Resp(404, obj("message", "error"));
        }
    }

    private JSONObject session() {
        JSONObject u = store.userJson(store.sessionUser);
        put(u, "session_key", md5("session" + store.sessionUser).substring(0, 16));
        return u;
    }

    /** Feed page: newest first; min_behot_time gives newer items, max_behot_time older ones. */
    private Resp stream(Req r) throws org.json.JSONException {
        store.feedRequests.add(new JSONObject(r.params));
        String cat = r.params.containsKey("category") && r.param("category").length() > 0 ? r.param("category") : "__all__";
        List<Art> list = store.channel(cat);
        long min = r.longParam("min_behot_time", 0), max = r.longParam("max_behot_time", 0);
        int count = (int) Math.max(1, Math.min(50, r.longParam("count", 20)));
        List<Art> window = new ArrayList<Art>();
        for (Art a : list) {
            if ((min <= 0 || a.behot > min) && (max <= 0 || a.behot < max)) {
                window.add(a);
            }
        }
        List<Art> page = window.subList(0, Math.min(count, window.size()));
        // A refresh (min_behot_time) has more when newer items than the page are left: a gap.
        boolean hasMore = min > 0 && window.size() > page.size();
        if (min <= 0 && !page.isEmpty()) {
            long last = page.get(page.size() - 1).behot;
            for (Art a : list) hasMore |= a.behot < last;
        }
        JSONArray data = new JSONArray();
        if (max <= 0) {
            JSONArray panels = store.data.optJSONArray("panels");
            for (int i = 0; panels != null && i < panels.length(); i++) {
                JSONObject p = panels.optJSONObject(i);
                long behot = store.loadTime - p.optLong("age") * 60;
                if (p.optString("category").equals(cat) && behot > min) {
                    long id = p.optLong("id");
                    data.put(obj("cell_type", 25, "id", id, "behot_time", behot, "base_url", baseUrl + "/panel/",
                            "template_url", baseUrl + "/panel/template/?id=" + id, "template_md5", md5(panelTemplate(p)),
                            "data_url", baseUrl + "/panel/data/?id=" + id, "data_callback", "onPanelData",
                            "cell_height", p.optInt("cell_height"), "refresh_interval", 600, "title", p.optString("title")));
                }
            }
            // Social-login prompt cards (cell_type 11) of the channel, on the first page only.
            JSONArray logins = store.data.optJSONArray("login_cards");
            for (int i = 0; logins != null && i < logins.length(); i++) {
                JSONObject c = logins.optJSONObject(i);
                long behot = store.loadTime - c.optLong("age") * 60;
                if (c.optString("category").equals(cat) && behot > min) {
                    data.put(obj("cell_type", 11, "id", c.optLong("id"), "behot_time", behot, "publish_time", behot,
                            "title", c.optString("title"), "source", c.optString("source")));
                }
            }
            // Card (17), download card (1) and ad cells (10, 16, or an article carrying ad_id) of the channel, first page only:
            // "{base}" in them is this server; a card's "articles" become its sub-article cells.
            JSONArray extra = store.data.optJSONArray("feed_cells");
            for (int i = 0; extra != null && i < extra.length(); i++) {
                JSONObject c = extra.optJSONObject(i);
                long behot = store.loadTime - c.optLong("age") * 60;
                if (c.optString("category").equals(cat) && behot > min) {
                    JSONObject cell = new JSONObject(c.optJSONObject("cell").toString().replace("{base}", baseUrl));
                    JSONArray ids = c.optJSONArray("articles"), given = cell.optJSONArray("data"), subs = new JSONArray();
                    for (int j = 0; ids != null && j < ids.length(); j++) subs.put(store.cell(store.arts.get(ids.optLong(j))));
                    for (int j = 0; ids != null && given != null && j < given.length(); j++) subs.put(given.opt(j));
                    if (ids != null) put(cell, "data", subs);
                    data.put(put(put(cell, "behot_time", behot), "publish_time", behot));
                }
            }
        }
        for (Art a : page) data.put(store.cell(a));
        return new Resp(obj("message", "success", "data", data, "has_more", hasMore, "login_status", store.sessionUser != null ? 1 : 0,
                "feed_flag", 0, "total_number", list.size()));
    }

    private Resp comments(String name, Req r, Art art) {
        if (art == null) {
            return new Resp(404, error("not_found"));
        }
        String sort = r.param("sort");
        boolean hot = "hot".equals(sort) || "1".equals(sort);
        List<Cmt> all = store.sortedComments(art.id, hot);
        Cmt pinned = store.findComment(r.longParam("top_comment_id", 0));
        if (pinned != null && all.remove(pinned)) {
            all.add(0, pinned);
        }
        int offset = (int) Math.max(0, r.longParam("offset", 0));
        int count = (int) Math.max(1, Math.min(50, r.longParam("count", 20)));
        if ("allcomments".equals(name)) {
            return new Resp(ok(obj("hot_comments", section(store.sortedComments(art.id, true), 0, 10),
                    "recent_comments", section(store.sortedComments(art.id, false), 0, 20), "total_number", all.size(),
                    "ban_comment", false, "detail_no_comment", false)));
        }
        JSONArray page = new JSONArray();
        for (Cmt c : all.subList(Math.min(offset, all.size()), Math.min(offset + count, all.size()))) {
            page.put(store.commentJson(c));
        }
        boolean more = offset + count < all.size();
        if ("essaycomments".equals(name)) {
            JSONArray top = new JSONArray();
            for (Cmt c : store.sortedComments(art.id, true)) {
                if (c.digg > 0 && top.length() < 3) top.put(store.commentJson(c));
            }
            return new Resp(obj("message", "success", "data", obj("top_comments", top, "recent_comments", page),
                    "has_more", more, "total_number", all.size(), "ban_comment", false));
        }
        return new Resp(obj("message", "success", "data", page, "has_more", more, "total_number", all.size(),
                "ban_comment", false, "go_topic_detail", false));
    }

    private JSONObject section(List<Cmt> list, int offset, int count) {
        JSONArray arr = new JSONArray();
        for (Cmt c : list.subList(Math.min(offset, list.size()), Math.min(offset + count, list.size()))) {
            arr.put(store.commentJson(c));
        }
        return obj("comments", arr, "has_more", offset + count < list.size(), "offset", offset + arr.length());
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(UTF8));
    }

    private Resp videoUrls(Req r, String path) {
        String vid = r.param("video_id");
        if (vid.length() == 0) {
            vid = path.substring(path.lastIndexOf('/') + 1);
        }
        for (Art a : store.arts.values()) {
            JSONObject v = a.src.optJSONObject("video");
            if (v != null && v.optString("id").equals(vid)) {
                JSONObject list = new JSONObject();
                String[][] defs = {{"360p", "640", "360", "400"}, {"480p", "854", "480", "700"}};
                for (int i = 0; i < defs.length; i++) {
                    String url = baseUrl + "/video/file/" + vid + "_" + defs[i][0] + ".mp4";
                    // The client Base64-decodes play addresses (MediaUtils.decodeBase64), so they go out encoded.
                    put(list, "video_" + (i + 1), obj("main_url", b64(url), "backup_url_1", b64(url + "?backup=1"), "definition", defs[i][0],
                            "vtype", "mp4", "vwidth", defs[i][1], "vheight", defs[i][2], "gbr", Integer.parseInt(defs[i][3])));
                }
                return new Resp(ok(obj("status", 10, "user_id", String.valueOf(a.src.optLong("media")), "video_id", vid,
                        "video_name", a.src.optString("title"), "video_duration", v.optInt("duration"), "video_list", list)));
            }
        }
        return new Resp(404, error("not_found"));
    }

    private Resp panel(Req r, boolean template) throws Exception {
        JSONArray panels = store.data.optJSONArray("panels");
        for (int i = 0; panels != null && i < panels.length(); i++) {
            JSONObject p = panels.optJSONObject(i);
            if (p.optLong("id") != r.longParam("id", 0)) continue;
            if (template) {
                String html = panelTemplate(p);
                return new Resp(ok(obj("template_html", html, "template_md5", md5(html))));
            }
            List<Art> top = new ArrayList<Art>(store.channel(p.optString("category")));
            Collections.sort(top, new Comparator<Art>() {
                public int compare(Art x, Art y) {
                    return y.digg - x.digg;
                }
            });
            JSONArray items = new JSONArray();
            for (Art a : top.subList(0, Math.min(p.optInt("size", 5), top.size()))) {
                items.put(obj("group_id", a.id, "title", a.src.optString("title"), "digg_count", a.digg,
                        "open_url", "sslocal://detail?groupid=" + a.id + "&item_id=" + a.id));
            }
            return new Resp(ok(obj("title", p.optString("title"), "items", items)));
        }
        return new Resp(404, error("not_found"));
    }

    static String panelTemplate(JSONObject p) {
        return "<html><body><h3>" + esc(p.optString("title")) + "</h3><ol id=\"list\"></ol><script>function onPanelData(d){"
                + "var h='';(d.data.items||[]).forEach(function(it){h+='<li><a href=\"'+it.open_url+'\">'+it.title+'</a> '+it.digg_count+'</li>';});"
                + "document.getElementById('list').innerHTML=h;}</script></body></html>";
    }

    private String contentHtml(Art a) {
        StringBuilder sb = new StringBuilder("<div class=\"article\"><h1>").append(esc(a.src.optString("title", ""))).append("</h1>");
        sb.append("<p class=\"info\">").append(esc(a.src.optString("source"))).append(" ")
                .append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(a.behot * 1000))).append("</p>");
        if (a.essay) {
            sb.append("<p>").append(esc(a.src.optString("content"))).append("</p>");
        }
        JSONArray body = a.src.optJSONArray("body");
        for (int i = 0; body != null && i < body.length(); i++) {
            if (i < a.src.optInt("images")) {
                sb.append("<p><img src=\"").append(store.image("a" + a.id + "_" + i, 640, 427).optString("url")).append("\"/></p>");
            }
            sb.append("<p>").append(esc(body.optString(i))).append("</p>");
        }
        return sb.append("</div>").toString();
    }

    private Resp articlePage(long id) {
        Art a = store.arts.get(id);
        if (a == null) {
            return new Resp(404, error("not_found"));
        }
        return html(page(a.src.optString("title", a.src.optString("content")), null).append(contentHtml(a)).append("</body></html>"));
    }

    private Resp wapSearch(Req r) {
        String kw = r.param("keyword");
        StringBuilder sb = page(kw, r);
        List<Art> found = store.search(kw);
        sb.append("<p class=\"from\">").append(esc(r.param("from"))).append(": ").append(found.size()).append("</p><ul>");
        for (Art a : found) {
            sb.append("<li><a href=\"sslocal://detail?groupid=").append(a.id).append("&item_id=").append(a.id).append("\">")
                    .append(esc(a.essay ? a.src.optString("content") : a.src.optString("title"))).append("</a><p>")
                    .append(esc(a.src.optString("abstract"))).append("</p></li>");
        }
        return html(sb.append("</ul></body></html>"));
    }

    private static StringBuilder page(String title, Req r) {
        boolean night = r != null && "0".equals(r.param("tt_daymode"));
        return new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(esc(title))
                .append("</title></head><body style=\"background:").append(night ? "#252525;color:#707070" : "#fff;color:#222")
                .append("\"><h1>").append(esc(title)).append("</h1>");
    }

    private static Resp html(StringBuilder sb) {
        return new Resp("text/html; charset=utf-8", sb.toString().getBytes(UTF8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain PNG of the given size, its colour taken from the image key, with a darker band. */
    static byte[] png(String key, int w, int h) throws IOException {
        w = Math.max(1, Math.min(w, 1280));
        h = Math.max(1, Math.min(h, 1280));
        int c = key.hashCode();
        int r = 96 + (c & 0x7f), g = 96 + ((c >> 8) & 0x7f), b = 96 + ((c >> 16) & 0x7f);
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            int shade = y > h * 2 / 3 ? 40 : 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (r - shade);
                raw[i++] = (byte) (g - shade);
                raw[i++] = (byte) (b - shade);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int n = data.length;
        out.write(n >>> 24);
        out.write(n >>> 16);
        out.write(n >>> 8);
        out.write(n);
        byte[] t = type.getBytes(UTF8);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long v = crc.getValue();
        out.write((int) (v >>> 24));
        out.write((int) (v >>> 16));
        out.write((int) (v >>> 8));
        out.write((int) v);
    }
}
