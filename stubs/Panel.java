// Stand-in for a user's IPTV panel (Xtream Codes style), for local runs and tests of the app.
// It serves player_api.php, get.php and /playlist.m3u (M3U), xmltv.php (XMLTV guide), the live,
// movie and series stream URLs and generated channel logos, all computed per request from the
// small data files in stubs/panel/ (read again on every request) and the username/password given.
// Guide times are computed from the current time, so the guide always has current shows.
// Every request is logged to stdout as "METHOD URI -> STATUS".
// Start: java stubs/Panel.java [port=18081] [dataDir=stubs/panel]   (JDK 17, no other libraries)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class Panel {
    static Path dir;
    static final Pattern STREAM = Pattern.compile("^/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)(?:\\.(\\w+))?$");
    static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter PLAIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    record Resp(int code, String type, byte[] body) {
        static Resp text(int code, String type, String s) { return new Resp(code, type, s.getBytes(StandardCharsets.UTF_8)); }
        static Resp json(Object o) { return text(200, "application/json; charset=utf-8", Panel.json(o)); }
    }

    record Prog(String channel, long start, long stop, String title, String desc) {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        dir = Path.of(args.length > 1 ? args[1] : "stubs/panel");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Panel::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Panel listening on http://127.0.0.1:" + port + " (data: " + dir.toAbsolutePath() + ")");
    }

    static void handle(HttpExchange x) throws IOException {
        Resp r;
        try {
            String host = x.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + x.getLocalAddress().getPort());
            r = route(x.getRequestURI().getPath(), query(x.getRequestURI().getRawQuery()), base);
        } catch (Exception e) {
            r = Resp.text(500, "text/plain", "error: " + e);
        }
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + r.code());
        System.out.flush();
        x.getResponseHeaders().set("Content-Type", r.type());
        boolean head = x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(r.code(), head ? -1 : r.body().length == 0 ? -1 : r.body().length);
        if (!head) x.getResponseBody().write(r.body());
        x.close();
    }

    static Resp route(String path, Map<String, String> q, String base) throws IOException {
        if (path.equals("/player_api.php")) return api(q, base);
        if (path.equals("/get.php")) return m3u(q, base, true);
        if (path.equals("/playlist.m3u")) return m3u(q, base, false);
        if (path.equals("/xmltv.php")) return xmltv(q);
        if (path.startsWith("/logo/") && path.endsWith(".png")) return new Resp(200, "image/png", png(path.substring(6)));
        Matcher m = STREAM.matcher(path);
        if (m.matches()) return stream(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5));
        return Resp.text(404, "text/plain", "not found");
    }

    // ── Data files: lines of '|'-separated fields; '#' lines are comments ──────────────────────────

    static List<String[]> rows(String file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) out.add(line.split("\\|", -1));
        }
        return out;
    }

    static String[] find(String file, int col, String value) throws IOException {
        for (String[] r : rows(file)) if (r[col].equals(value)) return r;
        return null;
    }

    static Map<String, String> names(String file) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String[] r : rows(file)) m.put(r[0], r[1]);
        return m;
    }

    /** Logo paths starting with '/' point at this panel, built from the request's Host. */
    static String abs(String base, String v) { return v.isEmpty() ? "" : v.startsWith("/") ? base + v : v; }

    // ── Users ───────────────────────────────────────────────────────────────────────────────────

    /** The user line when username and password match, else null. */
    static String[] user(Map<String, String> q) throws IOException {
        String[] u = find("users.txt", 0, q.getOrDefault("username", ""));
        return u != null && u[1].equals(q.getOrDefault("password", "")) ? u : null;
    }

    static Long expDate(String[] u) {
        // The expiry is recomputed on every request as the current time plus the day count in the
        // fourth field. A positive count therefore never runs out, and only a negative one gives
        // "Expired". A real panel keeps a fixed expiry timestamp for each line.
        return u[3].isEmpty() ? null : Instant.now().getEpochSecond() + Long.parseLong(u[3]) * 86400;
    }

    static String status(String[] u) {
        Long exp = expDate(u);
        return u[2].equals("Active") && exp != null && exp < Instant.now().getEpochSecond() ? "Expired" : u[2];
    }

    static boolean active(String[] u) { return u != null && status(u).equals("Active"); }

    static Map<String, Object> info(String[] u, String base) {
        if (u == null) return obj("user_info", obj("auth", 0));
        long now = Instant.now().getEpochSecond();
        Long exp = expDate(u);
        String hostPort = base.substring("http://".length());
        String port = hostPort.contains(":") ? hostPort.substring(hostPort.lastIndexOf(':') + 1) : "80";
        // active_cons is always "0" and created_at is always thirty days before now. A real panel
        // reports the line's actual open connections and its creation time.
        return obj(
            "user_info", obj("username", u[0], "password", u[1], "message", "", "auth", 1, "status", status(u),
                "exp_date", exp == null ? null : String.valueOf(exp), "is_trial", u[5], "active_cons", "0",
                "created_at", String.valueOf(now - 30 * 86400), "max_connections", u[4],
                "allowed_output_formats", List.of("m3u8", "ts")),
            "server_info", obj("url", hostPort.contains(":") ? hostPort.substring(0, hostPort.lastIndexOf(':')) : hostPort,
                "port", port, "https_port", "443", "server_protocol", "http", "rtmp_port", "1935",
                "timezone", "UTC", "timestamp_now", now, "time_now", PLAIN.format(Instant.ofEpochSecond(now))));
    }

    // ── player_api.php ──────────────────────────────────────────────────────────────────────────

    static Resp api(Map<String, String> q, String base) throws IOException {
        String[] u = user(q);
        String action = q.get("action");
        // A wrong login, a line that is not active, or no action: the account object.
        if (!active(u) || action == null) return Resp.json(info(u, base));
        String cat = q.get("category_id");
        switch (action) {
            case "get_live_categories": return Resp.json(categories("live_categories.txt"));
            case "get_vod_categories": return Resp.json(categories("vod_categories.txt"));
            case "get_series_categories": return Resp.json(categories("series_categories.txt"));
            case "get_live_streams": {
                List<Object> out = new ArrayList<>();
                List<String[]> all = rows("live_streams.txt");
                for (int i = 0; i < all.size(); i++) {
                    String[] r = all.get(i);
                    if (cat != null && !cat.equals(r[1])) continue;
                    // Every channel gets the same fixed "added" value and tv_archive 0, so clients
                    // never see a catch-up archive. A real panel reports each stream's own values
                    // here.
                    out.add(obj("num", i + 1, "name", r[2], "stream_type", "live", "stream_id", Long.valueOf(r[0]),
                        "stream_icon", r[4].isEmpty() ? null : abs(base, r[4]), "epg_channel_id", r[3].isEmpty() ? null : r[3],
                        "added", "1700000000", "category_id", r[1], "custom_sid", "", "tv_archive", 0,
                        "direct_source", "", "tv_archive_duration", 0));
                }
                return Resp.json(out);
            }
            case "get_vod_streams": {
                List<Object> out = new ArrayList<>();
                List<String[]> all = rows("vod_streams.txt");
                for (int i = 0; i < all.size(); i++) {
                    String[] r = all.get(i);
                    if (cat != null && !cat.equals(r[1])) continue;
                    out.add(obj("num", i + 1, "name", r[2], "stream_type", "movie", "stream_id", Long.valueOf(r[0]),
                        "stream_icon", abs(base, r[11]), "rating", r[4], "rating_5based", Double.parseDouble(r[4]) / 2,
                        "added", r[5], "category_id", r[1], "container_extension", r[3], "custom_sid", "", "direct_source", ""));
                }
                return Resp.json(out);
            }
            case "get_vod_info": {
                String[] r = find("vod_streams.txt", 0, q.getOrDefault("vod_id", ""));
                if (r == null) return Resp.json(List.of());
                String cover = abs(base, r[11]);
                return Resp.json(obj(
                    "info", obj("name", r[2], "movie_image", cover, "cover_big", cover, "plot", r[10], "description", r[10],
                        "cast", r[9], "actors", r[9], "director", r[8], "genre", r[7], "releasedate", r[6] + "-01-01",
                        "rating", r[4], "youtube_trailer", "", "tmdb_id", ""),
                    "movie_data", obj("stream_id", Long.valueOf(r[0]), "name", r[2], "added", r[5], "category_id", r[1],
                        "container_extension", r[3], "custom_sid", "", "direct_source", "")));
            }
            case "get_series": {
                List<Object> out = new ArrayList<>();
                List<String[]> all = rows("series.txt");
                for (int i = 0; i < all.size(); i++) {
                    String[] r = all.get(i);
                    if (cat != null && !cat.equals(r[1])) continue;
                    out.add(seriesObj(r, base, i + 1));
                }
                return Resp.json(out);
            }
            case "get_series_info": return Resp.json(seriesInfo(q.getOrDefault("series_id", ""), base));
            case "get_short_epg": return Resp.json(shortEpg(q.getOrDefault("stream_id", ""), q.get("limit")));
            // Any action not listed above gives an empty JSON array, including other actions a
            // real panel answers with data.
            default: return Resp.json(List.of());
        }
    }

    static List<Object> categories(String file) throws IOException {
        List<Object> out = new ArrayList<>();
        for (String[] r : rows(file)) out.add(obj("category_id", r[0], "category_name", r[1], "parent_id", 0));
        return out;
    }

    static Map<String, Object> seriesObj(String[] r, String base, int num) {
        String cover = abs(base, r[10]);
        return obj("num", num, "name", r[2], "series_id", Long.valueOf(r[0]), "cover", cover, "plot", r[9],
            "cast", r[8], "director", r[7], "genre", r[6], "releaseDate", r[5] + "-01-01", "year", r[5],
            "last_modified", r[4], "rating", r[3], "rating_5based", Double.parseDouble(r[3]) / 2,
            "backdrop_path", List.of(cover), "youtube_trailer", "", "episode_run_time", "45", "category_id", r[1]);
    }

    static Object seriesInfo(String id, String base) throws IOException {
        String[] s = find("series.txt", 0, id);
        if (s == null) return List.of();
        String cover = abs(base, s[10]);
        Map<String, List<Object>> episodes = new TreeMap<>(Comparator.comparingInt(Integer::parseInt));
        for (String[] e : rows("episodes.txt")) {
            if (!e[1].equals(id)) continue;
            long secs = Long.parseLong(e[6]);
            episodes.computeIfAbsent(e[2], k -> new ArrayList<>()).add(obj(
                "id", e[0], "episode_num", Integer.valueOf(e[3]), "title", e[4], "container_extension", e[5],
                "season", Integer.valueOf(e[2]), "added", s[4], "custom_sid", "", "direct_source", "",
                "info", obj("movie_image", cover, "plot", e[7], "duration_secs", secs,
                    "duration", String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60))));
        }
        List<Object> seasons = new ArrayList<>();
        for (var en : episodes.entrySet()) {
            seasons.add(obj("season_number", Integer.valueOf(en.getKey()), "name", "Season " + en.getKey(),
                "episode_count", en.getValue().size(), "air_date", "", "cover", cover, "cover_big", cover));
        }
        Map<String, Object> info = seriesObj(s, base, 1);
        info.remove("num");
        info.remove("series_id");
        return obj("seasons", seasons, "info", info, "episodes", episodes);
    }

    // ── Guide: programmes rotate through each channel's titles in fixed slots around "now" ─────────

    static List<Prog> programmes(String channel) throws IOException {
        // Shows are not read from any guide source. Each channel's titles repeat in fixed slots,
        // from two slots before now to twelve hours ahead, so the listing moves with the clock.
        // For example, a 30-minute slot yields about 26 programmes per channel.
        long now = Instant.now().getEpochSecond();
        List<Prog> out = new ArrayList<>();
        for (String[] g : rows("guide.txt")) {
            if (channel != null && !g[0].equals(channel)) continue;
            long slot = Long.parseLong(g[1]) * 60;
            String[] shows = g[2].split(";");
            for (long t = (now / slot - 2) * slot; t < now + 12 * 3600; t += slot) {
                String[] show = shows[(int) ((t / slot) % shows.length)].split("~", 2);
                out.add(new Prog(g[0], t, t + slot, show[0], show.length > 1 ? show[1] : ""));
            }
        }
        return out;
    }

    static Object shortEpg(String streamId, String limit) throws IOException {
        String[] ch = find("live_streams.txt", 0, streamId);
        List<Object> list = new ArrayList<>();
        if (ch != null && !ch[3].isEmpty()) {
            long now = Instant.now().getEpochSecond();
            int max = limit == null ? 4 : Integer.parseInt(limit);
            Base64.Encoder b64 = Base64.getEncoder();
            for (Prog p : programmes(ch[3])) {
                if (p.stop() <= now || list.size() >= max) continue;
                list.add(obj("id", ch[0] + p.start(), "epg_id", ch[0], "title", b64.encodeToString(p.title().getBytes(StandardCharsets.UTF_8)),
                    "lang", "en", "start", PLAIN.format(Instant.ofEpochSecond(p.start())),
                    "end", PLAIN.format(Instant.ofEpochSecond(p.stop())),
                    "description", b64.encodeToString(p.desc().getBytes(StandardCharsets.UTF_8)),
                    "channel_id", p.channel(), "start_timestamp", String.valueOf(p.start()), "stop_timestamp", String.valueOf(p.stop())));
            }
        }
        return obj("epg_listings", list);
    }

    static Resp xmltv(Map<String, String> q) throws IOException {
        if (!active(user(q))) return Resp.text(401, "text/plain", "unauthorized");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"Panel stand-in\">\n");
        for (String[] r : rows("live_streams.txt")) {
            if (r[3].isEmpty()) continue;
            b.append("  <channel id=\"").append(xml(r[3])).append("\"><display-name>").append(xml(r[2])).append("</display-name></channel>\n");
        }
        for (Prog p : programmes(null)) {
            b.append("  <programme start=\"").append(XMLTV.format(Instant.ofEpochSecond(p.start())))
                .append("\" stop=\"").append(XMLTV.format(Instant.ofEpochSecond(p.stop())))
                .append("\" channel=\"").append(xml(p.channel())).append("\"><title lang=\"en\">").append(xml(p.title()))
                .append("</title><desc lang=\"en\">").append(xml(p.desc())).append("</desc></programme>\n");
        }
        return Resp.text(200, "application/xml; charset=utf-8", b.append("</tv>\n").toString());
    }

    // ── M3U: get.php (live, movies, series episodes) and /playlist.m3u (live only) ──────────────────

    static Resp m3u(Map<String, String> q, String base, boolean full) throws IOException {
        String[] u = user(q);
        if (!active(u)) return Resp.text(401, "text/plain", "unauthorized");
        boolean plus = !q.getOrDefault("type", "m3u_plus").equals("m3u");
        String liveExt = q.getOrDefault("output", "ts").matches("m3u8|hls") ? "m3u8" : "ts";
        String creds = "username=" + enc(u[0]) + "&password=" + enc(u[1]);
        String path = "/" + enc(u[0]) + "/" + enc(u[1]) + "/";
        StringBuilder b = new StringBuilder("#EXTM3U");
        if (plus) b.append(" url-tvg=\"").append(base).append("/xmltv.php?").append(creds).append("\"");
        b.append('\n');
        Map<String, String> live = names("live_categories.txt");
        for (String[] r : rows("live_streams.txt")) {
            entry(b, plus, r[3], r[2], abs(base, r[4]), live.get(r[1]), base + "/live" + path + r[0] + "." + liveExt);
        }
        if (full) {
            Map<String, String> vod = names("vod_categories.txt");
            for (String[] r : rows("vod_streams.txt")) {
                entry(b, plus, "", r[2], abs(base, r[11]), vod.get(r[1]), base + "/movie" + path + r[0] + "." + r[3]);
            }
            Map<String, String> ser = names("series_categories.txt");
            for (String[] e : rows("episodes.txt")) {
                String[] s = find("series.txt", 0, e[1]);
                if (s == null) continue;
                String name = String.format("%s S%02d E%02d", s[2], Integer.parseInt(e[2]), Integer.parseInt(e[3]));
                entry(b, plus, "", name, abs(base, s[10]), ser.get(s[1]), base + "/series" + path + e[0] + "." + e[5]);
            }
        }
        return Resp.text(200, "audio/x-mpegurl; charset=utf-8", b.toString());
    }

    static void entry(StringBuilder b, boolean plus, String tvgId, String name, String logo, String group, String url) {
        b.append("#EXTINF:-1");
        if (plus) {
            b.append(" tvg-id=\"").append(tvgId).append("\" tvg-name=\"").append(name).append("\" tvg-logo=\"").append(logo)
                .append("\" group-title=\"").append(group == null ? "" : group).append("\"");
        }
        b.append(',').append(name).append('\n').append(url).append('\n');
    }

    // ── Streams and logos ──────────────────────────────────────────────────────────────────────

    static Resp stream(String kind, String user, String pass, String id, String ext) throws IOException {
        // Only the login and the active status are checked. max_connections is never enforced
        // here, unlike on a real panel.
        if (!active(user(Map.of("username", user, "password", pass)))) return Resp.text(401, "text/plain", "unauthorized");
        String file = kind.equals("live") ? "live_streams.txt" : kind.equals("movie") ? "vod_streams.txt" : "episodes.txt";
        if (find(file, 0, id) == null) return Resp.text(404, "text/plain", "no such stream");
        // Every HLS request gets a single 10-second segment followed by EXT-X-ENDLIST, even for
        // live channels, so players treat it as a finished playlist. A real live playlist keeps
        // adding segments and has no ENDLIST.
        if ("m3u8".equals(ext)) {
            return Resp.text(200, "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n" + id + ".ts\n#EXT-X-ENDLIST\n");
        }
        String type = ext == null || ext.equals("ts") ? "video/mp2t" : ext.equals("mkv") ? "video/x-matroska"
            : ext.equals("mp4") ? "video/mp4" : "application/octet-stream";
        // Movies (100 minutes), episodes (their duration_secs) and live channels (an hour at a time)
        // are MPEG-TS with a known length.
        long secs = kind.equals("live") ? 3600 : kind.equals("movie") ? 6000 : Long.parseLong(find(file, 0, id)[6]);
        return new Resp(200, type, timedTs(secs));
    }

    /**
     * An MPEG-TS of secs seconds that a player can run without a decoder: PAT, PMT (one ID3
     * metadata stream on PID 0x100, which also carries the clock), clock references at 0 and at
     * secs (the length a player reads), and two empty ID3 tags at 0 and 10 s before the end.
     */
    static byte[] timedTs(long secs) {
        byte[] out = new byte[188 * 6];
        Arrays.fill(out, (byte) 0xFF);
        section(out, 0, 0x0000, new int[] {0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00});
        section(out, 1, 0x1000, new int[] {0x02, 0xB0, 0x12, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00, 0x15, 0xE1, 0x00, 0xF0, 0x00});
        pcr(out, 2, 0);
        id3Pes(out, 3, 0, 0);
        id3Pes(out, 4, 1, (secs - 10) * 90000);
        pcr(out, 5, secs * 90000);
        return out;
    }

    static void section(byte[] out, int pkt, int pid, int[] sec) {
        int o = pkt * 188;
        out[o] = 0x47; out[o + 1] = (byte) (0x40 | pid >> 8); out[o + 2] = (byte) pid; out[o + 3] = 0x10; out[o + 4] = 0;
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < sec.length; i++) {
            out[o + 5 + i] = (byte) sec[i];
            crc ^= sec[i] << 24;
            for (int b = 0; b < 8; b++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) out[o + 5 + sec.length + i] = (byte) (crc >>> (24 - 8 * i));
    }

    static void pcr(byte[] out, int pkt, long base) {
        int o = pkt * 188;
        out[o] = 0x47; out[o + 1] = 0x01; out[o + 2] = 0x00; out[o + 3] = 0x20; out[o + 4] = (byte) 183; out[o + 5] = 0x10;
        for (int i = 0; i < 4; i++) out[o + 6 + i] = (byte) (base >> (25 - 8 * i));
        out[o + 10] = (byte) ((base & 1) << 7 | 0x7E); out[o + 11] = 0;
    }

    static void id3Pes(byte[] out, int pkt, int cc, long pts) {
        int o = pkt * 188;
        // Adaptation stuffing fills the packet ahead of the 24-byte PES (header 14, ID3 tag 10).
        int[] head = {0x47, 0x41, 0x00, 0x30 | cc, 188 - 5 - 24, 0x00};
        for (int i = 0; i < head.length; i++) out[o + i] = (byte) head[i];
        int p = o + 188 - 24;
        int[] pes = {0x00, 0x00, 0x01, 0xBD, 0x00, 0x12, 0x80, 0x80, 0x05,
            (int) (0x21 | (pts >> 29 & 0x0E)), (int) (pts >> 22 & 0xFF), (int) ((pts >> 14 & 0xFE) | 1),
            (int) (pts >> 7 & 0xFF), (int) ((pts << 1 & 0xFE) | 1), 'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < pes.length; i++) out[p + i] = (byte) pes[i];
    }

    /** A small square PNG whose colour comes from the logo name. */
    static byte[] png(String name) throws IOException {
        // Each logo is drawn on the fly as a 32-pixel square with a dark border, in a colour taken
        // from the name's hash. A real panel hosts actual image files instead.
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xFFFF) / 65535f, 0.6f, 0.9f);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) img.setRGB(x, y, x < 4 || y < 4 || x > 27 || y > 27 ? 0x202020 : rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    // ── Small helpers: query, JSON writer, XML escaping ─────────────────────────────────────────

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        json(b, o);
        return b.toString();
    }

    static void json(StringBuilder b, Object o) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Map<?, ?> m) {
            b.append('{');
            String sep = "";
            for (var e : m.entrySet()) {
                b.append(sep);
                json(b, e.getKey().toString());
                b.append(':');
                json(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof Collection<?> c) {
            b.append('[');
            String sep = "";
            for (Object e : c) { b.append(sep); json(b, e); sep = ","; }
            b.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else {
            b.append('"');
            for (char ch : o.toString().toCharArray()) {
                switch (ch) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '/': b.append("\\/"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default: if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch)); else b.append(ch);
                }
            }
            b.append('"');
        }
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
