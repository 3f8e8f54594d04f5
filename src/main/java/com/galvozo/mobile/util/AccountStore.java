/*
 * Keeps the signed-in account's token, display name, identifier and expiry in one private
 * preferences file. Values are read back with empty-string or zero defaults, so an absent value
 * never comes back as null.
 */
package com.galvozo.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 账户本地存储。
 */
public class AccountStore {
    private static final String PREF = "acct";
    private static final String K_TOKEN = "token";
    private static final String K_NAME = "name";
    private static final String K_ID = "identifier";
    private static final String K_EXPIRE = "expire";

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static String token(Context c) { return sp(c).getString(K_TOKEN, ""); }
    public static String name(Context c) { return sp(c).getString(K_NAME, ""); }
    public static String identifier(Context c) { return sp(c).getString(K_ID, ""); }
    public static long expires(Context c) { return sp(c).getLong(K_EXPIRE, 0L); }
    public static void setExpires(Context c, long ts) {
        sp(c).edit().putLong(K_EXPIRE, ts).apply();
    }

    /**
     * Login state depends on the token alone; the name, identifier and expiry are not checked.
     */
    public static boolean isLoggedIn(Context c) { return !token(c).isEmpty(); }

    /**
     * Null arguments are stored as empty strings, and the expiry is left as it was. apply writes
     * to disk asynchronously, but later reads see the new values at once.
     */
    public static void save(Context c, String token, String name, String identifier) {
        sp(c).edit()
                .putString(K_TOKEN, token == null ? "" : token)
                .putString(K_NAME, name == null ? "" : name)
                .putString(K_ID, identifier == null ? "" : identifier)
                .apply();
    }

    public static void clear(Context c) {
        sp(c).edit().remove(K_TOKEN).remove(K_NAME).remove(K_ID).remove(K_EXPIRE).apply();
    }
}
