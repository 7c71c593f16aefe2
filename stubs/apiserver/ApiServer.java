package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;

import fi.iki.elonen.NanoHTTPD;

/**
 * A small working replacement of the app's own HTTP API server (the one that HttpManage's relative
 * "api/..." urls reach), which can't be had. It listens on 127.0.0.1 only, over HTTPS (phone sign-in needs a secure
 * origin; the build makes its certificate, which the test JVMs trust), and serves just the
 * endpoints the app calls, in the JSON shapes its callers parse (TYJsonStatusRes with statuscode,
 * MyHttpResList, MyHttpReturnValue, MyHttpReturnValueWithStamp), computed on each request from its
 * data folder:
 * <pre>
 *   catas.json                  template categories: [{"cataId","showName"}]
 *   aetemplate/ID.json          a template (AETemplateItem's fields; "decodePwd" is held here only)
 *   comonres/ID.json            a common resource (AECommonResource's fields, "resType" its type,
 *                               "userId" the user who offers it)
 *   comonres_catas.json         their categories by type: {"font": [{"cataId","showName"}]}
 *   notices.json                notices: [{"resId","title","content","toWho","time" (ms)}]
 *   files/NAME                  the files that items name, served at /files/NAME
 *                               (files/avatar.png: a new user's picture)
 *   searches.txt                the search terms asked, one a line (the hot terms come from it)
 *   phone.json                  phone sign-in settings ({"expiresInSeconds": ...}, else 300)
 *   users/ID.json, sessions/TOKEN   the users (signed in by phone; "masterId" once they take
 *                               one, empty once they leave it; "validDays" of a membership only
 *                               as the data gives it; the profile as they update it), and their
 *                               sessions
 *   likes/USER                  the templates a user likes, one id a line
 *   reslikes/USER               the common resources a user likes, one id a line
 *   shares/USER                 the templates a user shared, one id a line
 *   sticker/ID.json             a sticker (MyStickerItem's fields, "catagories" its categories)
 *   settings.json               the app's settings: [{"key","value"}]
 *   vipgoods.json               the memberships on sale: {"priceunit","goods":[{"resId","name","price","days"}]}
 *   model3d.json, model3d/ID.json   3D generation settings (tiers, prices in cents) and orders
 *   uptokens/TOKEN              upload tokens given ("KEY expiry-ms"); a put with one stores its
 *                               file at files/uploads/KEY (at /qiniu/KEY, the upload stand-in's url)
 *   review/ID.json              resources published and waiting for review ("userId" the owner),
 *                               or refused by review ("status" "3", "reason" why)
 *   aetemplate_review/ID.json   templates published and waiting for review ("userId" the owner)
 *   sms.log                     the codes a text message would carry ("phone code" a line): the
 *                               message service can't be had</pre>
 * Commerce stays closed: nothing is ever paid here, so a decode password goes out only for free
 * items (price 0), a buy succeeds only for free items, every balance is 0, membership status is
 * none (validDays 0) unless the user's record gives "validDays", a 3D quote stays awaiting
 * payment, and orders and coupons are refused.
 */
public class ApiServer extends NanoHTTPD {
    private static final String OK_STATUS = "statuscode";
    public final File dir;
    private String base = "";
    private final Gson gson = new Gson();
    /** The paths asked, in order (for the log). */
    public final List<String> asked = new ArrayList<>();

