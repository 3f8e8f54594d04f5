/*
 * Builds and shows a modal card where a logged-in user sees their account expiry, asks for a 7-day
 * extension, or reports a paid tip whose amount maps to a number of days. show() assembles every
 * view in code. The shared loadExp runnable then calls AccountApi.renewStatus to fill the expiry
 * line, the pending-request notice and the payment QR image. Both action buttons go through
 * submit(), which calls AccountApi.renewSubmit and, when the server accepts, closes the dialog,
 * reruns loadExp and fires the caller's onChanged. tipDays, parse, fmt and expText are pure
 * helpers shared by the handlers, and loadImg fetches the QR bitmap on a background thread.
 */
package com.galvozo.mobile.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvozo.mobile.api.AccountApi;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 账号有效期 + 打赏助力 弹窗：
 * 看当前有效期 / 申请延长 7 天 / 打赏按金额自动对应时长（≤10元=30天；≤50元=180天；≤80元=265天；>80元=365天，最低10元）/ 展示管理员收款码。
 * 提交走服务端待审批制（AccountApi.renewSubmit），管理员审批后才改 expires_at。
 */
public class RenewSheet {

    /** 打开弹窗。onChanged 在提交成功后回调。 */
    public static void show(final Activity act, final boolean dark, final Runnable onChanged) {
        // Without a stored token nothing is built: the user gets a toast and show() returns,
        // because both server calls below need the token.
        final String token = AccountStore.token(act);
        if (token == null || token.isEmpty()) { Toast.makeText(act, "请先登录", Toast.LENGTH_SHORT).show(); return; }

        // The dark flag picks one of two palettes, and every view below takes its colors from these
        // six locals.
        final int bg     = dark ? Ui.CARD : Color.WHITE;
        final int bg2    = dark ? Ui.CARD2 : 0xFFEDEEFA;
        final int text   = dark ? Ui.TEXT : 0xFF1B1C2E;
        final int dim    = dark ? Ui.TEXT_DIM : 0xFF8C8FA6;
        final int accent = dark ? Ui.ACCENT : 0xFF5B57E8;
        final int line   = dark ? 0xFF35344A : 0xFFE6E7F3;

        // The dialog is created before any view so that the close button and submit() can capture
        // it for dismissal.
        final Dialog dlg = new Dialog(act);
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.roundStroke(bg, 20f, line, 1f, act));
        Ui.padding(card, act, 18, 16, 18, 18);

        // ── 标题 + 关闭 ─────────────────────────
        LinearLayout head = new LinearLayout(act);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // LayoutParams -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the title's width of 0 with
        // weight 1 makes it take all space left of the close button.
        card.addView(head, new LinearLayout.LayoutParams(-1, -2));

