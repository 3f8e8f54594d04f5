/*
 * Runs the TV main screen and player under Robolectric. The catalogue shows titles in two columns
 * with a count label. A slow category load must not override a tab tapped later, or a tap on a
 * card still shown. A keyword searches every category, and a tapped title opens the player on its
 * first episode, which pauses and resumes with the activity. The slow load comes from swapping
 * ApiClient's static OkHttp client, through reflection, for one whose interceptor holds each
 * request until a latch is released.
 */
package com.galvozo.tv.ui;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import com.galvozo.Stub;
import com.galvozo.mobile.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TvScreensTest {
    @Test public void tabsAndKeywordQueryAndTitleOpensPlayerWithFirstEpisode() throws Exception {
        MainActivity a = Stub.launch(MainActivity.class);
        View root = a.getWindow().getDecorView();
        Stub.await(() -> Stub.shows(root, "共 4 部"));
        assertTrue(Stub.shows(root, "夜航"));
        // A card wider than a quarter of the screen means fewer than four fit in a row.
        assertTrue("two columns share the width", Stub.find(root, "夜航").getWidth() > root.getWidth() / 4);

        // While 电影 loads slowly, a tab tapped gets its own titles and a card still shown opens its own title.
        Field client = ApiClient.class.getDeclaredField("client");
        client.setAccessible(true);
        // The original client is kept both to restore it and to derive the slow one from it
        // through newBuilder.
        OkHttpClient fast = (OkHttpClient) client.get(null);
        CountDownLatch answer = new CountDownLatch(1);
        client.set(null, fast.newBuilder().addInterceptor(chain -> {
            // intercept may only throw IOException, so an interrupt is wrapped in one.
            try { answer.await(); } catch (InterruptedException e) { throw new IOException(e); }
            return chain.proceed(chain.request());
        }).build());
        try {
            Stub.click(root, "电影");
            Stub.click(root, "电视剧");
            // 600 ms of main-looper time pass while both tab requests are held.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Stub.click(root, "夜航");
            // 夜航 is still on screen from the first list, and its card must open 夜航 itself while
            // the loads are pending.
            assertEquals("夜航", shadowOf(a).getNextStartedActivity().getStringExtra("name"));
        } finally {
            // Restoring the client before the countdown means no later request is held, even when
            // an assertion failed; the countdown frees the requests already waiting.
            client.set(null, fast);
            answer.countDown();
        }
        // Once the requests are freed, the screen must show the 电视剧 tab's single title, not 电影's
        // list or the first one.
        Stub.await(() -> Stub.shows(root, "共 1 部") && Stub.shows(root, "长街"));
        assertFalse(Stub.shows(root, "夜航"));

        Stub.first(root, EditText.class).setText("纸");
        Stub.await(() -> Stub.shows(root, "纸飞机") && Stub.shows(root, "共 1 部"));
        assertFalse("a keyword searches every category", Stub.shows(root, "长街"));

        Stub.first(root, EditText.class).setText("长");
        Stub.await(() -> Stub.shows(root, "长街") && !Stub.shows(root, "纸飞机"));
        Stub.click(root, "长街");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(201, i.getIntExtra("id", 0));

        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        VideoView video = Stub.first(player.get().getWindow().getDecorView(), VideoView.class);
        Stub.await(() -> shadowOf(video).getVideoURIString() != null);
        // The intent carries no episode choice, and the player starts on episode 1's index.m3u8
        // from source 1.
        assertEquals(Stub.server().base + "/vod/1/201/1/index.m3u8", shadowOf(video).getVideoURIString());
        // Leaving the player pauses it and coming back plays on.
        player.pause();
        assertFalse(video.isPlaying());
        player.resume();
        assertTrue(video.isPlaying());
    }
}
