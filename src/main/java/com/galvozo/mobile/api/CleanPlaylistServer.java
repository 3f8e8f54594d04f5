/*
 * Runs a loopback HTTP server that gives the player a cleaned copy of an HLS playlist and relays
 * its segments. urlFor starts the server on first use and encodes the original address as URL-safe
 * Base64 in a `u` parameter. acceptLoop hands each connection to handle, which sends `/s` paths to
 * proxySegment and all other paths to cachedPlaylist. cachedPlaylist builds through fetch,
 * pickVariant, stripAdBlocks, stripBlockedSegs and absolutize, in that order. The static port,
 * baseUrl and serverSocket are written under the class lock, the LRU cache is locked on itself,
 * and the blocklist snapshot lives in volatile fields.
 */
package com.galvozo.mobile.api;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地净化 M3U8 服务端。
 * <p>
 * 在 127.0.0.1 起一个服务，播放器把“原始 m3u8 地址”换成本地地址；服务端先把清单拿下来，
 * 剔掉 PPVOD 插播的广告片段和黑名单片段，再把片段地址改写成本地 /s 代理地址。
 * <p>
 * 按 PPVOD-AD 关键词 + 段名签名 + 规律兜底剔除，宁可少剔不误伤正片。
 */
public final class CleanPlaylistServer {

    /** 块内出现该关键词的标签行视为广告起点。 */
    private static final String AD_MARK = "ppvod-ad-injected";

    /**
     * Sent as User-Agent on playlist and segment requests; the blocklist request in fetchText sets
     * no headers.
     */
    private static final String UA = "Mozilla/5.0 (Linux; Android 9; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * A cleaned playlist older than this is rebuilt from the network on its next request.
     */
    private static final int CACHE_TTL_MS = 180_000; // 180s

    /**
     * One client shared by all fetches. Redirects are followed, so exec and proxySegment see the
     * final response and not a 3xx.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    /**
     * These three are set together by ensureStarted; baseUrl stays null until a bind succeeds, and
     * localFor builds addresses from it.
     */
    private static int port = 0;
    private static String baseUrl;
    private static ServerSocket serverSocket;