    /** Phone sign-in challenges sent and not yet used: id to phone, code and expiry time. */
    private final Map<String, String[]> challenges = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Serves dataDir over HTTPS with the key and certificate of keyStore (PKCS12). */
    public ApiServer(File dataDir, File keyStore, String password) throws IOException {
        super("127.0.0.1", 0);
        this.dir = dataDir;
        try (FileInputStream in = new FileInputStream(keyStore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            makeSecure(NanoHTTPD.makeSSLSocketFactory(ks, kmf), null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Starts listening on a free port of 127.0.0.1; answers its base url, ending with "/". */
    public String begin() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        base = "https://127.0.0.1:" + getListeningPort() + "/";
        return base;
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
            Map<String, String> files = new HashMap<>();
            if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
                session.parseBody(files);
                body = files.containsKey("postData") ? files.get("postData") : "";
            }
            if (path.startsWith("qiniu/")) {
                return put(path.substring(6), session.getHeaders().get("authorization"), files.get("content"));
            }
            if (path.startsWith("files/")) {
                return file(new File(new File(dir, "files"), path.substring(6)));
            }
            if (path.startsWith("api/PhoneAuth/v1/")) {
                return phoneAuth(path.substring(17), body, userOf(session));
            }
            String user = userOf(session);
            JsonObject answer = answer(path, q, body, user);
            if (answer == null) {
                answer = signedInPage(path, q, user);
            }
            if (answer == null) {
                answer = model3d(path, q, body, user);
            }
            if (answer == null) {
                answer = stickers(path, q);
            }
            if (answer == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such endpoint: " + path);
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(answer));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private JsonObject answer(String path, Map<String, String> q, String body, String user) throws IOException {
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
                    // "所有" ("all") is every category.
                    if ("\u6240\u6709".equals(q.get("cata")) || has(t.getAsJsonArray("catagories"), q.get("cata"))) {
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
                // Nothing is paid here, so only free items carry their password; for the others the
                // answer is empty, which the app takes as "not bought yet".
                JsonObject r = status(1, null);
                r.addProperty("value", num(t, "price") == 0 ? str(t, "decodePwd") : "");
                return r;
            }
            case "api/aetemp/buy": {
                JsonObject t = readItem("aetemplate", q.get("resid"));
                if (t == null || num(t, "price") != 0) {
                    return status(-1, "unpaid");
                }
                // The buyer of a free item gets its password, which the app keeps for the download.
                JsonObject r = status(1, null);
                r.add("value", withUrls(t));
                return r;
            }
            case "api/useraccount/usernotices": {
                // Notices newer than the stamp the app holds, newest first; "toWho" empty is for all.
                long since = parseLong(q.get("stamp"));
                JsonArray list = new JsonArray();
                List<JsonObject> all = new ArrayList<>();
                for (JsonElement e : read("notices.json", new JsonArray()).getAsJsonArray()) {
                    all.add(e.getAsJsonObject());
                }
                all.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
                for (JsonObject n : all) {
                    String to = str(n, "toWho");
                    if (n.get("time").getAsLong() > since && (to.isEmpty() || to.equals(user))) {
                        JsonObject item = n.deepCopy();
                        item.remove("time");
                        item.add("createdTime", gson.toJsonTree(new java.util.Date(n.get("time").getAsLong())));
                        list.add(item);
                    }
                }
                JsonObject r = status(1, null);
                r.add("value", list);
                return r;
            }
            case "api/comonres/catas": {
                JsonObject r = status(1, null);
                r.addProperty("stamp", stamp());
                JsonObject byType = read("comonres_catas.json", new JsonObject()).getAsJsonObject();
                r.add("value", byType.has(q.get("restype")) ? byType.get(q.get("restype")) : new JsonArray());
                return r;
            }
            case "api/comonres/hotlist":
            case "api/comonres/newlist": {
                // "#" is every category of the type.
                List<JsonObject> in = new ArrayList<>();
                for (JsonObject c : items("comonres")) {
                    if (str(c, "resType").equals(q.get("restype"))
                            && ("#".equals(q.get("cata")) || has(c.getAsJsonArray("catagories"), q.get("cata")))) {
                        in.add(c);
                    }
                }
                if (path.endsWith("hotlist")) {
                    in.sort((a, b) -> Integer.compare(num(b, "useCount") + num(b, "likeCount"),
                            num(a, "useCount") + num(a, "likeCount")));
                }
                return page(in, q);
            }
            case "api/comonres/getdecpwd2": {
                JsonObject c = readItem("comonres", q.get("resid"));
                if (c == null) {
                    return status(-1, "no such resource");
                }
                JsonObject r = status(1, null);
                r.addProperty("value", num(c, "price") == 0 ? str(c, "decodePwd") : "");
                return r;
            }
            case "api/comonres/buy": {
                JsonObject c = readItem("comonres", q.get("resid"));
                if (c == null || num(c, "price") != 0) {
                    return status(-1, "unpaid");
                }
                JsonObject r = status(1, null);
                r.add("value", withUrls(c));
                return r;
            }
            case "api/aetemp/like": {
                // The user's liked templates, one id a line in likes/USER.
                JsonObject t = template(q.get("resid"));
                if (user.isEmpty() || t == null) {
                    return status(-1, user.isEmpty() ? "need login" : "no such template");
                }
                like("likes", user, q.get("resid"), "1".equals(q.get("like")));
                JsonObject r = status(1, null);
                r.add("value", t);
                return r;
            }
            case "api/comonres/like": {
                // The user's liked resources, one id a line in reslikes/USER.
                JsonObject c = readItem("comonres", q.get("resid"));
                if (user.isEmpty() || c == null) {
                    return status(-1, user.isEmpty() ? "need login" : "no such resource");
                }
                like("reslikes", user, q.get("resid"), "1".equals(q.get("like")));
                JsonObject r = status(1, null);
                r.add("value", shown(c));
                return r;
            }
            case "api/aetemp/sharelink":
            case "api/aetemp/share": {
                // The link a user shares (the app adds the sharer and the item to it); a share is
                // kept among the user's shares, shares/USER, once.
                JsonObject t = template(q.get("resid"));
                if (user.isEmpty() || t == null) {
                    return status(-1, user.isEmpty() ? "need login" : "no such template");
                }
                t.addProperty("shareUri", base + "share");
                File f = new File(new File(dir, "shares"), user);
                List<String> shared = f.exists() ? new ArrayList<>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) : new ArrayList<>();
                if (path.endsWith("share") && !shared.contains(q.get("resid"))) {
                    shared.add(q.get("resid"));
                    f.getParentFile().mkdirs();
                    Files.write(f.toPath(), shared, StandardCharsets.UTF_8);
                }
                JsonObject r = status(1, null);
                r.add("value", t);
                return r;
            }
            case "api/aetemp/likelist": {
                List<JsonObject> in = new ArrayList<>();
                for (String id : user.isEmpty() ? new ArrayList<String>() : liked("likes", user)) {
                    JsonObject t = template(id);
                    if (t != null) {
                        in.add(t);
                    }
                }
                return page(in, q);
            }
            case "api/comonres/likelist": {
                // The liked resources of one type ("resType" here, where the other lists send "restype").
                List<JsonObject> in = new ArrayList<>();
                for (String id : user.isEmpty() ? new ArrayList<String>() : liked("reslikes", user)) {
                    JsonObject c = readItem("comonres", id);
                    if (c != null && str(c, "resType").equals(q.get("resType"))) {
                        in.add(shown(c));
                    }
                }
                return page(in, q);
            }
            case "api/useraccount/connectmaster": {
                // The user becomes the apprentice of an existing other user, once; an empty
                // masterId leaves the master.
                JsonObject me = readItem("users", user);
                String masterId = q.containsKey("masterId") ? q.get("masterId") : "";
                if (me == null || !masterId.isEmpty() && (readItem("users", masterId) == null || user.equals(masterId))) {
                    return status(-1, me == null ? "need login" : "no such master");
                }
                if (str(me, "masterId").isEmpty() != masterId.isEmpty()) {
                    me.addProperty("masterId", masterId);
                    Files.write(new File(new File(dir, "users"), user + ".json").toPath(), gson.toJson(me).getBytes(StandardCharsets.UTF_8));
                }
                JsonObject r = status(1, null);
                r.add("value", relations(user));
                return r;
            }
            case "api/useraccount/userrelations": {
                if (readItem("users", user) == null) {
                    return status(-1, "need login");
                }
                JsonObject r = status(1, null);
                r.add("value", relations(user));
                return r;
            }
            case "api/useraccount/remain":
            case "api/goods/promotetotalmoney": {
                // Nothing is ever paid in, so every balance and earning is 0.
                JsonObject r = status(user.isEmpty() ? -1 : 1, user.isEmpty() ? "need login" : null);
                r.addProperty("value", 0L);
                return r;
            }
            case "api/goods/status1": {
                // No membership is ever sold here: the status of every goods is none, but for a
                // membership that the user's record in the data gives ("validDays").
                JsonObject r = status(1, null);
                JsonObject none = new JsonObject();
                JsonObject me = "membershipverifyid".equals(q.get("verifyResid")) ? readItem("users", user) : null;
                none.addProperty("validDays", me == null ? 0 : num(me, "validDays"));
                none.addProperty("expiredTime", 0);
                none.addProperty("buyGoodsResId", q.containsKey("verifyResid") ? q.get("verifyResid") : "");
                r.add("value", none);
                return r;
            }
            case "api/upload/tokens": {
                // A token for each file that the data does not hold yet; a held one is named by its url.
                if (user.isEmpty()) {
                    return status(-1, "need login");
                }
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
                    JsonObject in = e.getAsJsonObject();
                    String key = (str(in, "md5") + "." + str(in, "ext")).replaceAll("[^A-Za-z0-9_.-]", "_");
                    JsonObject up = new JsonObject();
                    up.addProperty("md5", str(in, "md5"));
                    up.addProperty("savedKey", key);
                    up.addProperty("dataStoreUrl", base + "files/uploads/" + key);
                    boolean held = new File(dir, "files/uploads/" + key).isFile();
                    up.addProperty("alreadyExists", held);
                    if (!held) {
                        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                        File tokens = new File(dir, "uptokens");
                        tokens.mkdirs();
                        Files.write(new File(tokens, token).toPath(), (key + " " + (System.currentTimeMillis() + 3600_000L)).getBytes(StandardCharsets.UTF_8));
                        up.addProperty("uploadToken", token);
                        up.addProperty("expiredTimeByM", 60);
                    }
                    list.add(up);
                }
                return page(list, Map.of("count", String.valueOf(list.size())));
            }
            case "api/comonres/upload":
                return forReview("review", body, user);
            case "api/comonres/userreviewlist":
                return page(published(user, q.get("resType"), false), q);
            case "api/comonres/rejectedlist":
                // The user's published resources of the type that review refused (status "3").
                return page(published(user, q.get("resType"), true), q);
            case "api/comonres/userchangestatus": {
                // A user's change of one of their own published resources (waiting, refused or on
                // sale): the app only deletes (status 4), which drops its record.
                JsonObject change = JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject();
                String id = str(change, "resid");
                if (user.isEmpty()) {
                    return status(-1, "need login");
                }
                if (num(change, "status") != 4) {
                    return status(-1, "unsupported status");
                }
                for (String kind : new String[]{"review", "comonres"}) {
                    JsonObject c = readItem(kind, id);
                    if (c != null && user.equals(str(c, "userId"))) {
                        Files.delete(new File(new File(dir, kind), id + ".json").toPath());
                        JsonObject r = status(1, null);
                        r.addProperty("value", 0);
                        return r;
                    }
                }
                return status(-1, "no such resource of the user");
            }
            case "api/comonres/deletebuyrecord": {
                // Nothing is paid here, so there is no purchase record: none is dropped (false).
                if (user.isEmpty() || readItem("comonres", q.get("resid")) == null) {
                    return status(-1, user.isEmpty() ? "need login" : "no such resource");
                }
                JsonObject r = status(1, null);
                r.addProperty("value", false);
                return r;
            }
            case "api/aetemp/upload":
                return forReview("aetemplate_review", body, user);
            case "api/aetemp/userreviewlist": {
                List<JsonObject> in = new ArrayList<>();
                for (JsonObject t : user.isEmpty() ? new ArrayList<JsonObject>() : items("aetemplate_review")) {
                    if (user.equals(str(t, "userId"))) {
                        in.add(t);
                    }
                }
                return page(in, q);
            }
            case "api/Account/upui2": {
                // The profile's fields that "fields" names go into the user's record; a picture
                // only as the url of an upload this server holds, kept as its path.
                JsonObject me = readItem("users", user);
                if (me == null) {
                    return status(-1, "need login");
                }
                JsonObject in = JsonParser.parseString(body).getAsJsonObject();
                List<String> fields = Arrays.asList(str(q, "fields").split(","));
                String[][] names = {{"name", "nickName"}, {"gender", "gender"}, {"notice", "userNotice"}, {"qqgroup", "userqqgroup"}};
                for (String[] n : names) {
                    if (fields.contains(n[0])) {
                        me.add(n[1], in.has(n[1]) ? in.get(n[1]) : JsonNull.INSTANCE);
                    }
                }
                if (fields.contains("image")) {
                    String url = str(in, "userImageUrl");
                    String pic = url.startsWith(base) ? url.substring(base.length()) : "";
                    if (!pic.matches("files/uploads/[A-Za-z0-9_.-]+") || !new File(dir, pic).isFile()) {
                        return status(-1, "no such picture");
                    }
                    me.addProperty("userPic", pic);
                }
                Files.write(new File(new File(dir, "users"), user + ".json").toPath(), gson.toJson(me).getBytes(StandardCharsets.UTF_8));
                JsonObject r = status(1, null);
                r.addProperty("value", true);
                return r;
            }
            case "api/goods/vipupgradelist": {
                // The memberships on sale (vipgoods.json: {"priceunit", "goods": [{"resId", "name",
                // "price" in cents, "days"}]}); with no membership and a balance of 0 each costs
                // its full price.
                if (user.isEmpty()) {
                    return status(-1, "need login");
                }
                JsonObject goods = read("vipgoods.json", new JsonObject()).getAsJsonObject();
                JsonArray upgrades = new JsonArray();
                for (JsonElement e : goods.has("goods") ? goods.getAsJsonArray("goods") : new JsonArray()) {
                    JsonObject g = e.getAsJsonObject();
                    JsonObject u = new JsonObject();
                    u.addProperty("resId", str(g, "resId"));
                    u.addProperty("name", str(g, "name"));
                    u.addProperty("orginalPrice", num(g, "price"));
                    u.addProperty("upgradePrice", num(g, "price"));
                    u.addProperty("expendDays", num(g, "days"));
                    upgrades.add(u);
                }
                JsonObject value = new JsonObject();
                value.add("upgrades", upgrades);
                value.addProperty("expiredDays", 0);
                value.addProperty("priceunit", str(goods, "priceunit"));
                value.addProperty("balance", 0);
                JsonObject r = status(1, null);
                r.add("value", value);
                return r;
            }
            case "api/pay/alipayorder":
            case "api/pay/wechatorder":
            case "api/goods/buy3":
            case "api/goods/validatevipcoupon":
                // The payment services can't be had: no order or coupon is taken.
                return status(-1, "payment unavailable");
            default:
                return null;
        }
    }

