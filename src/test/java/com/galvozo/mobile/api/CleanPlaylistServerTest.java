package com.galvozo.mobile.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Set;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CleanPlaylistServerTest {
    private static String strip(String playlist) throws Exception {
        Method m = CleanPlaylistServer.class.getDeclaredMethod("stripAdBlocks", String.class);
        m.setAccessible(true);
        return (String) m.invoke(null, playlist);
    }

    private static String segs(String name, int from, int n, double dur) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < from + n; i++) s.append("#EXTINF:").append(dur).append(",\n").append(name).append(i).append(".ts\n");
        return s.toString();
    }

    @Test public void localServerListensOnLoopbackOnly() throws Exception {
        assertTrue(CleanPlaylistServer.urlFor("http://example.test/a.m3u8").startsWith("http://127.0.0.1:"));
        Field socket = CleanPlaylistServer.class.getDeclaredField("serverSocket");
        socket.setAccessible(true);
        assertTrue(((ServerSocket) socket.get(null)).getInetAddress().isLoopbackAddress());
    }

    @Test public void blockedFirstSegmentKeepsThePlaylistHeader() throws Exception {
        Field cache = CleanPlaylistServer.class.getDeclaredField("blockedSegsCache");
        Field stamp = CleanPlaylistServer.class.getDeclaredField("blockedSegsStamp");
        cache.setAccessible(true);
        stamp.setAccessible(true);
        cache.set(null, Set.of("c100.ts"));
        stamp.set(null, System.currentTimeMillis());
        try {
            Method m = CleanPlaylistServer.class.getDeclaredMethod("stripBlockedSegs", String.class);
            m.setAccessible(true);
            String head = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n";
            assertEquals(head + segs("c", 101, 1, 10) + "#EXT-X-ENDLIST\n",
                    m.invoke(null, head + segs("c", 100, 2, 10) + "#EXT-X-ENDLIST\n"));
        } finally {
            cache.set(null, null);
        }
    }

    @Test public void shortInsertBetweenLongContentIsCutUnlessTooMuchWouldGo() throws Exception {
        String head = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n";
        String withInsert = head + segs("c", 100, 12, 10) + "#EXT-X-DISCONTINUITY\n" + segs("x", 10, 3, 5)
                + "#EXT-X-DISCONTINUITY\n" + segs("c", 112, 12, 10) + "#EXT-X-ENDLIST\n";
        String out = strip(withInsert);
        assertFalse(out.contains("x10.ts"));
        assertTrue(out.contains("c100.ts") && out.contains("c123.ts"));
        assertEquals(1, out.split("#EXT-X-DISCONTINUITY", -1).length - 1);
        assertTrue(out.endsWith("#EXT-X-ENDLIST\n"));

        // Three short blocks would leave under 70% of the time: the playlist stays as it was.
        String many = head + segs("c", 100, 12, 10);
        for (int b = 0; b < 3; b++) many += "#EXT-X-DISCONTINUITY\n" + segs("x", b * 10, 3, 15);
        assertEquals(many, strip(many));

        // One block alone is never cut.
        String single = head + segs("c", 100, 2, 10) + "#EXT-X-ENDLIST\n";
        assertEquals(single, strip(single));
    }
}
