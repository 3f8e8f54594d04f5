package com.galvozo.tv.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import com.galvozo.Stub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TvScreensTest {
    @Test public void tabsAndKeywordQueryAndTitleOpensPlayerWithFirstEpisode() {
        MainActivity a = Stub.launch(MainActivity.class);
        View root = a.getWindow().getDecorView();
        Stub.await(() -> Stub.shows(root, "共 4 部"));
        assertTrue(Stub.shows(root, "夜航"));
        assertTrue("two columns share the width", Stub.find(root, "夜航").getWidth() > root.getWidth() / 4);

        Stub.click(root, "电视剧");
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

        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
        VideoView video = Stub.first(p.getWindow().getDecorView(), VideoView.class);
        Stub.await(() -> shadowOf(video).getVideoURIString() != null);
        assertEquals(Stub.server().base + "/vod/1/201/1/index.m3u8", shadowOf(video).getVideoURIString());
    }
}