    /**
     * The signed-in pages of the Me tab: apprentices (the users whose master the user is), money
     * records and purchases (none: nothing is paid in, out or for), and what the user sells (the
     * items the user published) or shared.
     */
    private JsonObject signedInPage(String path, Map<String, String> q, String user) throws IOException {
        List<JsonObject> none = new ArrayList<>();
        switch (path) {
            case "api/useraccount/apprenticelist": {
                if (user.isEmpty()) {
                    return status(-1, "need login");
                }
                JsonArray list = new JsonArray();
                int from = Math.max(0, parse(q.get("from")));
                int i = 0;
                for (JsonObject u : items("users")) {
                    if (user.equals(str(u, "masterId")) && i++ >= from && list.size() < parse(q.get("count"))) {
                        JsonObject a = new JsonObject();
                        a.addProperty("userId", str(u, "userId"));
                        a.addProperty("nickName", str(u, "nickName"));
                        a.addProperty("contributeMoney", 0L);
                        list.add(a);
                    }
                }
                JsonObject r = status(1, null);
                r.add("value", list);
                return r;
            }
            case "api/useraccount/accountchangerecords":
            case "api/useraccount/withdrawrecords": {
                JsonObject r = status(user.isEmpty() ? -1 : 1, user.isEmpty() ? "need login" : null);
                r.add("value", new JsonArray());
                return r;
            }
            case "api/useraccount/withdrawtoali":
                return status(-1, "balance is 0");
            case "api/aetemp/buylist":
            case "api/aetemp/boughtlist":
            case "api/aetemp/allboughtlist":
            case "api/aetemp/boughtlistrecords":
            case "api/aetemp/selllistrecords":
            case "api/aetemp/shareearninglist":
            case "api/aetemp/usersharerecordlist":
            case "api/comonres/buylist":
            case "api/comonres/selllistrecords":
            case "api/goods/promoterecords":
                return page(none, q);
            case "api/aetemp/selllist":
            case "api/aetemp/userselllist": {
                List<JsonObject> mine = new ArrayList<>();
                String seller = path.endsWith("userselllist") && q.containsKey("userid") ? q.get("userid") : user;
                for (JsonObject t : templates()) {
                    if (!seller.isEmpty() && seller.equals(str(t, "userId"))) {
                        mine.add(t);
                    }
                }
                return page(mine, q);
            }
            case "api/comonres/userselllist": {
                // The resources of the type that one user ("userId") offers; with no userId, the
                // user's own.
                List<JsonObject> theirs = new ArrayList<>();
                String seller = q.containsKey("userId") ? q.get("userId") : user;
                for (JsonObject c : seller.isEmpty() ? none : items("comonres")) {
                    if (seller.equals(str(c, "userId")) && str(c, "resType").equals(q.get("restype"))) {
                        theirs.add(c);
                    }
                }
                return page(theirs, q);
            }
            case "api/comonres/selllist": {
                List<JsonObject> mine = new ArrayList<>();
                for (JsonObject c : user.isEmpty() ? none : items("comonres")) {
                    if (user.equals(str(c, "userId")) && str(c, "resType").equals(q.get("restype"))) {
                        mine.add(c);
                    }
                }
                return page(mine, q);
            }
            case "api/aetemp/sharelist": {
                List<JsonObject> shared = new ArrayList<>();
                File f = new File(new File(dir, "shares"), user);
                for (String id : user.isEmpty() || !f.exists() ? new ArrayList<String>() : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    JsonObject t = template(id);
                    if (t != null) {
                        shared.add(t);
                    }
                }
                return page(shared, q);
            }
            default:
                return null;
        }
    }

