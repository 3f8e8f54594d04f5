/*
 * Checks a remote JSON version record against the installed versionCode and, when the remote one
 * is higher, offers a dialog that downloads the package into the cache directory and hands it to
 * the system for installation. check runs network work on a new thread and posts every toast or
 * dialog back through a main-looper Handler. download then calls downloadOnce up to MAX_TRY times
 * on its own thread, and only a file that passes every check reaches install. install tries an
 * ACTION_VIEW installer intent, then a PackageInstaller session, then a browser link, and each
 * failing step is passed to report.
 */
package com.galvozo.mobile.util;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 轻量自更新。拉取版本信息，
 * 比本机新则弹窗 → 下载 → 调系统安装器。
 * 版本号 = versionCode（整数递增）。
 */
public class Updater {
    /**
     * Version record URL; the base comes from a JVM system property when it is set, otherwise from
     * the built-in default.
     */
    private static final String VER_URL = System.getProperty("galvozo.server", "https://downloads.example") + "/mobile-version.json";
    /**
     * Attempt limit for download; after a failed attempt the partial file is deleted, so the next
     * one starts from byte 0.
     */
    private static final int MAX_TRY = 3;

    /** 静默上报一条更新事件，用于远程排错 */
    static void report(String step, String detail) {
        try {
            // Any Throwable from the reporting call is swallowed, so reporting can never break the
            // update flow that calls it.
            com.galvozo.mobile.api.ApiClient.reportAdMeta("UPDATE", "http://update/"+android.os.Build.MODEL, "updatefail", step+" | "+detail);
        } catch (Throwable ignored) {}
    }

    /** 把错误展示给用户 + 自动上报 */
    private static void showError(final android.app.Activity act, String step, String detail) {
        report(step, detail);
        // The report above is sent first, so it still goes out when the activity is null or
        // finishing and no dialog can be shown.
        if (act == null || act.isFinishing()) return;
        new android.app.AlertDialog.Builder(act)
            .setTitle("更新失败：" + step)
            .setMessage(detail + "\n\n（这条已自动上报，可直接截图给我）")
            .setPositiveButton("知道了", null).show();
    }

    /**
     * Start time of the last check in epoch milliseconds, shared by all callers in the process; 0
     * lets the first automatic check through.
     */
    private static long lastCheck = 0;

    /**
     * Automatic check, subject to the 3-hour throttle.
     */
    public static void check(android.app.Activity act) { check(act, false); }

    /**
     * Returns at once after starting a background thread; manual skips the throttle and turns on
     * the toasts for no update, an incomplete record and errors.
     */
    public static void check(final android.app.Activity act, final boolean manual) {
        if (act == null || act.isFinishing()) return;
        // 自动检查 3 小时节流一次；手动检查不受限
        if (!manual && System.currentTimeMillis() - lastCheck < 3*60*60*1000L) return;
        // Stamped before the network call, so a failed automatic check also waits the full
        // 3*60*60*1000 = 10,800,000 ms before the next one.
        lastCheck = System.currentTimeMillis();
        // 本机 versionCode
        int myVer = 0;
        // If the package lookup fails, myVer stays 0, so any remote versionCode above 0 counts as
        // newer.
        try { myVer = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode; }
        catch (Exception ignore) {}
        final int myVerF = myVer;
        new Thread(new Runnable() { public void run() {
            HttpURLConnection c = null;
            try {
                // The timestamp query makes each request URL distinct, alongside the no-cache
                // header, so a cached record is not served.
                c = (HttpURLConnection) new URL(VER_URL + "?t=" + System.currentTimeMillis()).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setRequestProperty("Cache-Control","no-cache");
                c.setRequestProperty("User-Agent","yingyun-mobile");
                InputStream is = c.getInputStream();
                java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream(); byte[] b = new byte[4096]; int n;
                while ((n = is.read(b)) > 0) body.write(b, 0, n);
                is.close();
                org.json.JSONObject j = new org.json.JSONObject(body.toString("UTF-8"));
                // A missing versionCode reads as 0, which is never above a local code of 0 or
                // more, so the record is treated as no update.
                int remote = j.optInt("versionCode", 0);
                if (remote <= myVerF) {
                    // Toasts and dialogs must run on the main thread, so results from this worker
                    // thread are posted through a main-looper Handler; automatic checks stay
                    // silent here.
                    if (manual) new Handler(Looper.getMainLooper()).post(new Runnable(){public void run(){
                        Toast.makeText(act,"已是最新版本（"+myVerF+"）",Toast.LENGTH_SHORT).show();
                    }});
                    return;
                }
                final String name = j.optString("versionName","");
                final String url  = j.optString("url","");
                final String notes= j.optString("notes","");
                if (url.isEmpty()) {
                    if (manual) new Handler(Looper.getMainLooper()).post(new Runnable(){public void run(){
                        Toast.makeText(act,"版本信息不完整，请稍后再试",Toast.LENGTH_SHORT).show();
                    }});
                    return;
                }
                // A size of 0 and an empty md5 switch off the matching checks in downloadOnce.
                final long expSize = j.optLong("size", 0);
                final String expMd5 = j.optString("md5", "");
                new Handler(Looper.getMainLooper()).post(new Runnable(){ public void run(){
                    // The activity may have closed during the network read, so no dialog is built
                    // on a finishing one.
                    if(act.isFinishing())return;
                    new android.app.AlertDialog.Builder(act)
                        .setTitle("发现新版本 "+name)
                        .setMessage(notes.isEmpty()?"有可用更新，是否立即安装？":notes)
                        .setPositiveButton("立即更新",(d,w)-> download(act,url,expSize,expMd5))
                        .setNegativeButton("稍后",null).show();
                }});
            } catch (Exception e) {
                // 失败总会上报；手动检查时才提示用户
                report("检查版本", e.getClass().getSimpleName()+": "+e.getMessage());
                if (manual) {
                    final String m = e.getClass().getSimpleName()+": "+e.getMessage();
                    new Handler(Looper.getMainLooper()).post(new Runnable(){public void run(){
                        Toast.makeText(act,"检查更新失败："+m,Toast.LENGTH_LONG).show();
                    }});
                }
            } finally {
                // Runs on every path, including the early returns above, so the connection is
                // released each time.
                if (c != null) c.disconnect();
            }
        }}).start();
    }

