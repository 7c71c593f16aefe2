package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * A small working replacement of the app's own HTTP API server (the one that HttpManage's relative
 * "api/..." urls reach), which can't be had. It listens on 127.0.0.1 only and serves just the
 * endpoints the app calls, in the JSON shapes its callers parse (TYJsonStatusRes with statuscode,
 * MyHttpResList, MyHttpReturnValue, MyHttpReturnValueWithStamp), computed on each request from its
 * data folder:
 * <pre>
 *   catas.json                  template categories: [{"cataId","showName"}]
 *   aetemplate/ID.json          a template (AETemplateItem's fields; "decodePwd" is held here only)
 *   files/NAME                  the files that items name, served at /files/NAME
 *   searches.txt                the search terms asked, one a line (the hot terms come from it)
 * </pre>
 * Commerce stays closed: nothing is ever paid here, so a decode password goes out only for free
 * items (price 0), and a buy succeeds only for free items.
 */
public class ApiServer extends NanoHTTPD {
    private static final String OK_STATUS = "statuscode";
    private final File dir;
    private final Gson gson = new Gson();
    /** The paths asked, in order (for the log). */
    public final List<String> asked = new ArrayList<>();

    public ApiServer(File dataDir) {
        super("127.0.0.1", 0);
        this.dir = dataDir;
    }

    /** Starts listening on a free port of 127.0.0.1; answers its base url, ending with "/". */
    public String begin() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri().replaceFirst("^/+", "");
        synchronized (asked) {
            asked.add(path);
        }
        Map<String, String> q = new HashMap<>();
        for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
            q.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        try {
            String body = "";
            if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
                Map<String, String> files = new HashMap<>();
                session.parseBody(files);
                body = files.containsKey("postData") ? files.get("postData") : "";
            }
            if (path.startsWith("files/")) {
                return file(new File(new File(dir, "files"), path.substring(6)));
            }
            JsonObject answer = answer(path, q, body);
            if (answer == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such endpoint: " + path);
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(answer));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private JsonObject answer(String path, Map<String, String> q, String body) throws IOException {
        switch (path) {
            case "api/aetemp/catas2": {
                JsonObject r = status(1, null);
                r.addProperty("stamp", stamp());
                r.add("value", read("catas.json", new JsonArray()));
                return r;
            }
            case "api/aetemp/hotlist2":
            case "api/aetemp/newlist2": {
                List<JsonObject> all = templates();
                List<JsonObject> in = new ArrayList<>();
                for (JsonObject t : all) {
                    if (has(t.getAsJsonArray("catagories"), q.get("cata"))) {
                        in.add(t);
                    }
                }
                if (path.endsWith("hotlist2")) {
                    in.sort((a, b) -> Integer.compare(num(b, "useCount") + num(b, "likeCount"),
                            num(a, "useCount") + num(a, "likeCount")));
                }
                return page(in, q);
            }
            case "api/search/aeres": {
                JsonObject item = JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject();
                String keywords = item.has("Keywords") ? item.get("Keywords").getAsString().trim() : "";
                List<JsonObject> found = new ArrayList<>();
                if (!keywords.isEmpty()) {
                    Files.write(new File(dir, "searches.txt").toPath(),
                            Arrays.asList(keywords), StandardCharsets.UTF_8,
                            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                    if (has(item.getAsJsonArray("ResTypes"), "aetemplate")) {
                        for (JsonObject t : templates()) {
                            if (matches(t, keywords)) {
                                found.add(t);
                            }
                        }
                    }
                }
                Map<String, String> range = new HashMap<>();
                range.put("from", item.has("From") ? item.get("From").getAsString() : "0");
                range.put("count", item.has("Count") ? item.get("Count").getAsString() : "0");
                return page(found, range);
            }
            case "api/search/hotterms": {
                Map<String, Integer> counts = new LinkedHashMap<>();
                File log = new File(dir, "searches.txt");
                if (log.exists()) {
                    for (String term : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                        counts.merge(term, 1, Integer::sum);
                    }
                }
                List<String> terms = new ArrayList<>(counts.keySet());
                terms.sort((a, b) -> counts.get(b) - counts.get(a));
                List<JsonObject> none = new ArrayList<>();
                JsonObject r = page(none, q);
                JsonArray list = new JsonArray();
                terms.forEach(list::add);
                r.add("resList", list);
                return r;
            }
            case "api/aetemp/res": {
                JsonObject t = template(q.get("resid"));
                JsonObject r = t == null ? status(-1, "no such template") : status(1, null);
                if (t != null) {
                    r.add("value", t);
                }
                return r;
            }
            case "api/aetemp/getdecpwd2": {
                JsonObject t = readItem("aetemplate", q.get("resid"));
                if (t == null) {
                    return status(-1, "no such template");
                }
                // Nothing is paid here, so only free items carry their password.
                if (num(t, "price") != 0) {
                    return status(-1, "not bought");
                }
                JsonObject r = status(1, null);
                r.addProperty("value", str(t, "decodePwd"));
                return r;
            }
            case "api/aetemp/buy": {
                JsonObject t = template(q.get("resid"));
                if (t == null || num(t, "price") != 0) {
                    return status(-1, "unpaid");
                }
                JsonObject r = status(1, null);
                r.add("value", t);
                return r;
            }
            default:
                return null;
        }
    }

    // ── data ─────────────────────────────────────────────────

    /** The templates, as lists and details show them: without their password. */
    private List<JsonObject> templates() throws IOException {
        List<JsonObject> list = new ArrayList<>();
        File[] files = new File(dir, "aetemplate").listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) {
            return list;
        }
        // Newest first.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File f : files) {
            list.add(shown(JsonParser.parseString(text(f)).getAsJsonObject()));
        }
        return list;
    }

    private JsonObject template(String resId) throws IOException {
        JsonObject t = readItem("aetemplate", resId);
        return t == null ? null : shown(t);
    }

    private static JsonObject shown(JsonObject item) {
        item.remove("decodePwd");
        return item;
    }

    private JsonObject readItem(String kind, String resId) throws IOException {
        if (resId == null || !resId.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        File f = new File(new File(dir, kind), resId + ".json");
        return f.exists() ? JsonParser.parseString(text(f)).getAsJsonObject() : null;
    }

    private JsonElement read(String name, JsonElement absent) throws IOException {
        File f = new File(dir, name);
        return f.exists() ? JsonParser.parseString(text(f)) : absent;
    }

    /** The data's version: the newest change in the folder. */
    private long stamp() {
        long newest = dir.lastModified();
        File[] all = dir.listFiles();
        for (File f : all == null ? new File[0] : all) {
            newest = Math.max(newest, f.lastModified());
        }
        return newest;
    }

    private static String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    // ── answers ──────────────────────────────────────────────

    private static JsonObject status(int code, String desc) {
        JsonObject r = new JsonObject();
        r.addProperty(OK_STATUS, code);
        if (desc != null) {
            r.addProperty("statusdesc", desc);
        }
        return r;
    }

    /** A MyHttpResList of the items from "from", at most "count" of them. */
    private JsonObject page(List<JsonObject> items, Map<String, String> q) {
        int from = Math.max(0, parse(q.get("from")));
        int count = Math.max(0, parse(q.get("count")));
        JsonObject r = status(1, null);
        r.addProperty("stamp", stamp());
        r.addProperty("refreshDate", System.currentTimeMillis());
        r.addProperty("totalCount", items.size());
        JsonArray list = new JsonArray();
        for (int i = from; i < items.size() && i < from + count; i++) {
            list.add(items.get(i));
        }
        r.add("resList", list);
        return r;
    }

    private Response file(File f) throws IOException {
        if (!f.isFile() || !f.getCanonicalPath().startsWith(new File(dir, "files").getCanonicalPath())) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such file");
        }
        return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new FileInputStream(f), f.length());
    }

    /** Every word of the query is in the title or a tag. */
    private static boolean matches(JsonObject item, String keywords) {
        StringBuilder text = new StringBuilder(str(item, "title"));
        if (item.has("tags")) {
            for (JsonElement tag : item.getAsJsonArray("tags")) {
                text.append(' ').append(tag.isJsonObject() ? str(tag.getAsJsonObject(), "tag") : tag.getAsString());
            }
        }
        String hay = text.toString().toLowerCase(Locale.ROOT);
        for (String word : keywords.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!hay.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static boolean has(JsonArray list, String value) {
        if (list == null || value == null) {
            return false;
        }
        for (JsonElement e : list) {
            if (value.equals(e.getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int parse(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