    /**
     * The 3D model generation: its settings (model3d.json: enable, maxPromptLen, tiers with their
     * prices in cents) and the user's orders (model3d/ORDER.json). A quote opens an order awaiting
     * payment; as nothing is paid here, it stays so.
     */
    private JsonObject model3d(String path, Map<String, String> q, String body, String user) throws IOException {
        if (!path.startsWith("api/model3d/")) {
            return null;
        }
        if (path.equals("api/model3d/config")) {
            JsonElement config = read("model3d.json", JsonNull.INSTANCE);
            JsonObject r = status(config.isJsonNull() ? -1 : 1, config.isJsonNull() ? "3D generation unavailable" : null);
            r.add("value", config);
            return r;
        }
        if (user.isEmpty()) {
            return status(-1, "need login");
        }
        File orders = new File(dir, "model3d");
        switch (path) {
            case "api/model3d/quote": {
                JsonObject in = JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject();
                JsonObject tier = null;
                for (JsonElement t : read("model3d.json", new JsonObject()).getAsJsonObject().getAsJsonArray("tiers")) {
                    tier = str(t.getAsJsonObject(), "tierId").equals(str(in, "tierId")) ? t.getAsJsonObject() : tier;
                }
                if (tier == null || !user.equals(str(in, "expectedUserId")) || !str(in, "clientRequestId").matches("[A-Za-z0-9_-]{16,128}")) {
                    return status(-1, "invalid quote request");
                }
                // One order per request id: a repeated request gets its order again.
                String orderId = "m" + str(in, "clientRequestId");
                JsonObject order = readItem("model3d", orderId);
                if (order == null) {
                    order = new JsonObject();
                    order.addProperty("orderId", orderId);
                    order.addProperty("userId", user);
                    order.addProperty("prompt", str(in, "prompt"));
                    order.addProperty("imageUrl", str(in, "imageUrl"));
                    order.addProperty("tierId", str(tier, "tierId"));
                    order.addProperty("tierName", str(tier, "name"));
                    boolean image = !str(in, "imageUrl").isEmpty() && tier.has("imagePriceCents");
                    order.addProperty("priceCents", tier.get(image ? "imagePriceCents" : "priceCents").getAsLong());
                    order.addProperty("status", "pendingpayment");
                    order.addProperty("createTime", System.currentTimeMillis());
                    orders.mkdirs();
                    Files.write(new File(orders, orderId + ".json").toPath(), gson.toJson(order).getBytes(StandardCharsets.UTF_8));
                }
                JsonObject quote = new JsonObject();
                quote.addProperty("orderId", orderId);
                quote.addProperty("priceCents", order.get("priceCents").getAsLong());
                quote.addProperty("status", str(order, "status"));
                quote.addProperty("paymentRequired", "pendingpayment".equals(str(order, "status")));
                quote.addProperty("payDesc", str(order, "tierName"));
                JsonObject r = status(1, null);
                r.add("value", quote);
                return r;
            }
            case "api/model3d/status": {
                JsonObject order = readItem("model3d", q.get("orderid"));
                if (order == null || !user.equals(str(order, "userId"))) {
                    return status(-1, "no such order");
                }
                JsonObject r = status(1, null);
                r.add("value", order);
                return r;
            }
            case "api/model3d/myorders": {
                JsonArray list = new JsonArray();
                int from = Math.max(0, parse(q.get("from")));
                int i = 0;
                for (JsonObject o : items("model3d")) {
                    if (user.equals(str(o, "userId")) && i++ >= from && list.size() < parse(q.get("count"))) {
                        list.add(o);
                    }
                }
                JsonObject r = status(1, null);
                r.add("value", list);
                return r;
            }
            default:
                return null;
        }
    }

