// Stands in for the app's backend: the /sdp/v2 and /nar/v1 API of api/SotalcloudApi.kt, the legacy
// endpoints of Net/*Request.java (under /legacy/), the localization sheet of LocaleService, the media
// origin (HLS playlists with placeholder segments, megogo-style JSON) and the picture server.
// Everything is computed from data.json (next to this file) and from what clients did.
// Run: java -cp <gson jar> stubs/server/ru/dalviza/sotalcloud/standin/StandInServer.java [port] [data file]
package ru.dalviza.sotalcloud.standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.*;
import javax.imageio.ImageIO;

/**
 * Serves one HTTP API from a JSON data file: the constructor loads tenants, genres, categories,
 * subscribers and assets into maps, expands series into seasons and episodes and numbered copies,
 * and turns each subscriber's recordings into DVR tasks. Each request enters handle, is parsed
 * into a Req outside the lock, then goes through route while holding the server's monitor, so
 * tokens, devices, tasks, registrations, favourites, blocks and PINs change one request at a time.
 * Programmes are never stored; prog and progs compute them from each channel's repeating list and
 * the clock. Most /sdp/v2 and legacy calls need a token from authorize first.
 */
public class StandInServer {
    static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Channel ordinals start at 1, so programme id 20000005 is the second channel in data order,
     * occurrence 5; ids stay distinct only while a channel's occurrence count stays below PID.
     */
    static final int SEG = 6, PID = 10_000_000; // segment seconds; programme id = channel ordinal * PID + occurrence
    /**
     * Lets filters and $orderby use API field names: title reads name, category_id reads the
     * dotted path categories.id, which vals follows through the categories array.
     */
    static final Map<String, String> ALIAS = Map.of("live.id", "live_id", "series.id", "series_id", "season.id", "episode_season_id",
            "extid", "ext_id", "title", "name", "category_id", "categories.id", "genre_id", "genres.id");

    /**
     * The parsed data file, kept whole because routes still read its sheet, pages, ads, name
     * templates and nar_tenant.
     */
    final JsonObject d;
    /**
     * Insertion order is the data order with each series followed by its seasons and episodes and
     * then any copies; unsorted listings and paging follow it.
     */
    final Map<Integer, JsonObject> assets = new LinkedHashMap<>();
    /**
     * Tenants are keyed by id, genres and categories by ext_id, which is what assets and category
     * entries refer to.
     */
    final Map<String, JsonObject> tenants = new HashMap<>(), genres = new LinkedHashMap<>(), cats = new LinkedHashMap<>();
    /**
     * A channel's position here plus one is its ordinal in programme ids, so reordering channels
     * in the data changes every programme id.
     */
    final List<JsonObject> channels = new ArrayList<>();
    final List<Sub> subs = new ArrayList<>();
    /**
     * Nothing removes an entry, so every token issued stays valid until the server stops.
     */
    final Map<String, Ses> tokens = new HashMap<>();
    final Map<String, JsonObject> devices = new HashMap<>();
    /**
     * A TreeMap so task listings and the subscriber scans below go in id order.
     */
    final Map<Integer, Task> tasks = new TreeMap<>();
    final Map<Integer, Reg> regs = new HashMap<>();
    final Random rnd = new Random();
    /**
     * One counter serves both DVR task ids and registration ids, so the two never share a number.
     */
    int seq = 1;
    HttpServer http;
    ExecutorService pool;

    /**
     * o is the subscriber's data object; pc is the parental control flag; fav and blk hold asset
     * ids in the order they were added, which is the order check_status_parental_control returns
     * blocked channels in.
     */
    static class Sub { JsonObject o, tenant; String pin; boolean pc; Set<Integer> fav = new LinkedHashSet<>(), blk = new LinkedHashSet<>(); }
    /**
     * sub is null for a session made by the client_credentials grant.
     */
    record Ses(Sub sub, JsonObject tenant, JsonObject device) {}
    record Task(int id, Sub sub, int prog) {}
    /**
     * code is the four-digit confirmation code, expires its epoch second, tries the count of wrong
     * attempts since the last request-code.
     */
    static class Reg { JsonObject user; String code; long expires; int tries; }
    /**
     * s and e are epoch seconds; t is the channel's programme entry, read as [title, minutes,
     * genre ext_id].
     */
    record P(int id, long s, long e, JsonObject ch, JsonArray t) {}
    /**
     * An empty body is sent with length -1, which HttpExchange takes as no body at all.
     */
    record Raw(int code, String type, byte[] b) {}
    /**
     * The message becomes the error text of the reply; only "page not found" gives 404, every
     * other one 500.
     */
    static class Err extends RuntimeException { Err(String m) { super(m); } }

    /**
     * The path is resolved against the working directory.
     */
    public StandInServer() throws IOException { this(Paths.get("stubs/server/data.json")); }

    public StandInServer(Path data) throws IOException {
        // The tenants, genres, categories, subscribers and assets arrays must all be present,
        // since each loop below reads one of them without a check.
        d = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        for (JsonElement e : d.getAsJsonArray("tenants")) tenants.put(str(e, "id"), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("genres")) genres.put(str(e, "ext_id"), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("categories")) cats.put(str(e, "ext_id"), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("subscribers")) {
            // The tenant is looked up by its id; an unknown one leaves s.tenant null.
            Sub s = new Sub(); s.o = e.getAsJsonObject(); s.tenant = tenants.get(str(e, "tenant"));
            // Parental control is off unless the data sets pc to true.
            s.pin = str(e, "pin"); s.pc = s.o.has("pc") && s.o.get("pc").getAsBoolean();
            ints(s.o, "favorites", s.fav); ints(s.o, "blocked", s.blk); subs.add(s);
        }
        for (JsonElement e : d.getAsJsonArray("assets")) {
            // A later put with the same id replaces the earlier asset, so the generated ids below
            // (id*10+s, sid*10+n, id+n) must not land on ids used elsewhere in the data.
            JsonObject a = e.getAsJsonObject(); int id = a.get("id").getAsInt(); assets.put(id, a);
            if (str(a, "type").equals("channel")) channels.add(a);
            JsonArray ss = a.getAsJsonArray("seasons");
            // Example: series 7 with seasons [2, 3] gives seasons 71 and 72, and episodes 711,
            // 712, 721, 722, 723.
            for (int s = 1; ss != null && s <= ss.size(); s++) {
                int sid = id * 10 + s;
                assets.put(sid, child(a, sid, "season", "season_name", s, "season_index", s));
                for (int n = 1; n <= ss.get(s - 1).getAsInt(); n++) {
                    // Each episode is named from the episode_name templates with its number, keeps
                    // its season index, and points back at its season by id.
                    JsonObject ep = child(a, sid * 10 + n, "episode", "episode_name", n, "season_index", s);
                    ep.addProperty("episode_index", n); ep.addProperty("episode_season_id", sid);
                    // Episodes take the series' description and duration, as the data gives them
                    // none of their own.
                    ep.add("description", a.get("description")); ep.add("duration", a.get("duration"));
                    assets.put(sid * 10 + n, ep);
                }
            }
            // "copies": n more assets like this one, numbered on from its id and name (a catalogue long enough to page through).
            for (int n = 1; a.has("copies") && n <= a.get("copies").getAsInt(); n++) {
                // Example: id 50 named "Film" with copies 2 gives 51 "Film 2" and 52 "Film 3";
                // copies are not expanded into seasons.
                JsonObject c = a.deepCopy(); c.addProperty("id", id + n); c.addProperty("name", str(a, "name") + " " + (n + 1));
                assets.put(id + n, c);
            }
        }
        // A subscriber's "recordings" ([channel id, minutes from now]) are tasks it made earlier: the programme airing then.
        for (Sub s : subs) for (JsonElement e : s.o.has("recordings") ? s.o.getAsJsonArray("recordings") : new JsonArray()) {
            // The minutes are relative to start-up, so a negative value names a programme that has
            // already aired.
            long t = now() + e.getAsJsonArray().get(1).getAsLong() * 60;
            // progs(t, t + 1) yields the programme airing at second t on every channel; the
            // channel id is compared as a JSON value with the recording's first element.
            for (P p : progs(t, t + 1)) if (p.ch().get("id").equals(e.getAsJsonArray().get(0))) { Task k = new Task(seq++, s, p.id()); tasks.put(k.id(), k); }
        }
    }

