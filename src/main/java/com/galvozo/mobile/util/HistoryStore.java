/*
 * Keeps a per-account list of played titles in preferences as Gson JSON, with episode and resume
 * position, newest first and capped at 50 entries. Every write reloads the whole list, edits it
 * and writes it back under the key from keyFor, so changing the stored identifier changes which
 * list is seen. pushAll sends the full list to the cloud when a token exists. merge folds a cloud
 * list back in, keeping the newer timestamp for each id.
 */
package com.galvozo.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galvozo.mobile.api.AccountApi;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 播放历史本地缓存（按账号隔离），逐集续播位置 + 最多 50 条。
 *  已登录账号时：本地记录经 {@link #pushAll} 上推云端合并。 */
public class HistoryStore {
    private static final String PREF = "mobile_player";
    private static final String KEY = "history";

    public static class Item {
        public int id;
        public String name;
        public String pic;
        public int ep;
        public int pos;
        public long ts;
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Guest history lives under its own key; an account with identifier abc uses history_abc.
     */
    private static String keyFor(Context c) {
        String id = AccountStore.identifier(c);
        return id == null || id.isEmpty() ? "history_guest" : "history_" + id;
    }

    public static void clear(Context c) {
        sp(c).edit().remove(keyFor(c)).apply();
    }

    /**
     * A missing key parses as an empty array. Malformed JSON also yields an empty, modifiable list
     * rather than an exception.
     */
    public static List<Item> load(Context c) {
        String json = sp(c).getString(keyFor(c), "[]");
        try {
            Type t = new TypeToken<List<Item>>() {}.getType();
            List<Item> list = new Gson().fromJson(json, t);
            return list == null ? new ArrayList<>() : list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Any existing entry with the same id is removed first, which keeps ids unique. The entry is
     * then reinserted at the front with a fresh ts. So a known title last stopped at 30 s still
     * updates, while an unseen title at 45000 ms is dropped.
     */
    public static void save(Context c, Item item) {
        List<Item> list = load(c);
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == item.id) { list.remove(i); found = true; break; }
        }
        // 新条目位置 < 60s 不记录；已有条目总是更新
        if (!found && item.pos < 60000) {
            return;
        }
        item.ts = System.currentTimeMillis();
        list.add(0, item);
        while (list.size() > 50) list.remove(list.size() - 1);
        sp(c).edit().putString(keyFor(c), new Gson().toJson(list)).apply();
    }

    public static Item find(Context c, int id) {
        for (Item it : load(c)) if (it.id == id) return it;
        return null;
    }

    /** 把完整本地播放历史上推云端合并（已登录才有效）。节流 30s。 */
    private static long lastPushAt = 0;

    public static void pushAll(Context c) { push(c, false); }
    public static void pushAllNow(Context c) { push(c, true); }

    /**
     * The 30 s throttle timestamp is static and shared by all callers; force skips the check.
     * Positions go up in whole seconds, so 61500 ms is sent as 61.
     */
    private static void push(Context c, boolean force) {
        String tok = AccountStore.token(c);
        if (tok.isEmpty()) return;                       // 未登录不上推（仍只用本地）
        long now = System.currentTimeMillis();
        if (!force && now - lastPushAt < 30_000) return;
        lastPushAt = now;
        JSONArray arr = new JSONArray();
        for (HistoryStore.Item it : load(c)) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", it.id);
                o.put("name", it.name == null ? "" : it.name);
                o.put("pic", it.pic == null ? "" : it.pic);
                o.put("ep", it.ep);
                o.put("pos", it.pos / 1000);             // ms → 秒上云
                o.put("ts", it.ts);
            } catch (Exception ignored) {}
            arr.put(o);
        }
        if (arr.length() == 0) return;
        AccountApi.pushHistory(tok, arr, new AccountApi.Cb() {
            @Override public void onOk(JSONObject data) { }
            @Override public void onErr(String msg) { }      // 同步失败不打扰用户，本地仍是兜底
        });
    }

    /** 拉云端合并结果写回本地（取每个 id 较新 ts 的一条），保持 50 条上限。 */
    public static void merge(Context c, JSONArray cloud) {
        List<HistoryStore.Item> local = load(c);
        for (int i = 0; i < cloud.length(); i++) {
            JSONObject o = cloud.optJSONObject(i);
            if (o == null) continue;
            HistoryStore.Item it = new HistoryStore.Item();
            it.id = o.optInt("id");
            // Cloud rows without an id, or with id 0, are skipped.
            if (it.id == 0) continue;
            it.name = o.optString("name");
            it.pic = o.optString("pic");
            it.ep = o.optInt("ep");
            it.pos = o.optInt("pos") * 1000;             // 秒 → ms
            it.ts = o.optLong("ts");
            boolean keepLocal = false;
            for (int j = 0; j < local.size(); j++) {
                if (local.get(j).id == it.id) {
                    // A tie keeps the local entry. For example, local ts 100 against cloud ts 200
                    // drops the local entry and adds the cloud one.
                    if (local.get(j).ts < it.ts) local.remove(j);
                    else keepLocal = true;               // 本地更新，保持不变
                    break;
                }
            }
            if (!keepLocal) local.add(it);
        }
        // Sorting by ts descending restores the newest-first order that save keeps, before
        // trimming to 50.
        local.sort((a, b) -> Long.compare(b.ts, a.ts));
        while (local.size() > 50) local.remove(local.size() - 1);
        sp(c).edit().putString(keyFor(c), new Gson().toJson(local)).apply();
    }
}
