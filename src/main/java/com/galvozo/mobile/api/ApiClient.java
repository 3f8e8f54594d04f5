/*
 * Serves the playback side through one OkHttp client. Its TLS check accepts a system-trusted chain
 * or, failing that, a leaf certificate whose public key matches a fixed pin. get resolves paths
 * against a base URL that setSource switches between source 1 and 2, while getUrl takes absolute
 * URLs; both deliver results on the main thread. parseLiveChannels turns M3U text into LiveChannel
 * objects with ranked candidate URLs, and liveProxyUrl wraps a stream URL for the site's live
 * proxy. The report methods post JSON feedback: the probe ones ignore the outcome, while
 * reportUserAd returns it through ReportCb.
 */
package com.galvozo.mobile.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiClient {
    private static final String SITE_HTTPS = System.getProperty("galvozo.server", "https://tv.service.example") + "/";
    private static final String SITE_HTTP = "http://tv.service.example/";
    /**
     * The site root is the HTTPS form; HOST and the probe report URL derive from SITE.
     */
    private static final String SITE = SITE_HTTPS;
    private static final String HOST = SITE + "api/";
    /**
     * Static initialisers run top to bottom, so currentSource is already 1 when BASE is first
     * built. After that, only setSource changes either field.
     */
    private static int currentSource = 1;
    private static String BASE = HOST + currentSource + "/";

    // M3U 直播源
    public static final String LIVE_M3U = SITE_HTTPS + "iptv/result.m3u";

    // 证书 pin: 服务器证书公钥 SHA-256 的 base64.
    private static final String CERT_PIN = "mF+a70YA6Ft3n6onGETVneYNA7FmGxehrDDxdRrNsbQ=";

    /**
     * 系统默认证书校验优先; 系统校验失败时, 仅当叶子证书通过公钥 pin 校验才放行.
     * 主机名仍用系统默认校验器.
     */
    private static OkHttpClient buildClient() {
        try {
            // Initialising with a null KeyStore loads the platform's default CA set. The first
            // X509TrustManager found becomes defaultTm, which stays null if none is returned.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((java.security.KeyStore) null);
            X509TrustManager systemTm = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) { systemTm = (X509TrustManager) tm; break; }
            }
            final X509TrustManager defaultTm = systemTm;
            // Wraps the system manager: client checks pass straight through, and server checks go
            // through the pin fallback below.
            X509TrustManager fallback = new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (defaultTm != null) defaultTm.checkClientTrusted(chain, authType);
                }
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // 1. 系统默认优先过, 失败时 pin 命中才放行, 否则抛原异常
                    if (defaultTm != null) {
                        try { defaultTm.checkServerTrusted(chain, authType); return; } catch (CertificateException e) {
                            if (!pinnedCert(chain)) throw e;
                            return;
                        }
                    }
                    // 2. 无系统 TrustManager 时只认 pin
                    if (!pinnedCert(chain)) {
                        throw new CertificateException("no trust manager");
                    }
                }
                // Reports no accepted issuers when there is no system manager.
                @Override public X509Certificate[] getAcceptedIssuers() { return defaultTm == null ? new X509Certificate[0] : defaultTm.getAcceptedIssuers(); }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // OkHttp takes the trust manager alongside the socket factory, so both are built from
            // this same fallback instance.
            sslContext.init(null, new TrustManager[]{fallback}, null);
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), fallback)
                    .hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            // Any failure while building the custom TLS setup falls back to a plain OkHttpClient,
            // which has platform trust only and library-default timeouts.
            return new OkHttpClient();
        }
    }

    /** 叶子证书的 SubjectAltName 含本站域名或通配名, 且公钥 SHA-256 base64 等于 CERT_PIN */
    private static boolean pinnedCert(X509Certificate[] chain) {
        // A null or empty chain never matches the pin.
        if (chain == null || chain.length == 0) return false;
        // Any parsing or digest exception counts as no match.
        try {
            X509Certificate leaf = chain[0];
            java.util.Collection<?> sans = leaf.getSubjectAlternativeNames();
            boolean hostOk = false;
            if (sans != null) for (Object o : sans) {
                // Each SAN entry is a list of [type, value]. Entries without a value are skipped,
                // and names are lowercased before matching.
                java.util.List<?> e = (java.util.List<?>) o;
                if (e.size() < 2 || e.get(1) == null) continue;
                String s = e.get(1).toString().toLowerCase();
                // A name passes if it equals one of these two site names or is any wildcard
                // starting with "*.", whatever its domain. The public-key comparison below is then
                // the deciding check.
                if (s.equals("tv.service.example") || s.equals("service.example") || s.startsWith("*.")) { hostOk = true; break; }
            }
            if (!hostOk) return false;
            java.security.PublicKey pk = leaf.getPublicKey();
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            // Hashes only the leaf's encoded public key, not the whole certificate, so a reissued
            // certificate with the same key still matches. NO_WRAP keeps the Base64 on one line
            // for the string comparison with CERT_PIN.
            String hash = android.util.Base64.encodeToString(md.digest(pk.getEncoded()), android.util.Base64.NO_WRAP);
            return CERT_PIN.equals(hash);
        } catch (Exception ignored) { return false; }
    }

    /**
     * Built once at class load and shared by every request in this class, reports included.
     */
    private static OkHttpClient client = buildClient();
    private static Handler main = new Handler(Looper.getMainLooper());

    /**
     * onSuccess receives the raw body text whatever the HTTP status; onError receives the
     * transport exception's message. Both run on the main thread.
     */
    public interface DataCallback {
        void onSuccess(String json);
        void onError(String error);
    }

    public static void setSource(int source) {
        // Any value other than 2 selects source 1: setSource(0) and setSource(3) both give BASE =
        // HOST + "1/". Requests already built keep the URL they were created with.
        currentSource = (source == 2) ? 2 : 1;
        BASE = HOST + currentSource + "/";
    }

    /** 直播流代理地址: /live/?u= 后接 URL 的 base64 (URL-safe, 不换行). 编码失败时返回原地址. */
    public static String liveProxyUrl(String raw) {
        try {
            // A null raw throws inside the try, so null is returned. Uri.encode then
            // percent-encodes any "=" padding; the URL-safe "-" and "_" pass through unchanged.
            String b64 = android.util.Base64.encodeToString(raw.getBytes("UTF-8"),
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
            return SITE_HTTPS + "live/?u=" + android.net.Uri.encode(b64);
        } catch (Exception e) { return raw; }
    }

    public static String cleanUrl(String raw) {
        return CleanPlaylistServer.urlFor(raw);
    }

    /** 按地址中的清晰度关键字打分: 含 hd/1080/2160/4k = 2; 含 md/sd/720/576/ld = 0; 其余 = 1 */
    private static int liveRateScore(String u) {
        String s = u.toLowerCase();
        // These are plain substring tests, checked in this order, so a high-quality marker wins:
        // "hd720" scores 2. A URL containing "ld" or "sd" anywhere, such as a path with "world",
        // scores 0 unless it also has a high marker.
        if (s.contains("hd") || s.contains("1080") || s.contains("2160") || s.contains("4k")) return 2;
        if (s.contains("md") || s.contains("sd") || s.contains("720") || s.contains("576")
                || s.contains("ld")) return 0;
        return 1;
    }

    public static java.util.List<com.galvozo.mobile.model.LiveChannel> parseLiveChannels(String m3u) {
        // 只收 group-title 含 央视频道/卫视频道/港/澳/台 且有频道名的条目, 按频道名归并, 每频道最多 6 个地址.
        java.util.List<com.galvozo.mobile.model.LiveChannel> chs = new java.util.ArrayList<>();
        // HashMap does not keep insertion order, so order records each channel name the first time
        // it is seen and fixes the output order.
        java.util.Map<String, java.util.List<String>> groups = new java.util.HashMap<>();
        java.util.List<String> order = new java.util.ArrayList<>();
        String[] lines = m3u.split("\n");
        String curName = "";
        String curGroup = "";
        for (String raw : lines) {
            // Splitting on \n leaves a trailing \r on CRLF files; trim removes it along with other
            // surrounding whitespace.
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTINF")) {
                // The channel name is the text after the last comma. No comma, or a comma at index
                // 0, gives an empty name, and that entry's URL is later dropped.
                int comma = line.lastIndexOf(',');
                curName = (comma > 0) ? line.substring(comma + 1).trim() : "";
                int gi = line.indexOf("group-title=\"");
                if (gi >= 0) {
                    // 13 is the length of group-title=" so gs points at the value's first
                    // character. A missing closing quote leaves the group empty.
                    int gs = gi + 13;
                    int ge = line.indexOf('"', gs);
                    curGroup = (ge > gs) ? line.substring(gs, ge) : "";
                } else curGroup = "";
                continue;
            }
            if (line.startsWith("#")) continue;
            // Only lines starting with "http" (which includes https) count as stream URLs. Other
            // lines are skipped without clearing curName.
            if (!line.startsWith("http")) continue;
            // Any group title containing one of these substrings qualifies, including the single
            // characters, so the match is broad.
            boolean isCctv = curGroup.contains("央视频道") || curGroup.contains("卫视频道")
                    || curGroup.contains("港") || curGroup.contains("澳") || curGroup.contains("台");
            if (isCctv && !curName.isEmpty()) {
                String key = curName;  // 频道名直接当 key
                java.util.List<String> urls = groups.get(key);
                if (urls == null) { urls = new java.util.ArrayList<>(); groups.put(key, urls); order.add(key); }
                // The cap counts unique URLs in file order, so mirrors after the sixth are dropped
                // before any ranking happens.
                if (urls.size() < 6 && !urls.contains(line)) urls.add(line);
            }
            // Cleared after each URL line, so a second URL under the same #EXTINF has no name and
            // is skipped. curGroup carries over until the next #EXTINF.
            curName = "";
        }
        // 每频道按 liveRateScore 升序排序, 主源 = 第一个, url2 = 第二个
        for (String name : order) {
            java.util.List<String> urls = groups.get(name);
            if (urls.isEmpty()) continue;
            // Collections.sort is stable, so URLs with equal scores keep file order. Ascending
            // order turns [x_1080, x, x_720] into [x_720, x, x_1080]: the 720 URL becomes primary
            // and the plain one url2.
            java.util.Collections.sort(urls, new java.util.Comparator<String>() {
                @Override public int compare(String a, String b) { return liveRateScore(a) - liveRateScore(b); }
            });
            com.galvozo.mobile.model.LiveChannel ch = new com.galvozo.mobile.model.LiveChannel(name, urls.get(0));
            if (urls.size() > 1) ch.url2 = urls.get(1);
            // sources is cleared first, so it ends up holding exactly the sorted candidate list
            // whatever the constructor put there.
            ch.sources.clear();
            ch.sources.addAll(urls);  // 全部候选纳入
            chs.add(ch);
        }
        return chs;
    }

    /** 上报探测信息到 /probe/report, meta 截断到 190 字符. 失败完全忽略. */
    public static void reportAdMeta(String channelName, String url, String kind, String meta) {
        // Any failure, from JSON building to request creation, is swallowed. On success the
        // response is closed unread to release the connection.
        try {
            JSONObject obj = new JSONObject();
            obj.put("ch", channelName == null ? "" : channelName);
            obj.put("url", url == null ? "" : url);
            obj.put("kind", kind == null ? "info" : kind);
            if (meta == null) meta = "";
            if (meta.length() > 190) meta = meta.substring(0, 190);
            obj.put("meta", meta);
            okhttp3.RequestBody body = okhttp3.RequestBody.create(obj.toString(),
                    okhttp3.MediaType.parse("application/json; charset=utf-8"));
            // Posts under the site root rather than HOST or BASE, so setSource does not affect it.
            Request req = new Request.Builder().url(SITE + "probe/report").post(body).build();
            client.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {}
                @Override public void onResponse(Call call, Response response) { response.close(); }
            });
        } catch (Exception ignored) {}
    }

    /** 上报到 /probe/report (无 meta). 失败完全忽略. */
    public static void reportAd(String channelName, String url, String kind) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("ch", channelName == null ? "" : channelName);
            obj.put("url", url == null ? "" : url);
            // Same endpoint as reportAdMeta but without meta; a null kind defaults to "switch"
            // instead of "info".
            obj.put("kind", kind == null ? "switch" : kind);
            okhttp3.RequestBody body = okhttp3.RequestBody.create(obj.toString(),
                    okhttp3.MediaType.parse("application/json; charset=utf-8"));
            Request req = new Request.Builder().url(SITE + "probe/report").post(body).build();
            client.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {}
                @Override public void onResponse(Call call, Response response) { response.close(); }
            });
        } catch (Exception ignored) {}
    }

    /** 用户手动反馈: POST /api/report/add.
     *  body: {type: live|vod, url, seg, playlist, title, source, note}
     *  结果 (ok, count, error) 回主线程交给 ReportCb.
     */
    public interface ReportCb { void onResult(boolean ok, int count, String err); }

    public static void reportUserAd(String title, String url, String source, boolean isLive,
                                     String note, ReportCb cb) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", isLive ? "live" : "vod");
            obj.put("url", url == null ? "" : url);
            // For VOD, seg and playlist come from CleanPlaylistServer's last recorded values. For
            // live, seg is empty and playlist repeats the stream URL.
            obj.put("seg", isLive ? "" : CleanPlaylistServer.lastSeg());
            obj.put("playlist", isLive ? (url == null ? "" : url) : CleanPlaylistServer.lastPlaylist());
            obj.put("title", title == null ? "" : title);
            obj.put("source", source == null ? "" : source);
            obj.put("note", note == null ? "" : note);
            okhttp3.RequestBody body = okhttp3.RequestBody.create(obj.toString(),
                    okhttp3.MediaType.parse("application/json; charset=utf-8"));
            // Uses HOST, not BASE, so reports reach the same path whichever source is selected.
            Request req = new Request.Builder().url(HOST + "report/add").post(body).build();
            client.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    if (cb != null) main.post(() -> cb.onResult(false, 0, e.getMessage()));
                }
                @Override public void onResponse(Call call, Response response) {
                    // The HTTP status is not checked; the returned JSON alone decides ok, count
                    // and error. An unparseable or missing body leaves ok false and count 0, and
                    // sets a parse-failure message.
                    boolean ok = false; int count = 0; String err = "";
                    try {
                        String s = response.body() == null ? "" : response.body().string();
                        JSONObject rj = new JSONObject(s);
                        ok = rj.optBoolean("ok", false);
                        count = rj.optInt("count", 0);
                        err = rj.optString("error", "");
                    } catch (Exception e) { err = "返回解析失败"; }
                    finally { response.close(); }
                    // Copied into finals for the lambda. A null cb means the result is dropped.
                    if (cb != null) { final boolean fOk = ok; final String fErr = err; final int fCount = count;
                        main.post(() -> cb.onResult(fOk, fCount, fErr)); }
                }
            });
        } catch (Exception e) {
            // Failures while building the request still reach cb, on the main thread.
            if (cb != null) main.post(() -> cb.onResult(false, 0, "请求构造失败"));
        }
    }

    /** 直接请求任意 URL, 不加 BASE 前缀. */
    public static void getUrl(String url, DataCallback callback) {
        // The status code is ignored: any completed response, including a 404 or 500, goes to
        // onSuccess with its body text.
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onError(e.getMessage()));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                main.post(() -> callback.onSuccess(body));
            }
        });
    }

    public static void get(String path, DataCallback callback) {
        // BASE is read when the call is made, so the path resolves under whichever source
        // setSource last chose.
        Request request = new Request.Builder().url(BASE + path).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onError(e.getMessage()));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                main.post(() -> callback.onSuccess(body));
            }
        });
    }

    /**
     * Returns only 1 or 2, matching the value setSource stored.
     */
    public static int getSource() { return currentSource; }
}
