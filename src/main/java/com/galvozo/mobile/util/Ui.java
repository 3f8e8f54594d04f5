/*
 * Helpers for views built in code: converting dp to pixels, making rounded-rectangle backgrounds
 * with an optional border, setting dp padding, parsing color strings with a fallback, and showing
 * or hiding the soft keyboard. round, roundStroke and padding all convert through dp, so they
 * share its rounding and its one-pixel minimum.
 */
package com.galvozo.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** 原生 UI 的小工具：dp、圆角、配色快捷方式。 */
public class Ui {
    public static final int BG = 0xFF0D0D12;      // 页面底
    public static final int CARD = 0xFF1A1A24;    // 卡片
    public static final int CARD2 = 0xFF23232F;   // 输入框底
    public static final int TEXT = 0xFFFFFFFF;
    public static final int TEXT_DIM = 0xFF9A9AAD;
    public static final int GREEN = 0xFF00BE06;
    public static final int ACCENT = 0xFF4D9CFF;

    public static int dp(Context c, float v) {
        // Multiplies by screen density, rounds, and returns at least 1 px for any non-zero size:
        // 44 dp at density 2.75 gives 121 px, and 0 dp gives 0 px, so padding with 0 sides sets none.
        return v == 0 ? 0 : Math.max(1, Math.round(v * c.getResources().getDisplayMetrics().density));
    }

    /** 纯色圆角矩形。 */
    public static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    public static GradientDrawable roundStroke(int color, float radiusDp, int strokeColor, float strokeDp, Context c) {
        // Builds on round, then adds a border whose width also goes through dp.
        GradientDrawable d = round(color, radiusDp, c);
        d.setStroke(dp(c, strokeDp), strokeColor);
        return d;
    }

    public static void padding(View v, Context c, float l, float t, float r, float b) {
        v.setPadding(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
    }

    /** 解析配色字符串（"#16161A"），解析失败退回默认值。 */
    public static int parse(String s, int def) {
        // Any Exception from parseColor, such as an unrecognized format, returns def instead.
        try { return Color.parseColor(s); } catch (Exception e) { return def; }
    }

    /** 主动拉起输入框的键盘。 */
    public static void showKeyboard(Context c, View focused) {
        // Exceptions are swallowed, so on failure the keyboard is left as it was.
        try {
            InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ignored) { }
    }

    /** 收起软键盘。 */
    public static void hideKeyboard(Activity a) {
        try {
            View focused = a.getCurrentFocus();
            // Falls back to a new View when nothing has focus, so there is always a view to take a
            // window token from.
            if (focused == null) focused = new View(a);
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        } catch (Exception ignored) { }
    }
}
