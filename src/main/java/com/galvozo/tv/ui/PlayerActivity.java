package com.galvozo.tv.ui;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galvozo.mobile.api.ApiClient;

public class PlayerActivity extends Activity {
    private TextView[] epBtns;
    private String[] epNames;
    private String[] epUrls;
    private LinearLayout episodesBox;
    private TextView titleView;
    private VideoView video;
    private int videoId;
    private int currentEp = 0;
    private int epFocus = 0;
    private boolean showEp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while building the screen is shown as text instead of crashing the
        // activity.
        try {
            this.videoId = getIntent().getIntExtra("id", 0);
            String name = getIntent().getStringExtra("name");
            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(Color.BLACK);
            this.video = new VideoView(this);
            root.addView(this.video, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.titleView = new TextView(this);
            this.titleView.setText(name);
            this.titleView.setTextColor(Color.WHITE);
            this.titleView.setTextSize(20.0f);
            this.titleView.setPadding(40, 30, 40, 10);
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            root.addView(this.titleView, tp);
            TextView epToggle = new TextView(this);
            epToggle.setText("📺 选集");
            epToggle.setTextColor(Color.WHITE);
            epToggle.setTextSize(16.0f);
            epToggle.setPadding(20, 10, 20, 10);
            epToggle.setBackgroundColor(Color.parseColor("#333333"));
            epToggle.setGravity(Gravity.CENTER);
            epToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PlayerActivity.this.showEp) {
                        PlayerActivity.this.showEp = false;
                        PlayerActivity.this.hideEpisodeList();
                    } else {
                        PlayerActivity.this.showEp = true;
                        PlayerActivity.this.showEpisodeList();
                    }
                }
            });
            FrameLayout.LayoutParams epBtnLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
            epBtnLp.setMargins(0, 0, 30, 30);
            root.addView(epToggle, epBtnLp);
            this.episodesBox = new LinearLayout(this);
            this.episodesBox.setOrientation(LinearLayout.VERTICAL);
            this.episodesBox.setPadding(40, 10, 40, 100);
            this.episodesBox.setVisibility(View.GONE);
            FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            root.addView(this.episodesBox, ep);
            setContentView(root);
            loadDetail();
        } catch (Exception e) {
            TextView err = new TextView(this);
            err.setText("启动失败: " + e.getMessage());
            err.setTextColor(Color.RED);
            err.setTextSize(20.0f);
            err.setPadding(40, 40, 40, 40);
            setContentView(err);
        }
    }

    private void loadDetail() {
        ApiClient.get("?ac=detail&ids=" + this.videoId, new ApiClient.DataCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JsonObject root = new Gson().fromJson(data, JsonObject.class);
                    JsonArray list = root.getAsJsonArray("list");
                    // An empty list throws here and is shown as a load failure.
                    JsonObject m = list.get(0).getAsJsonObject();
                    String urls = m.get("vod_play_url").getAsString();
                    // Episodes are separated by '#', each given as "name$url"
                    String[] parts = urls.split("#");
                    PlayerActivity.this.epUrls = new String[parts.length];
                    PlayerActivity.this.epNames = new String[parts.length];
                    PlayerActivity.this.epBtns = new TextView[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        String[] ep = parts[i].split("\\$");
                        PlayerActivity.this.epNames[i] = ep.length > 0 ? ep[0] : "第" + (i + 1) + "集";
                        PlayerActivity.this.epUrls[i] = ep.length > 1 ? ep[1] : parts[i];
                    }
                    // The list and its buttons are built only for more than one episode; with one,
                    // epBtns holds only null and every key path checks length > 1 before using it.
                    if (parts.length > 1) {
                        PlayerActivity.this.buildEpisodeList();
                    }
                    // Plays the first episode right after parsing, with no user action.
                    PlayerActivity.this.play(0);
                } catch (Exception e) {
                    PlayerActivity.this.titleView.setText("加载失败");
                }
            }

            @Override
            public void onError(String msg) {
                PlayerActivity.this.titleView.setText("网络错误");
            }
        });
    }

    private void buildEpisodeList() {
        TextView t = new TextView(this);
        t.setText("选集（共" + this.epNames.length + "集）");
        t.setTextColor(Color.parseColor("#00be06"));
        t.setTextSize(16.0f);
        t.setGravity(Gravity.CENTER);
        this.episodesBox.addView(t, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(10);
        for (int i = 0; i < this.epNames.length; i++) {
            final int idx = i;
            TextView btn = new TextView(this);
            btn.setText(this.epNames[i]);
            btn.setTextColor(Color.WHITE);
            btn.setTextSize(14.0f);
            btn.setPadding(20, 12, 20, 12);
            btn.setGravity(Gravity.CENTER);
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
            gp.width = 0;
            gp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            gp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1.0f);
            gp.setMargins(6, 6, 6, 6);
            btn.setOnClickListener(v -> play(idx));
            grid.addView(btn, gp);
            this.epBtns[i] = btn;
        }
        this.episodesBox.addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void showEpisodeList() {
        this.episodesBox.setVisibility(View.VISIBLE);
        updateEpStyle();
    }

    private void hideEpisodeList() {
        this.episodesBox.setVisibility(View.GONE);
    }

    /**
     * idx must be within epUrls. Listeners are replaced on every call, so only the current episode
     * reports errors.
     */
    private void play(int idx) {
        this.currentEp = idx;
        this.video.setVideoURI(Uri.parse(this.epUrls[idx]));
        this.video.setOnErrorListener((mp, what, extra) -> {
            this.titleView.setText("播放失败: " + what + "/" + extra);
            // Returning true marks the error handled, suppressing VideoView's default error
            // dialog.
            return true;
        });
        // Each prepare sets the title from the name passed in, so switching episodes or an earlier
        // error text does not pile up.
        this.video.setOnPreparedListener(mp -> this.titleView.setText(getIntent().getStringExtra("name") + " - 加载完成"));
        this.video.start();
        updateEpStyle();
    }

    private void updateEpStyle() {
        // Buttons only exist when the episode list was built (more than one episode)
        if (this.epBtns == null || this.epBtns.length <= 1) {
            return;
        }
        for (int i = 0; i < this.epBtns.length; i++) {
            if (i == this.currentEp) {
                this.epBtns[i].setBackgroundColor(Color.parseColor("#00be06"));
            } else if (i == this.epFocus && this.showEp) {
                this.epBtns[i].setBackgroundColor(Color.parseColor("#444444"));
            } else {
                this.epBtns[i].setBackgroundColor(Color.parseColor("#222222"));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open episode list and only finishes the activity when none is
            // open.
            if (this.showEp) {
                this.showEp = false;
                updateEpStyle();
                hideEpisodeList();
            } else {
                finish();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (!this.showEp && this.epBtns != null && this.epBtns.length > 1) {
                this.showEp = true;
                // Opening the list starts focus on the playing episode.
                this.epFocus = this.currentEp;
                showEpisodeList();
            }
            // Up is consumed even when there is no list to open.
            return true;
        }
        // Left, right, down and select act only while the list is shown; otherwise they go to the
        // default handling.
        if (this.showEp && this.epBtns != null && this.epBtns.length > 1) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Focus is clamped to 0..length-1 and does not wrap.
                if (this.epFocus > 0) {
                    this.epFocus--;
                    updateEpStyle();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (this.epFocus < this.epBtns.length - 1) {
                    this.epFocus++;
                    updateEpStyle();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                this.showEp = false;
                hideEpisodeList();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                // Plays the focused episode, then closes the list; play restyles the buttons
                // first.
                play(this.epFocus);
                this.showEp = false;
                hideEpisodeList();
                return true;
            }
        }
        return super.onKeyDown(keyCode, e);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused when leaving the screen; onResume starts it again.
        if (this.video != null && this.video.isPlaying()) {
            this.video.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.video != null) {
            this.video.start();
        }
    }
}
