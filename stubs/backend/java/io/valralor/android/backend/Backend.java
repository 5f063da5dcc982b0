/*
 * Stand-in for the app's backend server (the JSON-RPC API behind R.string.url_backend and the web
 * pages behind R.string.url_root), which can't be had here. A small working replacement: JDK
 * com.sun.net.httpserver plus Gson, on this machine's loopback at http://localhost:18080/, data
 * from catalogue.json on the class path (users, issues, access codes, articles, sections, comments;
 * "{{root}}" in it becomes http://localhost:18080/). State (tokens, grants, new users, comments,
 * votes, used codes, push tokens) lives in memory for the life of the JVM. Backend.start() is
 * idempotent; lastPushToken() is the only public state.
 *
 * Replies are {"jsonrpc":"2.0","id":1,"result":...} or {"jsonrpc":"2.0","id":1,"error":{"code",
 * "message","data"}} with HTTP 200. The stored token comes in the X-Authorized header: a token that
 * is present but unknown is answered with HTTP 401 by every /api/ method except login,
 * SNRegistration and registration, and so is a missing one by the methods that need a user
 * (createComment, rateComment, accessCode without e-mail); the app then logs in again.
 * Parameters come from the query string and from a form body (POST), merged.
 *
 * /api/ methods (u = needs a user):
 *  getStorefront        {issues, storefrontHeader, multiIssue}; POST filter = JSON [{ident, value}]
 *                       keeps issues whose catalogue "filter" has every value; featured first, then
 *                       newest release; canDownload = price 0 or granted to the caller.
 *  getFilter            the catalogue filters (array).
 *  getIssue/{id}        EntityIssue; 831 unknown issue, 830 may not download. sw (screen width)
 *                       scales replica pages and markers (screenWidth/screenHeight); books are paged
 *                       from their chapters by variation: small 150, medium 100, large 60 words a
 *                       page, font 14/18/24px; ordWordStart/End count words within a chapter.
 *  getTeaserIssue/{id}  the first teaserPages pages (numberOfPages stays the full count); 830 if
 *                       the issue has no teaser.
 *  getArticle/{id}      {title, html}; 832 unknown article.
 *  getMenuList          {items:[{categoryId, title}]};  getHomePage?categoryId=  {title, html}.
 *  getWebStorefront     {html}: the issues as a page calling WAI.openIssue / url / filter /
 *                       openWebPage / ok.
 *  readComments?article=&sort=date|user|plus|minus   {comments, can_write}: newest first, by user
 *                       name, most plus votes, most minus votes (ties: newest first); 832.
 *  createComment (u)    article_id, subject, text, parent_comment; 833 empty subject or text. The
 *                       body is the text as typed.
 *  rateComment (u)      id_comment, rate_type plus|minus; one vote per user, a new one replaces it.
 *  login                email, password; reply header Token; 811 no e-mail, 814 no password,
 *                       804 unknown e-mail or wrong password.
 *  logout               forgets the token; 801 without a token.
 *  SNRegistration       header X-FBTOKEN (825 if missing): the account of that Facebook token,
 *                       made on first use; reply header Token.
 *  registration         email, password[, name]; error.data lists every failed check: 811 no
 *                       e-mail, 812 not an e-mail, 813 already registered, 814 no password, 815
 *                       shorter than 6.
 *  passwordReset        email; 811 no e-mail, 824 no such user, 826 account without password
 *                       (Facebook); records the request.
 *  accessCode           access_code; for the caller's token, or without one for email+password
 *                       (a new e-mail makes the account, with registration's checks; a known one
 *                       needs its password: 804; reply header Token). error.data lists every code:
 *                       820 no code, 821 unknown, 822 used up or already used by this user, 823
 *                       expired. Grants the code's issues: result {issues}.
 *  setPushNotificationToken  token; recorded (and on the caller's account).
 * Other errors: -32601 unknown method, -32602 bad parameter (the app's generic message).
 * /site/cart?id=&token= billing stand-in (needs the token): always unpaid, never calls WAI.done();
 * /site/terms, /site/about, /site/buy, /site/issue?id= plain pages; /img/NAME images from the
 * class path.
 */
package io.valralor.android.backend;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Every field is static, and every read or write of that state holds the Backend.class monitor:
 * start and lastPushToken are static synchronized, and handle dispatches inside synchronized
 * (Backend.class). The four executor threads can read request bodies in parallel, but they reach
 * the catalogue, the tokens and the votes one at a time.
 */
public class Backend {

    /**
     * ROOT replaces every "{{root}}" in each JSON and HTML body that json() and page() build, so
     * catalogue links point at this port.
     */
    public static final int PORT = 18080;
    public static final String ROOT = "http://localhost:" + PORT + "/";

