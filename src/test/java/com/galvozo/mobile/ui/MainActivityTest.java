package com.galvozo.mobile.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvozo.Stub;
import com.galvozo.mobile.api.AccountApi;
import com.galvozo.mobile.api.ApiClient;
import com.galvozo.mobile.model.Movie;
import com.galvozo.mobile.util.AccountStore;
import com.google.gson.Gson;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final AtomicInteger PHONES = new AtomicInteger();
    private MainActivity a;
    private View root;

    @After public void sourceBack() { ApiClient.setSource(1); }

    private void start() {
        a = Stub.launch(MainActivity.class);
        root = a.getWindow().getDecorView();
    }

    private void await(String text) {
        try { Stub.await(() -> Stub.shows(root, text)); }
        catch (AssertionError e) { throw new AssertionError("no " + text + " in " + Stub.texts(root)); }
    }

    private void type(String hint, String value) {
        List<EditText> e = fields(hint);
        assertFalse(hint, e.isEmpty());
        e.get(0).setText(value);
    }

    /** The EditTexts with this hint, in screen order. */
    private List<EditText> fields(String hint) {
        List<EditText> out = new ArrayList<>();
        for (TextView t : Stub.textViews(root))
            if (t instanceof EditText && hint.contentEquals(t.getHint())) out.add((EditText) t);
        return out;
    }

    private EditText lastField(String hint) {
        List<EditText> all = fields(hint);
        return all.get(all.size() - 1);
    }

    /** Registers a new account through the 我的 form; returns its phone. */
    private String register() {
        String phone = "1380000" + String.format("%04d", PHONES.incrementAndGet());
        Stub.click(root, "我的");
        type("手机号", phone);
        type("昵称", "小吉" + phone.substring(7));
        type("姓名", "张三");
        lastField("密码").setText("pw-" + phone);
        Stub.click(root, "注册");
        await("退出登录");
        return phone;
    }

    @Test public void catalogueOpensDetailAndPagesAndSwitchesSource() {
        start();
        await("山海之间");
        assertTrue(Stub.shows(root, "夜航"));
        assertFalse(Stub.shows(root, "纸飞机"));
        Stub.click(root, "加载更多");
        await("纸飞机");
        assertTrue("page 1 stays above page 2", Stub.shows(root, "山海之间"));

        Stub.click(root, "长街");
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        Movie m = new Gson().fromJson(detail.getStringExtra("movie"), Movie.class);
        assertEquals(201, m.vod_id);
        assertTrue(m.vod_play_url.contains("第3集$"));

        Stub.click(root, "线路2");
        await("海港来信");
        assertEquals(2, ApiClient.getSource());
        assertFalse(Stub.shows(root, "夜航"));
    }

    @Test public void liveListStartsPlayerInLiveMode() {
        start();
        Stub.click(root, "直播");
        await("共 3 个频道");
        assertFalse("其他 and 地方 groups are dropped", Stub.shows(root, "城市新闻"));
        assertTrue(Stub.shows(root, "3 个源"));

        Stub.click(root, "东方卫视");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("live", i.getStringExtra("mode"));
        assertEquals("东方卫视", i.getStringExtra("name"));
        assertEquals(1, i.getIntExtra("index", -1));
        String url = i.getStringExtra("live_url"), url2 = i.getStringExtra("live_url2");
        assertTrue(url.endsWith(".m3u8") && url2.endsWith(".m3u8") && !url.equals(url2));
        assertTrue(i.getStringExtra("channels").contains("翡翠台"));
    }

    @Test public void accountRegisterLogoutLoginAndErrors() throws Exception {
        start();
        String phone = register();
        assertTrue(Stub.shows(root, "（已到期）"));
        assertEquals(phone, AccountStore.identifier(a));
        assertEquals(Stub.server().account(phone).expiresAt, AccountStore.expires(a));

        Stub.click(root, "退出登录");
        await("登录");
        assertFalse(AccountStore.isLoggedIn(a));

        type("手机号 / 邮箱", phone);
        type("密码", "wrong");
        Stub.click(root, "登录");
        await("账号或密码错误");
        assertFalse(AccountStore.isLoggedIn(a));

        type("手机号", phone);
        lastField("密码").setText("other");
        Stub.click(root, "注册");
        await("该手机号已注册");

        fields("密码").get(0).setText("pw-" + phone);
        Stub.click(root, "登录");
        await("退出登录");
        assertTrue(AccountStore.isLoggedIn(a));
        assertTrue(Stub.shows(root, "（" + phone + "）"));
    }

    @Test public void startChecksStoredToken() {
        start();
        String phone = register();
        String token = AccountStore.token(a);
        AccountStore.setExpires(a, 1);
        start();
        Stub.await(() -> AccountStore.expires(a) == Stub.server().account(phone).expiresAt);
        assertEquals(token, AccountStore.token(a));

        AccountStore.save(a, "no-such-token", "x", "y");
        start();
        Stub.await(() -> !AccountStore.isLoggedIn(a));
        assertEquals("登录已失效：未登录或登录已失效", ShadowToast.getTextOfLatestToast());
    }

    @Test public void historyMergesCloudAndResumes() throws Exception {
        start();
        register();
        JSONObject cloud = new JSONObject().put("id", 201).put("name", "长街").put("pic", "")
                .put("ep", 1).put("pos", 600).put("ts", System.currentTimeMillis() + 1000);
        boolean[] pushed = {false};
        AccountApi.pushHistory(AccountStore.token(a), new JSONArray().put(cloud), new AccountApi.Cb() {
            @Override public void onOk(JSONObject b) { pushed[0] = true; }
            @Override public void onErr(String m) { fail(m); }
        });
        Stub.await(() -> pushed[0]);

        Stub.click(root, "历史");
        await("长街");
        assertFalse(Stub.shows(root, "还没有观看记录"));
        Stub.click(root, "长街");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("resume", i.getStringExtra("mode"));
        assertEquals(201, i.getIntExtra("id", 0));
        assertEquals(1, i.getIntExtra("ep", 0));
        assertEquals(600_000, i.getIntExtra("pos", 0));
    }

    @Test public void scannedDeviceCodeIsConfirmed() throws Exception {
        start();
        register();
        String code = new JSONObject(post("/account/api/device/code", "{\"device\":\"客厅电视\"}")).getString("code");

        Stub.click(root, "扫码登录电视");
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(QrCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertTrue(CaptureActivity.class.isAssignableFrom(QrCaptureActivity.class));
        shadowOf(a).receiveResult(scan.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        await("设备已确认：客厅电视");

        Stub.click(root, "扫码登录电视");
        scan = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(scan.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        await("设备确认失败：设备码无效或已过期");
    }

    @Test public void manualUpdateDownloadsAndHandsApkToInstaller() {
        start();
        Stub.click(root, "我的");
        Stub.click(root, "检查更新");
        Stub.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "发现新版本 1.1".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stub.await(() -> {
            Intent i = shadowOf(a).peekNextStartedActivity();
            return i != null && Intent.ACTION_VIEW.equals(i.getAction());
        });
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue(i.getData().toString().startsWith("content://com.galvozo.mobile.fileprovider/"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    static String post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Stub.server().base + path).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream o = c.getOutputStream()) { o.write(json.getBytes(StandardCharsets.UTF_8)); }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