    /** Settings the server never hands out: its own address, goods status, full features, consent. */
    private static final String[] UNSENT_SETTINGS = {"e_server_url", "k_user_goodsstatus_", "kFullFeatureEnabled", "k_privacy_config"};

    /**
     * The sticker store: categories and pages of stickers (sticker/ID.json, MyStickerItem's fields,
     * "catagories" the ones it is in, "imageUrl" a file here), and the app's settings
     * (settings.json: [{"key","value"}]) changed since the stamp the app holds.
     */
    private JsonObject stickers(String path, Map<String, String> q) throws IOException {
        switch (path) {
            case "api/sticker/catagories": {
                List<String> names = new ArrayList<>();
                for (JsonObject sticker : items("sticker")) {
                    for (JsonElement c : sticker.has("catagories") ? sticker.getAsJsonArray("catagories") : new JsonArray()) {
                        if (!names.contains(c.getAsString())) {
                            names.add(c.getAsString());
                        }
                    }
                }
                JsonObject r = page(new ArrayList<>(), q);
                JsonArray list = new JsonArray();
                names.forEach(list::add);
                r.add("resList", list);
                r.addProperty("totalCount", names.size());
                return r;
            }
            case "api/sticker/hotlist":
            case "api/sticker/newlist": {
                // An empty category is every sticker.
                List<JsonObject> in = new ArrayList<>();
                for (JsonObject sticker : items("sticker")) {
                    if (str(q, "cata").isEmpty() || has(sticker.getAsJsonArray("catagories"), q.get("cata"))) {
                        if (str(sticker, "imageUrl").startsWith("files/")) {
                            sticker.addProperty("imageUrl", base + str(sticker, "imageUrl"));
                        }
                        in.add(sticker);
                    }
                }
                if (path.endsWith("hotlist")) {
                    in.sort((a, b) -> Integer.compare(num(b, "useCount"), num(a, "useCount")));
                }
                return page(in, q);
            }
            case "api/sticker/settings": {
                File f = new File(dir, "settings.json");
                List<JsonObject> changed = new ArrayList<>();
                if (f.exists() && f.lastModified() > parseLong(q.get("stamp"))) {
                    for (JsonElement e : read("settings.json", new JsonArray()).getAsJsonArray()) {
                        boolean unsent = false;
                        for (String key : UNSENT_SETTINGS) {
                            unsent |= str(e.getAsJsonObject(), "key").startsWith(key);
                        }
                        if (!unsent) {
                            changed.add(e.getAsJsonObject());
                        }
                    }
                }
                Map<String, String> all = new HashMap<>();
                all.put("count", String.valueOf(changed.size()));
                JsonObject r = page(changed, all);
                r.addProperty("stamp", f.exists() ? f.lastModified() : 0);
                return r;
            }
            default:
                return null;
        }
    }