    /**
     * Passes size 0 and an empty MD5, which turn off both integrity checks in downloadOnce.
     */
    private static void download(android.app.Activity act, String url) { download(act,url,0,""); }

    /** apk 落 cache 目录固定文件名（覆盖更新）；断点续传 + MD5 校验 + 最多 3 次自动重试 */
    private static void download(final android.app.Activity act, final String url,
                                 final long expectSize, final String expectMd5) {
        // Created and shown on the caller's thread, which must be the UI thread;
        // setCancelable(false) keeps it up until one of the posted tasks below dismisses it.
        final ProgressDialog pd = new ProgressDialog(act);
        pd.setMessage("正在下载更新…");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100); pd.setCancelable(false); pd.show();
        new Thread(new Runnable() { public void run() {
            File dir = new File(act.getCacheDir(), "apk");
            if (!dir.exists()) dir.mkdirs();
            // A fixed name means each download overwrites the previous package in the same place.
            File f = new File(dir, "yingyun-mobile.apk");
            String err = "未知原因";
            for (int attempt = 1; attempt <= MAX_TRY; attempt++) {
                final int i = attempt;
                // Resets the bar to 0 and shows the attempt count, such as 2/3, from the second
                // attempt on; errors from a closed dialog are ignored.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try { pd.setMessage(i > 1 ? "下载中断，正在重试（" + i + "/" + MAX_TRY + "）…"
                                              : "正在下载更新…"); pd.setProgress(0); } catch (Throwable ignore) {}
                });
                try {
                    err = downloadOnce(act, url, f, expectSize, expectMd5, pd);
                } catch (Exception e) {
                    err = e.getClass().getSimpleName() + ": " + e.getMessage();
                }
                // null from downloadOnce means every check passed; install then runs on the main
                // thread after the dialog closes.
                if (err == null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (pd.isShowing()) pd.dismiss();
                        install(act, f);
                    });
                    return;
                }
                report("下载失败", "第" + attempt + "次 | " + err);
                // If the partial file cannot be deleted, retrying stops and its path is shown
                // instead.
                if (f.exists() && !f.delete()) {
                    final String lockErr = "残包删除失败：" + f.getAbsolutePath();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (pd.isShowing()) pd.dismiss();
                        showError(act, "下载失败", lockErr);
                    });
                    return;
                }
            }
            // Reached only after all MAX_TRY attempts failed; err holds the reason from the last
            // one.
            final String finalErr = err;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (pd.isShowing()) pd.dismiss();
                showError(act, "下载失败（已重试 " + MAX_TRY + " 次）", finalErr +
                    "\n\n多半是网络传输被截断。请关掉手机上的代理/VPN 后重试，或用浏览器直接下载 https://downloads.example/yingyun-mobile.apk");
            });
        }}).start();
    }

    /** 单次下载尝试：支持断点续传(Range)、进度回传、MD5/大小校验。成功返回 null，失败返回错误原因 */
    private static String downloadOnce(android.app.Activity act, String url, File f,
                                       long expectSize, String expectMd5,
                                       final ProgressDialog pd) throws Exception {
        // Bytes already on disk decide whether a Range request is sent; since a failed attempt
        // deletes its file, this is a file left in place before the attempt began.
        long existing = f.exists() ? f.length() : 0;
        if (expectSize > 0 && existing >= expectSize) { f.delete(); existing = 0; } // 不小于预期大小的残包视为旧包，删除重下
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", "yingyun-mobile");
            c.setRequestProperty("Accept-Encoding", "identity"); // 防 gzip 扰动大小校验
            // For example, with expectSize 20,000,000, a leftover of 20,000,000 bytes is deleted
            // and fetched whole, while one of 5,000,000 bytes asks for bytes=5000000-.
            if (existing > 0) c.setRequestProperty("Range", "bytes=" + existing + "-");
            c.connect();
            int code = c.getResponseCode();
            // Appending happens only for a 206 answer to a Range request; a 200 resets existing
            // and opens the file for overwrite, so a full body is never appended to old bytes.
            boolean resume = (code == 206) && existing > 0;
            if (code != 200 && code != 206) return "HTTP " + code;
            if (code == 200) existing = 0; // 服务器不支持续传，整文件重下
            // Without an expected size the total is existing plus Content-Length; an unknown
            // length (-1) with no existing bytes gives -1, and progress updates are skipped.
            long total = expectSize > 0 ? expectSize : (existing + c.getContentLength());
            try (InputStream is = c.getInputStream();
                 FileOutputStream fos = new FileOutputStream(f, resume)) { // resume=true 追加
                byte[] b = new byte[8192]; int n; long done = existing;
                while ((n = is.read(b)) > 0) {
                    fos.write(b, 0, n); done += n;
                    // The percentage is capped at 99 so the bar only completes when the dialog
                    // closes; 15,000,000 of 20,000,000 bytes gives 75.
                    if (total > 0) { final int p = (int) Math.min(99, done * 100 / total);
                        new Handler(Looper.getMainLooper()).post(() -> { try { pd.setProgress(p); } catch (Throwable ig) {} }); }
                }
                fos.flush();
            }
        } finally { if (c != null) c.disconnect(); }
        // 校验：大小
        long got = f.length();
        // The size check runs before the slower MD5 pass, so a short file fails without hashing.
        if (expectSize > 0 && got != expectSize) return "大小不符：收到 " + got + " / 应为 " + expectSize;
        // 校验：MD5
        if (expectMd5 != null && !expectMd5.isEmpty()) {
            String actual = md5Of(f);
            // md5Of yields lowercase hex, so comparing while ignoring case also accepts an
            // uppercase expected digest.
            if (!actual.equalsIgnoreCase(expectMd5))
                return "MD5 不符：得到 " + actual + " / 应为 " + expectMd5;
        }
        // 校验：至少 1MB 且能解析为 apk
        if (got < 1_048_576) return "文件过小：" + got + "B";
        // The archive parse returns null for a file the package manager cannot read as a package,
        // which catches a broken file even when no size or MD5 was given.
        if (act.getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(), 0) == null)
            return "包解析失败，大小 " + got + "B";
        return null;
    }

    private static String md5Of(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        FileInputStream in = new FileInputStream(f); byte[] b = new byte[8192]; int n;
        try { while ((n = in.read(b)) > 0) md.update(b, 0, n); } finally { in.close(); }
        StringBuilder sb = new StringBuilder();
        // %02x on each byte gives two lowercase hex digits, negative bytes included, so the
        // 16-byte digest becomes a 32-character string.
        for (byte x : md.digest()) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void install(android.app.Activity act, File f) {
        // Repeats the 1 MiB floor from downloadOnce, since install reads the file again on a later
        // main-thread turn.
        if (!f.exists() || f.length() < 1_048_576) {
            showError(act, "安装", "文件不存在或过小：" + f.length() + "B");
            return;
        }
        // From Android 8 the app needs the per-app unknown-sources grant; without it the user is
        // sent to that settings page and the update must be started again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.getPackageManager().canRequestPackageInstalls()) {
            new android.app.AlertDialog.Builder(act)
                .setTitle("还差一步：允许安装")
                .setMessage("系统需要你允许本应用安装应用。点「去设置」，找到「吉影」打开「允许安装未知应用」，返回后再更新。")
                .setPositiveButton("去设置",(d,w)->{
                    report("无安装权限","canRequestPackageInstalls=false");
                    Intent s=new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        android.net.Uri.parse("package:"+act.getPackageName()));
                    try { act.startActivity(s);} catch (Exception ig) {}
                })
                .setNegativeButton("取消",null).show();
            return;
        }
        // 策略1：系统安装器
        try {
            // The FileProvider authority is the package name plus ".fileprovider"; if no such
            // provider is declared this throws and the session path is tried.
            android.net.Uri u = androidx.core.content.FileProvider.getUriForFile(act, act.getPackageName()+".fileprovider", f);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(u, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The ClipData carries the same URI so the read-permission grant also applies through
            // it for the receiving installer.
            i.setClipData(android.content.ClipData.newRawUri("", u));
            i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            // If no activity can handle the intent, startActivity throws and control falls to the
            // session install.
            act.startActivity(i);
            report("已调起系统安装器", "size="+f.length());
            return;
        } catch (Throwable t) {
            report("系统安装器调起失败，转会话安装", t.getClass().getSimpleName()+": "+t.getMessage());
        }
        // 策略2：会话安装兜底
        try {
            // Any Throwable from the session code leads to the browser prompt.
            installViaSession(act, f);
        } catch (Throwable t) {
            report("会话安装调起失败", t.getClass().getSimpleName()+": "+t.getMessage());
            // 策略3：最后兜底——把 apk 直链交给系统选浏览器/管理器下载（绕开本应用内安装）
            showBrowserFallback(act, t.getClass().getSimpleName()+": "+t.getMessage());
        }
    }

    /** 应用内安装两条路都失败时，让用户用浏览器/文件管理器去下载 */
    private static void showBrowserFallback(android.app.Activity act, String reason) {
        report("提示用浏览器安装", reason==null?"":reason);
        // The report above goes out even when no dialog can be shown.
        if (act==null||act.isFinishing()) return;
        new android.app.AlertDialog.Builder(act)
            .setTitle("系统拦截了应用内安装")
            .setMessage("这台手机（如 MIUI）不允许在应用内直接拉起安装器。\n\n点「用浏览器下载」，下载完成后到「文件管理 → 下载」里点开这个 apk 安装即可；装好这一次以后，更新就会自动弹出安装界面。")
            .setPositiveButton("用浏览器下载",(d,w)->{
                try {
                    act.startActivity(new Intent(Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://downloads.example/yingyun-mobile.apk")));
                } catch (Exception ig) {}
            })
            .setNegativeButton("知道了",null).show();
    }

    /** 兜底安装：用 PackageInstaller 会话 */
    private static void installViaSession(android.app.Activity act, File f) throws Exception {
        android.content.pm.PackageInstaller pi = act.getPackageManager().getPackageInstaller();
        android.content.pm.PackageInstaller.SessionParams params =
            new android.content.pm.PackageInstaller.SessionParams(
                android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to this app's own package name.
        params.setAppPackageName(act.getPackageName());
        int sid = pi.createSession(params);
        // If writing or commit throws, the session is abandoned and the exception rethrown, so
        // install falls back to the browser prompt.
        try (android.content.pm.PackageInstaller.Session s = pi.openSession(sid)) {
            try (java.io.InputStream in = new java.io.FileInputStream(f);
                 java.io.OutputStream out = s.openWrite("base.apk", 0, f.length())) {
                byte[] buf = new byte[16384]; int c;
                while ((c = in.read(buf)) != -1) out.write(buf, 0, c);
                // fsync forces the written bytes to storage before commit; the stream length was
                // declared up front as f.length().
                s.fsync(out);
            }
            Intent cb = new Intent(act, com.galvozo.mobile.util.InstallReceiver.class);
            cb.setAction("com.galvozo.mobile.INSTALL_RESULT");
            // Request code 10086 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot; from
            // Android 12 a mutability flag is required, and FLAG_MUTABLE lets the installer add
            // its result extras.
            android.app.PendingIntent pi2 = android.app.PendingIntent.getBroadcast(act, 10086, cb,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? android.app.PendingIntent.FLAG_MUTABLE : 0) | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
            // commit returns before installation finishes; the outcome is delivered as a broadcast
            // to InstallReceiver.
            s.commit(pi2.getIntentSender());
            report("已提交安装会话", "sid="+sid+" size="+f.length());
        } catch (Exception e) { pi.abandonSession(sid); throw e; }
    }
}
