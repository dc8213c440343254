// Stand-in for the app's PHP API, used by the tests and the start command: an HTTP server on
// 127.0.0.1 answering the app's endpoints under /app/api/ from an in-memory Store.
package com.belsavio.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.belsavio.stub.Store.str;

public class ApiServer {
    static final String PREFIX = "/app/api/";
    private static final Set<String> ENDPOINTS = Set.of("categories.php", "getlocation.php", "getstates.php",
            "recentads.php", "getads.php", "searchpost.php", "getmyads.php", "getsingle.php", "checklogin.php",
            "createuser.php", "forgotpass.php", "get_cat_items.php", "get_apply_job_items.php", "createpost.php",
            "applyjob.php", "sendmail2.php", "uploadimage.php", "uploadcv.php");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final Store store;

    private ApiServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    /** Starts a server on 127.0.0.1 with a fresh copy of the seed; port 0 picks a free port. */
    public static ApiServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            ApiServer server = new ApiServer(http, new Store());
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + PREFIX;
    }

    public void stop() {
        http.stop(0);
    }

    public Store store() {
        return store;
    }

    /** The bodies received by sendmail2.php. */
    public List<JsonObject> mails() {
        return store.mails;
    }

    /** The bodies received by applyjob.php. */
    public List<JsonObject> applications() {
        return store.applications;
    }

    /** The directory holding this instance's uploads. */
    public Path uploadDir() {
        return store.uploadDir;
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
        // The server's dispatcher thread keeps the JVM running until it is killed.
    }

    // ---- dispatch ----

    private record Reply(int status, JsonObject body) {
    }

    private static Reply ok(JsonObject body) {
        return new Reply(200, body);
    }

    private static Reply fail(int status, String message) {
        return new Reply(status, message(message));
    }

    private static JsonObject message(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
            if (!ENDPOINTS.contains(name)) {
                reply = fail(404, "Not found");
            } else if (!"POST".equals(ex.getRequestMethod())) {
                reply = fail(405, "Method not allowed");
            } else if (name.equals("uploadimage.php") || name.equals("uploadcv.php")) {
                reply = upload(name, ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (name.equals("getstates.php")) {
                reply = locations("1");
            } else {
                JsonObject req = parseObject(body);
                reply = req == null ? fail(400, "Bad request") : answer(name, req);
            }
            if (name.equals("recentads.php") && reply.status() != 200) {
                // The home feed reads its error text from "msg".
                reply.body().addProperty("msg", str(reply.body(), "message"));
            }
        } catch (RuntimeException e) {
            reply = fail(500, "Server error: " + e);
        }
        byte[] out = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonObject parseObject(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Reply answer(String name, JsonObject req) {
        switch (name) {
            case "categories.php":
                return listOrFail("records", store.children(Store.number(Store.orElse(str(req, "parent_id"), "0"))),
                        "No products found.");
            case "getlocation.php":
                return locations(Store.number(str(req, "parent_country")));
            case "recentads.php": {
                String state = str(req, "state_id");
                return adList(req, a -> state == null || Store.number(state).equals(str(a, "state")));
            }
            case "getads.php": {
                String cat = Store.number(Store.orElse(str(req, "cat_id"), "0"));
                String state = str(req, "state_id");
                return adList(req, a -> (cat.equals("0") || store.lineage(str(a, "category")).contains(cat))
                        && (state == null || Store.number(state).equals(str(a, "state"))));
            }
            case "searchpost.php": {
                String query = Store.orElse(str(req, "query"), "").trim().toLowerCase(Locale.ROOT);
                String pcat = Store.number(Store.orElse(str(req, "pcat"), "0"));
                Predicate<JsonObject> match = a -> (pcat.equals("0") || pcat.equals(store.topLevel(str(a, "category"))))
                        && (enText(str(a, "title")).contains(query) || enText(str(a, "description")).contains(query));
                // SearchActivity shows its "No results" text only for an error answer.
                if (store.ads.stream().noneMatch(match)) return fail(404, "No products found.");
                return adList(req, match);
            }
            case "getmyads.php": {
                String user = str(req, "user_id");
                return adList(req, a -> user != null && !user.isEmpty() && user.equals(str(a, "created_by")));
            }
            case "getsingle.php": {
                JsonObject ad = store.ad(Store.number(str(req, "post_id")));
                return ad == null ? fail(404, "Ad not found.") : ok(store.detail(ad));
            }
            case "checklogin.php": {
                JsonObject user = store.userByEmail(str(req, "user_name"));
                if (user == null || !str(user, "password").equals(str(req, "password"))) {
                    return fail(401, "Invalid email or password");
                }
                JsonObject out = message("Login Successful");
                out.add("user", Store.loginUser(user));
                return ok(out);
            }
            case "createuser.php": {
                String email = str(req, "user_email");
                String password = str(req, "password");
                if (email == null || email.isBlank() || password == null || password.isEmpty()) {
                    return fail(400, "Email and password are required");
                }
                if (store.userByEmail(email) != null) return fail(409, "Email already registered");
                JsonObject out = message("User created");
                out.add("user", Store.loginUser(store.addUser(req)));
                return ok(out);
            }
            case "forgotpass.php": {
                JsonObject user = store.userByEmail(str(req, "user_email"));
                return user == null ? fail(404, "No account found with that email")
                        : ok(message("A password reset link has been sent to " + str(user, "user_email")));
            }
            case "get_cat_items.php": {
                JsonArray items = store.catItems(Store.number(str(req, "cat_id")));
                if (items == null) return fail(404, "No items found.");
                JsonObject out = new JsonObject();
                out.add("record", items);
                return ok(out);
            }
            case "get_apply_job_items.php": {
                JsonObject out = new JsonObject();
                out.add("record", store.jobItems());
                return ok(out);
            }
            case "createpost.php": {
                String title = str(req, "title");
                if (title == null || title.isBlank()) return fail(400, "Title is required");
                String id = store.addAd(req);
                if (id == null) return fail(400, "A valid category is required");
                JsonObject out = message("Post created");
                out.addProperty("post_id", id);
                return ok(out);
            }
            case "applyjob.php":
                store.applications.add(req);
                return ok(message("Application sent"));
            case "sendmail2.php":
                store.mails.add(req);
                return ok(message("Mail sent"));
            default:
                return fail(404, "Not found");
        }
    }

    private Reply locations(String type) {
        return listOrFail("locations", store.locationsOfType(type), "No locations found.");
    }

    /** {key: [copies of list]}, or 404 with emptyMessage when the list is empty. */
    private static Reply listOrFail(String key, List<JsonObject> list, String emptyMessage) {
        if (list.isEmpty()) return fail(404, emptyMessage);
        JsonArray array = new JsonArray();
        for (JsonObject o : list) array.add(o.deepCopy());
        JsonObject out = new JsonObject();
        out.add(key, array);
        return ok(out);
    }

    /** The matching ads, newest first, cut to the page asked by _page (from 1) and _limit (15 by default). */
    private Reply adList(JsonObject req, Predicate<JsonObject> filter) {
        int limit = intOr(str(req, "_limit"), 15);
        int page = intOr(str(req, "_page"), 1);
        if (limit <= 0) limit = 15;
        if (page < 1) page = 1;
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject a : store.sortedAds()) {
            if (filter.test(a)) all.add(a);
        }
        JsonArray records = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) {
            records.add(store.recentItem(all.get(i)));
        }
        JsonObject out = new JsonObject();
        out.add("records", records);
        return ok(out);
    }

    private static int intOr(String s, int other) {
        try {
            return s == null ? other : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return other;
        }
    }

    /** The "en" text of a JSON text such as {"en":"Red car"}, lower-cased; the text itself if it is not one. */
    private static String enText(String json) {
        if (json == null) return "";
        try {
            JsonElement e = JsonParser.parseString(json);
            if (e.isJsonObject() && e.getAsJsonObject().has("en")) json = e.getAsJsonObject().get("en").getAsString();
        } catch (RuntimeException ignored) {
            // plain text
        }
        return json.toLowerCase(Locale.ROOT);
    }

    // ---- uploads ----

    private Reply upload(String name, String contentType, byte[] body) {
        List<Part> parts = parseMultipart(contentType, body);
        if (parts == null) return fail(400, "Bad request");
        try {
            if (name.equals("uploadimage.php")) {
                Part img = part(parts, "img");
                if (img == null) return fail(400, "No image received");
                Part filename = part(parts, "filename");
                String text = filename == null ? "" : new String(filename.data, StandardCharsets.UTF_8).trim();
                String saved;
                if (text.isEmpty()) {
                    saved = safeName(img.filename, "image_" + System.currentTimeMillis() + ".jpg");
                } else {
                    saved = safeName(text, "image");
                    if (!saved.toLowerCase(Locale.ROOT).endsWith(".jpg")) saved += ".jpg";
                }
                Files.write(store.uploadDir.resolve(saved), img.data);
                JsonObject out = message("Image uploaded");
                out.addProperty("filename", saved);
                return ok(out);
            } else {
                Part cv = part(parts, "cv");
                if (cv == null) return fail(400, "No file received");
                String saved = safeName(cv.filename, "cv_" + System.currentTimeMillis());
                Path target = store.uploadDir.resolve(saved);
                JsonObject out;
                if (Files.exists(target)) {
                    out = message("Sorry, file already exists.");
                } else {
                    Files.write(target, cv.data);
                    out = message("The file " + saved + " has been uploaded.");
                }
                out.addProperty("filename", saved);
                return ok(out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The last segment of a file name, with characters outside [A-Za-z0-9._-] replaced by "_". */
    private static String safeName(String name, String other) {
        if (name == null) return other;
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
                .replaceAll("[^A-Za-z0-9._-]", "_");
        return base.isEmpty() || base.matches("\\.+") ? other : base;
    }

    static final class Part {
        String name;
        String filename;
        byte[] data;
    }

    private static Part part(List<Part> parts, String name) {
        for (Part p : parts) {
            if (name.equals(p.name)) return p;
        }
        return null;
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    /** The parts of a multipart/form-data body, or null when the content type is not one. */
    static List<Part> parseMultipart(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) return null;
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null || boundary.isEmpty()) return null;
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf = {'\r', '\n'};
        byte[] blankLine = {'\r', '\n', '\r', '\n'};
        List<Part> parts = new ArrayList<>();
        // The first boundary may open the body directly, without a preceding CRLF.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (pos < 0) return null;
        pos += delimiter.length - 2;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int lineEnd = indexOf(body, crlf, pos);
            if (lineEnd < 0) break;
            int headersEnd = indexOf(body, blankLine, lineEnd);
            if (headersEnd < 0) break;
            String headers = headersEnd > lineEnd
                    ? new String(body, lineEnd + 2, headersEnd - lineEnd - 2, StandardCharsets.UTF_8) : "";
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            Part part = new Part();
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
                Matcher m = NAME.matcher(line);
                if (m.find()) part.name = m.group(1);
                m = FILENAME.matcher(line);
                if (m.find()) part.filename = m.group(1);
            }
            part.data = Arrays.copyOfRange(body, headersEnd + 4, next);
            parts.add(part);
            pos = next + delimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