    /**
     * Pattern of every date: a literal T, then the literal text GMT followed by an offset such as
     * +02:00. It both parses catalogue dates and formats new comment times, so a catalogue date in
     * any other shape makes date() throw, and handle answers that request with HTTP 500.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'GMT'xxx");
    /**
     * Texts that error() joins into the message; a code missing from this map would add the word
     * "null" to the message.
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<>();
    static {
        MESSAGES.put(401, "Please log in.");
        MESSAGES.put(801, "You are not logged in.");
        MESSAGES.put(804, "Wrong e-mail or password.");
        MESSAGES.put(811, "Please enter an e-mail address.");
        MESSAGES.put(812, "The e-mail address is not valid.");
        MESSAGES.put(813, "This e-mail address is already registered.");
        MESSAGES.put(814, "Please enter a password.");
        MESSAGES.put(815, "The password is too short.");
        MESSAGES.put(820, "Please enter an access code.");
        MESSAGES.put(821, "Unknown access code.");
        MESSAGES.put(822, "This access code has already been used.");
        MESSAGES.put(823, "This access code has expired.");
        MESSAGES.put(824, "No user with this e-mail address.");
        MESSAGES.put(825, "The Facebook login could not be checked.");
        MESSAGES.put(826, "The password could not be reset.");
        MESSAGES.put(830, "You may not open this issue.");
        MESSAGES.put(831, "Unknown issue.");
        MESSAGES.put(832, "Unknown article.");
        MESSAGES.put(833, "Please write a subject and a comment.");
        MESSAGES.put(-32601, "Method not found.");
        MESSAGES.put(-32602, "Invalid params.");
    }

    private static HttpServer server;
    /**
     * Loaded once and then changed in place by new users, comments, grants, used codes and reset
     * counts, so every change lasts until the JVM ends.
     */
    private static JsonObject catalogue;
    /**
     * Maps a token to the user object inside catalogue "users" itself, so grants made through one
     * token are seen by every later login of that user.
     */
    private static final Map<String, JsonObject> tokens = new HashMap<>();
    /**
     * commentId to (userId to +1 or -1); one entry per user, so a new vote overwrites the earlier
     * one.
     */
    private static final Map<Integer, Map<Integer, Integer>> votes = new HashMap<>();
    private static String lastPushToken;

