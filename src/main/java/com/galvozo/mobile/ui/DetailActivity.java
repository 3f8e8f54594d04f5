/*
 * Shows a detail screen for a Movie passed as JSON in the "movie" intent extra: onCreate builds
 * the whole view tree in code, then requests the full record by vod_id. The response callback
 * fills the meta line and intro, parses vod_play_url into the eps list and redraws the episode
 * grid. The eps list is shared state: the play button and grid buttons read it, and playEp
 * serializes all of it to PlayerActivity with the chosen index. Playback requires a logged-in
 * account; otherwise a dialog offers to open MainActivity.
 */
package com.galvozo.mobile.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.galvozo.mobile.api.ApiClient;
import com.galvozo.mobile.model.Movie;
import com.galvozo.mobile.util.AccountStore;
import com.galvozo.mobile.util.Ui;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DetailActivity extends AppCompatActivity {

    /**
     * Parsed from the intent, then updated with vod_play_url and vod_content from the detail
     * response.
     */
    private Movie movie;
    private TextView metaView, intro;
    private LinearLayout epBox;
    /**
     * Filled only by parseEps, so it stays empty until the detail response has been parsed.
     */
    private final List<Ep> eps = new ArrayList<>();
    /**
     * Selects between 3 and 100 max lines for the intro text.
     */
    private boolean introExpanded = false;

    /** 剧集条目 */
    public static class Ep {
        public String name, url;
        public Ep(String name, String url) { this.name = name; this.url = url; }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String json = getIntent().getStringExtra("movie");
        // Without the extra there is nothing to show, so the activity closes at once.
        if (json == null) { finish(); return; }
        movie = new Gson().fromJson(json, Movie.class);
        // buildUi must run first because the detail callback writes into metaView, intro and
        // epBox, which it creates.
        buildUi();
        loadDetail();
    }

    private void buildUi() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Ui.padding(root, this, 16, 12, 16, 24);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the same codes are used in every
        // LayoutParams below.
        sv.addView(root, new ViewGroup.LayoutParams(-1, -2));

        // 返回按钮
        TextView back = new TextView(this);
        back.setText("‹ 返回"); back.setTextSize(15); back.setTextColor(Ui.TEXT_DIM);
        Ui.padding(back, this, 0, 8, 0, 12);
        back.setOnClickListener(v -> finish());
        root.addView(back, new LinearLayout.LayoutParams(-2, -2));

        // 顶部：封面 + 信息
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));

        FrameLayout pf = new FrameLayout(this);
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackground(Ui.round(Ui.CARD, 12, this));
        // Clips the loaded image to the outline of its background drawable.
        poster.setClipToOutline(true);
        pf.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(Ui.dp(this, 118), Ui.dp(this, 168));
        pp.setMargins(0, 0, Ui.dp(this, 14), 0);
        top.addView(pf, pp);
        // With a null or empty URL nothing is loaded and only the background shows.
        if (movie.vod_pic != null && !movie.vod_pic.isEmpty())
            Picasso.get().load(movie.vod_pic).fit().centerCrop().into(poster);

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives this column whatever width remains after the 118dp poster
        // and its 14dp margin.
        top.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

        TextView name = new TextView(this);
        name.setText(movie.vod_name == null ? "" : movie.vod_name);
        name.setTextSize(19); name.setTextColor(Ui.TEXT);
        name.getPaint().setFakeBoldText(true);
        name.setMaxLines(3);
        info.addView(name, new LinearLayout.LayoutParams(-1, -2));

        TextView rem = new TextView(this);
        rem.setText(movie.vod_remarks != null ? movie.vod_remarks : "");
        rem.setTextSize(12); rem.setTextColor(Ui.GREEN);
        rem.setPadding(0, Ui.dp(this, 8), 0, 0);
        info.addView(rem, new LinearLayout.LayoutParams(-1, -2));

        metaView = new TextView(this);
        metaView.setTextSize(12); metaView.setTextColor(Ui.TEXT_DIM);
        metaView.setPadding(0, Ui.dp(this, 6), 0, 0);
        info.addView(metaView, new LinearLayout.LayoutParams(-1, -2));

        // 立即播放按钮
        TextView play = new TextView(this);
        play.setText("▶ 立即播放"); play.setTextSize(15); play.setTextColor(Ui.TEXT);
        play.setGravity(Gravity.CENTER);
        play.setBackground(Ui.round(Ui.ACCENT, 20, this));
        Ui.padding(play, this, 20, 10, 20, 10);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
        bp.setMargins(0, Ui.dp(this, 14), 0, 0);
        info.addView(play, bp);
        play.setOnClickListener(v -> {
            // Before the detail response is parsed eps is empty, so a tap only shows a toast.
            if (eps.isEmpty()) { toast("还在加载选集…"); return; }
            // Always starts the first episode from position 0.
            playEp(0, 0);
        });

        // 简介
        intro = new TextView(this);
        intro.setTextSize(13); intro.setTextColor(Ui.TEXT_DIM);
        intro.setLineSpacing(0, 1.35f);
        intro.setMaxLines(3);
        Ui.padding(intro, this, 0, 18, 0, 0);
        intro.setOnClickListener(v -> {
            introExpanded = !introExpanded;
            // 100 lines acts as the expanded limit.
            intro.setMaxLines(introExpanded ? 100 : 3);
        });
        root.addView(intro, new LinearLayout.LayoutParams(-1, -2));

        // 选集
        TextView ept = new TextView(this);
        ept.setText("选集"); ept.setTextSize(15); ept.setTextColor(Ui.TEXT);
        ept.getPaint().setFakeBoldText(true);
        Ui.padding(ept, this, 0, 22, 0, 10);
        root.addView(ept, new LinearLayout.LayoutParams(-1, -2));

        epBox = new LinearLayout(this);
        epBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(epBox, new LinearLayout.LayoutParams(-1, -2));

        setContentView(sv);
    }

    private void loadDetail() {
        ApiClient.get("?ac=detail&ids=" + movie.vod_id, new ApiClient.DataCallback() {
            @Override public void onSuccess(String json) {
                try {
                    JsonObject ob = new Gson().fromJson(json, JsonObject.class);
                    // Uses the first element of "list"; a missing or empty list throws and ends in
                    // the failure toast below.
                    JsonObject item = ob.getAsJsonArray("list").get(0).getAsJsonObject();
                    if (item.has("vod_play_url")) movie.vod_play_url = item.get("vod_play_url").getAsString();
                    if (item.has("vod_content")) movie.vod_content = item.get("vod_content").getAsString();
                    String year = item.has("vod_year") ? item.get("vod_year").getAsString() : "";
                    String area = item.has("vod_area") ? item.get("vod_area").getAsString() : "";
                    String tn = item.has("type_name") ? item.get("type_name").getAsString() : "";
                    // With type "Drama", year "2020" and area "US" this shows "Drama · 2020 · US";
                    // an empty type or year is dropped together with its separator.
                    metaView.setText((tn.isEmpty() ? "" : tn + " · ")
                            + (year.isEmpty() ? "" : year + " · ") + area);
                    if (movie.vod_content != null)
                        intro.setText(Html.fromHtml(movie.vod_content.replace("<br>", "\n")).toString().trim());
                    // Runs inside the try, so any exception thrown while building the grid also
                    // ends in the failure toast.
                    parseEps();
                } catch (Exception e) { toast("详情解析失败：" + e.getMessage()); }
            }
            @Override public void onError(String error) { toast("加载失败：" + error); }
        });
    }

    /** vod_play_url → 选集，$$$ 多源取第一个，# 分集，$ 切名/链 */
    private void parseEps() {
        // Cleared first so that a repeated parse does not append duplicates.
        eps.clear();
        // An empty play URL still renders, giving one row of placeholders.
        if (movie.vod_play_url == null || movie.vod_play_url.isEmpty()) { renderEps(); return; }
        // Only the first source is kept: "A$u1#B$u2$$$C$u3" becomes "A$u1#B$u2", giving episodes
        // A→u1 and B→u2.
        String src = movie.vod_play_url.split("\\$\\$\\$")[0];
        for (String s : src.split("#")) {
            if (s.isEmpty()) continue;
            int i = s.indexOf('$');
            // Splits on the first '$' and needs a non-empty name and URL, so "$u" and "A$" are
            // skipped while a URL may itself contain '$'.
            if (i > 0 && i < s.length() - 1)
                eps.add(new Ep(s.substring(0, i), s.substring(i + 1)));
        }
        renderEps();
    }

    private void renderEps() {
        epBox.removeAllViews();
        int cols = 4;
        // Ceiling division with a floor of one row: 10 episodes give 3 rows, and 0 episodes give
        // 1.
        int rows = Math.max(1, (eps.size() + cols - 1) / cols);
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < cols; c++) {
                int idx = r * cols + c;
                if (idx >= eps.size()) {
                    // Empty cells get the same weight and margins as buttons, so a short last row
                    // keeps buttons the same width as full rows.
                    View ph = new View(this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1);
                    lp.setMargins(0, 0, Ui.dp(this, 8), Ui.dp(this, 8));
                    row.addView(ph, lp);
                    continue;
                }
                TextView b = new TextView(this);
                b.setText(eps.get(idx).name);
                b.setTextSize(13); b.setTextColor(Ui.TEXT); b.setGravity(Gravity.CENTER);
                b.setBackground(Ui.round(Ui.CARD, 8, this)); b.setSingleLine(true);
                b.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1);
                lp.setMargins(0, 0, Ui.dp(this, 8), Ui.dp(this, 8));
                b.setOnClickListener(v -> playEp(idx, 0));
                row.addView(b, lp);
            }
            epBox.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /** 跳转播放器；未登录则引导登录 */
    private void playEp(int idx, int pos) {
        // The login check comes before building the intent, so no player is started for a
        // logged-out user.
        if (!AccountStore.isLoggedIn(this)) {
            new AlertDialog.Builder(this).setTitle("需要登录")
                    .setMessage("观看影片需要登录吉影账号，现在去登录？")
                    .setPositiveButton("去登录", (d, w) ->
                            startActivity(new Intent(this, MainActivity.class)))
                    .setNegativeButton("取消", null).show();
            return;
        }
        Intent it = new Intent(this, PlayerActivity.class);
        it.putExtra("mode", "play");
        it.putExtra("id", movie.vod_id);
        it.putExtra("name", movie.vod_name);
        it.putExtra("pic", movie.vod_pic);
        // The whole episode list goes to the player, and "index" selects where to start.
        it.putExtra("eps", new Gson().toJson(eps));
        it.putExtra("index", idx);
        // Both callers pass 0, so playback starts from the beginning.
        it.putExtra("pos", pos);
        startActivity(it);
    }

    /**
     * Shows a short toast with the given message.
     */
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
}
