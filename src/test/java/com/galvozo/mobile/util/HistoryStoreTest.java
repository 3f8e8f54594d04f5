/*
 * Checks HistoryStore's rules. A new entry is kept only with enough progress (59 s is dropped, 61
 * s kept), while a known entry is updated even to 30 s. The latest save comes first. A signed-in
 * account sees its own list, apart from the guest's. Merging cloud rows keeps, per id, the row
 * with the later ts, and local wins a tie.
 */
package com.galvozo.mobile.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HistoryStoreTest {
    /**
     * Robolectric gives each case a fresh application, so each starts with empty stores.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    private static HistoryStore.Item item(int id, int pos) {
        HistoryStore.Item it = new HistoryStore.Item();
        it.id = id; it.name = "t" + id; it.pos = pos;
        return it;
    }

    @Test public void saveSkipsShortNewEntriesAndKeepsEachAccountApart() {
        HistoryStore.save(c, item(1, 59_000));
        assertTrue(HistoryStore.load(c).isEmpty());
        HistoryStore.save(c, item(1, 61_000));
        HistoryStore.save(c, item(2, 90_000));
        // id 1 already exists, so 30 s updates it instead of being dropped.
        HistoryStore.save(c, item(1, 30_000));
        List<HistoryStore.Item> l = HistoryStore.load(c);
        assertEquals(2, l.size());
        assertEquals(1, l.get(0).id);
        assertEquals(30_000, l.get(0).pos);

        AccountStore.save(c, "tok", "n", "13800001111");
        // Saving a session switches to that account's empty list; clearing it brings back the
        // guest's two entries.
        assertTrue(HistoryStore.load(c).isEmpty());
        AccountStore.clear(c);
        assertEquals(2, HistoryStore.load(c).size());
    }

    @Test public void mergeKeepsTheNewerEntryPerId() throws Exception {
        HistoryStore.save(c, item(1, 120_000));
        HistoryStore.save(c, item(2, 120_000));
        long t1 = HistoryStore.find(c, 1).ts, t2 = HistoryStore.find(c, 2).ts;
        JSONArray cloud = new JSONArray()
                .put(new JSONObject().put("id", 1).put("name", "cloud1").put("ep", 3).put("pos", 300).put("ts", t1 + 1))
                .put(new JSONObject().put("id", 2).put("name", "cloud2").put("pos", 10).put("ts", t2))
                .put(new JSONObject().put("id", 0).put("name", "no id").put("ts", t1 + 5))
                .put(new JSONObject().put("id", 3).put("name", "cloud3").put("pos", 70).put("ts", t1 - 100_000));
        HistoryStore.merge(c, cloud);
        List<HistoryStore.Item> l = HistoryStore.load(c);
        assertEquals(3, l.size());
        HistoryStore.Item one = HistoryStore.find(c, 1);
        assertEquals("cloud1", one.name);
        // Cloud pos 300 becomes 300,000, so cloud positions are in seconds and local ones in
        // milliseconds.
        assertEquals(300_000, one.pos);
        assertEquals(3, one.ep);
        assertEquals("a tie keeps local", "t2", HistoryStore.find(c, 2).name);
        // The id 0 row is dropped. cloud3, older by 100,000 ms, is added and sorts last.
        assertEquals("cloud3", l.get(2).name);
    }
}