    /**
     * Builds a season or episode object: d[tpl] holds one format string per language, each filled
     * with n, and k carries the index s.
     */
    JsonObject child(JsonObject a, int id, String type, String tpl, int n, String k, int s) {
        // obj drops null values, so a series without free, genres or year passes none of them on.
        JsonObject c = obj("id", id, "type", type, "series_id", a.get("id"), k, s, "free", a.get("free"), "genres", a.get("genres"), "year", a.get("year"));
        JsonObject name = new JsonObject();
        d.getAsJsonObject(tpl).entrySet().forEach(x -> name.addProperty(x.getKey(), String.format(x.getValue().getAsString(), n)));
        c.add("name", name);
        return c;
    }

    public synchronized void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        // The cached pool lets requests arrive in parallel, but route still runs for one at a time
        // under the lock in handle.
        http.setExecutor(pool = Executors.newCachedThreadPool());
        http.start();
    }

    /**
     * Safe to call twice: http is cleared after the first stop.
     */
    public synchronized void stop() { if (http != null) { http.stop(0); pool.shutdownNow(); http = null; } }

    static StandInServer shared;

    /** For tests: starts one server for the whole run; a port already served (by an earlier class loader) is left as it is. */
    public static synchronized StandInServer startOnce(int port) throws IOException {
        // If the bind fails, shared stays set but serves nothing, and requests reach the earlier
        // server, whose registrations and tasks are not this instance's.
        if (shared == null) {
            shared = new StandInServer();
            try { shared.start(port); } catch (BindException e) { System.out.println("port " + port + " already served: " + e); }
        }
        return shared;
    }

    /** The code the stand-in "sent by SMS" for a NAR registration, for tests. */
    public synchronized String narCode(int registration) { Reg g = regs.get(registration); return g == null ? null : g.code; }

    public static void main(String[] args) throws IOException {
        // Port 80 when no argument is given; the second argument replaces the default data path.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        StandInServer s = args.length > 1 ? new StandInServer(Paths.get(args[1])) : new StandInServer();
        s.start(port);
        System.out.println("Stand-in server on http://localhost:" + port);
    }

    // ---- HTTP ----

    class Req {
        /**
         * base is built from the Host header so every URL the server hands out points back at the
         * host the client used.
         */
        String method, path, base, token, hdrLang; boolean legacy;
        /**
         * params keeps every pair in order, duplicates included, for filters; q keeps only the
         * last value of each key.
         */
        List<String[]> params = new ArrayList<>(); Map<String, String> q = new HashMap<>(); JsonObject json;
        Ses ses;

        Req(HttpExchange x) throws IOException {
            method = x.getRequestMethod(); path = x.getRequestURI().getPath();
            String host = x.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "localhost:" + x.getLocalAddress().getPort());
            token = x.getRequestHeaders().getFirst("X-Auth-Token");
            hdrLang = x.getRequestHeaders().getFirst("X-Localization-Language");
            // The query is parsed first and a form body after it, so a body value replaces a query
            // value with the same key in q.
            form(x.getRequestURI().getRawQuery());
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), ct = x.getRequestHeaders().getFirst("Content-Type");
            // A JSON body must be an object and is parsed only when the content type mentions json
            // and the body is not blank; anything else is read as a form.
            if (ct != null && ct.contains("json") && !body.isBlank()) json = JsonParser.parseString(body).getAsJsonObject();
            else form(body);
        }

        void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                // A pair without "=" gets an empty value, so "a=1&b" gives a = "1" and b = "".
                String k = dec(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : dec(kv.substring(i + 1));
                params.add(new String[]{k, v}); q.put(k, v);
            }
        }

        /**
         * Caches the session; an unknown or absent token fails the same way as a missing one.
         */
        Ses ses() { if (ses == null && (ses = tokens.get(token)) == null) throw new Err("token missing"); return ses; }
        Sub sub() { Sub s = ses().sub(); if (s == null) throw new Err("subscriber token required"); return s; }
        /**
         * Gives null instead of throwing, for calls that also serve anonymous or client-credential
         * sessions.
         */
        Sub optSub() { Ses s = tokens.get(token); return s == null ? null : s.sub(); }
        String lang() {
            // The header wins, lower-cased; then the subscriber's stored language; then English.
            if (hdrLang != null) return hdrLang.toLowerCase();
            Sub s = optSub(); return s != null && s.o.has("language") ? str(s.o, "language") : "en";
        }
        List<String[]> filters() {
            List<String[]> f = new ArrayList<>();
            // Turns keys like "year[gte]" with value 2000 into {"year", "gte", "2000"}; keys
            // without brackets are not filters.
            for (String[] p : params) { Matcher m = Pattern.compile("&?(.+)\\[(\\w+)]").matcher(p[0]); if (m.matches()) f.add(new String[]{m.group(1), m.group(2), p[1]}); }
            return f;
        }
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    void handle(HttpExchange x) throws IOException {
        Raw out;
        try {
            Req r = new Req(x);
            Object res;
            // Only routing holds the lock; parsing the request and writing the reply run unlocked.
            synchronized (this) { res = route(r); }
            // Legacy and localization replies go out bare; every other non-Raw result is wrapped
            // as {"data": result}.
            out = res instanceof Raw w ? w : json(200, r.legacy ? (JsonElement) res : obj("data", res));
        } catch (Err e) {
            out = json(e.getMessage().equals("page not found") ? 404 : 500, obj("error", obj("message", e.getMessage())));
        } catch (Exception e) {
            // Any other failure, such as a bad number or a missing data field, becomes a 500
            // carrying the exception's text.
            out = json(500, obj("error", obj("message", String.valueOf(e))));
        }
        x.getResponseHeaders().set("Content-Type", out.type());
        x.sendResponseHeaders(out.code(), out.b().length == 0 ? -1 : out.b().length);
        try (OutputStream os = x.getResponseBody()) { os.write(out.b()); }
    }

    static Raw json(int code, JsonElement e) { return new Raw(code, "application/json; charset=utf-8", G.toJson(e).getBytes(StandardCharsets.UTF_8)); }

    Object route(Req r) throws IOException {
        String p = r.path, m = r.method;
        String[] g;
        // Runs before any media is served: /stream/vod/a12/index.m3u8 gives kind 'a' and id 12,
        // and segment paths under the same key are checked the same way.
        if ((g = m(p, "/stream/\\w+/([acmprt])(\\d+)/.*")) != null) entitled(g[0].charAt(0), Integer.parseInt(g[1]));
        // Media, pictures and the portal need no token, so they are answered before the session
        // check.
        if (p.startsWith("/stream/")) return stream(p);
        if (p.startsWith("/pictures/")) return picture(p);
        if (p.startsWith("/portal")) return portal(r);
        if (p.equals("/localization/values")) { r.legacy = true; return obj("range", "values", "majorDimension", "ROWS", "values", d.get("sheet")); }
        if (p.startsWith("/legacy/")) { r.legacy = true; return legacy(r, p.substring(8)); }
        if ((g = m(p, "/megogo/(\\d+)")) != null) return megogo(r, asset(g[0]));
        if (p.startsWith("/nar/v1/")) return nar(r, p.substring(7));
        if (!p.startsWith("/sdp/v2/")) throw new Err("page not found");
        // substring(7) keeps the leading slash, so the patterns below start with "/".
        p = p.substring(7);
        // Needs no token: lists the tenant of every subscriber with that username, across tenants.
        if ((g = m(p, "/subscriber-usernames/(.+)/instances")) != null) {
            String u = g[0];
            return arr(subs.stream().filter(s -> str(s.o, "username").equals(u)).map(s -> obj("operator", tenant(s.tenant, r))));
        }
        // Authorization must come before r.ses(), since it is what issues the token.
        if (p.equals("/authorize")) return authorize(r);
        Ses ses = r.ses();
        boolean get = m.equals("GET"), post = m.equals("POST");
        if (p.equals("/bootstrap")) return bootstrap(r);
        if (p.equals("/tenants/me")) return tenant(ses.tenant(), r);
        // Answers true or false instead of failing on a wrong PIN.
        if (p.equals("/subscribers/me/commands/check-pcpin")) return r.sub().pin.equals(r.q.get("pin"));
        if (p.equals("/assets")) return assets(r);
        if ((g = m(p, "/assets/(\\d+)")) != null) return asset(asset(g[0]), r);
        if ((g = m(p, "/assets/(\\d+)/resources/(\\d+)/url")) != null) return resourceUrl(r, asset(g[0]), Integer.parseInt(g[1]));
        if ((g = m(p, "/assets/(\\d+)/commands/(add-to|remove-from)-(favorites|blocked)")) != null && post) {
            int id = asset(g[0]).get("id").getAsInt();
            Set<Integer> set = g[2].equals("blocked") ? r.sub().blk : r.sub().fav;
            // Both branches yield true whether or not the set changed, so adding twice or removing
            // an absent id still succeeds.
            return g[1].equals("add-to") ? set.add(id) || true : set.remove(id) || true;
        }
        if (p.equals("/live-events")) return events(r);
        // $expand can embed the channel (live) and the caller's DVR task (dvr).
        if ((g = m(p, "/live-events/(\\d+)")) != null) return prog(prog(Integer.parseInt(g[0])), r, r.q.get("$expand"));
        if ((g = m(p, "/live-events/(\\d+)/catchup-url")) != null) {
            P pr = prog(Integer.parseInt(g[0]));
            // The window is checked before entitlement, so a missing catch-up reports that error
            // even for a channel that is not free.
            if (!catchup(pr, r.optSub())) throw new Err("catch-up is not available");
            entitled('p', pr.id());
            return stream(r, "vod", "p" + pr.id());
        }
        // Categories, genres and ads are filtered, then sorted by their order field unless
        // $orderby is given, then paged.
        if (p.equals("/categories")) return page(filter(cats.values().stream().map(c -> cat(c, r, true)).toList(), r.filters()), r.q, "order");
        if (p.equals("/genres")) return page(filter(genres.values().stream().map(c -> genre(c, r)).toList(), r.filters()), r.q, "order");
        if (p.equals("/ads")) return page(filter(d.getAsJsonArray("ads").asList().stream().map(a -> ad(a.getAsJsonObject(), r)).toList(), r.filters()), r.q, "order");
        if (p.equals("/dvr-tasks") && get) return page(filter(myTasks(r), r.filters()), r.q, "start_time");
        // Counts with the same filters as the listing, ignoring $orderby, $offset and $limit.
        if (p.equals("/dvr-tasks/$count")) return filter(myTasks(r), r.filters()).size();
        if (p.equals("/dvr-tasks") && post) return record(r);
        // task(r, id) fails for another subscriber's task, so one subscriber cannot delete
        // another's.
        if ((g = m(p, "/dvr-tasks/(\\d+)")) != null && m.equals("DELETE")) { tasks.remove(task(r, g[0]).id()); return true; }
        if ((g = m(p, "/dvr-tasks/(\\d+)/url")) != null) {
            Task t = task(r, g[0]);
            // A recording has a URL only once its programme has ended.
            if (now() < prog(t.prog()).e()) throw new Err("recording is not ready");
            entitled('r', t.id());
            return stream(r, "vod", "r" + t.id());
        }
        // Pages are listed without their rows, which the next route serves one page at a time.
        if (p.equals("/android-tv/pages"))
            return arr(d.getAsJsonArray("pages").asList().stream().map(e -> { JsonObject o = e.getAsJsonObject().deepCopy(); o.remove("rows"); o.addProperty("name", L(o.get("name"), r)); return o; }));
        if ((g = m(p, "/android-tv/pages/(.+)/rows")) != null) return rows(r, g[0]);
        throw new Err("page not found");
    }

    /**
     * The pattern must match the whole path; the result holds the capture groups, or null when it
     * does not match.
     */
    static String[] m(String p, String re) {
        Matcher x = Pattern.compile(re).matcher(p);
        if (!x.matches()) return null;
        String[] g = new String[x.groupCount()];
        for (int i = 0; i < g.length; i++) g[i] = x.group(i + 1);
        return g;
    }

    // ---- login, bootstrap, NAR ----

    Object authorize(Req r) {
        // Only the password and client_credentials grants are accepted, and client_id must look
        // like "cloud:demo_android_device", whose middle part is the tenant's ext_id.
        String gt = r.q.getOrDefault("grant_type", ""), cid = r.q.getOrDefault("client_id", ""), did = r.q.getOrDefault("device_id", "unknown");
        Matcher cm = Pattern.compile("cloud:(.+)_android_device").matcher(cid);
        JsonObject t = cm.matches() ? tenants.values().stream().filter(x -> str(x, "ext_id").equals(cm.group(1))).findFirst().orElse(null) : null;
        if (t == null) throw new Err("invalid credentials");
        Sub sub = null;
        if (gt.equals("password")) {
            // The username and password must both match a subscriber of that same tenant.
            sub = subs.stream().filter(s -> s.tenant == t && str(s.o, "username").equals(r.q.get("username")) && str(s.o, "password").equals(r.q.get("password")))
                    .findFirst().orElseThrow(() -> new Err("invalid credentials"));
        } else if (!gt.equals("client_credentials")) throw new Err("unsupported grant type");
        // The device name comes from device_name, else device_model, else a fixed text.
        String name = r.q.getOrDefault("device_name", r.q.getOrDefault("device_model", "Android device"));
        // A device is kept per tenant and device id and reused across logins; its id is the device
        // count plus one when first made, and its name is updated on each login.
        JsonObject dev = devices.computeIfAbsent(str(t, "id") + "/" + did, k -> obj("id", devices.size() + 1, "ext_id", did));
        dev.addProperty("name", name);
        // Each login makes a new token; earlier tokens of the same device keep working.
        String tok = UUID.randomUUID().toString();
        tokens.put(tok, new Ses(sub, t, dev));
        return tok;
    }

    JsonObject tenant(JsonObject t, Req r) {
        // Works on a copy so the stored tenant keeps its relative portal URL and gains no logo
        // field.
        JsonObject o = t.deepCopy();
        o.addProperty("logo_url", r.base + "/pictures/t" + str(t, "id") + ".png");
        if (o.has("customer_portal_url")) o.addProperty("customer_portal_url", abs(r, str(o, "customer_portal_url")));
        return o;
    }

    JsonObject bootstrap(Req r) {
        Ses s = r.ses(); JsonObject t = tenant(s.tenant(), r);
        JsonObject plat = obj("id", t.get("id"), "type", "android", "name", str(t, "name") + " Android", "app_url", "", "operator", t);
        JsonObject dev = s.device().deepCopy();
        // pc is false for a session without a subscriber.
        dev.addProperty("pc", s.sub() != null && s.sub().pc);
        dev.add("platform", plat);
        if (s.sub() != null) {
            JsonObject so = s.sub().o;
            // npvr_limit defaults to 0; a missing language is left out, since obj skips null
            // values.
            dev.add("subscriber", obj("id", so.get("id"), "ext_id", "sub" + str(so, "id"), "username", so.get("username"),
                    "npvr_limit", so.has("npvr_limit") ? so.get("npvr_limit") : 0, "language", so.get("language"), "operator", t));
        }
        // Only genres carrying a live key are listed as live genres; the counts include generated
        // seasons' siblings and copies of each type.
        return obj("categories", cats.values().stream().map(c -> cat(c, r, true)).toList(),
                "live_genres", genres.values().stream().filter(x -> x.has("live")).map(x -> genre(x, r)).toList(),
                "my_device", dev, "live_count", count("channel"), "movie_count", count("movie"), "series_count", count("series"));
    }

    long count(String type) { return assets.values().stream().filter(a -> str(a, "type").equals(type)).count(); }

    Object nar(Req r, String p) {
        String[] g;
        // A registration needs a JSON body; without one the path falls through to the pattern
        // below and fails as page not found.
        if (p.equals("/registrations") && r.json != null) {
            JsonObject u = r.json.has("user") ? r.json.getAsJsonObject("user") : new JsonObject();
            String msisdn = u.has("msisdn") ? str(u, "msisdn") : "";
            // The number must be 7 to 15 digits with an optional leading plus, and must not
            // already be any subscriber's username.
            if (!msisdn.matches("\\+?\\d{7,15}")) throw new Err("invalid msisdn");
            if (!u.has("password") || str(u, "password").length() < 4) throw new Err("password too short");
            if (subs.stream().anyMatch(s -> str(s.o, "username").equals(msisdn))) throw new Err("already registered");
            Reg g2 = new Reg(); g2.user = u; int id = seq++; regs.put(id, g2);
            return obj("id", id, "user", obj("msisdn", msisdn, "language", u.get("language")));
        }
        if ((g = m(p, "/registrations/(\\d+)/commands/(request-code|finish)")) == null) throw new Err("page not found");
        Reg reg = regs.get(Integer.parseInt(g[0]));
        if (reg == null) throw new Err("registration not found");
        if (g[1].equals("request-code")) {
            // The code is zero-padded, so 42 becomes "0042"; it lives 300 seconds, and asking
            // again also resets the wrong-attempt count.
            reg.code = String.format("%04d", rnd.nextInt(10000)); reg.expires = now() + 300; reg.tries = 0;
            System.out.println("NAR code for " + str(reg.user, "msisdn") + ": " + reg.code);
            return true;
        }
        // Checks run in this order: a code must exist and be unexpired, fewer than three wrong
        // tries may have been made, then the code must match; after three misses even the right
        // code is refused.
        if (reg.code == null || now() > reg.expires) throw new Err("registration code expired");
        if (reg.tries >= 3) throw new Err("too many registration confirmation attempts");
        if (!reg.code.equals(r.q.get("code"))) { reg.tries++; throw new Err("invalid registration code"); }
        // The new subscriber belongs to the data's nar_tenant, gets PIN "0000", and has parental
        // control off.
        Sub s = new Sub(); s.tenant = tenants.get(str(d, "nar_tenant")); s.pin = "0000";
        // The id is one above the largest subscriber id, so registered subscribers never reuse an
        // existing id.
        s.o = obj("id", subs.stream().mapToInt(x -> x.o.get("id").getAsInt()).max().orElse(0) + 1, "tenant", s.tenant.get("id"),
                "username", reg.user.get("msisdn"), "password", reg.user.get("password"), "language", reg.user.has("language") ? str(reg.user, "language").toLowerCase() : "en");
        // The registration is dropped so its code cannot be used again.
        subs.add(s); regs.values().remove(reg);
        return true;
    }

    // ---- assets ----

    JsonObject asset(String id) {
        JsonObject a = assets.get(Integer.parseInt(id));
        if (a == null) throw new Err("invalid asset id");
        return a;
    }

    static boolean free(JsonObject a) { return a.has("free") && a.get("free").getAsBoolean(); }

    /**
     * Builds the API shape of an asset, with names and descriptions in the request's language and
     * flags for the calling subscriber.
     */
    JsonObject asset(JsonObject a, Req r) {
        int id = a.get("id").getAsInt(); String t = str(a, "type");
        JsonObject o = obj("id", id, "type", t, "name", L(a.get("name"), r), "description", L(a.get("description"), r));
        for (String k : List.of("year", "lcn", "duration", "imdb", "kinopoisk", "age_limit", "season_index", "episode_index", "episode_season_id", "series_id"))
            if (a.has(k)) o.add(k, a.get(k));
        o.add("categories", each(a, "categories", e -> cat(cats.get(e), r, false)));
        o.add("genres", each(a, "genres", e -> genre(genres.get(e), r)));
        if (!t.equals("channel")) {
            JsonArray ps = new JsonArray(); int i = 0;
            for (JsonElement e : a.has("persons") ? a.getAsJsonArray("persons") : new JsonArray()) {
                JsonArray x = e.getAsJsonArray();
                // Person ids are the asset id times ten plus the position: asset 12 gives persons
                // 120, 121 and so on.
                ps.add(obj("id", id * 10 + i++, "first_name", x.get(0), "last_name", x.get(1), "role", x.get(2)));
            }
            o.add("persons", ps);
        }
        o.add("resources", resources(a, r));
        Sub s = r.optSub();
        // Both flags are false when the caller has no subscriber.
        o.addProperty("favorite", s != null && s.fav.contains(id));
        o.addProperty("blocked", s != null && s.blk.contains(id));
        o.add("entitlement", free(a) ? arr(Stream.of(obj("type", "free", "suspended", false))) : new JsonArray());
        // A series embeds its seasons; seasons are not series, so the nesting stops one level
        // down.
        if (t.equals("series")) o.add("series_seasons", arr(assets.values().stream()
                .filter(x -> str(x, "type").equals("season") && x.get("series_id").getAsInt() == id).map(x -> asset(x, r))));
        return o;
    }

    JsonArray resources(JsonObject a, Req r) {
        // Resource ids are the asset id times ten plus a slot: for asset 12, stream 121, poster
        // 122, trailer 123, catch-up 124.
        int id = a.get("id").getAsInt(); String t = str(a, "type"); boolean mg = a.has("megogo");
        JsonArray res = new JsonArray();
        // Series and seasons get only a poster; episodes and movies get a stream of their own.
        if (!t.equals("series") && !t.equals("season"))
            res.add(obj("id", id * 10 + 1, "type", t.equals("channel") ? "hls-live" : mg ? "megogo" : "hls", "category", "",
                    "url", mg ? r.base + "/megogo/" + id : stream(r, t.equals("channel") ? "live" : "vod", "a" + id)));
        res.add(obj("id", id * 10 + 2, "type", "picture", "category", "poster", "url", r.base + "/pictures/a" + id + ".png"));
        if (a.has("trailer")) res.add(obj("id", id * 10 + 3, "type", "hls", "category", "trailer", "url", stream(r, "vod", "t" + id)));
        if (a.has("catchup")) res.add(obj("id", id * 10 + 4, "type", "hls", "category", "catchup", "url", stream(r, "vod", "c" + id)));
        // Stripping URLs here means listings of non-free assets show resources but nothing
        // playable.
        if (!free(a)) for (JsonElement e : res) if (!str(e, "type").equals("picture")) e.getAsJsonObject().remove("url"); // no playable URL without entitlement
        return res;
    }

    /** Media plays only for what the data marks free: an asset (its stream, trailer, catch-up, megogo), a programme's or a recording's channel. */
    void entitled(char kind, int id) {
        Task t = kind == 'r' ? tasks.get(id) : null;
        if (kind == 'r' && t == null) throw new Err("invalid dvr task id");
        JsonObject a = kind == 'p' ? prog(id).ch() : kind == 'r' ? prog(t.prog()).ch() : asset(String.valueOf(id));
        if (!free(a)) throw new Err("no entitlement");
    }

    /**
     * Resources are rebuilt for this request and searched by id; a poster URL is returned even for
     * a non-free asset.
     */
    Object resourceUrl(Req r, JsonObject a, int rid) {
        for (JsonElement e : resources(a, r))
            if (e.getAsJsonObject().get("id").getAsInt() == rid) {
                if (!str(e, "type").equals("picture") && !free(a)) throw new Err("no entitlement");
                return str(e, "url");
            }
        throw new Err("invalid resource id");
    }

    Object megogo(Req r, JsonObject a) {
        // Called only to demand a token; the session itself is not used.
        r.ses();
        if (!a.has("megogo")) throw new Err("invalid asset id");
        if (!free(a)) throw new Err("no entitlement");
        JsonArray tr = new JsonArray(); int i = 0;
        for (JsonElement e : a.getAsJsonArray("megogo")) {
            JsonArray x = e.getAsJsonArray();
            // Each megogo entry is [language, display name]; the first becomes the active track
            // and indexes count from 0.
            tr.add(obj("id", i + 1, "lang", x.get(0), "lang_tag", x.get(0), "lang_original", x.get(1), "display_name", x.get(1),
                    "is_active", i == 0, "index", i++, "require_subtitles", false));
        }
        // The path uses kind 'm' so route's entitlement check covers the stream; the segments
        // after the id are ignored by stream(p).
        return obj("src", r.base + "/stream/vod/m" + a.get("id") + "/azerfon/a/0/index.m3u8", "audio_tracks", tr);
    }

    Object assets(Req r) {
        // $match is a case-insensitive substring test against the asset's names in every language.
        String mt = r.q.containsKey("$match") ? r.q.get("$match").toLowerCase() : null;
        List<JsonObject> l = assets.values().stream().filter(a -> mt == null || names(a.get("name")).toLowerCase().contains(mt))
                .map(a -> asset(a, r)).toList();
        // No default order, so unsorted results follow the order of the assets map.
        return page(filter(l, r.filters()), r.q, null);
    }

    JsonObject cat(JsonObject c, Req r, boolean withGenres) {
        JsonObject o = obj("id", c.get("id"), "ext_id", c.get("ext_id"), "name", L(c.get("name"), r), "order", c.get("order"));
        // Asset objects pass false, so categories nested in an asset carry no genres.
        if (withGenres) o.add("genres", each(c, "genres", e -> genre(genres.get(e), r)));
        return o;
    }

    JsonObject genre(JsonObject g, Req r) { return obj("id", g.get("id"), "ext_id", g.get("ext_id"), "name", L(g.get("name"), r), "order", g.get("order")); }

    /**
     * A relative ad URL is made absolute against the request's host.
     */
    JsonObject ad(JsonObject a, Req r) {
        return obj("id", a.get("id"), "name", L(a.get("name"), r), "tags", a.get("tags"), "url", abs(r, str(a, "url")), "order", a.get("order"),
                "pictures", arr(Stream.of(obj("id", a.get("id"), "type", "picture", "category", "banner", "url", r.base + "/pictures/ad" + a.get("id") + ".png"))));
    }

    Object rows(Req r, String pid) {
        // An unknown page id gives "page not found", so 404.
        JsonObject pg = d.getAsJsonArray("pages").asList().stream().map(JsonElement::getAsJsonObject).filter(x -> str(x, "id").equals(pid))
                .findFirst().orElseThrow(() -> new Err("page not found"));
        return arr(pg.getAsJsonArray("rows").asList().stream().map(e -> {
            // A row entry is a category ext_id; its cards are the assets whose categories array
            // holds that same JSON string.
            JsonArray cards = arr(assets.values().stream().filter(a -> a.has("categories") && a.getAsJsonArray("categories").contains(e)).map(a -> {
                String pic = r.base + "/pictures/a" + a.get("id") + ".png";
                return obj("title", L(a.get("name"), r), "subtitle", a.has("year") ? str(a, "year") : "", "image_url", pic, "background_url", pic, "url", "asset://" + a.get("id"));
            }));
            return obj("header", L(cats.get(e.getAsString()).get("name"), r), "card_type", "poster", "cards", cards);
        }));
    }

    // ---- programmes and recordings ----

    static long now() { return System.currentTimeMillis() / 1000; }

    /**
     * One pass through the list in seconds: programmes of 30 and 90 minutes give 7200.
     */
    static long cycle(JsonObject ch) { long l = 0; for (JsonElement t : ch.getAsJsonArray("programs")) l += t.getAsJsonArray().get(1).getAsLong() * 60; return l; }

    /** Programmes repeat each channel's list from the epoch on, so every day has past, current and future ones. */
    P prog(int id) {
        // With programmes of 30 and 90 minutes, occurrence 5 is 5 / 2 = 2 whole cycles (14400 s)
        // plus the first entry's 1800 s, so it starts at 16200 and, being the 90-minute one, ends
        // at 21600.
        int c = id / PID, n = id % PID;
        // The channel part must name an existing ordinal, from 1 to the number of channels.
        if (c < 1 || c > channels.size()) throw new Err("invalid program id");
        JsonObject ch = channels.get(c - 1); JsonArray ts = ch.getAsJsonArray("programs");
        long s = (n / ts.size()) * cycle(ch);
        for (int i = 0; i < n % ts.size(); i++) s += ts.get(i).getAsJsonArray().get(1).getAsLong() * 60;
        JsonArray t = ts.get(n % ts.size()).getAsJsonArray();
        return new P(id, s, s + t.get(1).getAsLong() * 60, ch, t);
    }

    List<P> progs(long lo, long hi) {
        List<P> l = new ArrayList<>();
        for (int c = 1; c <= channels.size(); c++) {
            JsonObject ch = channels.get(c - 1); int k = ch.getAsJsonArray("programs").size();
            // Starts at the first occurrence of the cycle holding lo: with a 7200 s, two-programme
            // cycle and lo 16000, n starts at 4, which began at 14400 and still counts because it
            // ends after lo.
            for (int n = (int) (lo / cycle(ch)) * k; ; n++) {
                P p = prog(c * PID + n);
                // The walk stops at the first programme starting at or after hi, so the list
                // covers exactly the programmes overlapping [lo, hi).
                if (p.s() >= hi) break;
                if (p.e() > lo) l.add(p);
            }
        }
        return l;
    }

    boolean catchup(P p, Sub s) {
        // The channel's catchup value is in hours; a channel without it gives a zero-length
        // window.
        long h = p.ch().has("catchup") ? p.ch().get("catchup").getAsLong() * 3600 : 0;
        // A programme can be replayed once it has ended if it started within the channel's
        // catch-up hours, or if the caller has a DVR task for it.
        return p.e() <= now() && p.s() >= now() - h
                || s != null && tasks.values().stream().anyMatch(t -> t.sub() == s && t.prog() == p.id() && p.e() <= now());
    }

    JsonObject prog(P p, Req r, String expand) {
        Sub s = r.optSub();
        JsonObject o = obj("id", p.id(), "start_time", iso(p.s()), "end_time", iso(p.e()), "live_id", p.ch().get("id"), "name", L(p.t().get(0), r),
                "description", L(p.ch().get("description"), r), "genres", each(p.t(), 2, e -> genre(genres.get(e), r)), "catchup", catchup(p, s),
                "thumbnail", obj("id", p.id(), "type", "picture", "category", "thumbnail", "url", r.base + "/pictures/p" + p.id() + ".png"));
        if (has(expand, "live")) o.add("live", asset(p.ch(), r));
        // Adds the task only when the caller has one for this programme.
        if (has(expand, "dvr") && s != null) tasks.values().stream().filter(t -> t.sub() == s && t.prog() == p.id()).findFirst().ifPresent(t -> o.add("dvr", task(t, r, null)));
        return o;
    }

    Object events(Req r) {
        // The default window is one day either side of now.
        long n = now(), lo = n - 86400, hi = n + 86400;
        List<String[]> f = r.filters();
        // Each *_time filter widens the window to a day around its value, which must be an ISO
        // instant; a start_time filter three days ahead pushes hi to four days ahead.
        for (String[] x : f) if (x[0].endsWith("_time")) { long t = Instant.parse(x[2]).getEpochSecond(); lo = Math.min(lo, t - 86400); hi = Math.max(hi, t + 86400); }
        // The window is clamped to eight days either side of now before the filters themselves are
        // applied to the built list.
        List<JsonObject> l = progs(Math.max(lo, n - 8 * 86400), Math.min(hi, n + 8 * 86400)).stream().map(p -> prog(p, r, r.q.get("$expand"))).toList();
        return page(filter(l, f), r.q, "start_time");
    }

    Task task(Req r, String id) {
        Task t = tasks.get(Integer.parseInt(id));
        // A task of another subscriber is reported as if it did not exist.
        if (t == null || t.sub() != r.sub()) throw new Err("invalid dvr task id");
        return t;
    }

    List<JsonObject> myTasks(Req r) {
        Sub s = r.sub();
        return tasks.values().stream().filter(t -> t.sub() == s).map(t -> task(t, r, r.q.get("$expand"))).toList();
    }

    JsonObject task(Task t, Req r, String expand) {
        P p = prog(t.prog()); long n = now();
        // The state comes from the clock: scheduled before the start, recording until the end,
        // recorded after.
        JsonObject o = obj("id", t.id(), "state", n < p.s() ? "scheduled" : n < p.e() ? "recording" : "recorded", "error", "",
                "start_time", iso(p.s()), "end_time", iso(p.e()), "name", L(p.t().get(0), r), "description", L(p.ch().get("description"), r),
                "recorder", obj("id", 0, "ext_id", "x:npvr", "name", "nPVR"),
                "thumbnail", obj("id", p.id(), "type", "picture", "category", "thumbnail", "url", r.base + "/pictures/p" + p.id() + ".png"));
        if (has(expand, "live")) o.add("live", asset(p.ch(), r));
        if (has(expand, "event")) o.add("event", prog(p, r, null));
        return o;
    }

    Object record(Req r) {
        Sub s = r.sub();
        // The tenant must have npvr set to true before any recording can be made.
        if (!r.ses().tenant().has("npvr") || !r.ses().tenant().get("npvr").getAsBoolean()) throw new Err("npvr is not available");
        // The programme id comes from the JSON body as {"event": {"id": ...}}.
        JsonObject ev = r.json == null ? null : r.json.getAsJsonObject("event");
        if (ev == null || !ev.has("id")) throw new Err("invalid program id");
        P p = prog(ev.get("id").getAsInt());
        if (p.e() <= now()) throw new Err("the program has ended");
        // Asking again for a programme already recorded returns the existing task, so no duplicate
        // is made.
        for (Task t : tasks.values()) if (t.sub() == s && t.prog() == p.id()) return task(t, r, "live");
        int lim = s.o.has("npvr_limit") ? s.o.get("npvr_limit").getAsInt() : 0;
        // The subscriber's own nonzero limit wins; otherwise the tenant's; 0 means no limit.
        if (lim == 0 && s.tenant.has("subscriber_npvr_limit")) lim = s.tenant.get("subscriber_npvr_limit").getAsInt();
        // Every task of the subscriber counts, finished recordings included.
        if (lim > 0 && tasks.values().stream().filter(t -> t.sub() == s).count() >= lim) throw new Err("npvr limit exceeded");
        Task t = new Task(seq++, s, p.id());
        tasks.put(t.id(), t);
        return task(t, r, "live");
    }

    // ---- legacy (Net/*Request.java) ----

    Object legacy(Req r, String p) {
        // Every legacy call needs a subscriber token, so a client-credentials token fails here.
        Sub s = r.sub();
        String pin = r.q.get("pin");
        switch (p) {
            case "check_status_parental_control":
                // Returns the blocked channel ids in the order they were blocked, along with the
                // PIN itself.
                return obj("status", obj("state", s.pc, "device_id", r.ses().device().get("id"), "channels", new ArrayList<>(s.blk)), "pin", s.pin);
            case "check_pin_parental_control": pin(s, pin); return obj("status", obj("state", true));
            case "enable_parental_control": pin(s, pin); s.pc = true; return obj("result", 1);
            case "disable_parental_control": pin(s, pin); s.pc = false; return obj("result", 1);
            case "edit_pin_parental_control":
                // The old PIN must match before anything changes.
                pin(s, r.q.get("old_pin"));
                String np = r.q.getOrDefault("new_pin", "");
                // Only exactly four digits are taken; "12" or an empty PIN leaves the PIN as it
                // was and answers result 0.
                if (np.matches("\\d{4}")) s.pin = np;
                return obj("result", np.matches("\\d{4}") ? 1 : 0);
            case "schedule_collection": {
                // start_from and start_to are epoch seconds, defaulting to a day either side of
                // now and clamped to eight days.
                long from = Long.parseLong(r.q.getOrDefault("start_from", "" + (now() - 86400))), to = Long.parseLong(r.q.getOrDefault("start_to", "" + (now() + 86400)));
                // channel_id is split on any non-digit run, so "3,5" and "3 5" both select
                // channels 3 and 5.
                Set<String> ids = new HashSet<>(Arrays.asList(r.q.getOrDefault("channel_id", "").split("\\D+")));
                List<P> ps = progs(Math.max(from, now() - 8 * 86400), Math.min(to, now() + 8 * 86400));
                // Channels come in data order; each gets only the programmes whose channel is that
                // same object.
                return obj("channels", arr(channels.stream().filter(c -> ids.contains(str(c, "id"))).map(c -> obj("id", c.get("id"), "schedule",
                        arr(ps.stream().filter(x -> x.ch() == c).map(x -> obj("id", x.id(), "title", L(x.t().get(0), r), "start", x.s(), "duration", x.e() - x.s(),
                                "is_catchup_available", catchup(x, s), "program", obj("id", x.id(), "title", L(x.t().get(0), r), "is_series", false, "persons", new JsonArray()))))))));
            }
        }
        // Paths look like movie_collection/dimension/year/gte/2000/enum/0,20, giving the filter
        // year gte 2000 with offset 0 and limit 20.
        String[] g = m(p, "(category_list|genre_list|movie_collection)/(.*)");
        if (g == null) throw new Err("page not found");
        List<String[]> f = new ArrayList<>(); Map<String, String> pg = new HashMap<>();
        String[] seg = g[1].split("/");
        // A trailing lone segment is ignored, and a dimension without three segments after it is
        // skipped.
        for (int i = 0; i + 1 < seg.length; i++) {
            if (seg[i].equals("dimension") && i + 3 < seg.length) { f.add(new String[]{seg[i + 1], seg[i + 2], seg[i + 3]}); i += 3; }
            else if (seg[i].equals("enum")) { String[] ol = seg[++i].split(","); pg.put("$offset", ol[0]); pg.put("$limit", ol[ol.length - 1]); }
        }
        // An exclude dimension becomes "id neq value"; its middle segment is ignored.
        f.replaceAll(x -> x[0].equals("exclude") ? new String[]{"id", "neq", x[2]} : x);
        Stream<JsonObject> l = g[0].equals("category_list") ? cats.values().stream().map(c -> cat(c, r, true))
                : g[0].equals("genre_list") ? genres.values().stream().map(c -> genre(c, r))
                : assets.values().stream().filter(a -> !str(a, "type").equals("season")).map(a -> v1(a, r));
        // No default order here, so the collection follows the order of its source map.
        return obj("collection", page(filter(l.toList(), f), pg, null));
    }

    /**
     * A missing PIN is never equal, so it fails as an invalid pin.
     */
    static void pin(Sub s, String pin) { if (!s.pin.equals(pin)) throw new Err("invalid pin"); }

    /** The older asset shape that Menu/Assets/BaseVideoAsset parses. */
    JsonObject v1(JsonObject a, Req r) {
        JsonObject n = asset(a, r); String t = str(a, "type");
        // Series become "package" and every other non-channel type "movie"; lcn is passed on as
        // er_lcn.
        JsonObject o = obj("id", n.get("id"), "title", n.get("name"), "type", t.equals("channel") ? "channel" : t.equals("series") ? "package" : "movie",
                "description", n.get("description"), "year", n.get("year"), "duration", n.get("duration"), "er_lcn", n.get("lcn"),
                "resources", n.get("resources"), "genres", n.get("genres"), "categories", n.get("categories"),
                "offers", free(a) ? arr(Stream.of(obj("type", "free"))) : new JsonArray());
        if (n.has("persons")) o.add("persons", arr(n.getAsJsonArray("persons").asList().stream().map(e -> { JsonObject x = e.getAsJsonObject();
            // The v1 shape names the last name second_name.
            return obj("id", x.get("id"), "first_name", x.get("first_name"), "second_name", x.get("last_name"), "role", x.get("role")); })));
        if (t.equals("episode")) o.add("tv_series_episode", obj("index", n.get("episode_index"), "title", n.get("name")));
        if (t.equals("series")) {
            o.addProperty("package_type", "tv_series");
            // Each season lists the ids of the episodes that point at it.
            o.add("tv_series_seasons", arr(n.getAsJsonArray("series_seasons").asList().stream().map(e -> { JsonObject x = e.getAsJsonObject(); int sid = x.get("id").getAsInt();
                return obj("id", sid, "index", x.get("season_index"), "title", x.get("name"), "episodes",
                        assets.values().stream().filter(y -> y.has("episode_season_id") && y.get("episode_season_id").getAsInt() == sid).map(y -> y.get("id")).toList()); })));
        }
        return o;
    }

    // ---- media, pictures, portal ----

    static String stream(Req r, String kind, String key) { return r.base + "/stream/" + kind + "/" + key + "/index.m3u8"; }

    static Raw stream(String p) {
        if (p.endsWith(".ts")) { // a tiny placeholder segment: MPEG-TS program tables (PAT, PMT) with no elementary stream
            // 188 bytes is one TS packet; 0xFF fills whatever the sections leave unused.
            byte[] b = new byte[2 * 188]; Arrays.fill(b, (byte) 0xFF);
            section(b, 0, 0x0000, 0x00, new int[]{0x00, 0x01, 0xF0, 0x00});     // PAT: program 1 -> PMT on PID 0x1000
            section(b, 188, 0x1000, 0x02, new int[]{0xFF, 0xFF, 0xF0, 0x00});   // PMT: no PCR PID, no program info, no streams
            return new Raw(200, "video/mp2t", b);
        }
        if (!p.endsWith(".m3u8")) throw new Err("page not found");
        boolean live = p.startsWith("/stream/live/");
        // A live playlist starts from the clock in 6-second steps minus three, so at second 600 it
        // lists seg97 to seg99 and moves on one segment every 6 seconds; VOD always lists ten
        // segments from 0.
        long first = live ? System.currentTimeMillis() / 1000 / SEG - 3 : 0;
        StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEG + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        if (!live) s.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (long i = first; i < first + (live ? 3 : 10); i++) s.append("#EXTINF:").append(SEG).append(".0,\nseg").append(i).append(".ts\n");
        // Only VOD ends the list, so players keep reloading a live playlist.
        if (!live) s.append("#EXT-X-ENDLIST\n");
        return new Raw(200, "application/vnd.apple.mpegurl", s.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** One TS packet at o holding a PSI section (table id t, id 1, version 0) with its body and MPEG-2 CRC32. */
    static void section(byte[] b, int o, int pid, int t, int[] body) {
        // Sync byte, payload-start flag with the PID, payload only, pointer field 0, table id,
        // then a section length of the 5 header bytes after it plus body plus CRC; the length fits
        // one byte, so the body must stay small.
        int[] h = {0x47, 0x40 | pid >> 8, pid & 0xFF, 0x10, 0x00, t, 0xB0, 5 + body.length + 4, 0x00, 0x01, 0xC1, 0x00, 0x00};
        int n = 0;
        for (int x : h) b[o + n++] = (byte) x;
        for (int x : body) b[o + n++] = (byte) x;
        int crc = 0xFFFFFFFF;
        // The CRC runs from the table id to the end of the body, most significant bit first,
        // starting at all ones with no final inversion, as MPEG-2 sections require.
        for (int i = o + 5; i < o + n; i++) {
            crc ^= (b[i] & 0xFF) << 24;
            // crc < 0 tests the top bit, which decides whether the polynomial is applied after the
            // shift.
            for (int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        // The CRC is written high byte first.
        for (int k = 3; k >= 0; k--) b[o + n++] = (byte) (crc >>> 8 * k);
    }

    static Raw picture(String p) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // The hue comes from the path's hash, so any path gets a picture and the same path always
        // gets the same colour.
        Color c = Color.getHSBColor((p.hashCode() & 0xFFFF) / 65535f, 0.5f, 0.8f);
        // The bottom 16 rows are darker than the rest.
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, y < 48 ? c.getRGB() : c.darker().getRGB());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return new Raw(200, "image/png", b.toByteArray());
    }

    Raw portal(Req r) {
        // The portal reads its token from the query, not the header, and never changes any state.
        Ses s = tokens.get(r.q.get("token"));
        String body = s == null || s.sub() == null ? "<h1>Offers</h1><p>Sign in to see your account.</p>"
                : "<h1>" + str(s.tenant(), "name") + "</h1><p>Account: " + str(s.sub().o, "username") + "</p><p>No purchase or subscription can be made here.</p>";
        return new Raw(200, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- query semantics: filters, $orderby, paging ----

    static List<String> vals(JsonElement e, String path) {
        List<String> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) return out;
        // Arrays are flattened at any depth, so categories.ext_id over
        // [{"ext_id":"a"},{"ext_id":"b"}] yields ["a", "b"].
        if (e.isJsonArray()) { for (JsonElement x : e.getAsJsonArray()) out.addAll(vals(x, path)); return out; }
        // An object at the end of the path yields nothing; only primitives become values.
        if (path.isEmpty()) { if (e.isJsonPrimitive()) out.add(e.getAsString()); return out; }
        if (!e.isJsonObject()) return out;
        int i = path.indexOf('.');
        return vals(e.getAsJsonObject().get(i < 0 ? path : path.substring(0, i)), i < 0 ? "" : path.substring(i + 1));
    }

    static List<String> field(JsonObject o, String k) {
        k = ALIAS.getOrDefault(k, k);
        // featured is derived: "true" when any of the object's categories has ext_id featured,
        // else "false".
        return k.equals("featured") ? List.of("" + vals(o, "categories.ext_id").contains("featured")) : vals(o, k);
    }

    static int cmp(String a, String b) {
        // Numbers compare numerically when both sides parse, so "10" is above "9"; anything else
        // compares as text, ignoring case.
        try { return Double.compare(Double.parseDouble(a), Double.parseDouble(b)); } catch (NumberFormatException e) { return a.compareToIgnoreCase(b); }
    }

    static List<JsonObject> filter(List<JsonObject> l, List<String[]> fs) {
        // Every filter must hold; an empty filter list keeps every object.
        return l.stream().filter(o -> fs.stream().allMatch(f -> {
            List<String> v = field(o, f[0]);
            // A field counts as boolean when any of its values is "true" or "false"; then filter
            // values 1 and 0 are read as those words.
            boolean bool = v.stream().anyMatch(x -> x.equals("true") || x.equals("false"));
            // Only in and nin split their value on commas: genres.id[in]=3,5 matches objects with
            // genre 3 or 5.
            List<String> w = Arrays.stream(f[1].endsWith("in") ? f[2].split(",") : new String[]{f[2]})
                    .map(x -> bool && x.equals("1") ? "true" : bool && x.equals("0") ? "false" : x).toList();
            return switch (f[1]) {
                // A field with several values matches eq or in when any value matches, and neq or
                // nin when none does.
                case "eq", "in" -> v.stream().anyMatch(x -> w.stream().anyMatch(y -> cmp(x, y) == 0));
                case "neq", "nin" -> v.stream().noneMatch(x -> w.stream().anyMatch(y -> cmp(x, y) == 0));
                // The ordering operators use only the first filter value and hold when any field
                // value passes.
                case "gt" -> v.stream().anyMatch(x -> cmp(x, w.get(0)) > 0);
                case "gte" -> v.stream().anyMatch(x -> cmp(x, w.get(0)) >= 0);
                case "lt" -> v.stream().anyMatch(x -> cmp(x, w.get(0)) < 0);
                case "lte" -> v.stream().anyMatch(x -> cmp(x, w.get(0)) <= 0);
                // An unknown operator lets every object through.
                default -> true;
            };
        })).collect(Collectors.toList());
    }

    /** Sorts by $orderby (or the default key), "-" descending; "favorite" means favourites first. Then $offset/$limit. */
    static List<JsonObject> page(List<JsonObject> l, Map<String, String> q, String def) {
        String ob = q.getOrDefault("$orderby", def);
        Comparator<JsonObject> c = (a, b) -> 0;
        for (String k : ob == null || ob.isEmpty() ? new String[0] : ob.split(",")) {
            // The xor makes plain "favorite" sort descending, so "true" comes before "false" and
            // favourites lead; "-favorite" puts them last.
            boolean desc = k.startsWith("-") ^ k.endsWith("favorite"); String key = k.replaceFirst("^-", "");
            Comparator<JsonObject> one = (a, b) -> {
                List<String> x = field(a, key), y = field(b, key);
                // An object missing the key sorts after the others in either direction, since the
                // reversal below undoes the flipped sign.
                if (x.isEmpty() || y.isEmpty()) return x.isEmpty() == y.isEmpty() ? 0 : x.isEmpty() ? (desc ? -1 : 1) : (desc ? 1 : -1);
                return cmp(x.get(0), y.get(0));
            };
            // Keys chain in the order given, each later one breaking ties of the earlier ones.
            c = c.thenComparing(desc ? one.reversed() : one);
        }
        // The sort is stable, so objects tied on every key keep their incoming order.
        List<JsonObject> s = new ArrayList<>(l); s.sort(c);
        // The offset is clamped to the list size and a missing or zero limit means all: 25 items
        // with $offset 20 and $limit 10 give the last five.
        int off = Math.min(s.size(), Integer.parseInt(q.getOrDefault("$offset", "0"))), lim = Integer.parseInt(q.getOrDefault("$limit", "0"));
        return s.subList(off, lim > 0 ? Math.min(s.size(), off + lim) : s.size());
    }

    // ---- helpers ----

    static boolean has(String expand, String k) { return expand != null && (expand.contains("*") || Pattern.compile("(^|[,(])" + k + "($|[,(])").matcher(expand).find()); }

    static String iso(long s) { return Instant.ofEpochSecond(s).toString(); }

    static String abs(Req r, String u) { return u.startsWith("/") ? r.base + u : u; }

    /**
     * A missing or JSON-null key gives an empty string.
     */
    static String str(JsonElement o, String k) { JsonElement e = o.getAsJsonObject().get(k); return e == null || e.isJsonNull() ? "" : e.getAsString(); }

    static void ints(JsonObject o, String k, Set<Integer> to) { if (o.has(k)) o.getAsJsonArray(k).forEach(e -> to.add(e.getAsInt())); }

    /** A name is a string or {"en": .., "ru": ..}; X-Localization-Language picks the language, English otherwise. */
    static String L(JsonElement e, Req r) {
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) return e.getAsString();
        JsonObject o = e.getAsJsonObject(); String l = r.lang();
        // Picks the request's language, then English, then the first language the object lists.
        return o.has(l) ? o.get(l).getAsString() : o.has("en") ? o.get("en").getAsString() : o.entrySet().iterator().next().getValue().getAsString();
    }

    /**
     * Joins all languages with newlines so $match finds a name in any of them without matching
     * across two names.
     */
    static String names(JsonElement e) { return e.isJsonObject() ? e.getAsJsonObject().entrySet().stream().map(x -> x.getValue().getAsString()).collect(Collectors.joining("\n")) : e.getAsString(); }

    static JsonArray each(JsonObject o, String k, Function<String, JsonObject> f) {
        return o.has(k) ? arr(o.getAsJsonArray(k).asList().stream().map(e -> f.apply(e.getAsString()))) : new JsonArray();
    }

    /**
     * Wraps element i of an array, such as a programme entry's genre at index 2, or gives an empty
     * array when there is none.
     */
    static JsonArray each(JsonArray a, int i, Function<String, JsonObject> f) { return a.size() > i ? arr(Stream.of(f.apply(a.get(i).getAsString()))) : new JsonArray(); }

    static JsonArray arr(Stream<? extends JsonElement> s) { JsonArray a = new JsonArray(); s.forEach(a::add); return a; }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        // Takes key-value pairs; null values are skipped, JSON elements are added as they are, and
        // anything else goes through Gson.
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], kv[i + 1] instanceof JsonElement j ? j : G.toJsonTree(kv[i + 1]));
        return o;
    }
}
