package com.galvozo.mobile.api;

import com.galvozo.Stub;
import com.galvozo.mobile.model.LiveChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Test public void liveListKeepsCentralSatelliteAndHkMoTwGroupsAndRanksSources() {
        Stub.server();
        String m3u = "#EXTM3U\r\n"
                + "#EXTINF:-1 group-title=\"央视频道\",CCTV-5\r\nhttp://a/cctv5_1080.m3u8\r\n"
                + "#EXTINF:-1 group-title=\"央视频道\",CCTV-5\r\nhttp://a/cctv5.m3u8\r\n"
                + "#EXTINF:-1 group-title=\"央视频道\",CCTV-5\r\nhttp://a/cctv5_720.m3u8\r\n"
                + "#EXTINF:-1 group-title=\"央视频道\",CCTV-5\r\nhttp://a/cctv5.m3u8\r\n"
                + "http://a/no-name-after-first-url.m3u8\r\n"
                + "#EXTINF:-1 group-title=\"地方频道\",城市台\r\nhttp://a/city.m3u8\r\n"
                + "#EXTINF:-1 group-title=\"台湾\",民视\r\nrtmp://a/ftv\r\nhttp://a/ftv.m3u8\r\n"
                + "#EXTINF:-1 group-title=\"卫视频道\",\r\nhttp://a/nameless.m3u8\r\n";
        for (int i = 0; i < 7; i++) m3u += "#EXTINF:-1 group-title=\"卫视频道\",湖南卫视\nhttp://b/hn" + i + ".m3u8\n";

        List<LiveChannel> chs = ApiClient.parseLiveChannels(m3u);
        assertEquals(3, chs.size());
        LiveChannel cctv = chs.get(0), ftv = chs.get(1), hn = chs.get(2);
        assertEquals("CCTV-5", cctv.name);
        assertEquals(Arrays.asList("http://a/cctv5_720.m3u8", "http://a/cctv5.m3u8", "http://a/cctv5_1080.m3u8"), cctv.sources);
        assertEquals("http://a/cctv5_720.m3u8", cctv.url);
        assertEquals("http://a/cctv5.m3u8", cctv.url2);
        assertEquals("民视", ftv.name);
        assertEquals("http://a/ftv.m3u8", ftv.url);
        assertNull(ftv.url2);
        assertEquals(6, hn.sources.size());
    }

    @Test public void userAdReportIsCountedPerUrl() {
        Stub.server();
        String url = "http://a/report-" + System.nanoTime() + ".m3u8";
        int[] counts = {0, 0};
        ApiClient.reportUserAd("台", url, "直播", true, "", (ok, count, err) -> counts[0] = ok ? count : -1);
        Stub.await(() -> counts[0] != 0);
        ApiClient.reportUserAd("台", url, "直播", true, "", (ok, count, err) -> counts[1] = ok ? count : -1);
        Stub.await(() -> counts[1] != 0);
        assertArrayEquals(new int[] {1, 2}, counts);

        String[] err = {null};
        ApiClient.reportUserAd("台", null, "直播", true, "", (ok, count, e) -> err[0] = ok ? "ok" : e);
        Stub.await(() -> err[0] != null);
        assertEquals("缺少 url", err[0]);
    }
}
