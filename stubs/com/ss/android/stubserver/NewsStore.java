/*
 * Stand-in for the data side of the SDK's news, comment and account servers (the maker's hosts,
 * which can't be had here). Holds the articles, channels, media accounts and users of a small data
 * file (stubs/news-data.json) plus everything clients send: comments, digg/bury/favourite/dislike
 * state and counts, subscriptions, searches, reports, device registers and app-log uploads. Every
 * answer NewsServer gives is computed here from that data and state.
 */
package com.ss.android.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.*;

class NewsStore {
    /** One article or essay of the data file with its live state. */
    static class Art {
        long id;
        JSONObject src;
        List<String> cats = new ArrayList<String>();
        List<String> keywords = new ArrayList<String>();
        boolean essay;
        long behot;
        int digg, bury, repin, like, share, play;
        boolean userDigg, userBury, userRepin, userLike, disliked;
        long repinTime;
        String text() {
            return (src.optString("title") + " " + src.optString("abstract") + " " + src.optString("keywords") + " "
                    + src.optString("source") + " " + src.optString("content") + " " + join(src.optJSONArray("body"))).toLowerCase();
        }
    }

    static class Cmt {
        long id, groupId, userId, replyTo;
        String text;
        long time;
        int digg, bury, replies;
        boolean userDigg, userBury;
    }

    final JSONObject data;
    final long loadTime = System.currentTimeMillis() / 1000;
    final Map<Long, Art> arts = new LinkedHashMap<Long, Art>();
    final Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
    final Map<Long, JSONObject> media = new LinkedHashMap<Long, JSONObject>();
    final Map<Long, Integer> mediaCount = new HashMap<Long, Integer>();
    final Set<Long> subscribed = new LinkedHashSet<Long>();
    final Map<Long, List<Cmt>> comments = new HashMap<Long, List<Cmt>>();
    final Map<String, Integer> searchCounts = new HashMap<String, Integer>();
    final Set<Long> dislikedAds = new LinkedHashSet<Long>();
    final List<JSONObject> reports = new ArrayList<JSONObject>();
    final List<JSONObject> appLogs = new ArrayList<JSONObject>();
    final List<JSONObject> devices = new ArrayList<JSONObject>();
    final List<JSONObject> adEvents = new ArrayList<JSONObject>();
    final List<JSONObject> actions = new ArrayList<JSONObject>();
    final List<JSONObject> feedRequests = new ArrayList<JSONObject>();
    Long sessionUser;
    long nextCommentId = 900001;
    String base = "";

    NewsStore(JSONObject data) {
        this.data = data;
        JSONArray us = data.optJSONArray("users");
        for (int i = 0; us != null && i < us.length(); i++) {
            users.put(us.optJSONObject(i).optLong("user_id"), us.optJSONObject(i));
        }
        if (data.has("session_user")) {
            sessionUser = data.optLong("session_user");
        }
        JSONArray ms = data.optJSONArray("media");
        for (int i = 0; ms != null && i < ms.length(); i++) {
            JSONObject m = ms.optJSONObject(i);
            media.put(m.optLong("media_id"), m);
            mediaCount.put(m.optLong("media_id"), m.optInt("subscribe_count"));
        }
        JSONArray sub = data.optJSONArray("subscribed_media");
        for (int i = 0; sub != null && i < sub.length(); i++) {
            subscribed.add(sub.optLong(i));
        }
        JSONArray as = data.optJSONArray("articles");
        for (int i = 0; as != null && i < as.length(); i++) {
            add(as.optJSONObject(i), loadTime - as.optJSONObject(i).optLong("age") * 60);
        }
    }