    /** Starts the server once per JVM; later calls return at once. */
    public static synchronized void start() {
        // a sandbox class loader may load this class a second time: the port is the JVM's
        if (server != null || System.getProperty("backend.stand-in.running") != null) return;
        // The catalogue is read before the port is bound, so a failed read leaves server null and
        // a later call to start tries again.
        try (InputStream in = Backend.class.getClassLoader().getResourceAsStream("catalogue.json")) {
            catalogue = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("catalogue.json", e);
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT);
        // Retries the bind once a second for up to 180 seconds, about 180 attempts, before giving
        // up.
        long deadline = System.currentTimeMillis() + 180_000;
        while (server == null) {
            try {
                server = HttpServer.create(address, 0);
            } catch (BindException e) {
                // another JVM (a parallel test run) still holds the port: wait for it to end
                if (System.currentTimeMillis() > deadline) throw new IllegalStateException("port " + PORT + " is busy", e);
                System.err.println("backend: port " + PORT + " busy, waiting");
                try { Thread.sleep(1000); } catch (InterruptedException ie) { throw new IllegalStateException(ie); }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // One context for "/" catches every path; handle then routes by prefix.
        server.createContext("/", Backend::handle);
        // Daemon threads do not keep the JVM alive after the tests end; four threads can read
        // bodies at the same time, but the lock in handle serializes the work.
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        // Set only after the server runs, so a copy of this class from another class loader sees a
        // running server and returns.
        System.setProperty("backend.stand-in.running", "true");
    }

    /** The last registration id given to setPushNotificationToken, or null. */
    public static synchronized String lastPushToken() {
        return lastPushToken;
    }

    // ------------------------------------------------------------------ HTTP

    /** A reply: HTTP status, content type, body and extra headers. */
    private static class Reply {
        /**
         * Defaults for a JSON reply; page() and image() change the status and type, and every
         * builder sets body before handle sends it.
         */
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        final Map<String, String> headers = new HashMap<>();
    }

    /**
     * Collects parameters, routes by path under the class lock, and writes the Reply. A
     * RuntimeException from any handler becomes an HTML page with HTTP 500 rather than a JSON-RPC
     * error.
     */
    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            // Query first, then body: a key present in both ends with the body's value, e.g.
            // "?id=1" plus body "id=2" gives id 2.
            parseForm(ex.getRequestURI().getRawQuery(), params);
            // Read for every method; a GET with no body gives an empty string, which parseForm
            // skips.
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            // Only the reading of the request happens outside the lock; all catalogue and token
            // work happens inside it.
            synchronized (Backend.class) {
                if (path.startsWith("/api/")) {
                    reply = api(path.substring(5), params, ex);
                } else if (path.startsWith("/site/")) {
                    reply = site(path.substring(6), params);
                } else if (path.startsWith("/img/") && !path.contains("..")) {
                    reply = image(path.substring(1));
                } else {
                    reply = page(404, "Not found", "<p>Nothing here.</p>");
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = page(500, "Error", "<p>" + esc(String.valueOf(e)) + "</p>");
        }
        System.out.println("backend: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        // Extra headers such as Token are set first, so Content-Type is always the reply's own
        // type.
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", reply.type);
        // The length is the exact byte count of the body written just below.
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /**
     * Splits on & and decodes each side with URLDecoder, so "+" becomes a space. "a=1&b" gives a=1
     * and b="", and a repeated key keeps its last value.
     */
    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * The id is always 1, whatever the request sent.
     */
    private static Reply result(JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("jsonrpc", "2.0");
        o.addProperty("id", 1);
        o.add("result", result);
        return json(200, o);
    }

    /** An error reply; code is the first of codes, and data lists them all when there are several kinds. */
    private static Reply error(int status, List<Integer> codes) {
        // data is added even when there is a single code. For [812, 815] the code is 812, the
        // message joins both texts with a space, and data is [812, 815].
        JsonObject err = new JsonObject();
        err.addProperty("code", codes.get(0));
        StringBuilder message = new StringBuilder();
        JsonArray data = new JsonArray();
        for (int code : codes) {
            message.append(message.length() > 0 ? " " : "").append(MESSAGES.get(code));
            data.add(code);
        }
        err.addProperty("message", message.toString());
        err.add("data", data);
        JsonObject o = new JsonObject();
        o.addProperty("jsonrpc", "2.0");
        o.addProperty("id", 1);
        o.add("error", err);
        return json(status, o);
    }

    /**
     * Only 401 is also sent as HTTP 401; every other single code goes out with HTTP 200 and the
     * error in the body.
     */
    private static Reply error(int code) {
        return error(code == 401 ? 401 : 200, List.of(code));
    }

    /**
     * A new Gson per reply; HTML escaping is off so HTML inside strings (webStorefront, article
     * html) stays literal. {{root}} is replaced after serialization, so it is replaced in every
     * string value at any depth.
     */
    private static Reply json(int status, JsonObject o) {
        Reply r = new Reply();
        r.status = status;
        r.body = new GsonBuilder().disableHtmlEscaping().create().toJson(o).replace("{{root}}", ROOT).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /**
     * Only the title is escaped here; body is inserted as given, so callers escape their own text.
     */
    private static Reply page(int status, String title, String body) {
        Reply r = new Reply();
        r.status = status;
        r.type = "text/html; charset=utf-8";
        r.body = ("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\" /><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>")
                .replace("{{root}}", ROOT).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /**
     * The content type is always image/png, whatever the file holds; a missing resource gives 404.
     */
    private static Reply image(String name) {
        try (InputStream in = Backend.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) return page(404, "Not found", "");
            Reply r = new Reply();
            r.type = "image/png";
            r.body = in.readAllBytes();
            return r;
        } catch (IOException e) {
            return page(500, "Error", "");
        }
    }

    // ------------------------------------------------------------------ API

    private static Reply api(String path, Map<String, String> p, HttpExchange ex) {
        // "getIssue/12" gives method getIssue and id "12"; "getIssue/12/x" gives id "12/x", which
        // no issue matches (831). Without a slash, id stays null.
        String method = path;
        String id = null;
        int slash = path.indexOf('/');
        if (slash >= 0) {
            method = path.substring(0, slash);
            id = path.substring(slash + 1);
        }
        String token = ex.getRequestHeaders().getFirst("X-Authorized");
        boolean hasToken = token != null && !token.isEmpty();
        JsonObject user = hasToken ? tokens.get(token) : null;

        // These three run before the token check, so a stale X-Authorized header does not stop the
        // app from logging in again.
        switch (method) {
            case "login": return login(p);
            case "SNRegistration": return snRegistration(ex.getRequestHeaders().getFirst("X-FBTOKEN"));
            case "registration": return registration(p);
            default: break;
        }
        // A present but unknown token gets 401 here even for public methods such as getStorefront.
        // A missing token goes on with user null.
        if (hasToken && user == null) return error(401);
        switch (method) {
            case "getStorefront": return storefront(p.get("filter"), user);
            case "getFilter": return result(catalogue.get("filters"));
            case "getIssue": return issue(id, p, user, false);
            case "getTeaserIssue": return issue(id, p, user, true);
            // find compares strings, so article id 5 matches "5" but not "05". A missing
            // categoryId is null, which nothing matches, giving -32602.
            case "getArticle": return titleAndHtml(find("articles", "id", id), 832);
            case "getMenuList": return menuList();
            case "getHomePage": return titleAndHtml(find("sections", "categoryId", p.get("categoryId")), -32602);
            case "getWebStorefront": return webStorefront(user);
            case "readComments": return readComments(p.get("article"), p.get("sort"), user);
            case "createComment": return user == null ? error(401) : createComment(p, user);
            case "rateComment": return user == null ? error(401) : rateComment(p, user);
            case "logout":
                // Removes only this token; other tokens of the same user stay valid.
                if (user == null) return error(801);
                tokens.remove(token);
                return result(new JsonPrimitive(true));
            case "passwordReset": return passwordReset(p.get("email"));
            // accessCode and setPushNotificationToken also run without a user; each handles user
            // == null itself.
            case "accessCode": return accessCode(p, user);
            case "setPushNotificationToken": return pushToken(p.get("token"), user);
            default: return error(-32601);
        }
    }

    // ---- issues

    /** The entry of the catalogue's list whose key has the value, or null. */
    private static JsonObject find(String list, String key, String value) {
        // Linear scan that returns the first match. An entry lacking the key throws, which handle
        // turns into HTTP 500, and a null value matches nothing.
        for (JsonElement e : catalogue.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject findIssue(String id) {
        return find("issues", "magazineIssueUDID", id);
    }

    /**
     * The price is a string parsed as a double, so "0" and "0.00" are both free. contains() uses
     * JsonElement equality, so a grant stored as the number 12 does not match an id stored as the
     * string "12".
     */
    private static boolean canDownload(JsonObject issue, JsonObject user) {
        if (Double.parseDouble(issue.get("price").getAsString()) == 0) return true;
        return user != null && user.getAsJsonArray("granted").contains(issue.get("magazineIssueUDID"));
    }

    /**
     * Every wanted {ident, value} must match, and values are compared as strings.
     * [{"ident":"lang","value":"2"}] keeps issues whose filter has lang 2 or "2"; an empty or
     * missing filter keeps all issues.
     */
    private static Reply storefront(String filterJson, JsonObject user) {
        JsonArray wanted = new JsonArray();
        if (filterJson != null && !filterJson.isEmpty()) {
            try {
                wanted = JsonParser.parseString(filterJson).getAsJsonArray();
            } catch (RuntimeException e) {
                return error(-32602);
            }
        }
        List<JsonObject> issues = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("issues")) {
            JsonObject issue = e.getAsJsonObject();
            JsonObject values = issue.getAsJsonObject("filter");
            boolean keep = true;
            for (JsonElement f : wanted) {
                JsonElement v = values.get(f.getAsJsonObject().get("ident").getAsString());
                // A missing ident on the issue counts as no match.
                keep &= v != null && v.getAsString().equals(f.getAsJsonObject().get("value").getAsString());
            }
            if (!keep) continue;
            // Copied so that removing the heavy fields never changes the catalogue itself.
            JsonObject out = issue.deepCopy();
            out.remove("content");
            out.remove("filter");
            out.remove("teaserPages");
            out.addProperty("canDownload", canDownload(issue, user));
            issues.add(out);
        }
        // Featured 1 sorts before 0; within each group the newest releaseDate comes first. Every
        // issue needs both fields, with a date in DATE's shape.
        issues.sort(Comparator.<JsonObject>comparingInt(i -> -i.get("featured").getAsInt())
                .thenComparing(i -> date(i.get("releaseDate").getAsString()), Comparator.reverseOrder()));
        JsonArray list = new JsonArray();
        issues.forEach(list::add);
        JsonObject r = new JsonObject();
        r.add("issues", list);
        r.add("storefrontHeader", catalogue.get("storefrontHeader"));
        r.add("multiIssue", catalogue.get("multiIssue"));
        return result(r);
    }

    /**
     * A teaser needs only hasTeaser, not a grant, so a paid issue can be previewed without logging
     * in. A full issue needs canDownload.
     */
    private static Reply issue(String id, Map<String, String> p, JsonObject user, boolean teaser) {
        JsonObject issue = findIssue(id);
        if (issue == null) return error(831);
        if (teaser ? !issue.get("hasTeaser").getAsBoolean() : !canDownload(issue, user)) return error(830);
        // Deep copy, because the marker scaling below writes into the pages and would otherwise
        // compound on each request.
        JsonObject c = issue.getAsJsonObject("content").deepCopy();
        JsonObject r = new JsonObject();
        for (String k : new String[]{"isBook", "isReflow", "navByPage", "bodyStart", "bodyEnd", "galleries"}) r.add(k, c.get(k));
        JsonArray pages;
        JsonArray articles;
        if (c.get("isReflow").getAsInt() == 1) {
            // Any value other than small or large counts as medium: "large" gives 60 words and
            // 24px, "xyz" gives 100 words and 18px.
            String variation = p.getOrDefault("variation", "medium");
            int words = variation.equals("small") ? 150 : variation.equals("large") ? 60 : 100;
            String size = variation.equals("small") ? "14px" : variation.equals("large") ? "24px" : "18px";
            r.addProperty("head", c.get("head").getAsString().replace("{{fontSize}}", size));
            articles = new JsonArray();
            // bookPages fills articles as a side effect, one entry per chapter.
            pages = bookPages(c.getAsJsonArray("chapters"), words, articles);
        } else {
            r.add("head", c.get("head"));
            articles = c.getAsJsonArray("articles");
            pages = c.getAsJsonArray("pages");
            double pageWidth = c.get("pageWidth").getAsDouble();
            // scale = sw / pageWidth. With pageWidth 768 and sw=1536 the scale is 2, so
            // screenWidth is 1536 and the height doubles; an unparseable sw falls back to
            // pageWidth, giving 1.
            double scale = p.containsKey("sw") ? parseInt(p.get("sw"), (int) pageWidth) / pageWidth : 1;
            r.addProperty("screenWidth", Math.round(pageWidth * scale));
            r.addProperty("screenHeight", Math.round(c.get("pageHeight").getAsDouble() * scale));
            for (JsonElement page : pages) {
                for (JsonElement m : page.getAsJsonObject().getAsJsonArray("markers")) {
                    JsonObject marker = m.getAsJsonObject();
                    for (String k : new String[]{"left", "top", "width", "height", "hiddenIconLeft", "hiddenIconTop", "hiddenIconWidth", "hiddenIconHeight"}) {
                        // Only the keys a marker has are scaled, and each is stored as a float.
                        if (marker.has(k)) marker.addProperty(k, (float) (marker.get(k).getAsDouble() * scale));
                    }
                }
            }
        }
        // Set before the teaser cut, so it keeps the full page count.
        r.addProperty("numberOfPages", pages.size());
        if (teaser) {
            int n = issue.get("teaserPages").getAsInt();
            JsonArray first = new JsonArray();
            List<Integer> ids = new ArrayList<>();
            // Takes min(n, size) pages: a teaserPages of 5 on a 3-page issue gives all 3.
            for (int i = 0; i < Math.min(n, pages.size()); i++) {
                first.add(pages.get(i));
                ids.add(pages.get(i).getAsJsonObject().get("articleID").getAsInt());
            }
            JsonArray shown = new JsonArray();
            // Keeps, in catalogue order, only the articles that one of the shown pages points to.
            for (JsonElement a : articles) {
                if (ids.contains(a.getAsJsonObject().get("articleID").getAsInt())) shown.add(a);
            }
            pages = first;
            articles = shown;
        }
        r.add("pages", pages);
        r.add("articles", articles);
        return result(r);
    }

    /** Pages of a book: each chapter's words cut into pages of wordsPerPage words. */
    private static JsonArray bookPages(JsonArray chapters, int wordsPerPage, JsonArray articles) {
        // Page numbers run on across chapters. If 4 pages exist and chapter 3 has 250 words at 100
        // a page, it adds pageNumber 5, 6 and 7 with pageIDs 3005, 3006 and 3007, covering words
        // 0–100, 100–200 and 200–250; ordWordEnd is exclusive.
        JsonArray pages = new JsonArray();
        for (JsonElement ce : chapters) {
            JsonObject chapter = ce.getAsJsonObject();
            int articleId = chapter.get("articleID").getAsInt();
            // The chapter, without its text, becomes the article entry; a chapter with no words
            // still gets an article but no page.
            JsonObject article = chapter.deepCopy();
            article.remove("paragraphs");
            articles.add(article);
            // words of the chapter, with the paragraph each belongs to
            List<String> words = new ArrayList<>();
            List<Integer> paragraphOf = new ArrayList<>();
            JsonArray paragraphs = chapter.getAsJsonArray("paragraphs");
            for (int i = 0; i < paragraphs.size(); i++) {
                // An empty paragraph splits into one empty word, which still counts toward the
                // page size.
                for (String w : paragraphs.get(i).getAsString().trim().split("\\s+")) {
                    words.add(w);
                    paragraphOf.add(i);
                }
            }
            for (int start = 0; start < words.size(); start += wordsPerPage) {
                int end = Math.min(start + wordsPerPage, words.size());
                StringBuilder body = new StringBuilder();
                // The chapter name heads only the chapter's first page.
                if (start == 0) body.append("<h2>").append(esc(chapter.get("articleName").getAsString())).append("</h2>");
                body.append("<p>");
                for (int w = start; w < end; w++) {
                    // A word from a new paragraph closes the open <p> and opens another; otherwise
                    // a space separates words.
                    if (w > start && !paragraphOf.get(w).equals(paragraphOf.get(w - 1))) body.append("</p><p>");
                    else if (w > start) body.append(' ');
                    body.append(esc(words.get(w)));
                }
                body.append("</p>");
                JsonObject page = new JsonObject();
                page.addProperty("pageID", articleId * 1000 + pages.size() + 1);
                page.addProperty("articleID", articleId);
                page.addProperty("pageNumber", pages.size() + 1);
                page.addProperty("isAd", 0);
                page.addProperty("head", "");
                page.addProperty("body", body.toString());
                page.add("markers", new JsonArray());
                page.addProperty("ordWordStart", start);
                page.addProperty("ordWordEnd", end);
                pages.add(page);
            }
        }
        return pages;
    }

    /** {title, html} of an article or a section page; the error code when there is none. */
    private static Reply titleAndHtml(JsonObject found, int missing) {
        // Passes the catalogue's title and html through unchanged; json() later replaces {{root}}
        // in them.
        if (found == null) return error(missing);
        JsonObject r = new JsonObject();
        r.add("title", found.get("title"));
        r.add("html", found.get("html"));
        return result(r);
    }

    /**
     * Lists the sections in catalogue order, giving only id and title; the html comes from
     * getHomePage.
     */
    private static Reply menuList() {
        JsonArray items = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("sections")) {
            JsonObject item = new JsonObject();
            item.add("categoryId", e.getAsJsonObject().get("categoryId"));
            item.add("title", e.getAsJsonObject().get("title"));
            items.add(item);
        }
        JsonObject r = new JsonObject();
        r.add("items", items);
        return result(r);
    }

    /**
     * Builds the page that the app's JavaScript bridge WAI drives; each onclick is escaped with
     * esc(), which the browser decodes back before running it.
     */
    private static Reply webStorefront(JsonObject user) {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\" /></head><body><h1>Kiosk</h1><p>");
        h.append("<a href=\"#\" onclick=\"WAI.filter('')\">All</a>");
        for (JsonElement f : catalogue.getAsJsonArray("filters")) {
            String ident = f.getAsJsonObject().get("ident").getAsString();
            for (JsonElement v : f.getAsJsonObject().getAsJsonArray("valueArray")) {
                // The ident and value id are inserted into the JSON text without JSON escaping.
                String filter = "[{\"ident\":\"" + ident + "\",\"value\":\"" + v.getAsJsonObject().get("id").getAsString() + "\"}]";
                h.append(" | <a href=\"#\" onclick=\"WAI.filter('").append(esc(filter)).append("')\">")
                        .append(esc(v.getAsJsonObject().get("name").getAsString())).append("</a>");
            }
        }
        h.append("</p>");
        for (JsonElement e : catalogue.getAsJsonArray("issues")) {
            JsonObject i = e.getAsJsonObject();
            String id = i.get("magazineIssueUDID").getAsString();
            boolean open = canDownload(i, user);
            String title = js(i.get("magazineTitle").getAsString());
            String number = js(i.get("magazineIssueNumber").getAsString());
            // Opens the issue when the caller may download it or a teaser exists; the second
            // argument is true when the caller cannot download, so the teaser is meant. Otherwise
            // a link to the site page. For example, a paid, ungranted issue 7 with a teaser gives
            // WAI.openIssue(7,true,'Title','Number').
            String click = open || i.get("hasTeaser").getAsBoolean()
                    ? "WAI.openIssue(" + id + "," + !open + ",'" + title + "','" + number + "')"
                    : "WAI.url('{{root}}site/issue?id=" + id + "')";
            // The price is shown only for issues the caller cannot open.
            h.append("<div class=\"issue\" onclick=\"").append(esc(click)).append("\"><img src=\"")
                    .append(i.get("frontPageURL").getAsString()).append("\" /> ")
                    .append(esc(i.get("magazineTitle").getAsString() + " " + i.get("magazineIssueNumber").getAsString()))
                    .append(open ? "" : " (" + esc(i.get("price").getAsString() + " " + i.get("currency").getAsString()) + ")")
                    .append("</div>");
        }
        // Each standalone catalogue article gets a link that calls WAI.openWebPage with its id.
        for (JsonElement e : catalogue.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            h.append("<p><a href=\"#\" onclick=\"WAI.openWebPage('").append(a.get("id").getAsString()).append("')\">")
                    .append(esc(a.get("title").getAsString())).append("</a></p>");
        }
        h.append("<p><a href=\"#\" onclick=\"WAI.url('{{root}}site/about')\">About</a> <button onclick=\"WAI.ok()\">OK</button></p></body></html>");
        JsonObject r = new JsonObject();
        r.addProperty("html", h.toString());
        return result(r);
    }

    // ---- comments

    private static boolean articleExists(int id) {
        // An id counts as known if it is a standalone article's id or a chapter's or article's
        // articleID inside any issue.
        for (JsonElement e : catalogue.getAsJsonArray("articles")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return true;
        }
        for (JsonElement e : catalogue.getAsJsonArray("issues")) {
            JsonObject c = e.getAsJsonObject().getAsJsonObject("content");
            JsonArray list = c.has("chapters") ? c.getAsJsonArray("chapters") : c.getAsJsonArray("articles");
            for (JsonElement a : list) {
                if (a.getAsJsonObject().get("articleID").getAsInt() == id) return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive string match on any field; it is used for e-mail, userId and facebookToken.
     * A user whose field is missing or null is skipped.
     */
    private static JsonObject findUser(String field, String value) {
        for (JsonElement e : catalogue.getAsJsonArray("users")) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && !v.isJsonNull() && v.getAsString().equalsIgnoreCase(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** A comment as the app reads it: with the author's name and avatar and the votes counted. */
    private static JsonObject comment(JsonObject stored) {
        // Copied, so vote counting never changes the stored numbers. Votes add to the stored
        // counts: numPlus 2 with votes {5:+1, 9:-1} gives numPlus 3 and numMinus +1.
        JsonObject c = stored.deepCopy();
        JsonObject author = findUser("userId", stored.get("userId").getAsString());
        c.add("userName", author.get("name"));
        c.add("avatar", author.get("avatar"));
        for (int v : votes.getOrDefault(stored.get("commentId").getAsInt(), Map.of()).values()) {
            String k = v > 0 ? "numPlus" : "numMinus";
            c.addProperty(k, c.get(k).getAsInt() + 1);
        }
        return c;
    }

    private static Reply readComments(String article, String sort, JsonObject user) {
        // An unparseable article becomes -1, which matches no article, giving 832.
        int articleId = parseInt(article, -1);
        if (!articleExists(articleId)) return error(832);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("comments")) {
            if (e.getAsJsonObject().get("articleId").getAsInt() == articleId) list.add(comment(e.getAsJsonObject()));
        }
        // The tie-breaker for every order; for the date order it changes nothing.
        Comparator<JsonObject> newest = Comparator.comparing(c -> date(c.get("dateTime").getAsString()), Comparator.reverseOrder());
        Comparator<JsonObject> order;
        switch (sort == null ? "date" : sort) {
            // Names are compared in lower case, so "bob" sorts with "Bob".
            case "user": order = Comparator.comparing(c -> c.get("userName").getAsString().toLowerCase()); break;
            // More votes first; numPlus 4, 4, 1 puts the two fours first, the newer one leading.
            case "plus": order = Comparator.comparingInt(c -> -c.get("numPlus").getAsInt()); break;
            case "minus": order = Comparator.comparingInt(c -> -c.get("numMinus").getAsInt()); break;
            default: order = newest; break;
        }
        list.sort(order.thenComparing(newest));
        JsonArray comments = new JsonArray();
        list.forEach(comments::add);
        JsonObject r = new JsonObject();
        r.add("comments", comments);
        // Any logged-in user may write; without a token the list is still readable.
        r.addProperty("can_write", user != null);
        return result(r);
    }

    private static Reply createComment(Map<String, String> p, JsonObject user) {
        // The same article check as readComments: the id must be in articles or in an issue's
        // chapters or articles.
        int articleId = parseInt(p.get("article_id"), -1);
        if (!articleExists(articleId)) return error(832);
        String subject = p.getOrDefault("subject", "").trim();
        String text = p.getOrDefault("text", "").trim();
        // Both are trimmed first, so a subject of only spaces is refused.
        if (subject.isEmpty() || text.isEmpty()) return error(833);
        // Missing or unparseable parent_comment becomes 0, a top-level comment; any other value
        // must be a comment of the same article, or -32602 follows.
        int parent = parseInt(p.get("parent_comment"), 0);
        int max = 0;
        boolean parentFound = parent == 0;
        for (JsonElement e : catalogue.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            max = Math.max(max, c.get("commentId").getAsInt());
            parentFound |= c.get("commentId").getAsInt() == parent && c.get("articleId").getAsInt() == articleId;
        }
        if (!parentFound) return error(-32602);
        JsonObject c = new JsonObject();
        // One id sequence across all articles: with existing ids 1 to 12, the new one is 13.
        c.addProperty("commentId", max + 1);
        c.addProperty("articleId", articleId);
        c.add("userId", user.get("userId"));
        c.addProperty("parentCommentId", parent);
        c.addProperty("subject", subject);
        c.addProperty("body", text);
        // Formatted with DATE at a fixed +02:00 offset, so readComments can parse it back to sort.
        c.addProperty("dateTime", OffsetDateTime.now(ZoneOffset.ofHours(2)).format(DATE));
        c.addProperty("numPlus", 0);
        c.addProperty("numMinus", 0);
        // Appended to the catalogue itself, so later readComments calls list it.
        catalogue.getAsJsonArray("comments").add(c);
        // Returned through comment(), so it carries userName, avatar and vote counts.
        return result(comment(c));
    }

    private static Reply rateComment(Map<String, String> p, JsonObject user) {
        // An unknown id or a rate_type other than plus or minus gives -32602 and stores no vote.
        int id = parseInt(p.get("id_comment"), -1);
        String type = p.getOrDefault("rate_type", "");
        for (JsonElement e : catalogue.getAsJsonArray("comments")) {
            if (e.getAsJsonObject().get("commentId").getAsInt() == id && (type.equals("plus") || type.equals("minus"))) {
                // Keyed by userId: a user who voted plus and then minus leaves one minus vote, and
                // the plus count drops back.
                votes.computeIfAbsent(id, k -> new HashMap<>()).put(user.get("userId").getAsInt(), type.equals("plus") ? 1 : -1);
                JsonObject c = comment(e.getAsJsonObject());
                JsonObject r = new JsonObject();
                r.add("numPlus", c.get("numPlus"));
                r.add("numMinus", c.get("numMinus"));
                return result(r);
            }
        }
        return error(-32602);
    }

    // ---- users

    private static Reply loggedIn(JsonObject user, Object extra) {
        // A fresh token on each login; earlier tokens of the same user stay valid until logout.
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        JsonObject r = new JsonObject();
        r.add("userId", user.get("userId"));
        r.add("email", user.get("email"));
        r.add("name", user.get("name"));
        // Only accessCode passes an array, which adds the granted issues to the login reply.
        if (extra instanceof JsonArray) r.add("issues", (JsonArray) extra);
        Reply reply = result(r);
        reply.headers.put("Token", token);
        return reply;
    }

    /** The user of this e-mail and password, or the error codes of a failed check. */
    private static Object checkLogin(String email, String password) {
        // Returns either the user or a list of codes; callers branch with instanceof. The e-mail
        // match ignores case and the password must match exactly.
        if (email == null || email.isEmpty()) return List.of(811);
        if (password == null || password.isEmpty()) return List.of(814);
        JsonObject user = findUser("email", email);
        // Facebook accounts have a null password, so they always get 804 here.
        if (user == null || user.get("password").isJsonNull() || !user.get("password").getAsString().equals(password)) return List.of(804);
        return user;
    }

    /**
     * Every failed check goes out with HTTP 200 and a single code.
     */
    @SuppressWarnings("unchecked")
    private static Reply login(Map<String, String> p) {
        Object o = checkLogin(p.get("email"), p.get("password"));
        return o instanceof JsonObject ? loggedIn((JsonObject) o, null) : error(200, (List<Integer>) o);
    }

    private static Reply snRegistration(String fbToken) {
        // The same Facebook token always reaches the same account; the first use makes it with no
        // e-mail or password, so login and passwordReset cannot reach it.
        if (fbToken == null || fbToken.isEmpty()) return error(825);
        JsonObject user = findUser("facebookToken", fbToken);
        if (user == null) {
            user = newUser(null, null, "Facebook user");
            user.addProperty("facebookToken", fbToken);
        }
        return loggedIn(user, null);
    }

    /**
     * userId is the last listed user's id plus one: after user 7 comes 8. It needs the users array
     * to end with its highest id and to be non-empty, since get(-1) throws.
     */
    private static JsonObject newUser(String email, String password, String name) {
        JsonArray users = catalogue.getAsJsonArray("users");
        JsonObject user = new JsonObject();
        user.addProperty("userId", users.get(users.size() - 1).getAsJsonObject().get("userId").getAsInt() + 1);
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("name", name);
        user.addProperty("avatar", "");
        user.add("granted", new JsonArray());
        users.add(user);
        return user;
    }

    /**
     * At most one e-mail code and one password code: e-mail "x" with password "abc" gives [812,
     * 815]. The duplicate check ignores case, through findUser.
     */
    private static List<Integer> registrationErrors(String email, String password) {
        List<Integer> codes = new ArrayList<>();
        if (email == null || email.isEmpty()) codes.add(811);
        else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) codes.add(812);
        else if (findUser("email", email) != null) codes.add(813);
        if (password == null || password.isEmpty()) codes.add(814);
        else if (password.length() < 6) codes.add(815);
        return codes;
    }

    /**
     * Makes the account but returns no token, so the app still has to log in.
     */
    private static Reply registration(Map<String, String> p) {
        String email = p.get("email");
        List<Integer> codes = registrationErrors(email, p.get("password"));
        if (!codes.isEmpty()) return error(200, codes);
        String name = p.getOrDefault("name", "");
        // Without a name, the text before the @ becomes the name.
        JsonObject user = newUser(email, p.get("password"), name.isEmpty() ? email.substring(0, email.indexOf('@')) : name);
        JsonObject r = new JsonObject();
        r.add("userId", user.get("userId"));
        r.add("email", user.get("email"));
        return result(r);
    }

    /**
     * Checks in order: no e-mail 811, no such user 824, no password 826; only the last case
     * records anything.
     */
    private static Reply passwordReset(String email) {
        if (email == null || email.isEmpty()) return error(811);
        JsonObject user = findUser("email", email);
        if (user == null) return error(824);
        if (user.get("password").isJsonNull()) return error(826);
        // the stand-in sends no e-mail: it counts the requests
        user.addProperty("resetRequests", user.has("resetRequests") ? user.get("resetRequests").getAsInt() + 1 : 1);
        return result(new JsonPrimitive(true));
    }

    /**
     * Logged out with an e-mail: an unknown or empty e-mail runs the registration checks, and a
     * known one must log in. Account codes and code checks are collected together, so an unknown
     * e-mail with a short password and an expired code gives [815, 823].
     */
    @SuppressWarnings("unchecked")
    private static Reply accessCode(Map<String, String> p, JsonObject user) {
        String email = p.get("email");
        if (user == null && email == null) return error(401);
        List<Integer> codes = new ArrayList<>();
        boolean loggedOut = user == null;
        boolean newAccount = false;
        if (loggedOut) {
            // logged out: the account of email and password, made if the e-mail is new
            if (email.isEmpty() || findUser("email", email) == null) {
                // Only marks the account to be made; it is created after every check passes, so a
                // failed request leaves no user behind.
                codes.addAll(registrationErrors(email, p.get("password")));
                newAccount = true;
            } else {
                Object o = checkLogin(email, p.get("password"));
                if (o instanceof JsonObject) user = (JsonObject) o; else codes.addAll((List<Integer>) o);
            }
        }
        // Trimmed and matched ignoring case; if several entries match, the loop keeps the last.
        String code = p.getOrDefault("access_code", "").trim();
        JsonObject found = null;
        if (code.isEmpty()) {
            codes.add(820);
        } else {
            for (JsonElement e : catalogue.getAsJsonArray("accessCodes")) {
                if (e.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) found = e.getAsJsonObject();
            }
            if (found == null) {
                codes.add(821);
            } else {
                JsonArray usedBy = found.getAsJsonArray("usedBy");
                // Also reached with user null for a new account, where only the use count can
                // fail.
                if (usedBy.size() >= found.get("maxUses").getAsInt() || (user != null && usedBy.contains(user.get("userId")))) codes.add(822);
                // 822 and 823 can both be reported for the same code.
                if (date(found.get("validUntil").getAsString()).isBefore(OffsetDateTime.now())) codes.add(823);
            }
        }
        // Any code returns here before anything is changed.
        if (!codes.isEmpty()) return error(200, codes);
        if (newAccount) user = newUser(email, p.get("password"), email.substring(0, email.indexOf('@')));
        // Each issue is granted once, even if an earlier code already granted it.
        found.getAsJsonArray("usedBy").add(user.get("userId"));
        JsonArray granted = user.getAsJsonArray("granted");
        for (JsonElement id : found.getAsJsonArray("issues")) {
            if (!granted.contains(id)) granted.add(id);
        }
        // Logged out, the reply is a full login with a Token header plus the issues; logged in,
        // only the issues.
        if (loggedOut) return loggedIn(user, found.getAsJsonArray("issues"));
        JsonObject r = new JsonObject();
        r.add("issues", found.getAsJsonArray("issues"));
        return result(r);
    }

    /**
     * Kept without a user too, so lastPushToken() reports the last token either way.
     */
    private static Reply pushToken(String token, JsonObject user) {
        if (token == null || token.isEmpty()) return error(-32602);
        lastPushToken = token;
        if (user != null) user.addProperty("pushToken", token);
        return result(new JsonPrimitive(true));
    }

    // ------------------------------------------------------------------ pages

    private static Reply site(String name, Map<String, String> p) {
        // Pages answer with HTML and HTTP status codes, not JSON-RPC errors.
        switch (name) {
            case "cart": {
                // The cart takes the token as a query parameter, not the header, and it must be a
                // current token; an unknown issue gives 404 before the token is checked.
                JsonObject issue = findIssue(p.get("id"));
                JsonObject user = tokens.get(p.getOrDefault("token", ""));
                if (issue == null) return page(404, "Cart", "<p>Unknown issue.</p>");
                if (user == null) return page(401, "Cart", "<p>Please log in to buy.</p>");
                // billing stand-in: nothing can be paid here, so the page never calls WAI.done()
                return page(200, "Cart", "<p>" + esc(issue.get("magazineTitle").getAsString() + " " + issue.get("magazineIssueNumber").getAsString())
                        + "</p><p>Price: " + esc(issue.get("price").getAsString() + " " + issue.get("currency").getAsString())
                        + "</p><p>Buyer: " + esc(String.valueOf(user.get("name").getAsString()))
                        + "</p><p id=\"status\">Payment status: unpaid</p>"
                        + "<button onclick=\"document.getElementById('status').textContent='Payment status: unpaid (payments are not taken here)'\">Pay</button>");
            }
            case "issue": {
                JsonObject issue = findIssue(p.get("id"));
                if (issue == null) return page(404, "Issue", "<p>Unknown issue.</p>");
                // page() escapes the title itself, so it is passed unescaped.
                return page(200, issue.get("magazineTitle").getAsString() + " " + issue.get("magazineIssueNumber").getAsString(),
                        "<img src=\"" + issue.get("frontPageURL").getAsString() + "\" /><p>" + esc(issue.get("magazineHighLights").getAsString())
                                + "</p><p>Price: " + esc(issue.get("price").getAsString() + " " + issue.get("currency").getAsString()) + "</p>");
            }
            case "terms":
                return page(200, "Terms of use", "<p>Issues bought in the kiosk are for your own reading. Access codes are personal.</p>");
            case "about":
                return page(200, "About", "<p>The kiosk sells the issues of City Press, Culture House and Harbour Books.</p>");
            case "buy":
                return page(200, "Buy", "<p>Log in in the app's User screen and buy the issue from its details.</p>");
            default:
                return page(404, "Not found", "<p>Nothing here.</p>");
        }
    }

    // ------------------------------------------------------------------ helpers

    private static OffsetDateTime date(String s) {
        // A string in any other shape throws DateTimeParseException, which handle answers with
        // HTTP 500.
        return OffsetDateTime.parse(s, DATE);
    }

    /**
     * Null, empty and non-numeric input all fall back: " 12 " gives 12, and "abc" or null gives
     * fallback.
     */
    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String esc(String s) {
        // & is replaced first, so the & of the entities added later is not escaped again: "<"
        // becomes "&lt;", not "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** For a single-quoted JavaScript string. */
    private static String js(String s) {
        // Backslashes are doubled first, so the backslash added before a quote is not doubled:
        // it's becomes it\'s.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }
}
