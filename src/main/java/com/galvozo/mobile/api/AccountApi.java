/*
 * Wraps the account service's HTTP endpoints as static, fire-and-forget calls: registration,
 * login, session check, device-code confirmation, logout, cloud sync of music and watch data, and
 * renewal. Each public method starts a request with req, which adds a bearer token when one is
 * given. POST methods serialise their arguments into a small JSON body. Every request then goes to
 * exec, which runs it on the shared OkHttp client and reports back through Cb on the Android main
 * thread, so callers can touch UI directly. No login state is kept here: callers hold the token
 * and pass it in.
 */
package com.galvozo.mobile.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 账号系统 API (/account) - 登录/注册/设备码/云同步/续费.
 * 登录 token 由各调用方传入, 已登录请求自动带 Authorization 头.
 */
public class AccountApi {
    /** 账号系统基址. */
    public static final String BASE = System.getProperty("galvozo.server", "https://service.example") + "/account";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client is shared by all calls, so connections are pooled. A connect slower than 12 s, or
     * a read stalled for over 15 s, reaches exec as SocketTimeoutException.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS).build();
    /**
     * Bound to the main looper, so results posted through it run on the UI thread whichever OkHttp
     * worker finished the call.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Result sink for exec: exactly one method runs per request, on the main thread. onOk gets the
     * parsed body whose ok flag is true; onErr gets a readable message.
     */
    public interface Cb {
        void onOk(JSONObject body);
        void onErr(String msg);
    }

    /**
     * Starts a builder for BASE + path. The Authorization header is added only for a non-null,
     * non-empty token, so register and login, which pass null, go out without it; callers still
     * pick the method and body.
     */
    private static Request.Builder req(String path, String token) {
        Request.Builder b = new Request.Builder().url(BASE + path);
        if (token != null && !token.isEmpty()) b.header("Authorization", "Bearer " + token);
        return b;
    }

    /** 发请求, 结果统一回主线程: 成功走 onOk, 失败走 onErr. */
    private static void exec(Request r, Cb cb) {
        client.newCall(r).enqueue(new Callback() {
            @Override public void onFailure(Call c, final IOException e) {
                final String msg;
                // Common transport failures map to fixed user-facing messages. Any other
                // IOException is shown as "SimpleClassName: message".
                if (e instanceof UnknownHostException) {
                    msg = "网络异常：无法解析服务器地址";
                } else if (e instanceof SocketTimeoutException) {
                    msg = "网络超时，请稍后重试";
                } else if (e instanceof ConnectException) {
                    msg = "无法连接服务器，请检查网络";
                } else if (e instanceof SSLException) {
                    msg = "安全连接失败（证书校验未通过）";
                } else {
                    msg = e.getClass().getSimpleName() + ": " + e.getMessage();
                }
                main.post(() -> cb.onErr(msg));
            }
            @Override public void onResponse(Call c, Response resp) throws IOException {
                String text = "";
                // The body is read on the worker thread before posting. A read failure leaves text
                // empty, which then fails the JSON parse below.
                try { if (resp.body() != null) text = resp.body().string(); } catch (IOException ignored) {}
                JSONObject body = null;
                // Empty or non-JSON text leaves body null, and the main-thread check then reports
                // "HTTP <code>".
                try { body = new JSONObject(text); } catch (Exception ignored) {}
                final JSONObject bb = body;
                final int code = resp.code();
                // For example, a 401 with {"ok":false,"error":"x"} gives onErr("x"). A 200 whose
                // JSON has no ok field gives onErr("HTTP 200"). A 502 HTML page gives onErr("HTTP
                // 502").
                main.post(() -> {
                    // HTTP 2xx 且 body.ok 为 true 才算成功, 否则优先取 body.error 作为错误信息
                    if (code >= 200 && code < 300 && bb != null && bb.optBoolean("ok", false)) cb.onOk(bb);
                    else cb.onErr(bb == null ? ("HTTP " + code) : bb.optString("error", "HTTP " + code));
                });
            }
        });
    }

    // ===== 认证 =====
    public static void register(String phone, String nickname, String realName, String email,
                                String password, Cb cb) {
        // A null email is sent as an empty string; the other fields are put as given. Exceptions
        // from put are swallowed, so the request is sent with whatever body was built.
        JSONObject o = new JSONObject();
        try {
            o.put("phone", phone);
            o.put("nickname", nickname);
            o.put("real_name", realName);
            o.put("email", email == null ? "" : email);
            o.put("password", password);
        } catch (Exception ignored) {}
        exec(req("/api/auth/register", null).post(RequestBody.create(o.toString(), JSON)).build(), cb);
    }

    public static void login(String identifier, String password, Cb cb) {
        JSONObject o = new JSONObject();
        // No token header is sent; a fixed source tag travels with the credentials.
        try { o.put("identifier", identifier); o.put("password", password); o.put("source", "yingyun-mobile-app"); } catch (Exception ignored) {}
        exec(req("/api/auth/login", null).post(RequestBody.create(o.toString(), JSON)).build(), cb);
    }

    /**
     * GET with the given token; a null or empty token means no Authorization header.
     */
    public static void whoami(String token, Cb cb) { exec(req("/api/auth/whoami", token).get().build(), cb); }

    /** 用当前 token 确认设备码 */
    public static void confirmDevice(String code, String token, Cb cb) {
        JSONObject o = new JSONObject();
        // Only the code is posted; the token header carries the account doing the confirming.
        try { o.put("code", code); } catch (Exception ignored) {}
        exec(req("/api/device/confirm", token).post(RequestBody.create(o.toString(), JSON)).build(), cb);
    }

    public static void logout(String token) {
        JSONObject o = new JSONObject();
        // The token goes both in the header and in the body. The no-op callback discards the
        // result, so the caller gets no signal of success or failure.
        try { o.put("token", token); } catch (Exception ignored) {}
        exec(req("/api/auth/logout", token).post(RequestBody.create(o.toString(), JSON)).build(), new Cb() {
            @Override public void onOk(JSONObject b) {}
            @Override public void onErr(String m) {}
        });
    }

    // ===== 云同步 =====
    public static void getMusicFavs(String token, Cb cb) { exec(req("/api/music/favs", token).get().build(), cb); }
    public static void pushMusicFavs(String token, JSONArray items, Cb cb) {
        JSONObject o = new JSONObject();
        // The array is wrapped as {"items": [...]}. Each push method in this class uses the same
        // wrapper and posts to the same path its matching get reads.
        try { o.put("items", items); } catch (Exception ignored) {}
        exec(req("/api/music/favs", token).post(RequestBody.create(o.toString(), JSON)).build(), cb);
    }

    public static void getMusicPlaylists(String token, Cb cb) { exec(req("/api/music/playlists", token).get().build(), cb); }
    public static void pushMusicPlaylists(String token, JSONArray items, Cb cb) {
        JSONObject o = new JSONObject();
        try { o.put("items", items); } catch (Exception ignored) {}
        exec(req("/api/music/playlists", token).post(RequestBody.create(o.toString(), JSON)).build(), cb);
    }

    public static void getMusicHistory(String token, Cb cb) { exec(req("/api/music/history", token).get().build(), cb); }
    public static void pushMusicHistory(String token, JSONArray items, Cb cb) {
        JSONObject o = new JSONObject();
        try { o.put("items", items); } catch (Exception ignored) {}
        exec(req("/api/music/history", token).post(RequestBody.create(o.toString(), JSON)).build(), cb);
    }

    public static void getMusicSearches(String token, Cb cb) { exec(req("/api/music/searches", token).get().build(), cb); }
    public static void pushMusicSearches(String token, JSONArray items, Cb cb) {
        JSONObject o = new JSONObject();
        try { o.put("items", items); } catch (Exception ignored) {}
        exec(req("/api/music/searches", token).post(RequestBody.create(o.toString(), JSON)).build(), cb);
    }

    /** 拉取云端观看历史 */
    public static void pullHistory(String token, Cb cb) { exec(req("/api/history", token).get().build(), cb); }
    /** 推一批观看历史到云 */
    public static void pushHistory(String token, JSONArray items, Cb cb) {
        JSONObject o = new JSONObject();
        try { o.put("items", items); } catch (Exception ignored) {}
        exec(req("/api/history", token).post(RequestBody.create(o.toString(), JSON)).build(), cb);
    }

    // ===== 续费 =====
    /** 取续费状态 */
    public static void renewStatus(String token, Cb cb) {
        exec(req("/api/account/renew", token).get().build(), cb);
    }
    /** 提交续费申请 */
    public static void renewSubmit(String token, String kind, int days, double amount, Cb cb) {
        // The note is always sent empty. Status and submission share one path and differ only by
        // HTTP method.
        JSONObject o = new JSONObject();
        try {
            o.put("kind", kind);
            o.put("days", days);
            o.put("amount", amount);
            o.put("note", "");
        } catch (Exception ignored) {}
        exec(req("/api/account/renew", token).post(RequestBody.create(o.toString(), JSON)).build(), cb);
    }
}