    /** Adds an article of the data file's form with the given behot time (seconds). */
    Art add(JSONObject s, long behot) {
        Art a = new Art();
        a.id = s.optLong("id");
        a.src = s;
        a.essay = s.optBoolean("essay");
        a.behot = behot;
        a.digg = s.optInt("digg");
        a.bury = s.optInt("bury");
        a.like = s.optInt("like");
        JSONArray cs = s.optJSONArray("cat");
        for (int j = 0; cs != null && j < cs.length(); j++) {
            a.cats.add(cs.optString(j));
        }
        for (String k : s.optString("keywords").split(",")) {
            if (k.trim().length() > 0) {
                a.keywords.add(k.trim());
            }
        }
        arts.put(a.id, a);
        List<Cmt> list = new ArrayList<Cmt>();
        JSONArray cl = s.optJSONArray("comments");
        for (int j = 0; cl != null && j < cl.length(); j++) {
            JSONArray c = cl.optJSONArray(j);
            Cmt cm = new Cmt();
            cm.id = nextCommentId++;
            cm.groupId = a.id;
            cm.userId = ((JSONObject) users.values().toArray()[c.optInt(0)]).optLong("user_id");
            cm.text = c.optString(1);
            cm.digg = c.optInt(2);
            cm.time = loadTime - c.optLong(3) * 60;
            list.add(cm);
        }
        comments.put(a.id, list);
        return a;
    }

    // ------------------------------------------------------------------ JSON helpers

