/*
 * Stand-in, on this machine, for the app's servers (the catalogue and live site, the account
 * service, the update download host and the playlist-report portal), written from the app's own
 * callers. One com.sun.net.httpserver server on 127.0.0.1 answers every path; start() points the
 * app at it through the galvozo.server system property. Titles, live channels and the update
 * release come from stubs/data/stubs/catalogue.json; accounts, tokens, reports, device codes and synced lists
 * live in memory. It is a sign-in and renewal stand-in: every account's expires_at lies in the
 * past and a renewal request only stays pending; nothing here marks an account paid.
 */
package com.galvozo.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StubServer {
    /** One stored account. expiresAt is milliseconds; the stub only ever sets it in the past. */
    public static class Account {
        public String phone, nickname, realName, email, password;
        public long expiresAt;
        public JsonObject pending;
        final JsonArray history = new JsonArray();
        final Map<String, JsonArray> music = new HashMap<>();
    }

    private static final int SEGMENTS = 24, SEG_SECONDS = 10;

    private final JsonObject data;
    private final HttpServer http;
    public final String base;
    private final File apk;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    /** Device code → device name; a confirmed code is removed. */
    private final Map<String, String> deviceCodes = new HashMap<>();
    public final List<JsonObject> probeReports = new ArrayList<>();
    public final List<JsonObject> userReports = new ArrayList<>();

    private StubServer(File apk) throws Exception {
        this.apk = apk;
        try (InputStream in = StubServer.class.getResourceAsStream("/stubs/catalogue.json")) {
            data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", ex -> {
            try { handle(ex); } catch (Exception e) { send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8)); }
            finally { ex.close(); }
        });
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t;
        }));
        http.start();
    }

    /** Starts a server and points the app's four hosts at it. apk is the file the update serves. */
    public static StubServer start(File apk) throws Exception {
        StubServer s = new StubServer(apk);
        System.setProperty("galvozo.server", s.base);
        return s;
    }

    public synchronized Account account(String phone) { return accounts.get(phone); }

    public void stop() { http.stop(0); }

    // ===== routing =====
    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        if (path.matches("/api/[12]/")) { json(ex, 200, catalogue(path.charAt(5) - '0', q)); return; }
        if (path.matches("/poster/\\d+\\.png")) { send(ex, 200, "image/png", poster(Integer.parseInt(path.replaceAll("\\D", "")))); return; }
        if (path.startsWith("/vod/")) { vod(ex, path); return; }
        if (path.equals("/iptv/result.m3u")) { text(ex, 200, "audio/x-mpegurl", liveM3u()); return; }
        if (path.startsWith("/stream/")) { stream(ex, path); return; }
        if (path.equals("/live/")) { proxy(ex, new String(Base64.getUrlDecoder().decode(q.getOrDefault("u", "")), StandardCharsets.UTF_8)); return; }
        if (path.equals("/probe/report") && method.equals("POST")) {
            synchronized (this) { probeReports.add(body(ex)); }
            json(ex, 200, ok()); return;
        }
        if (path.equals("/api/report/add") && method.equals("POST")) { json(ex, 200, reportAdd(body(ex))); return; }
        if (path.equals("/api/report/blocklist")) { json(ex, 200, blocklist()); return; }
        if (path.startsWith("/account/api/")) { account(ex, path.substring("/account/api/".length()), method); return; }
        if (path.equals("/mobile-version.json")) { json(ex, 200, version()); return; }
        if (path.equals("/galvozo-mobile.apk")) { download(ex); return; }
        text(ex, 404, "text/plain", "not found");
    }

    // ===== catalogue =====
    private JsonObject catalogue(int source, Map<String, String> q) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("titles")) {
            JsonObject t = e.getAsJsonObject();
            if (!t.getAsJsonArray("sources").contains(new com.google.gson.JsonPrimitive(source))) continue;
            if (q.containsKey("ids") && !q.get("ids").equals(t.get("id").getAsString())) continue;
            if (q.containsKey("t") && !q.get("t").equals(t.get("type").getAsString())) continue;
            if (q.containsKey("wd") && !t.get("name").getAsString().contains(q.get("wd"))) continue;
            hits.add(t);
        }
        int size = data.get("pageSize").getAsInt();
        int page = Math.max(1, parseInt(q.get("page"), 1));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(hits.size(), page * size); i++) list.add(vodItem(hits.get(i), source));
        JsonObject o = new JsonObject();
        o.addProperty("page", page);
        o.addProperty("pagecount", Math.max(1, (hits.size() + size - 1) / size));
        o.addProperty("total", hits.size());
        o.add("list", list);
        return o;
    }

    private JsonObject vodItem(JsonObject t, int source) {
        int id = t.get("id").getAsInt();
        JsonObject o = new JsonObject();
        o.addProperty("vod_id", id);
        o.addProperty("vod_name", t.get("name").getAsString());
        o.addProperty("vod_pic", base + "/poster/" + id + ".png");
        o.addProperty("vod_remarks", t.get("remarks").getAsString());
        o.addProperty("vod_content", t.get("content").getAsString());
        o.addProperty("vod_year", t.get("year").getAsString());
        o.addProperty("vod_area", t.get("area").getAsString());
        o.addProperty("type_name", data.getAsJsonObject("types").get(t.get("type").getAsString()).getAsString());
        // First group: multi-bitrate master playlists; second: the plain media playlists.
        StringBuilder master = new StringBuilder(), media = new StringBuilder();
        int eps = t.get("episodes").getAsInt();
        for (int ep = 1; ep <= eps; ep++) {
            String name = eps == 1 ? "正片" : "第" + ep + "集";
            String dir = base + "/vod/" + source + "/" + id + "/" + ep + "/";
            master.append(ep > 1 ? "#" : "").append(name).append('$').append(dir).append("index.m3u8");
            media.append(ep > 1 ? "#" : "").append(name).append('$').append(dir).append("720/media.m3u8");
        }
        o.addProperty("vod_play_url", master + "$$$" + media);
        return o;
    }

    /** A solid square whose colour follows the title id. */
    private static byte[] poster(int id) throws Exception {
        BufferedImage img = new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((id * 0.137f) % 1f, 0.6f, 0.8f));
        g.fillRect(0, 0, 48, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ===== on-demand streams: /vod/<source>/<id>/<ep>/index.m3u8, <rate>/media.m3u8, <rate>/<seg>.ts =====
    private void vod(HttpExchange ex, String path) throws Exception {
        String[] p = path.split("/");
        if (p.length == 6 && p[5].equals("index.m3u8")) {
            text(ex, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n360/media.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\n720/media.m3u8\n");
        } else if (p.length == 7 && p[6].equals("media.m3u8")) {
            text(ex, 200, "application/vnd.apple.mpegurl", mediaPlaylist(true));
        } else if (p.length == 7 && p[6].endsWith(".ts")) {
            send(ex, 200, "video/mp2t", segment(p[6]));
        } else text(ex, 404, "text/plain", "not found");
    }

    /** Content segments with, halfway, one ad block announced by an ad-injection date range at the end of the content before it. */
    static String mediaPlaylist(boolean ended) {
        StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEG_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < SEGMENTS; i++) {
            if (i == SEGMENTS / 2) {
                s.append("#EXT-X-DATERANGE:ID=\"ppvod-ad-injected\",START-DATE=\"2026-01-01T00:00:00Z\"\n#EXT-X-DISCONTINUITY\n");
                for (int a = 0; a < 3; a++) s.append("#EXTINF:5.0,\nad").append(a).append(".ts\n");
                s.append("#EXT-X-DISCONTINUITY\n");
            }
            s.append("#EXTINF:").append(SEG_SECONDS).append(".0,\nseg").append(String.format("%03d", i)).append(".ts\n");
        }
        return ended ? s.append("#EXT-X-ENDLIST\n").toString() : s.toString();
    }

    /** MPEG-TS null packets: a well-formed transport stream segment that carries no picture. */
    private static byte[] segment(String name) {
        byte[] b = new byte[188 * 64];
        for (int i = 0; i < b.length; i += 188) {
            b[i] = 0x47; b[i + 1] = 0x1F; b[i + 2] = (byte) 0xFF; b[i + 3] = 0x10;
            byte[] n = name.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(n, 0, b, i + 4, Math.min(n.length, 184));
        }
        return b;
    }

    // ===== live =====
    private String liveM3u() {
        StringBuilder s = new StringBuilder("#EXTM3U\n");
        for (JsonElement e : data.getAsJsonArray("live")) {
            JsonObject c = e.getAsJsonObject();
            for (JsonElement st : c.getAsJsonArray("streams")) {
                s.append("#EXTINF:-1 group-title=\"").append(c.get("group").getAsString()).append("\",")
                        .append(c.get("name").getAsString()).append('\n')
                        .append(base).append("/stream/").append(st.getAsString()).append(".m3u8\n");
            }
        }
        return s.toString();
    }

    private void stream(HttpExchange ex, String path) throws Exception {
        if (path.endsWith(".m3u8")) text(ex, 200, "application/vnd.apple.mpegurl", mediaPlaylist(false));
        else if (path.endsWith(".ts")) send(ex, 200, "video/mp2t", segment(path.substring(path.lastIndexOf('/') + 1)));
        else text(ex, 404, "text/plain", "not found");
    }

    /** Serves the stream that the live proxy's u parameter names. */
    private void proxy(HttpExchange ex, String target) throws Exception {
        if (!target.startsWith("http://") && !target.startsWith("https://")) { text(ex, 400, "text/plain", "bad u"); return; }
        HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
        try {
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            byte[] b = in == null ? new byte[0] : in.readAllBytes();
            String type = c.getContentType() == null ? "application/octet-stream" : c.getContentType();
            if (target.contains(".m3u8")) {
                // Relative segment names resolve against the proxied playlist's own address.
                String dir = target.substring(0, target.lastIndexOf('/') + 1);
                StringBuilder out = new StringBuilder();
                for (String l : new String(b, StandardCharsets.UTF_8).split("\n"))
                    out.append(l.isEmpty() || l.startsWith("#") || l.startsWith("http") ? l : dir + l).append('\n');
                b = out.toString().getBytes(StandardCharsets.UTF_8);
            }
            send(ex, code, type, b);
        } finally { c.disconnect(); }
    }

    // ===== reports =====
    private synchronized JsonObject reportAdd(JsonObject r) {
        String url = str(r, "url");
        if (url.isEmpty()) return err("缺少 url");
        userReports.add(r);
        int n = 0;
        for (JsonObject o : userReports) if (url.equals(str(o, "url"))) n++;
        JsonObject o = ok();
        o.addProperty("count", n);
        return o;
    }

    /** Segment names from the reports, in the form a playlist lists them. */
    private synchronized JsonObject blocklist() {
        JsonArray segs = new JsonArray();
        for (JsonObject r : userReports) {
            String seg = str(r, "seg").split("\\?")[0];
            seg = seg.substring(seg.lastIndexOf('/') + 1);
            if (!seg.isEmpty() && !segs.contains(new com.google.gson.JsonPrimitive(seg))) segs.add(seg);
        }
        JsonObject o = new JsonObject();
        o.add("segs", segs);
        return o;
    }

    // ===== account =====
    private void account(HttpExchange ex, String api, String method) throws Exception {
        boolean post = method.equals("POST");
        JsonObject in = post ? body(ex) : new JsonObject();
        JsonObject out;
        synchronized (this) {
            if (api.equals("auth/register") && post) out = register(in);
            else if (api.equals("auth/login") && post) out = login(in);
            else if (api.equals("device/code") && post) {
                String code = String.format("%06d", (int) (Math.random() * 1_000_000));
                deviceCodes.put(code, str(in, "device").isEmpty() ? "电视" : str(in, "device"));
                out = ok(); out.addProperty("code", code);
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                Account a = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
                if (a == null) out = err("未登录或登录已失效");
                else if (api.equals("auth/whoami")) out = session(a, null);
                else if (api.equals("auth/logout") && post) { tokens.values().remove(a); out = ok(); }
                else if (api.equals("device/confirm") && post) {
                    String device = deviceCodes.remove(str(in, "code"));
                    if (device == null) out = err("设备码无效或已过期");
                    else { out = ok(); out.addProperty("device", device); }
                } else if (api.equals("history")) out = post ? mergeHistory(a, in) : items(a.history);
                else if (api.startsWith("music/") && api.matches("music/(favs|playlists|history|searches)")) {
                    if (post) { JsonArray it = in.has("items") ? in.getAsJsonArray("items") : new JsonArray(); a.music.put(api, it); out = ok(); out.addProperty("count", it.size()); }
                    else out = items(a.music.getOrDefault(api, new JsonArray()));
                } else if (api.equals("account/renew")) out = post ? renew(a, in) : renewStatus(a);
                else out = null;
            }
        }
        if (out == null) { json(ex, 404, err("not found")); return; }
        json(ex, out.get("ok").getAsBoolean() ? 200 : (out.get("error").getAsString().startsWith("未登录") ? 401 : 400), out);
    }

    private JsonObject register(JsonObject in) {
        String phone = str(in, "phone"), pw = str(in, "password");
        if (phone.isEmpty() || pw.isEmpty()) return err("手机号和密码必填");
        if (accounts.containsKey(phone)) return err("该手机号已注册");
        Account a = new Account();
        a.phone = phone; a.password = pw; a.email = str(in, "email"); a.realName = str(in, "real_name");
        a.nickname = str(in, "nickname").isEmpty() ? phone : str(in, "nickname");
        // Unpaid: the term ended the day before the account was made.
        a.expiresAt = System.currentTimeMillis() - 86_400_000L;
        accounts.put(phone, a);
        return session(a, UUID.randomUUID().toString());
    }

    private JsonObject login(JsonObject in) {
        String id = str(in, "identifier");
        for (Account a : accounts.values()) {
            if ((id.equals(a.phone) || (!a.email.isEmpty() && id.equals(a.email))) && a.password.equals(str(in, "password")))
                return session(a, UUID.randomUUID().toString());
        }
        return err("账号或密码错误");
    }

    private JsonObject session(Account a, String token) {
        JsonObject o = ok();
        if (token != null) { tokens.put(token, a); o.addProperty("token", token); }
        o.addProperty("name", a.nickname);
        o.addProperty("identifier", a.phone);
        o.addProperty("expires_at", a.expiresAt);
        return o;
    }

    /** Keeps, per id, the row with the newer ts. */
    private static JsonObject mergeHistory(Account a, JsonObject in) {
        JsonArray items = in.has("items") ? in.getAsJsonArray("items") : new JsonArray();
        for (JsonElement e : items) {
            JsonObject n = e.getAsJsonObject();
            int id = n.has("id") ? n.get("id").getAsInt() : 0;
            if (id == 0) continue;
            boolean keepOld = false;
            for (int i = 0; i < a.history.size(); i++) {
                JsonObject old = a.history.get(i).getAsJsonObject();
                if (old.get("id").getAsInt() != id) continue;
                if (old.get("ts").getAsLong() >= (n.has("ts") ? n.get("ts").getAsLong() : 0)) keepOld = true;
                else a.history.remove(i);
                break;
            }
            if (!keepOld) a.history.add(n);
        }
        JsonObject o = ok();
        o.addProperty("count", a.history.size());
        return o;
    }

    private static JsonObject renewStatus(Account a) {
        JsonObject o = ok();
        o.addProperty("expires_at", a.expiresAt);
        if (a.pending != null) o.add("pending", a.pending);
        o.addProperty("pay_qr", "");
        return o;
    }

    /** Keeps the request pending; no answer here raises expires_at. */
    private static JsonObject renew(Account a, JsonObject in) {
        String kind = str(in, "kind");
        int days = in.has("days") ? in.get("days").getAsInt() : 0;
        double amount = in.has("amount") ? in.get("amount").getAsDouble() : 0;
        if (!kind.equals("extend") && !kind.equals("tip")) return err("未知的申请类型");
        if (days <= 0) return err("天数无效");
        if (kind.equals("tip") && amount <= 0) return err("金额无效");
        JsonObject o = ok();
        o.addProperty("duplicate", a.pending != null);
        if (a.pending == null) {
            a.pending = new JsonObject();
            a.pending.addProperty("kind", kind);
            a.pending.addProperty("days", days);
            a.pending.addProperty("amount", amount);
        }
        return o;
    }

    // ===== update =====
    private JsonObject version() throws Exception {
        JsonObject o = data.getAsJsonObject("update").deepCopy();
        byte[] b = Files.readAllBytes(apk.toPath());
        StringBuilder md5 = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) md5.append(String.format("%02x", x));
        o.addProperty("url", base + "/galvozo-mobile.apk");
        o.addProperty("size", b.length);
        o.addProperty("md5", md5.toString());
        return o;
    }

    /** Whole file, or the rest of it from a "bytes=N-" range. */
    private void download(HttpExchange ex) throws Exception {
        byte[] b = Files.readAllBytes(apk.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from < b.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
                send(ex, 206, "application/vnd.android.package-archive", java.util.Arrays.copyOfRange(b, from, b.length));
                return;
            }
        }
        send(ex, 200, "application/vnd.android.package-archive", b);
    }

    // ===== helpers =====
    private static JsonObject ok() { JsonObject o = new JsonObject(); o.addProperty("ok", true); return o; }

    private static JsonObject err(String m) { JsonObject o = new JsonObject(); o.addProperty("ok", false); o.addProperty("error", m); return o; }

    private static JsonObject items(JsonArray a) { JsonObject o = ok(); o.add("items", a.deepCopy()); return o; }

    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    private static int parseInt(String s, int def) { try { return Integer.parseInt(s); } catch (Exception e) { return def; } }

    private static JsonObject body(HttpExchange ex) throws Exception {
        JsonObject o = new Gson().fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        return o == null ? new JsonObject() : o;
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static void json(HttpExchange ex, int code, JsonObject o) throws Exception {
        text(ex, code, "application/json; charset=utf-8", o.toString());
    }

    private static void text(HttpExchange ex, int code, String type, String s) throws Exception {
        send(ex, code, type, s.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }
}