    private static String str(Map<String, String> q, String key) {
        return q.get(key) == null ? "" : q.get(key);
    }

    /**
     * A publish: each item of the body waits for review in KIND/ID.json, its owner beside it; an
     * id held already, or one that names no file, is a duplicate (-2).
     */
    private JsonObject forReview(String kind, String body, String user) throws IOException {
        if (user.isEmpty()) {
            return status(-1, "need login");
        }
        JsonObject r = status(1, null);
        for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            item.addProperty("userId", user);
            if (readItem(kind, str(item, "resId")) != null || !str(item, "resId").matches("[A-Za-z0-9_-]+")) {
                r.addProperty("value", -2);
                return r;
            }
            File f = new File(new File(dir, kind), str(item, "resId") + ".json");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), gson.toJson(item).getBytes(StandardCharsets.UTF_8));
        }
        r.addProperty("value", 0);
        return r;
    }

    /**
     * The upload service's put (its stand-in in stubs/com/qiniu hands the file here): the content
     * is stored at files/uploads/KEY when the token was given for that key and has not expired;
     * the answer is what was stored (key, hash, size), as the service answers.
     */
    private Response put(String key, String auth, String content) throws IOException {
        File tokenFile = auth == null || !auth.matches("UpToken [0-9a-f]+") ? null : new File(new File(dir, "uptokens"), auth.substring(8));
        String[] given = tokenFile != null && tokenFile.isFile() ? text(tokenFile).split(" ") : new String[]{"", "0"};
        if (!given[0].equals(key) || Long.parseLong(given[1]) < System.currentTimeMillis() || content == null) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json", "{\"error\":\"bad token\"}");
        }
        File stored = new File(dir, "files/uploads/" + key);
        stored.getParentFile().mkdirs();
        Files.copy(new File(content).toPath(), stored.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        tokenFile.delete();
        JsonObject r = new JsonObject();
        r.addProperty("key", key);
        try {
            r.addProperty("hash", String.format("%032x", new java.math.BigInteger(1,
                    java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(stored.toPath())))));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        r.addProperty("fsize", stored.length());
        return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(r));
    }

    /** Marks (like) or unmarks an item the user likes, in FOLDER/USER, the latest first. */
    private void like(String folder, String user, String id, boolean like) throws IOException {
        List<String> liked = liked(folder, user);
        liked.remove(id);
        if (like) {
            liked.add(0, id);
        }
        File likes = new File(dir, folder);
        likes.mkdirs();
        Files.write(new File(likes, user).toPath(), liked, StandardCharsets.UTF_8);
    }

    /** The user's published resources of the type in review/: those refused (status "3"), or those waiting. */
    private List<JsonObject> published(String user, String resType, boolean refused) throws IOException {
        List<JsonObject> in = new ArrayList<>();
        for (JsonObject c : user.isEmpty() ? new ArrayList<JsonObject>() : items("review")) {
            if (user.equals(str(c, "userId")) && str(c, "resType").equals(resType) && refused == "3".equals(str(c, "status"))) {
                in.add(c);
            }
        }
        return in;
    }

    /** The ids of the items the user likes (templates in likes, resources in reslikes), the latest first. */
    private List<String> liked(String folder, String user) throws IOException {
        File f = new File(new File(dir, folder), user);
        return f.exists() ? new ArrayList<>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) : new ArrayList<>();
    }

    /** A user's relations: the master (public info), the count of apprentices; no money. */
    private JsonObject relations(String user) throws IOException {
        JsonObject rel = new JsonObject();
        JsonObject master = readItem("users", str(readItem("users", user), "masterId"));
        if (master != null) {
            JsonObject info = new JsonObject();
            info.addProperty("userId", str(master, "userId"));
            info.addProperty("nickName", str(master, "nickName"));
            info.addProperty("userImageUrl", str(master, "userImageUrl"));
            rel.add("masterPublicInfo", info);
        }
        int apprentices = 0;
        for (JsonObject u : items("users")) {
            apprentices += user.equals(str(u, "masterId")) ? 1 : 0;
        }
        rel.addProperty("ApprenticeCount", apprentices);
        return rel;
    }

    // ── phone sign-in ────────────────────────────────────────

    private static final String[] REGIONS = {"CN"};

    /** The phone sign-in API: errors are an HTTP error with {"code": ...}, as its client reads them. */
    private Response phoneAuth(String op, String body, String user) throws IOException {
        JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        int expires = phoneSetting("expiresInSeconds", 300);
        JsonObject r = new JsonObject();
        switch (op) {
            case "capabilities":
                r.addProperty("enabled", true);
                JsonArray regions = new JsonArray();
                for (String region : REGIONS) {
                    regions.add(region);
                }
                r.add("regions", regions);
                r.addProperty("codeLength", 4);
                r.addProperty("expiresInSeconds", expires);
                r.addProperty("retryAfterSeconds", 60);
                break;
            case "challenges": {
                if (!"login".equals(str(in, "purpose"))) {
                    // Binding and unbinding need another provider's sign-in, which can't be had.
                    return phoneError(user.isEmpty() ? Response.Status.UNAUTHORIZED : Response.Status.BAD_REQUEST,
                            user.isEmpty() ? "need_login" : "provider_unavailable");
                }
                String phone = str(in, "phone").replaceAll("[^0-9]", "");
                if (!Arrays.asList(REGIONS).contains(str(in, "region")) || phone.length() < 6) {
                    return phoneError(Response.Status.BAD_REQUEST, "invalid_phone");
                }
                String id = Long.toHexString(random.nextLong());
                String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
                synchronized (challenges) {
                    challenges.put(id, new String[]{phone, code, String.valueOf(System.currentTimeMillis() + expires * 1000L)});
                }
                // The text message can't be sent; the code goes to this server's log instead.
                Files.write(new File(dir, "sms.log").toPath(), Arrays.asList(phone + " " + code),
                        StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                r.addProperty("challengeId", id);
                r.addProperty("maskedPhone", phone.substring(0, 3) + "****" + phone.substring(phone.length() - 2));
                r.addProperty("expiresInSeconds", expires);
                r.addProperty("retryAfterSeconds", 60);
                break;
            }
            case "login": {
                String[] challenge;
                synchronized (challenges) {
                    challenge = challenges.get(str(in, "challengeId"));
                }
                if (challenge == null) {
                    return phoneError(Response.Status.BAD_REQUEST, "challenge_invalid");
                }
                if (System.currentTimeMillis() > Long.parseLong(challenge[2])) {
                    return phoneError(Response.Status.BAD_REQUEST, "challenge_expired");
                }
                if (!challenge[1].equals(str(in, "code"))) {
                    return phoneError(Response.Status.BAD_REQUEST, "invalid_code");
                }
                synchronized (challenges) {
                    challenges.remove(str(in, "challengeId"));
                }
                JsonObject u = userForPhone(challenge[0]);
                String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                File sessions = new File(dir, "sessions");
                sessions.mkdirs();
                Files.write(new File(sessions, token).toPath(), str(u, "userId").getBytes(StandardCharsets.UTF_8));
                r.addProperty("access_token", token);
                r.addProperty("token_type", "Bearer");
                r.addProperty("userId", str(u, "userId"));
                r.addProperty("userName", str(u, "nickName"));
                if (!str(u, "userPic").isEmpty()) {
                    r.addProperty("userPic", base + str(u, "userPic"));
                }
                r.addProperty("loginSource", "phone");
                break;
            }
            case "phone": {
                if (user.isEmpty()) {
                    return phoneError(Response.Status.UNAUTHORIZED, "need_login");
                }
                JsonObject u = readItem("users", user);
                r.addProperty("bound", u != null && !str(u, "phone").isEmpty());
                r.addProperty("maskedPhone", u == null ? "" : str(u, "phone").replaceAll("^(\\d{3})\\d*(\\d{2})$", "$1****$2"));
                r.addProperty("canUnbind", false);
                r.add("providers", new JsonArray());
                break;
            }
            default:
                return phoneError(Response.Status.NOT_FOUND, "unavailable");
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(r));
    }

    private Response phoneError(Response.Status status, String code) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        return newFixedLengthResponse(status, "application/json", gson.toJson(r));
    }

    /** The user signed in with this phone; a new one on its first sign-in. */
    private JsonObject userForPhone(String phone) throws IOException {
        String id = "p" + phone;
        JsonObject u = readItem("users", id);
        if (u == null) {
            u = new JsonObject();
            u.addProperty("userId", id);
            u.addProperty("nickName", "user" + phone.substring(phone.length() - 4));
            u.addProperty("phone", phone);
            // A new user has the default picture, where the data holds one.
            if (new File(dir, "files/avatar.png").isFile()) {
                u.addProperty("userPic", "files/avatar.png");
            }
            File users = new File(dir, "users");
            users.mkdirs();
            Files.write(new File(users, id + ".json").toPath(), gson.toJson(u).getBytes(StandardCharsets.UTF_8));
        }
        return u;
    }

    /** The signed-in user of the request's bearer token, or "". */
    private String userOf(IHTTPSession session) throws IOException {
        String auth = session.getHeaders().get("authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !auth.substring(7).matches("[0-9a-f]+")) {
            return "";
        }
        File f = new File(new File(dir, "sessions"), auth.substring(7));
        return f.exists() ? text(f) : "";
    }

    private int phoneSetting(String key, int absent) throws IOException {
        JsonElement phone = read("phone.json", new JsonObject());
        return phone.getAsJsonObject().has(key) ? phone.getAsJsonObject().get(key).getAsInt() : absent;
    }

    // ── data ─────────────────────────────────────────────────

    /** The templates, as lists and details show them: without their password. */
    private List<JsonObject> templates() throws IOException {
        return items("aetemplate");
    }

    private List<JsonObject> items(String kind) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        File[] files = new File(dir, kind).listFiles((d, n) -> n.endsWith(".json"));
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

    /** An item as answers show it: without its password, its files ("files/...") as urls here. */
    private JsonObject shown(JsonObject item) {
        item.remove("decodePwd");
        return withUrls(item);
    }

    private JsonObject withUrls(JsonObject item) {
        for (String key : new String[]{"stateUri", "resStateUri", "previewUri", "videoUri", "dataUri"}) {
            if (str(item, key).startsWith("files/")) {
                item.addProperty(key, base + str(item, key));
            }
        }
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

    /** The data's version: the newest change in the folder, the files in its folders too. */
    private long stamp() {
        return newest(dir);
    }

    private static long newest(File f) {
        long newest = f.lastModified();
        File[] all = f.listFiles();
        for (File c : all == null ? new File[0] : all) {
            newest = Math.max(newest, newest(c));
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

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int parse(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