    static JSONObject obj(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            put(j, (String) kv[i], kv[i + 1]);
        }
        return j;
    }

    static JSONObject put(JSONObject j, String k, Object v) {
        try {
            j.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    static String join(JSONArray a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; a != null && i < a.length(); i++) {
            sb.append(a.optString(i)).append(' ');
        }
        return sb.toString();
    }

    static JSONObject ok(Object data) {
        return obj("message", "success", "data", data);
    }

    static JSONObject error(String name) {
        return obj("message", "error", "data", obj("name", name, "description", name));
    }

    // ------------------------------------------------------------------ builders

    JSONObject image(String key, int w, int h) {
        String url = base + "/img/" + key + ".png?w=" + w + "&h=" + h;
        return obj("uri", key, "url", url, "url_list", new JSONArray().put(obj("url", url)), "width", w, "height", h);
    }

    JSONObject userJson(long uid) {
        JSONObject u = users.get(uid);
        if (u == null) {
            return obj("user_id", uid, "screen_name", "用户" + uid);
        }
        return obj("user_id", uid, "name", u.optString("name"), "screen_name", u.optString("screen_name"),
                "gender", u.optInt("gender"), "description", u.optString("description"),
                "avatar_url", image("avatar_" + uid, 100, 100).optString("url"),
                "user_verified", u.optBoolean("verified"), "connects", new JSONArray());
    }

    JSONObject mediaJson(long mid) {
        JSONObject m = media.get(mid);
        if (m == null) {
            return null;
        }
        return obj("media_id", mid, "id", mid, "name", m.optString("name"), "description", m.optString("description"),
                "avatar_url", image("media_" + mid, 100, 100).optString("url"), "user_verified", m.optBoolean("verified"),
                "subcribed", subscribed.contains(mid) ? 1 : 0, "open_url", "sslocal://media_account?media_id=" + mid);
    }

    /** A media account as an entry (entry profile, subscription list). */
    JSONObject entryJson(long mid) {
        JSONObject m = media.get(mid);
        Art latest = null;
        int count = 0;
        for (Art a : arts.values()) {
            if (a.src.optLong("media") == mid) {
                count++;
                if (latest == null || a.behot > latest.behot) {
                    latest = a;
                }
            }
        }
        return obj("id", mid, "type", 1, "name", m.optString("name"), "description", m.optString("description"),
                "icon", image("media_" + mid, 100, 100).optString("url"), "subscribe_count", mediaCount.get(mid),
                "is_subscribed", subscribed.contains(mid), "url", base + "/media/" + mid + "/",
                "share_url", base + "/media/" + mid + "/", "badge", count,
                "item_description", latest != null ? latest.src.optString("title") : "",
                "last_time", latest != null ? latest.behot : 0, "group_id", latest != null ? latest.id : 0);
    }

    JSONObject commentJson(Cmt c) {
        JSONObject u = userJson(c.userId);
        return obj("comment_id", c.id, "id", c.id, "group_id", c.groupId, "text", c.text, "create_time", c.time,
                "user_id", c.userId, "user_name", u.optString("screen_name"), "screen_name", u.optString("screen_name"),
                "avatar_url", u.optString("avatar_url"), "user_verified", u.optBoolean("user_verified"),
                "digg_count", c.digg, "bury_count", c.bury, "user_digg", c.userDigg ? 1 : 0, "user_bury", c.userBury ? 1 : 0,
                "reply_count", c.replies, "reply_to_comment_id", c.replyTo);
    }

    /** The feed cell of an article (cell_type 0) or an essay (cell_type 3). */
    JSONObject cell(Art a) {
        JSONObject s = a.src;
        JSONObject j = obj("group_id", a.id, "item_id", a.id, "aggr_type", 1, "behot_time", a.behot, "publish_time", a.behot,
                "source", s.optString("source"), "tag", a.cats.get(0),
                "share_url", base + "/a/" + a.id + "/", "comment_count", comments.get(a.id).size(),
                "digg_count", a.digg, "bury_count", a.bury, "repin_count", a.repin, "like_count", a.like,
                "user_digg", a.userDigg ? 1 : 0, "user_bury", a.userBury ? 1 : 0, "user_repin", a.userRepin ? 1 : 0,
                "user_like", a.userLike ? 1 : 0, "user_repin_time", a.repinTime, "go_detail_count", a.play,
                "filter_words", filterWords(a));
        Cmt top = topComment(a.id);
        if (top != null) {
            put(j, "comment", commentJson(top));
        }
        int images = s.optInt("images");
        if (a.essay) {
            put(j, "cell_type", 3);
            put(j, "content", s.optString("content"));
            if (images > 0) {
                put(j, "large_image", image("a" + a.id + "_0", 480, 360));
                put(j, "middle_image", image("a" + a.id + "_0", 240, 180));
            }
            return j;
        }
        put(j, "cell_type", 0);
        put(j, "title", s.optString("title"));
        put(j, "abstract", s.optString("abstract"));
        put(j, "url", base + "/a/" + a.id + "/");
        put(j, "display_url", base + "/a/" + a.id + "/");
        put(j, "keywords", s.optString("keywords"));
        put(j, "tags", new JSONArray(a.keywords));
        put(j, "has_image", images > 0);
        if (images >= 3) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < 3; i++) {
                list.put(image("a" + a.id + "_" + i, 228, 152));
            }
            put(j, "image_list", list);
        } else if (images > 0) {
            put(j, "middle_image", image("a" + a.id + "_0", 228, 152));
        }
        JSONObject m = mediaJson(s.optLong("media"));
        if (m != null) {
            put(j, "media_info", m);
            put(j, "media_name", m.optString("name"));
        }
        JSONObject v = s.optJSONObject("video");
        if (v != null) {
            put(j, "has_video", true);
            put(j, "video_id", v.optString("id"));
            put(j, "video_duration", v.optInt("duration"));
            put(j, "large_image_list", new JSONArray().put(image("a" + a.id + "_0", 640, 360)));
            put(j, "video_detail_info", obj("video_id", v.optString("id"), "direct_play", 1,
                    "video_watch_count", v.optInt("watch") + a.play, "detail_video_large_image", image("a" + a.id + "_0", 640, 360)));
        }
        return j;
    }

    /** Dislike reasons: the article's keywords and its source. */
    JSONArray filterWords(Art a) {
        JSONArray fw = new JSONArray();
        for (String k : a.keywords) {
            fw.put(obj("id", "kw:" + k, "name", k, "is_selected", false));
        }
        fw.put(obj("id", "src:" + a.src.optString("source"), "name", "来源:" + a.src.optString("source"), "is_selected", false));
        return fw;
    }

    Cmt topComment(long gid) {
        Cmt best = null;
        for (Cmt c : comments.get(gid)) {
            if (best == null || c.digg > best.digg) {
                best = c;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ queries

    /** Articles of a channel ("__all__": every non-essay article), newest first, disliked ones left out. */
    List<Art> channel(String category) {
        List<Art> list = new ArrayList<Art>();
        for (Art a : arts.values()) {
            boolean in = "__all__".equals(category) ? !a.essay : a.cats.contains(category);
            if (in && !a.disliked) {
                list.add(a);
            }
        }
        Collections.sort(list, new Comparator<Art>() {
            public int compare(Art x, Art y) {
                return x.behot == y.behot ? Long.compare(y.id, x.id) : Long.compare(y.behot, x.behot);
            }
        });
        return list;
    }

    /** Search score: occurrences of every term (all must occur), title hits count double. */
    int score(Art a, String[] terms) {
        String text = a.text();
        String title = a.src.optString("title").toLowerCase();
        int score = 0;
        for (String t : terms) {
            int n = count(text, t);
            if (n == 0) {
                return 0;
            }
            score += n + count(title, t);
        }
        return score;
    }

    static int count(String text, String t) {
        int n = 0;
        for (int i = text.indexOf(t); i >= 0 && t.length() > 0; i = text.indexOf(t, i + t.length())) {
            n++;
        }
        return n;
    }

    static String[] terms(String keyword) {
        List<String> list = new ArrayList<String>();
        for (String t : keyword.toLowerCase().trim().split("\\s+")) {
            if (t.length() > 0) {
                list.add(t);
            }
        }
        return list.toArray(new String[0]);
    }

    List<Art> search(final String keyword) {
        final String[] terms = terms(keyword);
        List<Art> list = new ArrayList<Art>();
        for (Art a : arts.values()) {
            if (terms.length > 0 && !a.disliked && score(a, terms) > 0) {
                list.add(a);
            }
        }
        Collections.sort(list, new Comparator<Art>() {
            public int compare(Art x, Art y) {
                int d = score(y, terms) - score(x, terms);
                return d != 0 ? d : Long.compare(y.behot, x.behot);
            }
        });
        return list;
    }

    /** [[begin, len], ...] of the terms in text, for the search highlight. */
    static JSONArray marks(String text, String[] terms) {
        TreeMap<Integer, Integer> found = new TreeMap<Integer, Integer>();
        String low = text.toLowerCase();
        for (String t : terms) {
            for (int i = low.indexOf(t); i >= 0; i = low.indexOf(t, i + t.length())) {
                found.put(i, t.length());
            }
        }
        JSONArray marks = new JSONArray();
        int end = 0;
        for (Map.Entry<Integer, Integer> e : found.entrySet()) {
            if (e.getKey() >= end && marks.length() < 10) {
                marks.put(new JSONArray().put(e.getKey()).put(e.getValue()));
                end = e.getKey() + e.getValue();
            }
        }
        return marks;
    }

    /** Hot words: the data file's words and words searched here, ranked by searches then by matches. */
    List<String> hotWords() {
        final Map<String, Integer> rank = new LinkedHashMap<String, Integer>();
        JSONArray hw = data.optJSONArray("hot_words");
        for (int i = 0; hw != null && i < hw.length(); i++) {
            rank.put(hw.optString(i), 0);
        }
        for (String w : searchCounts.keySet()) {
            if (!search(w).isEmpty()) {
                rank.put(w, 0);
            }
        }
        for (String w : rank.keySet()) {
            Integer n = searchCounts.get(w);
            rank.put(w, (n == null ? 0 : n) * 100 + search(w).size());
        }
        List<String> words = new ArrayList<String>(rank.keySet());
        Collections.sort(words, new Comparator<String>() {
            public int compare(String x, String y) {
                return rank.get(y) - rank.get(x);
            }
        });
        return words.subList(0, Math.min(10, words.size()));
    }

    /** Suggestions: hot words, article keywords and titles containing the keyword; prefix matches first. */
    List<String> suggestions(String keyword) {
        String k = keyword.toLowerCase().trim();
        List<String> pool = new ArrayList<String>(hotWords());
        for (Art a : arts.values()) {
            pool.addAll(a.keywords);
        }
        for (Art a : arts.values()) {
            if (!a.essay) {
                pool.add(a.src.optString("title"));
            }
        }
        LinkedHashSet<String> prefix = new LinkedHashSet<String>();
        LinkedHashSet<String> inner = new LinkedHashSet<String>();
        for (String p : pool) {
            String low = p.toLowerCase();
            if (k.length() == 0 || low.equals(k)) {
                continue;
            }
            if (low.startsWith(k)) {
                prefix.add(p);
            } else if (low.contains(k)) {
                inner.add(p);
            }
        }
        prefix.addAll(inner);
        List<String> out = new ArrayList<String>(prefix);
        return out.subList(0, Math.min(8, out.size()));
    }

    List<Art> related(Art a, boolean videos) {
        final Map<Art, Integer> score = new HashMap<Art, Integer>();
        for (Art b : arts.values()) {
            if (b == a || b.essay || b.disliked || (videos && !b.src.has("video"))) {
                continue;
            }
            int s = 0;
            for (String k : b.keywords) {
                s += a.keywords.contains(k) ? 2 : 0;
            }
            for (String c : b.cats) {
                s += a.cats.contains(c) ? 1 : 0;
            }
            if (s > 0 || videos) {
                score.put(b, s);
            }
        }
        List<Art> list = new ArrayList<Art>(score.keySet());
        Collections.sort(list, new Comparator<Art>() {
            public int compare(Art x, Art y) {
                int d = score.get(y) - score.get(x);
                return d != 0 ? d : Long.compare(y.behot, x.behot);
            }
        });
        return list.subList(0, Math.min(4, list.size()));
    }

    List<Cmt> sortedComments(long gid, final boolean hot) {
        List<Cmt> list = new ArrayList<Cmt>(comments.get(gid));
        Collections.sort(list, new Comparator<Cmt>() {
            public int compare(Cmt x, Cmt y) {
                if (hot && x.digg != y.digg) {
                    return y.digg - x.digg;
                }
                return x.time == y.time ? Long.compare(y.id, x.id) : Long.compare(y.time, x.time);
            }
        });
        return list;
    }

    Cmt findComment(long cid) {
        for (List<Cmt> list : comments.values()) {
            for (Cmt c : list) {
                if (c.id == cid) {
                    return c;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ actions

    /** Applies an item action; false for an unknown action name. */
    boolean apply(Art a, String action) {
        if ("digg".equals(action) && !a.userDigg && !a.userBury) {
            a.userDigg = true;
            a.digg++;
        } else if ("undigg".equals(action) && a.userDigg) {
            a.userDigg = false;
            a.digg--;
        } else if ("bury".equals(action) && !a.userBury && !a.userDigg) {
            a.userBury = true;
            a.bury++;
        } else if ("unbury".equals(action) && a.userBury) {
            a.userBury = false;
            a.bury--;
        } else if ("repin".equals(action) && !a.userRepin) {
            a.userRepin = true;
            a.repin++;
            a.repinTime = System.currentTimeMillis() / 1000;
        } else if ("unrepin".equals(action) && a.userRepin) {
            a.userRepin = false;
            a.repin--;
            a.repinTime = 0;
        } else if ("like".equals(action) && !a.userLike) {
            a.userLike = true;
            a.like++;
        } else if ("unlike".equals(action) && a.userLike) {
            a.userLike = false;
            a.like--;
        } else if ("dislike".equals(action)) {
            a.disliked = true;
        } else if ("undislike".equals(action)) {
            a.disliked = false;
        } else if ("play".equals(action)) {
            a.play++;
        } else if (action != null && action.startsWith("share")) {
            a.share++;
        } else if (!Arrays.asList("digg", "undigg", "bury", "unbury", "repin", "unrepin", "like", "unlike",
                "download", "comment").contains(action)) {
            return false;
        }
        return true;
    }

    JSONObject counts(Art a) {
        return obj("group_id", a.id, "digg_count", a.digg, "bury_count", a.bury, "like_count", a.like,
                "repin_count", a.repin, "comment_count", comments.get(a.id).size(), "share_count", a.share,
                "user_digg", a.userDigg ? 1 : 0, "user_bury", a.userBury ? 1 : 0, "user_repin", a.userRepin ? 1 : 0,
                "user_dislike", a.disliked ? 1 : 0, "user_like", a.userLike ? 1 : 0);
    }
}
