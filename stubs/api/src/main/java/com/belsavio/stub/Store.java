// Stand-in for the app's PHP API, used by the tests and the start command: the data of one server
// instance, held in memory and loaded from a fresh copy of seed.json.
package com.belsavio.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class Store {
    /** Bodies received by sendmail2.php, in order. */
    public final List<JsonObject> mails = new CopyOnWriteArrayList<>();
    /** Bodies received by applyjob.php, in order. */
    public final List<JsonObject> applications = new CopyOnWriteArrayList<>();
    /** Where uploadimage.php and uploadcv.php save files, under the names they answer with. */
    public final Path uploadDir;

    final List<JsonObject> categories = new ArrayList<>();
    final List<JsonObject> locations = new ArrayList<>();
    final List<JsonObject> users = new CopyOnWriteArrayList<>();
    final List<JsonObject> userMeta = new ArrayList<>();
    final List<JsonObject> ads = new CopyOnWriteArrayList<>();
    final Map<String, JsonArray> tables = new LinkedHashMap<>();
    final Map<String, JsonArray> fieldSets = new LinkedHashMap<>();
    final Map<String, String> catItems = new LinkedHashMap<>();
    final List<String> jobTables = new ArrayList<>();

    Store() {
        try {
            uploadDir = Files.createTempDirectory("api-stub-uploads");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JsonObject seed;
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            c.addProperty("alias", slug(str(c, "title")));
            c.addProperty("create_time", "1577836800");
            c.addProperty("status_of", "1");
            categories.add(c);
        }
        for (JsonElement e : seed.getAsJsonArray("locations")) {
            JsonObject l = e.getAsJsonObject();
            l.addProperty("alias", slug(str(l, "name")));
            l.addProperty("status", "1");
            locations.add(l);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            completeUser(u);
            users.add(u);
        }
        for (JsonElement e : seed.getAsJsonArray("user_meta")) userMeta.add(e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> t : seed.getAsJsonObject("tables").entrySet()) {
            JsonArray values = new JsonArray();
            JsonArray names = t.getValue().getAsJsonArray();
            for (int i = 0; i < names.size(); i++) {
                JsonObject v = new JsonObject();
                v.addProperty("id", String.valueOf(i + 1));
                v.addProperty("name", names.get(i).getAsString());
                v.addProperty("alias", slug(names.get(i).getAsString()));
                v.addProperty("status", "1");
                values.add(v);
            }
            tables.put(t.getKey(), values);
        }
        for (JsonElement e : seed.getAsJsonArray("job_tables")) jobTables.add(e.getAsString());
        for (Map.Entry<String, JsonElement> s : seed.getAsJsonObject("field_sets").entrySet()) {
            JsonArray records = new JsonArray();
            for (JsonElement f : s.getValue().getAsJsonArray()) {
                JsonObject field = f.getAsJsonObject();
                String table = str(field, "table");
                JsonObject r = new JsonObject();
                r.addProperty("name", str(field, "name"));
                r.addProperty("alias", str(field, "alias"));
                r.addProperty("table_name", table == null ? "" : table);
                r.add("value", table == null ? new JsonArray() : tables.get(table).deepCopy());
                records.add(r);
            }
            fieldSets.put(s.getKey(), records);
        }
        for (Map.Entry<String, JsonElement> c : seed.getAsJsonObject("cat_items").entrySet()) {
            catItems.put(c.getKey(), c.getValue().getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("ads")) ads.add(seedAd(e.getAsJsonObject()));
    }

    // ---- users ----

    private static void completeUser(JsonObject u) {
        u.addProperty("user_name", str(u, "user_email") + "_" + str(u, "phone"));
        for (String k : new String[]{"profile_photo", "remember_me_key", "recovery_key", "confirmation_key", "mobile_otp"}) {
            if (str(u, k) == null) u.addProperty(k, "");
        }
        u.addProperty("status", "1");
        u.addProperty("confirmed", "1");
        u.addProperty("confirmed_date", "1577836800");
        u.addProperty("mobile_status", "1");
        u.addProperty("banned", "0");
        u.addProperty("banned_date", "");
        u.addProperty("banned_till", "");
    }

    JsonObject userByEmail(String email) {
        if (email == null) return null;
        for (JsonObject u : users) {
            if (email.trim().equalsIgnoreCase(str(u, "user_email"))) return u;
        }
        return null;
    }

    JsonObject userById(String id) {
        for (JsonObject u : users) {
            if (str(u, "id").equals(id)) return u;
        }
        return null;
    }

    /** The user as checklogin.php and createuser.php answer it: every stored field but the password. */
    static JsonObject loginUser(JsonObject u) {
        JsonObject out = u.deepCopy();
        out.remove("password");
        return out;
    }

    synchronized JsonObject addUser(JsonObject body) {
        JsonObject u = new JsonObject();
        int next = users.stream().mapToInt(x -> Integer.parseInt(str(x, "id"))).max().orElse(0) + 1;
        u.addProperty("id", String.valueOf(next));
        for (String k : new String[]{"user_type", "first_name", "last_name", "gender", "profile_photo", "user_email",
                "phone", "password", "remember_me_key", "recovery_key", "confirmation_key", "nationality"}) {
            String v = str(body, k);
            u.addProperty(k, v == null ? "" : v);
        }
        completeUser(u);
        // The app sends "<email>_<phone>"; keep what it sent when present.
        if (str(body, "user_name") != null && !str(body, "user_name").isEmpty()) {
            u.addProperty("user_name", str(body, "user_name"));
        }
        users.add(u);
        return u;
    }

    // ---- categories and locations ----

    List<JsonObject> children(String parentId) {
        return categories.stream().filter(c -> str(c, "parent").equals(parentId)).collect(Collectors.toList());
    }

    JsonObject category(String id) {
        for (JsonObject c : categories) {
            if (str(c, "id").equals(id)) return c;
        }
        return null;
    }

    /** The category's id followed by the ids of its ancestors, up to the top level. */
    List<String> lineage(String catId) {
        List<String> ids = new ArrayList<>();
        JsonObject c = category(catId);
        while (c != null && !ids.contains(str(c, "id"))) {
            ids.add(str(c, "id"));
            c = category(str(c, "parent"));
        }
        return ids;
    }

    String topLevel(String catId) {
        List<String> l = lineage(catId);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    String title(String catId) {
        JsonObject c = category(catId);
        return c == null ? null : str(c, "title");
    }

    List<JsonObject> locationsOfType(String type) {
        return locations.stream().filter(l -> str(l, "type").equals(type)).collect(Collectors.toList());
    }

    String locationName(String type, String id) {
        for (JsonObject l : locations) {
            if (str(l, "type").equals(type) && str(l, "id").equals(id)) return str(l, "name");
        }
        return null;
    }

    // ---- form items ----

    JsonArray catItems(String catId) {
        String set = catItems.get(catId);
        return set == null ? null : fieldSets.get(set).deepCopy();
    }

    JsonArray jobItems() {
        JsonArray out = new JsonArray();
        for (String t : jobTables) {
            JsonObject r = new JsonObject();
            r.addProperty("table_name", t);
            r.add("value", tables.get(t).deepCopy());
            out.add(r);
        }
        return out;
    }

    /** The name of the value whose id is given, when the table has one; the value itself otherwise. */
    String valueName(String table, String value) {
        JsonArray values = table == null ? null : tables.get(table);
        if (values != null) {
            for (JsonElement v : values) {
                if (str(v.getAsJsonObject(), "id").equals(value)) return str(v.getAsJsonObject(), "name");
            }
        }
        return value;
    }

    // ---- ads ----

    /** Builds a stored ad from a seed entry; its meta is {alias: value} or {alias: [checked names]}. */
    private JsonObject seedAd(JsonObject s) {
        JsonObject ad = new JsonObject();
        for (String k : new String[]{"id", "category", "state", "city", "country", "created_by", "price",
                "last_update_time", "featured_img", "tags"}) {
            ad.addProperty(k, str(s, k));
        }
        ad.addProperty("title", en(str(s, "title")));
        ad.addProperty("description", en(str(s, "desc")));
        ad.addProperty("gallery", s.get("gallery").toString());
        JsonObject owner = userById(str(s, "created_by"));
        ad.addProperty("phone_no", owner == null ? "" : str(owner, "phone"));
        ad.addProperty("create_time", str(s, "last_update_time"));
        ad.addProperty("publish_time", str(s, "last_update_time"));
        ad.addProperty("purpose", "sell");
        for (String k : new String[]{"zip_code", "latitude", "longitude"}) ad.addProperty(k, "");
        ad.addProperty("status", "1");
        ad.addProperty("featured", "0");
        ad.addProperty("report", "0");
        ad.addProperty("total_view", "0");
        JsonArray cats = new JsonArray();
        List<String> lineage = lineage(str(s, "category"));
        for (int i = lineage.size() - 1; i >= 0; i--) cats.add(lineage.get(i));
        ad.add("post_cat_meta", cats);
        JsonArray fields = new JsonArray();
        for (String id : lineage) {
            if (catItems.containsKey(id)) {
                fields = fieldSets.get(catItems.get(id));
                break;
            }
        }
        JsonArray meta = new JsonArray();
        for (Map.Entry<String, JsonElement> m : s.getAsJsonObject("meta").entrySet()) {
            String table = "";
            for (JsonElement f : fields) {
                if (str(f.getAsJsonObject(), "alias").equals(m.getKey())) table = str(f.getAsJsonObject(), "table_name");
            }
            if (m.getValue().isJsonArray()) {
                int n = 1;
                for (JsonElement v : m.getValue().getAsJsonArray()) {
                    meta.add(metaItem(m.getKey() + "_" + n++, table, v.getAsString()));
                }
            } else {
                meta.add(metaItem(m.getKey(), table, m.getValue().getAsString()));
            }
        }
        ad.add("post_meta", meta);
        ad.addProperty("unique_id", slug(str(s, "title")) + "-" + str(s, "id"));
        return ad;
    }

    private static JsonObject metaItem(String key, String table, String value) {
        JsonObject m = new JsonObject();
        m.addProperty("key", key);
        m.addProperty("table_name", table);
        m.addProperty("value", value);
        return m;
    }

    /** Stores an ad from createpost.php's body; returns its id, or null when no known category is given. */
    synchronized String addAd(JsonObject b) {
        String cat = str(b, "category");
        if (cat == null || cat.isEmpty() || cat.equals("null") || category(cat) == null) cat = str(b, "parent_category");
        if (cat == null || category(cat) == null) return null;
        int next = ads.stream().mapToInt(a -> Integer.parseInt(str(a, "id"))).max().orElse(100) + 1;
        String id = String.valueOf(next);
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        JsonObject ad = new JsonObject();
        ad.addProperty("id", id);
        ad.addProperty("category", cat);
        ad.addProperty("state", str(b, "state"));
        ad.addProperty("city", str(b, "city"));
        ad.addProperty("country", str(b, "country"));
        ad.addProperty("created_by", str(b, "created_by") == null ? "" : str(b, "created_by"));
        ad.addProperty("price", number(str(b, "price")));
        String time = str(b, "last_update_time");
        ad.addProperty("last_update_time", time != null && time.matches("\\d+") ? time : now);
        ad.addProperty("create_time", orElse(str(b, "create_time"), now));
        ad.addProperty("publish_time", orElse(str(b, "publish_time"), now));
        String img = str(b, "featured_img");
        ad.addProperty("featured_img", img == null || img.isEmpty() || img.equals("null") ? "no-image.jpg" : img);
        ad.addProperty("gallery", "[]");
        ad.addProperty("title", en(orElse(str(b, "title"), "")));
        ad.addProperty("description", en(orElse(str(b, "desc"), "")));
        ad.addProperty("phone_no", orElse(str(b, "mobile"), ""));
        ad.addProperty("tags", orElse(str(b, "tags"), ""));
        for (String k : new String[]{"purpose", "zip_code", "latitude", "longitude"}) ad.addProperty(k, orElse(str(b, k), ""));
        ad.addProperty("status", orElse(str(b, "status"), "1"));
        ad.addProperty("featured", orElse(str(b, "featured"), "0"));
        ad.addProperty("report", orElse(str(b, "report"), "0"));
        ad.addProperty("total_view", "0");
        ad.add("post_cat_meta", b.get("post_cat_meta") != null && b.get("post_cat_meta").isJsonArray()
                ? b.get("post_cat_meta").deepCopy() : new JsonArray());
        JsonArray meta = new JsonArray();
        if (b.get("post_meta") != null && b.get("post_meta").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("post_meta")) {
                if (!e.isJsonObject()) continue;
                JsonObject m = e.getAsJsonObject();
                meta.add(metaItem(str(m, "key"), str(m, "table_name"), orElse(str(m, "value"), "")));
            }
        }
        ad.add("post_meta", meta);
        ad.addProperty("unique_id", slug(orElse(str(b, "title"), "ad")) + "-" + id);
        ads.add(ad);
        return id;
    }

    JsonObject ad(String id) {
        for (JsonObject a : ads) {
            if (str(a, "id").equals(id)) return a;
        }
        return null;
    }

    /** Newest first: by last_update_time, then by id. */
    List<JsonObject> sortedAds() {
        List<JsonObject> list = new ArrayList<>(ads);
        list.sort(Comparator.comparingLong((JsonObject a) -> Long.parseLong(str(a, "last_update_time")))
                .thenComparingLong(a -> Long.parseLong(str(a, "id"))).reversed());
        return list;
    }

    /** An ad as the list endpoints answer it (RecentItem): category, parent_category and places as names. */
    JsonObject recentItem(JsonObject a) {
        JsonObject r = new JsonObject();
        r.addProperty("id", str(a, "id"));
        r.addProperty("title", str(a, "title"));
        r.addProperty("price", str(a, "price"));
        r.addProperty("category", title(str(a, "category")));
        r.addProperty("parent_category", title(topLevel(str(a, "category"))));
        r.addProperty("state", locationName("1", str(a, "state")));
        r.addProperty("city", locationName("2", str(a, "city")));
        r.addProperty("country", locationName("0", str(a, "country")));
        r.addProperty("last_update_time", str(a, "last_update_time"));
        r.addProperty("featured_img", str(a, "featured_img"));
        r.addProperty("status", str(a, "status"));
        return r;
    }

    /** getsingle.php's answer (Detail): record, user, meta and the owner's user_meta. */
    JsonObject detail(JsonObject a) {
        JsonObject rec = new JsonObject();
        for (String k : new String[]{"id", "title", "description", "price", "featured_img", "gallery", "phone_no",
                "unique_id", "tags", "purpose", "zip_code", "latitude", "longitude", "create_time", "publish_time",
                "last_update_time", "created_by", "status", "featured", "report", "total_view"}) {
            if (a.has(k)) rec.add(k, a.get(k));
        }
        rec.addProperty("post_id", str(a, "id"));
        rec.addProperty("category", title(str(a, "category")));
        rec.addProperty("catcatid", topLevel(str(a, "category")));
        rec.addProperty("parent_category", title(topLevel(str(a, "category"))));
        rec.addProperty("state", locationName("1", str(a, "state")));
        rec.addProperty("city", locationName("2", str(a, "city")));
        rec.addProperty("country", locationName("0", str(a, "country")));
        rec.addProperty("address", "");
        rec.addProperty("contact_for_price", "0");
        rec.addProperty("video_url", "");
        rec.addProperty("search_meta", "");
        JsonArray meta = new JsonArray();
        for (JsonElement e : a.getAsJsonArray("post_meta")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("value_name", valueName(str(m, "table_name"), str(m, "value")));
            m.addProperty("post_id", str(a, "id"));
            meta.add(m);
        }
        JsonObject out = new JsonObject();
        out.add("record", rec);
        JsonObject owner = userById(str(a, "created_by"));
        if (owner != null) {
            JsonObject u = new JsonObject();
            for (String k : new String[]{"id", "first_name", "last_name", "user_email", "user_type", "gender",
                    "profile_photo", "status"}) {
                u.addProperty(k, str(owner, k));
            }
            out.add("user", u);
        }
        out.add("meta", meta);
        JsonArray um = new JsonArray();
        for (JsonObject m : userMeta) {
            if (str(m, "user_id").equals(str(a, "created_by"))) um.add(m.deepCopy());
        }
        out.add("user_meta", um);
        return out;
    }

    // ---- helpers ----

    /** A member as text (numbers included); null when absent or JSON null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String orElse(String s, String other) {
        return s == null ? other : s;
    }

    /** Plain text as the app's JSON title/description text: {"en":"..."}. */
    static String en(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("en", text);
        return o.toString();
    }

    /** Numeric text without a trailing ".0" ("25000.0" gives "25000"); other text is kept. */
    static String number(String s) {
        if (s == null || s.isEmpty()) return "0";
        try {
            return new BigDecimal(s.trim()).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return s;
        }
    }

    static String slug(String s) {
        String out = s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        return out.isEmpty() ? "item" : out;
    }
}
