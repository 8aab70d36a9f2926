/*
 * Backend stand-in for the SoldeRel TV app: NOT the real server, a small local replacement.
 * It serves, on one loopback port, every path the app calls on its backend hosts
 * (api.tvbackend.example, api.backend.example, media-backend.example, api.playlist-service.example):
 * devices with their first registration (7-day trial counted from it), the playlist handed to each
 * device (checked against the IPTV panel it names), push tokens, geo prices, purchase checks
 * (unpaid unless this stand-in's own data says paid), M3U import counts, trending lists read from
 * the panel, and a keyword-based magic-chat. admin/* calls play the phone side of QR pairing and
 * let tests set up trial and paid state. It also answers the team search, draws plain placeholder PNG team logos
 * (no fetched art), and serves the feedback page the TV's QR code opens, storing what is sent (admin/feedback lists it).
 * Start: java stubs/Backend.java [port] [data.json]   (or -Dbackend.data=data.json; default port 18080)
 * State lives in memory; with a data file it is loaded at start and written after each change.
 */
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.net.http.*;
import java.nio.file.*;
import java.text.NumberFormat;
import java.time.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers each request on one loopback HTTP server: handle offers the path, trimmed of trailing
 * slashes, to teamsAndFeedback, which writes its own reply, and otherwise parses the body as a
 * JSON object for route, mapping Bad to 400 and other exceptions to 500. Panel-reading routes run
 * outside LOCK, while stateRoute runs under it and edits the shared db map, whose devices map is
 * keyed by trimmed upper-case MAC and which save rewrites to the data file when one is set. view
 * derives status on each read from registeredAt, rounding days up, so one second of trial left
 * still gives daysRemaining 1.
 */