    /** 清单缓存：url → {body, stamp}。LRU，上限 32 条。 */
    private static final Map<String, CacheEntry> cache = new LinkedHashMap<String, CacheEntry>(32, 0.75f, true) {
        // The map is in access order (third constructor argument true), so get refreshes an entry
        // and a 33rd put evicts the least recently used one.
        @Override protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
            return size() > 32;
        }
    };
    /** 最近一次请求的 URL，供调试器展示。 */
    private static volatile String lastPlaylistUrl = "";
    /**
     * Written by handle on each `/s` request; volatile so a debugger thread reading lastSeg sees
     * the newest value.
     */
    private static volatile String lastSegUrl = "";

    /**
     * Immutable pair of cleaned text and the wall-clock milliseconds when it was built, compared
     * against CACHE_TTL_MS.
     */
    private static final class CacheEntry {
        final String body;
        final long stamp;
        CacheEntry(String body, long stamp) { this.body = body; this.stamp = stamp; }
    }

    /**
     * Only static members; never instantiated.
     */
    private CleanPlaylistServer() { }

    /** 把原始 m3u8 地址换成本地净化服务地址；非 m3u8 或服务未就绪原样返回。 */
    public static String urlFor(String original) {
        if (original == null) return null;
        String u = original.trim();
        if (u.isEmpty()) return original;
        // 只处理 m3u8（含带查询串的）。
        if (!u.toLowerCase().contains(".m3u8")) return original;
        if (!ensureStarted()) return original; // 起服务失败就原样返回
        try {
            // URL-safe, unwrapped Base64 holds no '+', '/' or newline, so the token can sit in a
            // query string unescaped; targetOf decodes it with the same flags.
            String token = Base64.encodeToString(u.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
            return baseUrl + "/p.m3u8?u=" + token;
        } catch (Exception e) {
            return original;
        }
    }

    /**
     * Synchronized so that concurrent urlFor calls start at most one server; an open socket
     * short-circuits to true.
     */
    private static synchronized boolean ensureStarted() {
        if (serverSocket != null && !serverSocket.isClosed()) return true;
        // 在 17790–17810 中找一个可用端口。
        for (int p = 17790; p <= 17810; p++) {
            try {
                // Bound to loopback with a backlog of 50, so only local clients can connect; if
                // the port is taken the exception moves the loop on to the next one.
                ServerSocket ss = new ServerSocket(p, 50, InetAddress.getByName("127.0.0.1"));
                ss.setReuseAddress(true);
                serverSocket = ss;
                port = p;
                baseUrl = "http://127.0.0.1:" + port;
                // The acceptor is a daemon thread, so it never keeps the process alive on its own.
                Thread acceptor = new Thread(new Runnable() {
                    @Override public void run() { acceptLoop(); }
                }, "clean-playlist-accept");
                acceptor.setDaemon(true);
                acceptor.start();
                return true;
            } catch (Exception ignored) { }
        }
        // Reached only when all 21 ports failed; urlFor then hands back the original address.
        return false;
    }

    /**
     * Spawns one daemon thread per connection, with no pool. An accept error ends the loop only if
     * the socket is gone or closed; otherwise it keeps accepting.
     */
    private static void acceptLoop() {
        while (true) {
            try {
                final Socket client = serverSocket.accept();
                Thread w = new Thread(new Runnable() {
                    @Override public void run() { handle(client); }
                }, "clean-playlist-worker");
                w.setDaemon(true);
                w.start();
            } catch (Exception e) {
                if (serverSocket == null || serverSocket.isClosed()) return;
            }
        }
    }

    private static void handle(Socket client) {
        try {
            // A 40-second read timeout, so a silent client cannot hold a worker thread forever.
            client.setSoTimeout(40000);
            BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            // The request line comes first, then headers up to the blank line; only the Range
            // header is kept, for forwarding to the upstream request.
            String requestLine = br.readLine();
            String line;
            String range = null;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) break; // 头结束
                // Case-insensitive prefix match; the value is whatever follows the six characters
                // "Range:", trimmed.
                if (line.regionMatches(true, 0, "Range:", 0, 6)) {
                    range = line.substring(6).trim();
                }
            }
            // A request line without a target is closed with no response.
            if (requestLine == null || requestLine.split(" ").length < 2) {
                client.close();
                return;
            }
            String path = requestLine.split(" ")[1]; // /p.m3u8?u=... 或 /s?u=...
            String originalUrl = targetOf(path);
            if (originalUrl == null) {
                writeResponse(client, 404, "text/plain; charset=utf-8", "bad request", null);
                return;
            }
            // Only `/s?` and `/s/` go to the media proxy; any other path with a valid token is
            // served as a playlist.
            if (path.startsWith("/s?") || path.startsWith("/s/")) {
                lastSegUrl = originalUrl;
                proxySegment(client, originalUrl, range);
                return;
            }
            String cleaned = cachedPlaylist(originalUrl);
            if (cleaned == null) {
                writeRedirect(client, originalUrl); // 清单拉不到 → 302 跳回原地址
                return;
            }
            writeResponse(client, 200, "application/vnd.apple.mpegurl", cleaned, originalUrl);
        } catch (Exception e) {
            // Any failure while reading or routing just closes the socket.
            try { client.close(); } catch (Exception ignored) { }
        }
    }

    /** 从 ?u=<base64url> 解出目标原始地址；非法返回 null。 */
    private static String targetOf(String path) {
        // The token is everything after the first "u=" to the end of the path.
        int i = path.indexOf("u=");
        if (i < 0) return null;
        String token = path.substring(i + 2);
        try {
            byte[] bytes = Base64.decode(token, Base64.URL_SAFE | Base64.NO_WRAP);
            String s = new String(bytes, "UTF-8");
            // Only http and https targets are accepted; anything else, or bad Base64, gives null
            // and the caller answers 404.
            return (s.startsWith("http://") || s.startsWith("https://")) ? s : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The lock covers only the lookup and the put, not the network build. Two misses on the same
     * URL can therefore both build, and the later put wins. A failed build is not cached, so the
     * next request retries.
     */
    private static String cachedPlaylist(String url) {
        lastPlaylistUrl = url;
        synchronized (cache) {
            CacheEntry hit = cache.get(url);
            if (hit != null && System.currentTimeMillis() - hit.stamp < CACHE_TTL_MS) return hit.body;
        }
        String built = buildCleanPlaylist(url);
        if (built != null) {
            synchronized (cache) { cache.put(url, new CacheEntry(built, System.currentTimeMillis())); }
        }
        return built;
    }

    /** 抓清单（多码率取最高带宽变体）→ 剔广告 → 剔黑名单片段 → 改写成本地 /s 地址。 */
    private static String buildCleanPlaylist(String url) {
        try {
            String txt = fetch(url);
            if (txt == null) return null;
            String cur = url;
            // Returns null for a media playlist. Only one level is followed: the chosen variant is
            // not itself checked for further variants.
            String variant = pickVariant(txt, cur);
            if (variant != null) {
                txt = fetch(variant);
                if (txt == null) return null;
                cur = variant;
            }
            // Ads are stripped first, while the discontinuity tags and original lines are intact.
            // The blocklist runs next. Rewriting comes last, with cur as base, so relative URIs
            // resolve against the variant's address.
            return absolutize(stripBlockedSegs(stripAdBlocks(txt)), cur);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 按监察后端下发的片段黑名单剔除片段。取黑名单出错时原样返回，
     * 保证播放不因此中断。
     */
    private static String stripBlockedSegs(String playlist) {
        Set<String> blocked;
        // A failing blocklist lookup returns the playlist untouched instead of breaking playback.
        try { blocked = blockedSegs(); } catch (Exception e) { return playlist; }
        if (blocked == null || blocked.isEmpty() || playlist == null) return playlist;
        StringBuilder out = new StringBuilder(playlist.length());
        StringBuilder pend = new StringBuilder(); // 片段前的 #EXT 标签，从该段 #EXTINF 起随段一起丢
        // Lines are trimmed and blank lines dropped. Tags wait in pend and are written together
        // with the next kept URI.
        for (String l : playlist.split("\n")) {
            String tl = l.trim();
            if (tl.isEmpty()) continue;
            if (tl.startsWith("#")) {
                pend.append(tl).append("\n");
            } else {
                // The match key is the URI as written in the playlist, minus query and fragment. A
                // blocklist entry must therefore match the playlist's own relative or absolute
                // spelling.
                String key = tl.split("\\?")[0].split("#")[0].trim();
                if (blocked.contains(key)) {
                    // If pend holds no #EXTINF, lastIndexOf gives -1, which clamps to 0 and drops
                    // every pending tag.
                    pend.setLength(Math.max(0, pend.lastIndexOf("#EXTINF"))); // 命中黑名单：丢该段和它的 #EXTINF 起的标签，之前的头部标签留下
                } else {
                    out.append(pend).append(tl).append("\n");
                    pend.setLength(0);
                }
            }
        }
        // Flushes the tags after the last URI, such as #EXT-X-ENDLIST.
        out.append(pend);
        return out.toString();
    }

    /** 监察后端下发的片段黑名单，5 分钟刷新；拉不到则为空集。 */
    private static volatile Set<String> blockedSegsCache = null;
    /**
     * The stamp pairs with the set above; the two are read and written without a lock, so
     * concurrent expiry can trigger parallel refreshes.
     */
    private static volatile long blockedSegsStamp = 0L;
    private static final long BLOCK_TTL_MS = 5 * 60 * 1000L;

    /**
     * Returns the snapshot while it is younger than five minutes; otherwise it fetches
     * `/api/report/blocklist` from the server named by the system property, or from the built-in
     * default.
     */
    private static Set<String> blockedSegs() {
        long now = System.currentTimeMillis();
        Set<String> snap = blockedSegsCache;
        if (snap != null && now - blockedSegsStamp < BLOCK_TTL_MS) return snap;
        Set<String> set = new HashSet<String>();
        String txt = fetchText(System.getProperty("galvozo.server", "https://tv-portal.example") + "/api/report/blocklist");
        if (txt != null) {
            try {
                JSONObject j = new JSONObject(txt);
                JSONArray arr = j.optJSONArray("segs");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        String s = arr.optString(i, "").trim();
                        // Blank entries are skipped; only the "segs" array is read.
                        if (!s.isEmpty()) set.add(s);
                    }
                }
            } catch (Exception ignored) { }
        }
        blockedSegsCache = set;
        blockedSegsStamp = now;
        return set;
    }

    /**
     * Any non-2xx status, missing body or exception gives null; the response is closed in every
     * case.
     */
    private static String fetchText(String url) {
        Response resp = null;
        try {
            Request.Builder rb = new Request.Builder().url(url);
            resp = HTTP.newCall(rb.build()).execute();
            ResponseBody body = resp.body();
            if (!resp.isSuccessful() || body == null) return null;
            return body.string();
        } catch (Exception e) {
            return null;
        } finally {
            if (resp != null) resp.close();
        }
    }

    /**
     * Turns every exception from exec into null; callers treat null as "playlist unavailable".
     */
    private static String fetch(String url) {
        try {
            return exec(url);
        } catch (Exception ignored) { }
        return null;
    }

    private static String exec(String url) throws Exception {
        Request.Builder rb = new Request.Builder().url(url)
                .header("User-Agent", UA)
                .header("Accept", "*/*");
        Response resp = HTTP.newCall(rb.build()).execute();
        try {
            if (!resp.isSuccessful()) return null;
            ResponseBody body = resp.body();
            if (body == null) return null;
            String txt = body.string();
            // A body without #EXTM3U anywhere, such as an HTML error page, is rejected as not a
            // playlist.
            return txt.contains("#EXTM3U") ? txt : null;
        } finally {
            resp.close();
        }
    }

    /** 主清单若是多码率，挑带宽最高的变体。 */
    private static String pickVariant(String txt, String cur) {
        // pend holds the bandwidth from the latest #EXT-X-STREAM-INF and is used up by the next
        // URI line. For example, BANDWIDTH=800000 before a.m3u8 and BANDWIDTH=2000000 before
        // b.m3u8 picks b. Because of the strict > a tie keeps the first, and a tag without
        // bandwidth parses as 0, which still beats the initial -1.
        if (!txt.contains("#EXT-X-STREAM-INF")) return null;
        long maxBw = -1;
        String bestUrl = null;
        long pend = -1;
        for (String raw : txt.split("\n")) {
            String t = raw.trim();
            if (t.isEmpty()) continue;
            if (t.startsWith("#")) {
                if (t.startsWith("#EXT-X-STREAM-INF")) pend = parseBandwidth(t);
                continue;
            }
            if (pend >= 0 && pend > maxBw) {
                String abs = resolve(cur, t);
                if (abs != null) { maxBw = pend; bestUrl = abs; }
            }
            // Reset so that URI lines not preceded by a stream tag are ignored.
            pend = -1;
        }
        return bestUrl;
    }

    /**
     * Case-insensitive search; reads the digit run after the first "BANDWIDTH=". A missing key, no
     * digits or an overflowing number gives 0.
     */
    private static long parseBandwidth(String tag) {
        int i = tag.toUpperCase().indexOf("BANDWIDTH=");
        if (i < 0) return 0;
        i += "BANDWIDTH=".length();
        int e = i;
        while (e < tag.length() && Character.isDigit(tag.charAt(e))) e++;
        if (e == i) return 0;
        try { return Long.parseLong(tag.substring(i, e)); } catch (Exception ex) { return 0; }
    }

    /**
     * 剔除 PPVOD 插入的广告片段。
     * 按 #EXT-X-DISCONTINUITY 分块，再按广告关键词、时长规律和段名签名判定广告块。
     */
    private static String stripAdBlocks(String t0) {
        // Line endings are normalised first, so splitting and the later rebuild see one line per
        // entry.
        String t = t0.replace("\r\n", "\n").replace("\r", "\n");
        String[] ls = t.split("\n", -1);

        // Parallel lists indexed by block. Each block has its lines (without discontinuity tags),
        // trimmed URIs, per-URI durations and each URI's position within the lines. It also
        // records the ad-marker position, a cut count and a forced-ad flag.
        List<List<String>> blocks = new ArrayList<>();
        List<List<String>> blockUris = new ArrayList<>();
        List<List<Double>> blockDurs = new ArrayList<>();
        List<List<Integer>> uriIdx = new ArrayList<>();
        List<Integer> adIdx = new ArrayList<>();      // -1 无广告标记 / 否则为广告标记所在行号
        List<Integer> cutCount = new ArrayList<>();   // -1 不截 / >=0 只留前 N 个 URI
        List<Boolean> forced = new ArrayList<>();
        List<String> header = new ArrayList<>();

        List<String> curLines = new ArrayList<>();
        List<String> curUris = new ArrayList<>();
        List<Double> curDurs = new ArrayList<>();
        List<Integer> curUriIdx = new ArrayList<>();
        int curAdMark = -1;
        boolean inBody = false;
        boolean seenSegment = false;
        // Duration from the most recent #EXTINF, attached to the next URI and then reset; a URI
        // with no #EXTINF counts as 0 seconds.
        double pendingDur = 0;

        for (String raw : ls) {
            String line = raw.trim();
            if (line.isEmpty()) continue;

            // The duration is the text between ':' and the first ','. For example,
            // "#EXTINF:4.004,title" gives 4.004; unparseable text gives 0.
            if (line.startsWith("#EXTINF")) {
                int c = line.indexOf(':');
                if (c > 0) {
                    int cm = line.indexOf(',', c + 1);
                    String num = cm > 0 ? line.substring(c + 1, cm) : line.substring(c + 1);
                    try { pendingDur = Double.parseDouble(num.trim()); } catch (Exception ignored) { pendingDur = 0; }
                }
                curLines.add(raw);
                inBody = true;
            } else if (line.startsWith("#EXT-X-DISCONTINUITY")) {
                // A discontinuity closes the block only if it holds URIs; otherwise the blocks
                // merge. The tag itself is not stored, since the rebuild inserts one between kept
                // blocks.
                if (!curUris.isEmpty()) {
                    blocks.add(curLines); blockUris.add(curUris); blockDurs.add(curDurs);
                    uriIdx.add(curUriIdx); adIdx.add(curAdMark); cutCount.add(-1); forced.add(false);
                    curLines = new ArrayList<>(); curUris = new ArrayList<>(); curDurs = new ArrayList<>();
                    curUriIdx = new ArrayList<>(); curAdMark = -1;
                }
            } else if (line.startsWith("#")) {
                // Tags before the first #EXTINF or URI become the header, copied once at the top
                // of the output.
                if (!inBody) {
                    if (!seenSegment) header.add(raw);
                } else {
                    // The marker position is the index this tag is about to take in curLines. A
                    // later marker in the same block overwrites an earlier one.
                    if (line.toLowerCase().contains(AD_MARK)) curAdMark = curLines.size();
                    curLines.add(raw);
                }
            } else {
                if (!inBody) inBody = true;
                curUriIdx.add(curLines.size());
                curUris.add(line); curDurs.add(pendingDur);
                curLines.add(raw);
                pendingDur = 0; seenSegment = true;
            }
        }
        // Flushes the last block. Trailing tags after the last discontinuity are lost if that
        // block has no URIs.
        if (!curUris.isEmpty()) {
            blocks.add(curLines); blockUris.add(curUris); blockDurs.add(curDurs);
            uriIdx.add(curUriIdx); adIdx.add(curAdMark); cutCount.add(-1); forced.add(false);
        }
        int nb = blocks.size();
        // With zero or one block there is nothing to compare against, so the input is returned
        // unchanged.
        if (nb <= 1) return t0;

        // 块内有广告标记：只保留标记前的片段；若片段全在标记前，则下一块整块视为广告
        for (int i = 0; i < nb; i++) {
            // keep counts the URIs positioned before the marker. For example, URIs at 1, 3 and 5
            // with the marker at 4 give keep 2, so the block is cut to two segments. If all URIs
            // come before the marker, the block stays whole and the next block is forced to be an
            // ad.
            int am = adIdx.get(i);
            if (am < 0) continue;
            List<Integer> idxs = uriIdx.get(i);
            int keep = 0;
            for (int j = 0; j < idxs.size(); j++) {
                if (idxs.get(j) < am) keep++;
            }
            if (keep < idxs.size()) cutCount.set(i, keep);
            else if (i + 1 < nb) forced.set(i + 1, true);
        }

        // 统计总时长、最长块时长，并找片段最多的主块
        double totDur = 0, mainDur = 0;
        int mainCount = -1;
        int segMain = 0;
        for (int i = 0; i < nb; i++) {
            // Totals use the cut durations and counts. The main block is the one with the most
            // segments, the first one on ties, while mainDur is the longest block by duration.
            double d = effDur(i, cutCount, blockDurs);
            totDur += d; if (d > mainDur) mainDur = d;
            int c = effCount(i, cutCount, blockUris);
            if (c > mainCount) { segMain = i; mainCount = c; }
        }
        // "x" (length 1) means either no main segments or no trailing digits; the length > 1 check
        // below then turns the signature rule off.
        String mainSig = mainCount > 0 ? segSig(blockUris.get(segMain).get(0)) : "x";
        String mainPath0 = mainCount > 0 ? blockUris.get(segMain).get(0) : "";

        // 判定广告块：强制标记、短块兜底、与主块同目录但签名后缀不同
        boolean[] black = new boolean[nb];
        int blackN = 0;
        for (int i = 0; i < nb; i++) {
            double d = effDur(i, cutCount, blockDurs);
            int c = effCount(i, cutCount, blockUris);
            boolean b = forced.get(i);
            if (c > 0) {
                // A block cut to zero segments had its marker before every URI, so the whole block
                // is an ad.
                if (cutCount.get(i) == 0) b = true;
                // Short-block rule. For example, with a 1800-second main block, a block of 30
                // seconds in 6 segments is flagged.
                if (!b && mainDur >= 120 && d <= 45 && c <= 15) b = true;
                if (!b && i != segMain && mainSig.length() > 1
                        && d <= 120 && c <= 22) {
                    // Signature rule for short non-main blocks in the main block's directory: same
                    // non-digit prefix, different digit count. For example, main "seg00012.ts"
                    // gives "seg|5", and a block starting "seg123.ts" gives "seg|3", so it is
                    // flagged.
                    String sg = segSig(blockUris.get(i).get(0));
                    if (sg.length() > 1 && !sg.equals(mainSig) && sameDir(blockUris.get(i).get(0), mainPath0)) {
                        int sd = sg.lastIndexOf('|'), md = mainSig.lastIndexOf('|');
                        String sBase = sd > 0 ? sg.substring(0, sd) : sg;
                        String mBase = md > 0 ? mainSig.substring(0, md) : mainSig;
                        String sSfx = sd > 0 ? sg.substring(sd + 1) : "";
                        String mSfx = md > 0 ? mainSig.substring(md + 1) : "";
                        if (sBase.equals(mBase) && !sSfx.equals(mSfx)) b = true;
                    }
                }
            }
            if (b) { black[i] = true; blackN++; }
        }

        double keepDur = 0;
        for (int i = 0; i < nb; i++) if (!black[i]) keepDur += effDur(i, cutCount, blockDurs);
        // Backs off to the original when nothing, or everything, is flagged, or when under 70% of
        // the duration would remain. For example, 1000 seconds total with 350 flagged keeps 650,
        // which is below 700, so the original is returned.
        if (blackN == 0 || blackN >= nb || totDur <= 0 || keepDur < totDur * 0.7) return t0;

        StringBuilder out = new StringBuilder(t0.length());
        for (int i = 0; i < header.size(); i++) out.append(header.get(i)).append('\n');
        boolean first = true;
        for (int i = 0; i < nb; i++) {
            if (black[i]) continue;
            // Discontinuities go only between kept blocks, never before the first one.
            if (!first) out.append("#EXT-X-DISCONTINUITY\n");
            first = false;
            List<String> src = blocks.get(i);
            int cc = cutCount.get(i);
            // A cut block stops at its marker's index, dropping the marker and every line after
            // it. An uncut block is copied in full, with lines trimmed.
            int stop = cc < 0 ? src.size() : adIdx.get(i);
            for (int k = 0; k < stop; k++) out.append(src.get(k).trim()).append('\n');
        }
        // Restores #EXT-X-ENDLIST if it sat in a dropped block or in trailing tags that were lost.
        if (t0.contains("#EXT-X-ENDLIST") && out.indexOf("#EXT-X-ENDLIST") < 0) out.append("#EXT-X-ENDLIST\n");
        return out.toString();
    }

    /**
     * Segment count after any marker cut: the first cutCount URIs, or all of them when the count
     * is -1.
     */
    private static int effCount(int i, List<Integer> cutCount, List<List<String>> blockUris) {
        int c = cutCount.get(i);
        return c < 0 ? blockUris.get(i).size() : c;
    }

    /**
     * Sums the durations of the first n segments, where n is the cut count or, when uncut, all of
     * them.
     */
    private static double effDur(int i, List<Integer> cutCount, List<List<Double>> blockDurs) {
        int c = cutCount.get(i);
        List<Double> ds = blockDurs.get(i);
        int n = c < 0 ? ds.size() : c;
        double s = 0;
        for (int j = 0; j < n; j++) { Double d = ds.get(j); if (d != null) s += d; }
        return s;
    }

    /** 段名签名：去掉查询串、目录和扩展名后，取“非数字前缀|末尾数字位数”；无末尾数字返回 "x"。 */
    private static String segSig(String uri) {
        String s = uri;
        int q = s.indexOf('?'); if (q > 0) s = s.substring(0, q);
        int sl = s.lastIndexOf('/'); if (sl >= 0) s = s.substring(sl + 1);
        int dt = s.lastIndexOf('.'); if (dt >= 0) s = s.substring(0, dt);
        int e = s.length(), m = e;
        while (m > 0 && s.charAt(m - 1) >= '0' && s.charAt(m - 1) <= '9') m--;
        if (m == e) return "x";
        return s.substring(0, m) + "|" + (e - m);
    }

    /**
     * Compares the text up to and including the last '/', after dropping the query; two bare file
     * names both give "" and count as the same directory.
     */
    private static boolean sameDir(String a, String b) {
        if (a == null || b == null) return false;
        a = a.split("\\?")[0]; b = b.split("\\?")[0];
        int ai = a.lastIndexOf('/'), bi = b.lastIndexOf('/');
        String ad = ai >= 0 ? a.substring(0, ai + 1) : "";
        String bd = bi >= 0 ? b.substring(0, bi + 1) : "";
        return ad.equals(bd);
    }

    /** 目录键：去掉文件名及其前面连续的 hls/码率/纯数字目录后剩下的路径。 */
    private static String dirKey(String uri) {
        String s = uri;
        int q = s.indexOf('?'); if (q > 0) s = s.substring(0, q);
        if (s.startsWith("http")) {
            try { s = URI.create(s).getPath(); } catch (Exception e) { return ""; }
        }
        if (s == null || !s.startsWith("/")) return "";
        String[] segs = s.split("/");
        int end = segs.length - 1; // 去末段（文件名）
        while (end > 1) {
            String x = segs[end - 1].toLowerCase();
            if ("hls".equals(x) || x.matches("\\d+k(b)?") || x.matches("\\d+")) end--;
            else break;
        }
        StringBuilder k = new StringBuilder();
        for (int i = 1; i < end; i++) k.append('/').append(segs[i]);
        return k.toString();
    }

    // ===== 相对 → 绝对，改写到本地 /s =====

    private static String localFor(String abs) {
        try {
            String token = Base64.encodeToString(abs.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
            return baseUrl + "/s?u=" + token;
        } catch (Exception e) {
            return abs;
        }
    }

    /** 把 #EXT-X-KEY/#EXT-X-MAP 行里 URI="..." 的属性引用改写成本地 /s 地址。 */
    private static String rewriteUriAttr(String line, String baseUrl) {
        // The baseUrl parameter is the playlist's own address, not the local server base. Every
        // quoted URI attribute is resolved and sent through `/s`, so keys and init segments are
        // proxied too.
        try {
            Matcher m = Pattern.compile("URI=\"([^\"]+)\"").matcher(line);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String ref = m.group(1);
                String abs = resolve(baseUrl, ref);
                if (abs == null) abs = ref;
                // Dollar signs are escaped because appendReplacement reads '$' as a group
                // reference.
                m.appendReplacement(sb, "URI=\"" + localFor(abs).replace("$", "\\$") + "\"");
            }
            m.appendTail(sb);
            return sb.toString();
        } catch (Exception e) {
            return line;
        }
    }

    /**
     * 非注释行的 URI 解析成绝对地址后改写成本地 /s；
     * #EXT-X-KEY/#EXT-X-MAP 的 URI= 属性同样改写。
     */
    private static String absolutize(String txt, String baseUrl) {
        // Splitting with -1 keeps trailing empty strings, so the line count and final newline are
        // kept. Tags and blank lines pass through unchanged, except for KEY and MAP tags.
        String[] lines = txt.split("\n", -1);
        StringBuilder out = new StringBuilder(txt.length() + 256);
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i];
            String t = l.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                if (t.startsWith("#EXT-X-KEY") || t.startsWith("#EXT-X-MAP")) l = rewriteUriAttr(l, baseUrl);
            } else {
                // Segment and variant URIs resolve against the playlist address; if resolving
                // fails, the line is left as written.
                String abs = resolve(baseUrl, t);
                if (abs != null) l = localFor(abs);
            }
            out.append(l);
            if (i < lines.length - 1) out.append('\n');
        }
        return out.toString();
    }

    /**
     * URI.create throws on illegal characters such as spaces, which gives null here; an absolute
     * ref resolves to itself.
     */
    private static String resolve(String baseUrl, String ref) {
        try {
            return URI.create(baseUrl).resolve(ref).toString();
        } catch (Exception e) {
            return null;
        }
    }

    // ===== 响应写出 =====

    /** /s 媒体代理：流式转发片段或 key，透传 Range/206；长度未知时 302 跳回原地址。 */
    private static void proxySegment(Socket client, String target, String range) {
        Response resp = null;
        try {
            Request.Builder rb = new Request.Builder().url(target)
                    .header("User-Agent", UA).header("Accept", "*/*");
            // The player's Range is forwarded so that seeks return a 206 with matching
            // Content-Range.
            if (range != null && !range.isEmpty()) rb.header("Range", range);
            resp = HTTP.newCall(rb.build()).execute();
            ResponseBody body = resp.body();
            if (body == null) { writeRedirect(client, target); return; }
            long len = body.contentLength();
            // Without a known length no Content-Length header can be written, so the upstream
            // response is closed and the player is sent to the original address. resp is nulled so
            // that finally does not close it twice.
            if (len < 0) { body.close(); resp.close(); resp = null; writeRedirect(client, target); return; }
            int status = resp.code();
            StringBuilder h = new StringBuilder();
            h.append("HTTP/1.1 ").append(status).append(status == 206 ? " Partial Content" : " OK").append("\r\n");
            // Falls back to MPEG-TS when upstream sends no Content-Type.
            h.append("Content-Type: ").append(resp.header("Content-Type", "video/mp2t")).append("\r\n");
            h.append("Content-Length: ").append(len).append("\r\n");
            h.append("Accept-Ranges: bytes\r\n");
            String cr = resp.header("Content-Range");
            if (cr != null) h.append("Content-Range: ").append(cr).append("\r\n");
            h.append("Connection: close\r\n\r\n");
            OutputStream os = client.getOutputStream();
            os.write(h.toString().getBytes("UTF-8"));
            InputStream in = body.byteStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            os.flush();
            client.close();
        } catch (Exception e) {
            try { client.close(); } catch (Exception ignored) { }
        } finally {
            if (resp != null) resp.close();
        }
    }

    /**
     * Content-Length counts UTF-8 bytes, not characters. no-store keeps the player from caching,
     * so every request comes back through the TTL cache here.
     */
    private static void writeResponse(Socket client, int status, String contentType, String body, String target) {
        try {
            byte[] b = body.getBytes("UTF-8");
            StringBuilder h = new StringBuilder();
            h.append("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : " Not Found").append("\r\n");
            h.append("Content-Type: ").append(contentType).append("\r\n");
            h.append("Content-Length: ").append(b.length).append("\r\n");
            h.append("Cache-Control: no-store\r\n");
            h.append("Connection: close\r\n\r\n");
            OutputStream os = client.getOutputStream();
            os.write(h.toString().getBytes("UTF-8"));
            os.write(b);
            os.flush();
            client.close();
        } catch (Exception e) {
            try { client.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * The client is sent to the original remote address, so playback falls back to the uncleaned
     * stream.
     */
    private static void writeRedirect(Socket client, String loc) {
        try {
            StringBuilder h = new StringBuilder();
            h.append("HTTP/1.1 302 Found\r\n");
            h.append("Location: ").append(loc).append("\r\n");
            h.append("Content-Length: 0\r\n");
            h.append("Connection: close\r\n\r\n");
            OutputStream os = client.getOutputStream();
            os.write(h.toString().getBytes("UTF-8"));
            os.flush();
            client.close();
        } catch (Exception e) {
            try { client.close(); } catch (Exception ignored) { }
        }
    }

    /** 供调试器读取最近一次 m3u8 请求地址。 */
    public static String lastPlaylist() { return lastPlaylistUrl; }
    /**
     * Most recent segment target, set by handle for each `/s` request.
     */
    public static String lastSeg() { return lastSegUrl; }
}
