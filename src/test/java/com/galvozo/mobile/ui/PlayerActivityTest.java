/*
 * Drives the mobile player screens under Robolectric against the server from Stub.server(). A
 * guest who taps an episode is asked to sign in. An expired account meets an expiry dialog until
 * MainActivity's start picks up a raised server expiry; it then plays a locally cleaned playlist,
 * a segment it reports drops out of later playlists, and the last episode's end is announced once.
 * Other cases cover a renewal sheet that only records a pending request, and a live channel played
 * through the live proxy without sign-in. signUp leaves a session in AccountStore; fromDetail
 * returns the intent an episode click starts, or null.
 */
package com.galvozo.mobile.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import com.galvozo.Stub;
import com.galvozo.mobile.api.AccountApi;
import com.galvozo.mobile.api.ApiClient;
import com.galvozo.mobile.api.CleanPlaylistServer;
import com.galvozo.mobile.util.AccountStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Bumped before each use, so the first sign-up gets suffix 0001 and phone "13900000001"; %04d
     * keeps the number at 11 digits up to 9999 sign-ups.
     */
    private static int phones;

    /** Signs up through AccountApi and stores the session as the app's sign-in does. */
    private static String signUp() {
        Stub.server();
        String phone = "1390000" + String.format("%04d", ++phones);
        // The anonymous callback can only read effectively final locals, so the reply comes back
        // through this one-element array; r[0] stays null until onOk runs.
        JSONObject[] r = {null};
        AccountApi.register(phone, "看客", "李四", "", "pw", new AccountApi.Cb() {
            @Override public void onOk(JSONObject b) { r[0] = b; }
            @Override public void onErr(String m) { fail(m); }
        });
        Stub.await(() -> r[0] != null);
        AccountStore.save(RuntimeEnvironment.getApplication(), r[0].optString("token"), r[0].optString("name"), phone);
        AccountStore.setExpires(RuntimeEnvironment.getApplication(), r[0].optLong("expires_at"));
        return phone;
    }

    /** DetailActivity for title 201 as the catalogue opens it; clicks the episode and returns the started intent. */
    private static Intent fromDetail(String episode) {
        Stub.server();
        // The extra carries only the id, the name and an empty picture, with no vod_play_url, so
        // the episode labels awaited below appear only after the activity has loaded the episodes
        // itself.
        String movie = "{\"vod_id\":201,\"vod_name\":\"长街\",\"vod_pic\":\"\"}";
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("movie", movie)).setup().get();
        View root = d.getWindow().getDecorView();
        Stub.await(() -> Stub.shows(root, episode));
        Stub.click(root, episode);
        // Robolectric gives null when the click started no activity, which
        // detailAsksGuestsToSignIn asserts.
        return shadowOf(d).getNextStartedActivity();
    }

    private static String get(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The original segment addresses behind a cleaned playlist's local /s?u= lines. */
    private static List<String> segments(String playlist) {
        List<String> out = new ArrayList<>();
        // Keeps only lines pointing at the local /s?u= handler, in playlist order. The text after
        // the first "u=" in the line is decoded as URL-safe Base64, so a line ending "/s?u=X"
        // yields the address that X encodes.
        for (String l : playlist.split("\n"))
            if (l.contains("/s?u=")) out.add(new String(Base64.getUrlDecoder().decode(l.substring(l.indexOf("u=") + 2)), StandardCharsets.UTF_8));
        return out;
    }

    @Test public void detailAsksGuestsToSignIn() {
        // Robolectric starts each case with a fresh application and no stored session, so the tap
        // must start nothing and leave the sign-in dialog as the latest one.
        assertNull(fromDetail("第2集"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要登录", shadowOf(dialog).getTitle().toString());
    }

    @Test public void expiredAccountIsStoppedThenPaidOnePlaysCleanedPlaylistAndReportsAnAd() throws Exception {
        String phone = signUp();
        Intent play = fromDetail("第2集");
        assertEquals("play", play.getStringExtra("mode"));
        // 第2集, the second episode, travels as zero-based index 1.
        assertEquals(1, play.getIntExtra("index", -1));

        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        // The session that signUp stored carries the register reply's expiry, which the player
        // treats as over: it shows the expiry dialog and builds no VideoView.
        assertEquals("账号已到期", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull("nothing is set up to play", Stub.first(p.getWindow().getDecorView(), VideoView.class));

        // Only test code sets an account paid; the app learns it through whoami at its start.
        Stub.server().account(phone).expiresAt = System.currentTimeMillis() + 30L * 86_400_000L;
        Stub.launch(MainActivity.class);
        // The wait ends only once the stored expiry lies after now, so the refresh has landed
        // before the player is built again; otherwise the new player would meet the old expiry.
        Stub.await(() -> AccountStore.expires(RuntimeEnvironment.getApplication()) > System.currentTimeMillis());

        p = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        View root = p.getWindow().getDecorView();
        String uri = shadowOf(Stub.first(root, VideoView.class)).getVideoURIString();
        assertTrue(uri, uri.startsWith("http://127.0.0.1:") && uri.contains("/p.m3u8?u="));
        List<String> segs = segments(get(uri));
        // Adding the blocklist size lets segments reported earlier still balance against the
        // episode's 24. Any ad entry left in the playlist would push the sum above 24.
        assertEquals("ad block stripped", 24, segs.size() + blockedCount());
        // Each kept address is a "seg" file of title 201, episode 2, at the 720 rendition, so no
        // ad entry survived cleaning.
        for (String s : segs) assertTrue(s, s.startsWith(Stub.server().base + "/vod/1/201/2/720/seg"));

        // Playing a segment through the local server, then the 🚩 report, blocks it for later playlists.
        String seg = segs.get(5);
        // Rebuilds a local address the way the playlist encodes one: uri up to /p.m3u8, then /s?u=
        // and the URL-safe Base64 of the original segment address.
        String local = uri.substring(0, uri.indexOf("/p.m3u8")) + "/s?u=" + Base64.getUrlEncoder().encodeToString(seg.getBytes(StandardCharsets.UTF_8));
        // 188 × 64 = 12,032 bytes, sixty-four 188-byte transport stream packets; the whole segment
        // must come through the local server.
        assertEquals(188 * 64, new URL(local).openStream().readAllBytes().length);
        Stub.click(root, "🚩");
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Stub.first(report.getWindow().getDecorView(), EditText.class)).setText("插播广告");
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // getTextOfLatestToast is null until a toast has shown, hence the null check before
        // startsWith.
        Stub.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("已举报"));
        assertEquals("已举报，这条源累计 1 次，管理员确认后屏蔽", ShadowToast.getTextOfLatestToast());

        java.lang.reflect.Field cache = CleanPlaylistServer.class.getDeclaredField("blockedSegsCache");
        cache.setAccessible(true);
        // The first null is the receiver of a static field; the second empties blockedSegsCache
        // before episode 3 is cleaned.
        cache.set(null, null);
        // The name after the last slash, so ".../720/seg005.ts" gives "seg005.ts". Episode 3's
        // addresses differ from episode 2's in their path, so a match by this name is what the
        // check below looks for.
        String name = seg.substring(seg.lastIndexOf('/') + 1);
        List<String> after = segments(get(ApiClient.cleanUrl(Stub.server().base + "/vod/1/201/3/index.m3u8")));
        assertFalse(after.isEmpty());
        for (String s : after) assertFalse(s, s.endsWith("/" + name));

        // 第2集 ends and the last, 第3集, plays; stopped at its end, the tail check tells so once.
        VideoView video = Stub.first(root, VideoView.class);
        // Fires episode 2's completion with a null MediaPlayer; the listener is expected to load
        // the next episode into the same VideoView.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        Stub.await(() -> !uri.equals(shadowOf(video).getVideoURIString()));
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(video).setDuration(120_000);
        video.seekTo(119_000);
        // Prepared, 120 s long, held at 119 s and paused: one second before the last episode ends,
        // with nothing playing on.
        video.pause();
        int toasts = ShadowToast.shownToastCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("已经是最后一集", ShadowToast.getTextOfLatestToast());
        // Ten seconds of main-looper time run the delayed checks posted in that span, yet exactly
        // one new toast may appear, so the end notice must not repeat.
        assertEquals(1, ShadowToast.shownToastCount() - toasts);
    }

    @Test public void expiredPlayerOffersRenewalThatOnlyStaysPending() {
        String phone = signUp();
        long expires = Stub.server().account(phone).expiresAt;
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, fromDetail("第1集")).setup().get();
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        // The expiry dialog's positive button opens the renewal sheet, a Dialog that replaces the
        // alert as the latest one.
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stub.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != expired);
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View root = sheet.getWindow().getDecorView();
        Stub.await(() -> Stub.shows(root, "· 已到期"));

        Stub.first(root, EditText.class).setText("5");
        Stub.click(root, "我已付款，提交申请");
        // An amount of 5 is under the ¥10 minimum, so the submit is refused with a toast.
        assertEquals("打赏最低 ¥10 元", ShadowToast.getTextOfLatestToast());

        Stub.click(root, "申请延长 7 天");
        Stub.await(() -> "已提交，申请延长 7 天，等待审批".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(p.isFinishing());
        assertEquals("extend", Stub.server().account(phone).pending.get("kind").getAsString());
        assertEquals(expires, Stub.server().account(phone).expiresAt);
        assertEquals(expires, AccountStore.expires(p));
    }

    @Test public void renewalSheetShowsAFewHoursLeftAsStillValid() {
        String phone = signUp();
        // 3 × 3,600,000 = 10,800,000 ms, three hours ahead. The stored expiry still comes from
        // signUp, so the player opens on the expiry dialog anyway; only the sheet shows the
        // server's new value.
        Stub.server().account(phone).expiresAt = System.currentTimeMillis() + 3 * 3_600_000L;
        Robolectric.buildActivity(PlayerActivity.class, fromDetail("第1集")).setup();
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stub.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != expired);
        View root = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Three hours is less than a day, so the whole days left come to 0, yet the line reads
        // "还剩" (left) rather than "已到期", treating the account as still valid.
        Stub.await(() -> Stub.shows(root, "· 还剩 0 天"));
    }

    @Test public void liveChannelPlaysThroughTheLiveProxyWithoutSignIn() throws Exception {
        MainActivity main = Stub.launch(MainActivity.class);
        View list = main.getWindow().getDecorView();
        Stub.click(list, "直播");
        Stub.await(() -> Stub.shows(list, "翡翠台"));
        Stub.click(list, "翡翠台");
        Intent live = shadowOf(main).getNextStartedActivity();

        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, live).setup().get();
        View root = p.getWindow().getDecorView();
        assertTrue(Stub.shows(root, "🔴 翡翠台"));
        // Live playback uses a media3 PlayerView, whose player holds the current media item, not
        // the VideoView that episodes use.
        androidx.media3.ui.PlayerView view = Stub.first(root, androidx.media3.ui.PlayerView.class);
        String uri = view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
        assertEquals(ApiClient.liveProxyUrl(Stub.server().base + "/stream/jade.m3u8"), uri);
        String proxied = get(uri);
        // Segments appear by full address on their own lines, so the relative names were resolved
        // against the stream's folder.
        assertTrue(proxied, proxied.contains("\n" + Stub.server().base + "/stream/seg000.ts\n"));
        assertFalse("live has no end", proxied.contains("#EXT-X-ENDLIST"));

        // A channel switch 3 s into a start leaves only the new start's 15 s watchdog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Stub.click(root, "下一台 ▶");
        // 3 s + 13 s = 16 s after the first start, past its 15 s watchdog, but only 13 s after the
        // switch. The latest toast must still be the switch notice, so the first start's watchdog
        // cannot have fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals("切换到 CCTV-1", ShadowToast.getTextOfLatestToast());
    }

    private static int blockedCount() throws Exception {
        return new JSONObject(get(Stub.server().base + "/api/report/blocklist")).getJSONArray("segs").length();
    }
}