public class Backend {
    static final int TRIAL_DAYS = 7;
    static final String PRODUCT_SKU = "kenan_iptv_tv_lifetime";
    /** Prices in minor units of each currency; other currencies fall back to USD. */
    static final Map<String, Integer> PRICES = Map.of("USD", 999, "EUR", 999, "GBP", 899, "CHF", 999,
        "TRY", 34900, "SEK", 10900, "NOK", 10900, "DKK", 7500, "PLN", 4500, "CAD", 1399);
    static final Object LOCK = new Object();
    static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL).build();
    static Map<String, Object> db = new LinkedHashMap<>();
    static Path dataFile;

    record R(int code, Object body) {}
    static class Bad extends Exception { Bad(String m) { super(m); } }

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : Integer.getInteger("backend.port", 18080);
        String df = a.length > 1 ? a[1] : System.getProperty("backend.data");
        if (df != null) {
            dataFile = Path.of(df);
            if (Files.exists(dataFile)) db = asMap(parse(Files.readString(dataFile)));
        }
        for (String k : List.of("devices", "pushTokens")) db.putIfAbsent(k, new LinkedHashMap<>());
        db.putIfAbsent("receipts", new ArrayList<>());
        db.putIfAbsent("feedback", new ArrayList<>());
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", Backend::handle);
        s.setExecutor(Executors.newFixedThreadPool(8));
        s.start();
        System.out.println("Backend listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String meth = ex.getRequestMethod(), p = ex.getRequestURI().getPath().replaceAll("/+$", "");
        if (teamsAndFeedback(ex, meth, p)) return;
        R r;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            Map<String, Object> b;
            try { b = raw.length == 0 ? new LinkedHashMap<>() : asMap(parse(new String(raw, UTF_8))); }
            catch (RuntimeException e) { throw new Bad("request body is not a JSON object"); }
            r = route(meth, p, query(ex.getRequestURI().getRawQuery()), b, ex.getRequestHeaders());
        } catch (Bad e) {
            r = new R(400, m("success", false, "error", e.getMessage()));
        } catch (Exception e) {
            r = new R(500, m("success", false, "error", String.valueOf(e)));
        }
        System.out.println(meth + " " + p + " -> " + r.code);
        byte[] out = json(r.body).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.code, out.length);
        try (var os = ex.getResponseBody()) { os.write(out); }
    }

    static R route(String meth, String p, Map<String, String> q, Map<String, Object> b, Headers h) throws Exception {
        boolean post = meth.equals("POST"), get = meth.equals("GET");
        // Calls that read the panel run outside the lock.
        if (post && (p.equals("/api/tv/connect") || p.equals("/admin/assign"))) return assign(b);
        if (post && p.equals("/api/tv/m3u/import")) return m3uImport(need(b, "url"));
        if (get && p.equals("/api/tv/geo-price")) return new R(200, geoPrice(q, h));
        if (post && p.equals("/api/magic-chat")) return new R(200, magicChat(b));
        if (get && p.equals("/api/tv/xtream/trending"))
            return new R(200, xtreamTrending(need(q, "server"), need(q, "user"), q.getOrDefault("pass", ""), "movie", limit(q, 15)));
        if (get && p.equals("/api/tv/m3u/trending")) return new R(200, m3uTrending(need(q, "url"), "movie", limit(q, 15)));
        Matcher t = Pattern.compile("/api/tv/([^/]+)/trending|/api/playlists/([^/]+)/trending-movies").matcher(p);
        if (get && t.matches()) {
            boolean tv = t.group(1) != null;
            Map<String, Object> pl = playlistById(tv ? t.group(1) : t.group(2));
            if (pl == null) return new R(404, m("success", false, "error", "unknown playlist id"));
            String type = tv ? q.getOrDefault("type", "movie") : "movie";
            return new R(200, "xtream".equals(pl.get("type"))
                ? xtreamTrending(str(pl, "xtreamServer"), str(pl, "xtreamUsername"), String.valueOf(pl.get("xtreamPassword")), type, limit(q, tv ? 15 : 20))
                : m3uTrending(str(pl, "url"), type, limit(q, tv ? 15 : 20)));
        }
        synchronized (LOCK) { return stateRoute(post, get, p, b); }
    }

    static R stateRoute(boolean post, boolean get, String p, Map<String, Object> b) throws Exception {
        R unknown = new R(404, m("success", false, "isPaid", false, "error", "device not registered"));
        if (post && p.equals("/api/tv/register")) { Map<String, Object> d = dev(need(b, "mac"), true); save(); return ok("device", view(d)); }
        if (get && p.startsWith("/api/tv/status/")) {
            Map<String, Object> d = dev(p.substring("/api/tv/status/".length()), false);
            return d == null ? unknown : ok("device", view(d));
        }
        if (post && p.equals("/api/tv/disconnect")) {
            Map<String, Object> d = dev(need(b, "mac"), false);
            if (d == null) return new R(404, m("success", false));
            d.put("playlist", null); save(); return ok();
        }
        if (post && p.equals("/api/tv/version")) {
            Map<String, Object> d = dev(need(b, "mac"), false);
            if (d != null) { d.put("appVersion", str(b, "appVersion")); d.put("lastSeenAt", Instant.now().toString()); save(); }
            return ok("known", d != null);
        }
        if (post && p.equals("/api/tv/device-reset")) {
            // A fresh install drops the device's playlist and push token; trial and paid state stay.
            Map<String, Object> d = dev(need(b, "mac"), false);
            if (d != null) { d.put("playlist", null); d.put("appVersion", str(b, "appVersion")); }
            asMap(db.get("pushTokens")).remove(need(b, "mac").toUpperCase(Locale.ROOT));
            save(); return ok("reset", d != null);
        }
        if (post && p.equals("/api/tv/verify-purchase")) {
            Map<String, Object> d = dev(need(b, "mac"), false);
            if (d == null) return unknown;
            Map<String, Object> v = view(d);
            return ok("isPaid", v.get("isPaid"), "status", v.get("status"), "daysRemaining", v.get("daysRemaining"));
        }
        if (post && p.equals("/api/tv/amazon/mark-paid")) {
            // Paid only for a receipt this stand-in's data lists (admin/paid {receiptId}) and the lifetime SKU.
            String receipt = need(b, "receiptId");
            Map<String, Object> d = dev(need(b, "mac"), false);
            if (d == null) return unknown;
            if (!asList(db.get("receipts")).contains(receipt) || !PRODUCT_SKU.equals(str(b, "productSku")))
                return new R(200, m("success", false, "isPaid", false, "error", "receipt could not be verified"));
            d.put("isPaid", true); d.put("paidReceipt", receipt); save();
            return ok("isPaid", true, "device", view(d));
        }
        if (post && p.equals("/api/device/push-token")) {
            asMap(db.get("pushTokens")).put(need(b, "mac").toUpperCase(Locale.ROOT), m("token", need(b, "token"),
                "platform", str(b, "platform"), "updatedAt", Instant.now().toString()));
            save(); return ok();
        }
        if (post && p.equals("/admin/paid")) {
            String receipt = str(b, "receiptId");
            if (receipt != null) { asList(db.get("receipts")).add(receipt); save(); return ok("receiptId", receipt); }
            Map<String, Object> d = dev(need(b, "mac"), false);
            if (d == null) return unknown;
            d.put("isPaid", !Boolean.FALSE.equals(b.get("paid"))); save(); return ok("device", view(d));
        }
        if (post && p.equals("/admin/trial")) {
            Map<String, Object> d = dev(need(b, "mac"), false);
            if (d == null) return unknown;
            String started = str(b, "trialStartedAt");
            Instant at = started != null ? Instant.parse(started) : Instant.now().minus(Duration.ofDays(Long.parseLong(need(b, "daysAgo"))));
            d.put("registeredAt", at.toString()); save(); return ok("device", view(d));
        }
        if (get && p.equals("/admin/devices")) {
            List<Object> list = new ArrayList<>();
            for (Object d : asMap(db.get("devices")).values()) list.add(view(asMap(d)));
            return ok("devices", list, "pushTokens", db.get("pushTokens"), "receipts", db.get("receipts"));
        }
        return new R(404, m("success", false, "error", "no route " + p));
    }

    static Map<String, Object> playlistById(String id) {
        synchronized (LOCK) {
            for (Object d : asMap(db.get("devices")).values())
                if (asMap(d).get("playlist") instanceof Map<?, ?> x && id.equals(x.get("dbPlaylistId"))) return asMap(x);
            return null;
        }
    }

    // ── Devices ──────────────────────────────────────────────────────────────
    static Map<String, Object> dev(String mac, boolean create) {
        mac = mac.trim().toUpperCase(Locale.ROOT);
        Map<String, Object> devs = asMap(db.get("devices"));
        Map<String, Object> d = devs.containsKey(mac) ? asMap(devs.get(mac)) : null;
        if (d == null && create) {
            d = m("mac", mac, "registeredAt", Instant.now().toString(), "playlist", null, "isPaid", false, "blocked", false);
            devs.put(mac, d);
        }
        return d;
    }

    static Map<String, Object> view(Map<String, Object> d) {
        Instant start = Instant.parse((String) d.get("registeredAt")), end = start.plus(Duration.ofDays(TRIAL_DAYS));
        long secs = Duration.between(Instant.now(), end).getSeconds();
        int days = secs <= 0 ? 0 : (int) ((secs + 86399) / 86400);
        boolean paid = Boolean.TRUE.equals(d.get("isPaid")), blocked = Boolean.TRUE.equals(d.get("blocked"));
        String status = blocked ? "blocked" : paid ? "paid" : days == 0 ? "trial_expired" : d.get("playlist") != null ? "active" : "pending";
        return m("mac", d.get("mac"), "status", status, "playlist", d.get("playlist"), "trialExpiresAt", end.toString(),
            "trialStartedAt", start.toString(), "daysRemaining", days, "isPaid", paid, "blocked", blocked);
    }

    /** api/tv/connect (the TV's manual form) and admin/assign (the phone side of QR pairing). */
    static R assign(Map<String, Object> b) throws Exception {
        String mac = need(b, "mac");
        if (!(b.get("playlist") instanceof Map)) throw new Bad("playlist required");
        Map<String, Object> pl;
        try { pl = checkPlaylist(asMap(b.get("playlist"))); }
        catch (Bad e) { return new R(200, m("success", false, "error", e.getMessage())); }
        synchronized (LOCK) {
            Map<String, Object> d = dev(mac, true);
            if (Boolean.TRUE.equals(d.get("blocked"))) return new R(200, m("success", false, "error", "device is blocked"));
            d.put("playlist", pl); d.put("connectedAt", Instant.now().toString()); save();
            return ok("device", view(d));
        }
    }

    /** Asks the panel the playlist names: Xtream login must give user_info.auth == 1, an M3U must start with #EXTM3U. */
    static Map<String, Object> checkPlaylist(Map<String, Object> p) throws Bad {
        String type = Objects.requireNonNullElse(str(p, "type"), "").toLowerCase(Locale.ROOT), name = str(p, "name");
        Map<String, Object> out;
        try {
            if (type.equals("xtream")) {
                String srv = normServer(need(p, "xtreamServer")), u = need(p, "xtreamUsername"), pw = need(p, "xtreamPassword");
                Object r = parse(fetch(api(srv, u, pw)));
                Object ui = r instanceof Map ? asMap(r).get("user_info") : null, auth = ui instanceof Map ? asMap(ui).get("auth") : null;
                if (!(auth instanceof Number n ? n.intValue() == 1 : "1".equals(String.valueOf(auth))))
                    throw new Bad("Xtream login refused by the panel (user_info.auth is not 1)");
                out = m("type", "xtream", "name", name != null ? name : u + "@" + URI.create(srv).getHost(), "url", null,
                    "xtreamServer", srv, "xtreamUsername", u, "xtreamPassword", pw);
                out.put("dbPlaylistId", "pl" + Integer.toUnsignedString((srv + "|" + u).hashCode(), 36));
            } else if (type.equals("m3u")) {
                String url = need(p, "url");
                if (!isM3u(fetch(url))) throw new Bad("not an M3U playlist (no #EXTM3U header)");
                out = m("type", "m3u", "name", name != null ? name : URI.create(url).getHost(), "url", url,
                    "xtreamServer", null, "xtreamUsername", null, "xtreamPassword", null);
                out.put("dbPlaylistId", "pl" + Integer.toUnsignedString(url.hashCode(), 36));
            } else throw new Bad("playlist.type must be xtream or m3u");
        } catch (Bad e) { throw e; }
        catch (Exception e) { throw new Bad("playlist check failed: " + e); }
        return out;
    }

    // ── Billing ──────────────────────────────────────────────────────────────
    /** Country from ?country=, a country header or the Accept-Language region; currency from the JDK's locale data. */
    static Map<String, Object> geoPrice(Map<String, String> q, Headers h) {
        String cc = q.get("country"), lang = "en";
        for (String k : List.of("CF-IPCountry", "X-Country-Code", "X-Country")) if (cc == null) cc = h.getFirst(k);
        String al = h.getFirst("Accept-Language");
        if (al != null && !al.isBlank()) {
            try {
                Locale l = Locale.forLanguageTag(Locale.LanguageRange.parse(al).get(0).getRange());
                if (!l.getLanguage().isEmpty()) lang = l.getLanguage();
                if (cc == null && !l.getCountry().isEmpty()) cc = l.getCountry();
            } catch (IllegalArgumentException ignored) { }
        }
        cc = cc == null || cc.isBlank() ? "US" : cc.trim().toUpperCase(Locale.ROOT);
        Currency cur;
        try { cur = Currency.getInstance(new Locale("", cc)); } catch (IllegalArgumentException e) { cur = null; }
        if (cur == null || !PRICES.containsKey(cur.getCurrencyCode())) cur = Currency.getInstance("USD");
        int amount = PRICES.get(cur.getCurrencyCode());
        NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale(lang, cc));
        nf.setCurrency(cur);
        nf.setMinimumFractionDigits(cur.getDefaultFractionDigits());
        nf.setMaximumFractionDigits(cur.getDefaultFractionDigits());
        return m("currency", cur.getCurrencyCode(), "amount", amount,
            "display", nf.format(amount / Math.pow(10, cur.getDefaultFractionDigits())), "countryCode", cc);
    }

    // ── Panel reads: M3U import and trending ─────────────────────────────────
    static R m3uImport(String url) {
        String text;
        try { text = fetch(url); } catch (Exception e) { return new R(200, m("success", false, "error", "playlist not reachable: " + e)); }
        if (!isM3u(text)) return new R(200, m("success", false, "error", "not an M3U playlist (no #EXTM3U header)"));
        List<Map<String, Object>> items = parseM3u(text);
        Map<String, Integer> n = new HashMap<>();
        Set<Object> groups = new HashSet<>();
        for (Map<String, Object> i : items) { n.merge((String) i.get("kind"), 1, Integer::sum); groups.add(i.get("group")); }
        return ok("total", items.size(), "live", n.getOrDefault("live", 0), "movies", n.getOrDefault("movie", 0),
            "series", n.getOrDefault("series", 0), "groups", groups.size());
    }

    static boolean isM3u(String text) { return text.replace("\uFEFF", "").stripLeading().startsWith("#EXTM3U"); }

    static List<Map<String, Object>> parseM3u(String text) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> cur = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                int c = line.indexOf(',', Math.max(line.lastIndexOf('"'), 0));
                cur = m("name", c >= 0 ? line.substring(c + 1).trim() : "", "logo", attr(line, "tvg-logo"),
                    "group", Objects.requireNonNullElse(attr(line, "group-title"), ""));
            } else if (cur != null && !line.isEmpty() && !line.startsWith("#")) {
                String u = line.toLowerCase(Locale.ROOT), g = ((String) cur.get("group")).toLowerCase(Locale.ROOT);
                cur.put("url", line);
                cur.put("kind", u.contains("/movie/") ? "movie" : u.contains("/series/") ? "series" : u.contains("/live/") ? "live"
                    : g.matches(".*(serie|dizi|episode|show).*") ? "series"
                    : g.matches(".*(film|movie|vod|kino).*") || u.matches(".*\\.(mkv|mp4|avi)$") ? "movie" : "live");
                out.add(cur); cur = null;
            }
        }
        return out;
    }

    static String attr(String line, String key) { Matcher m = Pattern.compile(key + "=\"([^\"]*)\"").matcher(line); return m.find() ? m.group(1) : null; }

    static List<Object> m3uTrending(String url, String type, int limit) throws Exception {
        List<Object> out = new ArrayList<>();
        int i = 0;
        for (Map<String, Object> e : parseM3u(fetch(url))) {
            i++;
            String logo = (String) e.get("logo");
            if (out.size() < limit && type.equals(e.get("kind")) && logo != null && logo.startsWith("http"))
                out.add(m("id", String.valueOf(i), "name", e.get("name"), "poster", logo, "rating", null, "url", e.get("url"),
                    "mediaType", type, "category", e.get("group"), "year", null));
        }
        return out;
    }

    /** The panel's VOD (or series) list, best rated first. */
    static List<Object> xtreamTrending(String server, String user, String pass, String type, int limit) throws Exception {
        String srv = normServer(server);
        boolean series = type.equals("series");
        List<Object> all = new ArrayList<>((List<?>) parse(fetch(api(srv, user, pass) + "&action=" + (series ? "get_series" : "get_vod_streams"))));
        all.sort(Comparator.comparingDouble(o -> -rating(asMap(o))));
        List<Object> out = new ArrayList<>();
        for (Object o : all.subList(0, Math.min(limit, all.size()))) {
            Map<String, Object> v = asMap(o);
            String id = str(v, series ? "series_id" : "stream_id"), ext = Objects.requireNonNullElse(str(v, "container_extension"), "mp4");
            String date = Objects.requireNonNullElse(str(v, series ? "releaseDate" : "added"), "");
            out.add(m("id", id, "name", str(v, "name"), "poster", str(v, series ? "cover" : "stream_icon"),
                "rating", String.valueOf(rating(v)), "url", series ? null : srv + "/movie/" + user + "/" + pass + "/" + id + "." + ext,
                "mediaType", type, "category", str(v, "category_id"),
                "year", str(v, "year") != null ? str(v, "year") : date.matches("\\d{4}-.*") ? date.substring(0, 4) : null));
        }
        return out;
    }

    static double rating(Map<String, Object> v) {
        for (String k : List.of("rating", "rating_5based"))
            try { return Double.parseDouble(str(v, k)) * (k.equals("rating") ? 1 : 2); } catch (Exception ignored) { }
        return 0;
    }

    // ── Magic chat: intent and search terms from the user's words ────────────
    static final Map<String, Set<String>> INTENTS = new LinkedHashMap<>();
    static {
        INTENTS.put("sport", Set.of("sport", "sports", "football", "fußball", "fussball", "soccer", "match", "spiel", "futbol", "maç"));
        INTENTS.put("series", Set.of("series", "serie", "serien", "show", "shows", "staffel", "season", "episode", "dizi"));
        INTENTS.put("movie", Set.of("movie", "movies", "film", "filme", "films", "kino", "cinema"));
        INTENTS.put("live", Set.of("live", "channel", "channels", "kanal", "sender", "tv", "canlı"));
    }
    static final Set<String> STOP = Set.of("the", "and", "for", "with", "some", "want", "watch", "please", "like", "give",
        "find", "something", "about", "what", "good", "best", "new", "can", "you", "show", "me", "ich", "will", "möchte",
        "einen", "eine", "ein", "der", "die", "das", "und", "mit", "bitte", "zeig", "mir", "etwas", "gucken", "schauen",
        "sehen", "gute", "guten", "neue", "von", "über", "heute", "today", "tonight", "bir", "ile");

    static Map<String, Object> magicChat(Map<String, Object> b) throws Bad {
        String text = str(b, "message");
        for (String k : List.of("text", "query", "prompt")) if (text == null) text = str(b, k);
        if (text == null) throw new Bad("message required");
        String intent = "search";
        List<String> words = Arrays.asList(text.split("[^\\p{L}\\p{N}]+")), tokens = Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
        for (Map.Entry<String, Set<String>> e : INTENTS.entrySet())
            if (intent.equals("search") && tokens.stream().anyMatch(e.getValue()::contains)) intent = e.getKey();
        LinkedHashSet<String> terms = new LinkedHashSet<>();
        Matcher qm = Pattern.compile("\"([^\"]+)\"").matcher(text);
        while (qm.find()) terms.add(qm.group(1).trim());
        for (String word : words) {
            String tok = word.toLowerCase(Locale.ROOT);
            boolean intentWord = INTENTS.values().stream().anyMatch(s -> s.contains(tok));
            if (tok.length() >= 3 && !STOP.contains(tok) && !intentWord && terms.stream().noneMatch(x -> x.toLowerCase(Locale.ROOT).contains(tok)))
                terms.add(word);
        }
        List<String> list = new ArrayList<>(terms).subList(0, Math.min(5, terms.size()));
        String what = Map.of("sport", "sport events", "series", "series", "movie", "movies", "live", "live channels").getOrDefault(intent, "your playlist");
        String msg = list.isEmpty() ? "Looking through " + what + ". Tell me a title, actor or genre to narrow it down."
            : "Searching " + what + " for: " + String.join(", ", list);
        return m("message", msg, "intent", intent, "search_terms", list, "searchTerms", list);
    }

    // ── Small helpers ────────────────────────────────────────────────────────
    static String fetch(String url) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20))
            .header("User-Agent", "IPTVSmartersPro").GET().build(), HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() / 100 != 2) throw new IOException("HTTP " + r.statusCode() + " from " + url.replaceAll("\\?.*", ""));
        return r.body();
    }

    // ── Team search, placeholder team logos, feedback page ────────────────────
    static final String[][] TEAMS = {
        {"132", "Bayern Munich", "football"}, {"124", "Borussia Dortmund", "football"}, {"131", "Bayer Leverkusen", "football"},
        {"86", "Real Madrid", "football"}, {"83", "Barcelona", "football"}, {"359", "Arsenal", "football"},
        {"b1", "Los Angeles Lakers", "basketball"}, {"b2", "Boston Celtics", "basketball"}, {"b3", "ALBA Berlin", "basketball"},
        {"t1", "Team Germany Davis Cup", "tennis"}};

    static boolean teamsAndFeedback(HttpExchange ex, String meth, String p) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (p.equals("/api/v1/search/teams")) {
            String term = q.getOrDefault("q", "").toLowerCase(Locale.ROOT), sport = q.get("sport");
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            List<Object> res = new ArrayList<>();
            for (String[] t : TEAMS)
                if (!term.isEmpty() && t[1].toLowerCase(Locale.ROOT).contains(term) && (sport == null || sport.equals(t[2])))
                    res.add(m("id", t[0], "name", t[1], "sport", t[2], "logo", host + "/img/team/" + t[0] + ".png"));
            send(ex, 200, "application/json; charset=utf-8", json(m("results", res)).getBytes(UTF_8));
        } else if (p.matches("/img/team/[^/]+\\.png|/i/teamlogos/soccer/500/[^/]+\\.png")) {
            // A disc in a colour taken from the path, with a lighter ring: a stand-in image, not the team's art.
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = img.createGraphics();
            java.awt.Color c = new java.awt.Color(0xFF000000 | (p.hashCode() & 0xFFFFFF), true);
            g.setColor(c.brighter()); g.fillOval(0, 0, 200, 200);
            g.setColor(c); g.fillOval(25, 25, 150, 150);
            g.dispose();
            var out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            send(ex, 200, "image/png", out.toByteArray());
        } else if (p.equals("/feedback") && meth.equals("GET")) {
            String page = "<!doctype html><meta name=viewport content='width=device-width'><form method=post>"
                + "<select name=kind><option value=problem>Problem</option><option value=wish>Wish</option></select><br>"
                + "<textarea name=message rows=6 cols=40></textarea><br><input name=name placeholder=Name><br>"
                + "<input name=email placeholder=E-Mail><br><button>Send</button></form>";
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(UTF_8));
        } else if (p.equals("/feedback") && meth.equals("POST")) {
            // The page's form posts here; the TV's values (lang, v, dev, platform, pl, pf) come in the query.
            Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            String msg = form.getOrDefault("message", "").trim();
            R r;
            if (msg.isEmpty()) r = new R(400, m("success", false, "error", "message required"));
            else {
                Map<String, Object> f = new LinkedHashMap<>(q);
                f.putAll(form); f.put("message", msg); f.put("at", Instant.now().toString());
                synchronized (LOCK) { asList(db.get("feedback")).add(f); save(); }
                r = ok("feedback", f);
            }
            send(ex, r.code, "application/json; charset=utf-8", json(r.body).getBytes(UTF_8));
        } else if (p.equals("/admin/feedback")) {
            synchronized (LOCK) { send(ex, 200, "application/json; charset=utf-8", json(m("feedback", db.get("feedback"))).getBytes(UTF_8)); }
        } else return false;
        System.out.println(meth + " " + p);
        return true;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (var os = ex.getResponseBody()) { os.write(body); }
    }

    static String normServer(String s) { String t = s.trim().replaceAll("/+$", ""); return t.contains("://") ? t : "http://" + t; }

    static String api(String srv, String u, String p) {
        return srv + "/player_api.php?username=" + URLEncoder.encode(u, UTF_8) + "&password=" + URLEncoder.encode(p, UTF_8);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return q;
    }

    static int limit(Map<String, String> q, int def) { try { return Math.max(1, Integer.parseInt(q.get("limit"))); } catch (Exception e) { return def; } }

    static String str(Map<String, ?> b, String k) {
        Object v = b.get(k);
        if (v instanceof Double d && d == Math.rint(d)) v = d.longValue();
        String s = v == null ? null : String.valueOf(v).trim();
        return s == null || s.isEmpty() ? null : s;
    }

    static String need(Map<String, ?> b, String k) throws Bad { String s = str(b, k); if (s == null) throw new Bad(k + " required"); return s; }

    static R ok(Object... kv) { Map<String, Object> r = m("success", true); r.putAll(m(kv)); return new R(200, r); }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw new IllegalArgumentException("JSON object expected");
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) { return (List<Object>) o; }

    static void save() throws IOException { if (dataFile != null) Files.writeString(dataFile, json(db)); }

    // ── Minimal JSON reader/writer ───────────────────────────────────────────
    static Object parse(String s) {
        int[] i = {0};
        Object v = val(s, i);
        if (skip(s, i) != s.length()) throw new IllegalArgumentException("trailing data at " + i[0]);
        return v;
    }

    static int skip(String s, int[] i) {
        while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++;
        return i[0];
    }

    static Object val(String s, int[] i) {
        char c = s.charAt(skip(s, i));
        if (c == '{' || c == '[') {
            Map<String, Object> mp = new LinkedHashMap<>();
            List<Object> ls = new ArrayList<>();
            char end = c == '{' ? '}' : ']';
            i[0]++;
            if (s.charAt(skip(s, i)) != end) do {
                if (c == '[') { ls.add(val(s, i)); continue; }
                String k = (String) val(s, i);
                if (s.charAt(skip(s, i)) != ':') throw new IllegalArgumentException("':' expected at " + i[0]);
                i[0]++;
                mp.put(k, val(s, i));
            } while (s.charAt(skip(s, i)) == ',' && ++i[0] > 0);
            if (s.charAt(i[0]++) != end) throw new IllegalArgumentException("'" + end + "' expected at " + (i[0] - 1));
            return c == '{' ? mp : ls;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (char ch; (ch = s.charAt(++i[0])) != '"'; ) {
                if (ch != '\\') { b.append(ch); continue; }
                char e = s.charAt(++i[0]);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i[0] + 1, i[0] + 5), 16)); i[0] += 4; }
                else b.append(switch (e) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> e; });
            }
            i[0]++;
            return b.toString();
        }
        for (String w : List.of("true", "false", "null"))
            if (s.startsWith(w, i[0])) { i[0] += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
        int st = i[0];
        while (i[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(i[0])) >= 0) i[0]++;
        String n = s.substring(st, i[0]);
        if (n.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + st);
        return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    }

    static String json(Object o) {
        if (o instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        if (o instanceof Map<?, ?> mp) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            mp.forEach((k, v) -> j.add(json(String.valueOf(k)) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        return o instanceof Double d && (d.isNaN() || d.isInfinite()) ? "null" : String.valueOf(o);  // null, Boolean, Number
    }
}