        TextView title = new TextView(act);
        title.setText("账号有效期");
        title.setTextSize(15);
        title.setTextColor(text);
        title.getPaint().setFakeBoldText(true);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));

        TextView xbtn = new TextView(act);
        xbtn.setText("关闭");
        xbtn.setTextSize(13);
        xbtn.setTextColor(dim);
        xbtn.setClickable(true);
        xbtn.setPadding(Ui.dp(act,8), Ui.dp(act,4), 0, Ui.dp(act,4));
        xbtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dlg.dismiss(); } });
        head.addView(xbtn, new LinearLayout.LayoutParams(-2, -2));

        // ── 当前有效期（异步 GET） ─────────────────────────
        final TextView expView = new TextView(act);
        // Stays empty until loadExp's callback fills it with expText's result or an error message.
        expView.setTextSize(13.5f);
        expView.setTextColor(text);
        Ui.padding(expView, act, 0, 14, 0, 4);
        card.addView(expView, new LinearLayout.LayoutParams(-1, -2));

        // ── 待审批提示（有未审批申请时显示） ─────────────────────────
        final TextView pendingView = new TextView(act);
        // GONE takes no space, so the line only appears once renewStatus reports a pending
        // request.
        pendingView.setTextSize(12);
        pendingView.setTextColor(accent);
        pendingView.setVisibility(View.GONE);
        Ui.padding(pendingView, act, 0, 2, 0, 8);
        card.addView(pendingView, new LinearLayout.LayoutParams(-1, -2));

        TextView policy = new TextView(act);
        policy.setText("快到期可以申请延长 7 天，管理员审批通过后加时长");
        policy.setTextSize(11.5f);
        policy.setTextColor(dim);
        card.addView(policy, new LinearLayout.LayoutParams(-1, -2));

        // ── 申请延长 7 天 ─────────────────────────
        final TextView extBtn = new TextView(act);
        extBtn.setText("申请延长 7 天");
        extBtn.setTextSize(14);
        extBtn.setGravity(Gravity.CENTER);
        extBtn.setTextColor(Color.WHITE);
        extBtn.getPaint().setFakeBoldText(true);
        extBtn.setBackground(Ui.round(accent, 12f, act));
        extBtn.setClickable(true);
        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(-1, Ui.dp(act, 44));
        lpBtn.topMargin = Ui.dp(act, 12);
        card.addView(extBtn, lpBtn);

        // ── 分割线 + 打赏助力 ─────────────────────────
        View div = new View(act);
        div.setBackgroundColor(line);
        LinearLayout.LayoutParams lpDiv = new LinearLayout.LayoutParams(-1, Ui.dp(act, 1));
        lpDiv.topMargin = Ui.dp(act, 16);
        card.addView(div, lpDiv);

        TextView tipTitle = new TextView(act);
        tipTitle.setText("打赏助力");
        tipTitle.setTextSize(14);
        tipTitle.setTextColor(text);
        tipTitle.getPaint().setFakeBoldText(true);
        Ui.padding(tipTitle, act, 0, 14, 0, 4);
        card.addView(tipTitle, new LinearLayout.LayoutParams(-1, -2));

        TextView tipSub = new TextView(act);
        tipSub.setText("最低 ¥10 元 · 按打赏金额自动对应时长（管理员审核后生效）");
        tipSub.setTextSize(11.5f);
        tipSub.setTextColor(dim);
        card.addView(tipSub, new LinearLayout.LayoutParams(-1, -2));

        // ── 管理员收款码（异步加载） ─────────────────────────
        final ImageView qr = new ImageView(act);
        // FIT_CENTER scales the downloaded image to fit inside the fixed 156 dp square without
        // cropping.
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setBackground(Ui.round(bg2, 12f, act));
        LinearLayout.LayoutParams lpQr = new LinearLayout.LayoutParams(Ui.dp(act, 156), Ui.dp(act, 156));
        lpQr.topMargin = Ui.dp(act, 10);
        lpQr.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(qr, lpQr);
        final TextView qrTip = new TextView(act);
        qrTip.setText("加载收款码…");
        qrTip.setTextSize(11);
        qrTip.setTextColor(dim);
        qrTip.setGravity(Gravity.CENTER);
        Ui.padding(qrTip, act, 0, 6, 0, 0);
        card.addView(qrTip, new LinearLayout.LayoutParams(-1, -2));

        // ── 打赏金额输入 ─────────────────────────
        LinearLayout amtRow = new LinearLayout(act);
        amtRow.setOrientation(LinearLayout.HORIZONTAL);
        amtRow.setGravity(Gravity.CENTER_VERTICAL);
        amtRow.setBackground(Ui.roundStroke(bg2, 12f, line, 1f, act));
        Ui.padding(amtRow, act, 14, 0, 14, 0);
        LinearLayout.LayoutParams lpAmt = new LinearLayout.LayoutParams(-1, Ui.dp(act, 46));
        lpAmt.topMargin = Ui.dp(act, 10);
        card.addView(amtRow, lpAmt);

        TextView yuanL = new TextView(act);
        yuanL.setText("打赏金额");
        yuanL.setTextSize(12.5f);
        yuanL.setTextColor(dim);
        amtRow.addView(yuanL, new LinearLayout.LayoutParams(-2, -2));

        final EditText amtEdit = new EditText(act);
        amtEdit.setHint("最低 ¥10 元");
        amtEdit.setTextColor(text);
        amtEdit.setHintTextColor(dim);
        amtEdit.setTextSize(14);
        amtEdit.setSingleLine(true);
        amtEdit.setBackground(null);
        // The decimal flag allows amounts like 12.5; the text still goes through parse(), which
        // turns anything unparsable into 0.
        amtEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LinearLayout.LayoutParams lpIpt = new LinearLayout.LayoutParams(0, -2, 1);
        lpIpt.leftMargin = Ui.dp(act, 12);
        amtRow.addView(amtEdit, lpIpt);

        TextView yuanR = new TextView(act);
        yuanR.setText("元");
        yuanR.setTextSize(12.5f);
        yuanR.setTextColor(dim);
        amtRow.addView(yuanR, new LinearLayout.LayoutParams(-2, -2));

        final TextView amtTip = new TextView(act);
        amtTip.setText("本人确认打赏金额，管理员审核 · 最低 ¥10 元");
        amtTip.setTextSize(11);
        amtTip.setTextColor(dim);
        Ui.padding(amtTip, act, 2, 6, 2, 0);
        card.addView(amtTip, new LinearLayout.LayoutParams(-1, -2));
        // Each edit re-parses the amount and rewrites the hint line: an empty or unparsable field
        // gives 0 and restores the default hint, while 20 shows "已填 ¥20".
        amtEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) {
                double v = parse(s.toString());
                amtTip.setText(v <= 0 ? "本人确认打赏金额，管理员审核 · 最低 ¥10 元"
                        : "已填 ¥" + fmt(v) + " · 本人确认打赏金额，管理员审核");
            }
        });

        final TextView tipBtn = new TextView(act);
        tipBtn.setText("我已付款，提交申请");
        tipBtn.setTextSize(14);
        tipBtn.setGravity(Gravity.CENTER);
        tipBtn.setTextColor(accent);
        tipBtn.setBackground(Ui.roundStroke(bg, 12f, accent, 1f, act));
        tipBtn.setClickable(true);
        LinearLayout.LayoutParams lpTipBtn = new LinearLayout.LayoutParams(-1, Ui.dp(act, 44));
        lpTipBtn.topMargin = Ui.dp(act, 10);
        card.addView(tipBtn, lpTipBtn);

        // 提交结果提示（行内，成功 / 失败）
        final TextView msgView = new TextView(act);
        msgView.setTextSize(12);
        msgView.setTextColor(dim);
        msgView.setVisibility(View.GONE);
        Ui.padding(msgView, act, 2, 9, 2, 0);
        card.addView(msgView, new LinearLayout.LayoutParams(-1, -2));

        // ── 异步加载：有效期 + 待审批 ─────────────────────────
        final Runnable loadExp = new Runnable() {
            // Kept as a Runnable so that submit() can rerun the same status fetch after a
            // successful request.
            public void run() {
                AccountApi.renewStatus(token, new AccountApi.Cb() {
                    public void onOk(JSONObject r) {
                        // When the server answers ok false, only the expiry line changes and the
                        // pending line and QR are left as they were.
                        if (!r.optBoolean("ok", false)) { expView.setText("登录状态已失效，请重新登录"); return; }
                        // A missing expires_at reads as 0, which expText shows as long-term; only
                        // positive timestamps are copied into AccountStore.
                        long e = r.optLong("expires_at", 0);
                        if (e > 0) AccountStore.setExpires(act, e);   // 同步到本地
                        expView.setText(expText(e));
                        JSONObject p = r.optJSONObject("pending");
                        if (p != null) {
                            // Any kind other than "tip" is shown as an extension; a tip shows its
                            // amount through fmt, so 20.0 becomes "打赏 20 元".
                            String k = p.optString("kind", "extend");
                            int days = p.optInt("days", 0);
                            double amt = p.optDouble("amount", 0);
                            pendingView.setVisibility(View.VISIBLE);
                            pendingView.setText("已提交：" + ("tip".equals(k) ? "打赏 " + fmt(amt) + " 元" : "申请延长 " + days + " 天")
                                    + "，等待管理员审批");
                        } else {
                            pendingView.setVisibility(View.GONE);
                        }
                        String payQr = r.optString("pay_qr", "");
                        // Without a pay_qr URL the image is cleared and the hint says no QR has
                        // been uploaded; otherwise loadImg fills the image later.
                        if (payQr.isEmpty()) { qr.setImageDrawable(null); qrTip.setText("管理员还没上传微信收款码"); }
                        else { qrTip.setText("微信扫一扫打赏"); loadImg(qr, payQr); }
                    }
                    public void onErr(String e) { expView.setText("有效期读取失败：" + e); }
                });
            }
        };
        // The first fetch starts while the dialog is still being built, and its results arrive
        // through the callback.
        loadExp.run();

        // ── 申请延长 7 天 ─────────────────────────
        extBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An extension request always asks for 7 days with amount 0.
                submit(act, token, "extend", 7, 0, extBtn, "已提交，申请延长 7 天，等待审批",
                        msgView, dlg, loadExp, onChanged);
            }
        });
        // ── 打赏助力 ─────────────────────────
        tipBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                double amt = parse(amtEdit.getText().toString());
                // The checks run in order: an empty or unparsable field (0) gets one message, a
                // parsed value under 10 such as 9.99 gets another, and neither reaches tipDays.
                if (amt <= 0) { Toast.makeText(act, "先填打赏金额（元）", Toast.LENGTH_SHORT).show(); return; }
                if (amt < 10) { Toast.makeText(act, "打赏最低 ¥10 元", Toast.LENGTH_SHORT).show(); return; }
                // The day count is derived here from the amount and sent along with it; for
                // example 60 gives 265 days.
                int days = tipDays(amt);
                submit(act, token, "tip", days, amt, tipBtn, "已提交：打赏 " + fmt(amt) + " 元，等待管理员审批",
                        msgView, dlg, loadExp, onChanged);
            }
        });

        dlg.setContentView(card);
        dlg.setCanceledOnTouchOutside(true);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is the screen width minus 48 dp, capped at 420 dp: a 1080 px screen at
            // density 3 gives min(1080 - 144, 1260) = 936 px.
            int width = Math.min(act.getResources().getDisplayMetrics().widthPixels - Ui.dp(act, 48), Ui.dp(act, 420));
            w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.CENTER);
            // ADJUST_RESIZE makes the window resize when the soft keyboard opens instead of the
            // keyboard covering the amount field.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dlg.show();
    }

    /** 提交一条延长/打赏申请：按钮禁用+换成「提交中…」，完成后恢复并行内提示失败；ok 后关弹窗+刷新+通知上层。 */
    private static void submit(final Activity act, String token, String kind, int days, double amount,
                               final TextView btn, final String okMsg,
                               final TextView msgView, final Dialog dlg,
                               final Runnable loadExp, final Runnable onChanged) {
        // The label is captured before it is replaced so that both callbacks restore the exact
        // text of whichever button was pressed.
        final String idle = btn.getText().toString();
        // Keeping the button disabled while the request is in flight stops repeat taps from
        // sending a second request.
        btn.setText("提交中…"); btn.setEnabled(false);
        // Hides the previous result line so that a stale error does not stay beside a new attempt.
        if (msgView != null) msgView.setVisibility(View.GONE);
        AccountApi.renewSubmit(token, kind, days, amount, new AccountApi.Cb() {
            public void onOk(JSONObject r) {
                btn.setText(idle); btn.setEnabled(true);
                // An ok-false reply is handled like a network error: the server's error text, or
                // 未知错误 when absent, is shown inline and the dialog stays open.
                if (!r.optBoolean("ok", false)) {
                    showMsg(act, msgView, "提交失败：" + r.optString("error", "未知错误"), false);
                    return;
                }
                // duplicate true means the server already holds a pending request; this still
                // counts as success and only the toast text differs.
                boolean dup = r.optBoolean("duplicate", false);
                Toast.makeText(act, dup ? "已有一条待审批的申请，请等管理员处理" : okMsg, Toast.LENGTH_SHORT).show();
                // Any Throwable from dismissal is swallowed so that the refresh and onChanged
                // below still run.
                if (dlg != null) try { dlg.dismiss(); } catch (Throwable ignored) {}
                if (loadExp != null) loadExp.run();
                if (onChanged != null) onChanged.run();
            }
            public void onErr(String e) {
                btn.setText(idle); btn.setEnabled(true);
                showMsg(act, msgView, "提交失败：" + e, false);
            }
        });
    }

    /** 在弹窗内行内显示结果（成功绿/失败红）；没有提示行时用 Toast。 */
    private static void showMsg(Activity act, TextView v, String text, boolean ok) {
        // Without a message view the text falls back to a toast; otherwise the color is reset on
        // every call, green when ok and red when not.
        if (v == null) { Toast.makeText(act, text, Toast.LENGTH_SHORT).show(); return; }
        v.setText(text);
        v.setTextColor(ok ? 0xFF12A150 : 0xFFFF5A5A);
        v.setVisibility(View.VISIBLE);
    }

    // ── 时长对应（按打赏金额，最低 ¥10）：>80→365天 / >50→265天 / >10→180天 / ≤10→30天 ──
    public static int tipDays(double amount) {
        // Non-positive amounts give 0 days, and each bound is inclusive: 10 gives 30, 10.01 gives
        // 180, 50 gives 180, 80 gives 265, and 80.01 gives 365.
        if (amount <= 0)  return 0;
        if (amount <= 10) return 30;
        if (amount <= 50) return 180;
        if (amount <= 80) return 265;
        return 365;
    }

    /**
     * Null is treated as blank, and any parse failure, blank text included, returns 0, which
     * callers read as no amount entered.
     */
    private static double parse(String s) { try { return Double.parseDouble((s == null ? "" : s).trim()); } catch (Throwable e) { return 0; } }
    /**
     * Values within 0.001 of a whole number print without decimals (12.0 and 12.0004 both become
     * "12"); others use Double's own text, so 12.5 stays "12.5".
     */
    private static String fmt(double v) { return Math.abs(v - Math.rint(v)) < 0.001 ? String.valueOf((long) Math.rint(v)) : String.valueOf(v); }

    private static String expText(long e) {
        // A non-positive timestamp means the account has no expiry.
        if (e <= 0) return "当前：长期有效";
        // The timestamp is in milliseconds and the day count is truncated integer division by
        // 86,400,000: 36 hours left gives 1 and a few hours give 0; only a time not after now takes
        // the expired branch.
        long now = System.currentTimeMillis();
        long days = (e - now) / 86400000L;
        // The date is formatted in the device's default time zone.
        String s = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(e));
        return e <= now ? "当前：有效期至 " + s + " · 已到期" : "当前：有效期至 " + s + " · 还剩 " + days + " 天";
    }

    /** 异步拉图填进 ImageView；失败则留空。 */
    private static void loadImg(final ImageView iv, final String url) {
        // The cast needs the ImageView to have been created with an Activity context, as qr is in
        // show(); the Activity supplies runOnUiThread.
        final Activity act = (Activity) iv.getContext();
        // Each call starts its own thread, because Android does not allow network I/O on the main
        // thread.
        new Thread(new Runnable() { public void run() {
            Bitmap bmp = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                // The 10 s connect and 12 s read timeouts limit how long the thread can block, and
                // redirects are followed.
                c.setConnectTimeout(10000); c.setReadTimeout(12000); c.setInstanceFollowRedirects(true);
                // decodeStream returns null for data it cannot decode as an image, which leaves
                // bmp null.
                bmp = BitmapFactory.decodeStream(c.getInputStream());
            } catch (Throwable ignore) {
            } finally { if (c != null) c.disconnect(); }
            final Bitmap f = bmp;
            // The bitmap is handed to the main thread because views may only be changed there, and
            // a null result changes nothing.
            act.runOnUiThread(new Runnable() { public void run() { if (f != null) iv.setImageBitmap(f); } });
        } }).start();
    }
}
