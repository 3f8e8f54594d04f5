/*
 * Plays either on-demand episodes through a VideoView or live HLS channels through an ExoPlayer
 * that is created on first use, all in one full-screen activity whose views are built in code.
 * onCreate reads the intent's mode ("live", "resume" or anything else), requires login and an
 * unexpired account for non-live modes, and fills either the episode list or the channel list. It
 * then builds the views and starts playback through startLive, loadDetailThenPlay or playEp.
 * On-demand state lives in epIndex, pendingPos and the preparing, userPaused and switching flags,
 * which the once-a-second progressTask reads to refresh the seek bar and to move to the next
 * episode. Live playback shares preparing and liveRetry between a 15-second start watchdog, a
 * 2-second stall poll and recoverLive, while a black mask hides the picture until the video size
 * is known.
 */
package com.galvozo.mobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.galvozo.mobile.api.ApiClient;
import com.galvozo.mobile.model.LiveChannel;
import com.galvozo.mobile.util.AccountStore;
import com.galvozo.mobile.util.HistoryStore;
import com.galvozo.mobile.util.RenewSheet;
import com.galvozo.mobile.util.Ui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 播放器（点播 + 直播）—— 全屏，右侧按钮一键横/竖屏。
 * 底部控制条、进度条、选集；控件 4 秒自动隐藏，单击切换显示。
 */
public class PlayerActivity extends AppCompatActivity {

    // 点播
    private VideoView video;
    private SeekBar seekBar;
    private TextView timeView, playPause, titleView, epBtn;

    /**
     * Main-thread handler for every delayed task here: progress ticks, auto-hide, the stall poll,
     * the live watchdog and the delayed next episode. onDestroy clears all of its callbacks at
     * once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Filled from the "eps" intent JSON, or rebuilt from the detail response in resume mode. It
     * stays empty until then, which showEpisodeList and goNextEp both check before doing anything.
     */
    private List<DetailActivity.Ep> eps = new ArrayList<>();
    private int epIndex = 0;
    /**
     * Start offset in milliseconds for the next prepared episode. The prepared listener applies it
     * once and then resets it to 0.
     */
    private int pendingPos = 0;
    /**
     * 0 means no movie id, and saveHistory then skips writing history.
     */
    private int movieId = 0;
    private String movieName = "", moviePic = "";
    private FrameLayout root;
    /**
     * Black cover shown by playEp, goNextEp and startLive. It is hidden again on prepared, READY
     * or error.
     */
    private View mask;
    /**
     * True from the start of a load until the player is prepared or READY, or reports an error.
     * progressTask, onResume and the live watchdog all read it.
     */
    private boolean preparing = false;

    // 直播
    private boolean isLive = false;
    private List<LiveChannel> channels = new ArrayList<>();
    private int liveIndex = 0;
    /**
     * liveUrl is the live source now playing and liveUrl2 its backup. curEpUrl is the episode URL
     * before cleanUrl, and ad reports send it.
     */
    private String liveUrl = "", curEpUrl = "", liveUrl2 = "";
    private TextView prevCh, nextCh, rotateBtn, srcBtn;
    /**
     * Kept so the current stall poll can be removed; playEp and stopWatch remove it.
     */
    private Runnable pollTask;
    /**
     * liveStuck counts consecutive polls with an unchanged position, and liveLastPos is the
     * previous poll's position (-1 for none). liveRetry counts recoverLive attempts since the last
     * READY.
     */
    private int liveStuck = 0, liveLastPos = -1, liveRetry = 0;
    /**
     * Built only by the first startLive, so an on-demand session never creates an ExoPlayer.
     */
    private ExoPlayer exo;
    private PlayerView exoView;
    private LinearLayout topBar, bottomBar;
    private boolean controlsVisible = true;
    private boolean userPaused = false;   // 用户是否主动暂停：进度任务据此决定是否刷新播放按钮

    private boolean switching = false;    // 正在切集，抑制重复触发

    // 隐藏控件：上下控制条都收起，画面继续播
    private final Runnable hideTask = () -> {
        // A tap may already have hidden the bars, so a late timer does nothing.
        if (!controlsVisible) return;
        controlsVisible = false;
        topBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
    };

    /**
     * Ticks once a second for on-demand playback. In live mode it returns without reposting
     * itself, so the loop that buildUi starts ends after its first tick.
     */
    private final Runnable progressTask = new Runnable() {
        @Override public void run() {
            if (isLive) return;
            // VideoView reports no positive duration until the media is prepared, so the seek bar
            // and clock stay untouched while loading.
            if (video.getDuration() > 0) {
                int pos = video.getCurrentPosition(), dur = video.getDuration();
                seekBar.setMax(dur); seekBar.setProgress(pos);
                timeView.setText(fmt(pos) + " / " + fmt(dur));
                // 尾端兜底：到片尾已停但 onCompletion 没触发时自动接下一集
                if (!preparing && !userPaused && !switching && dur > 60000 && pos > 0
                        && pos >= dur - 1500 && !video.isPlaying()) {
                    // For example, with dur = 1,800,000 this fires once pos reaches 1,798,500
                    // while playback has stopped. Clips of 60 s or less never take this path.
                    // goNextEp sets switching, which keeps the next ticks from firing it again.
                    goNextEp("尾段兜底");
                }
            }
            // While loading or after a user pause, the label is left as set, so a buffering
            // episode does not flash "▶".
            if (video.isPlaying()) playPause.setText("⏸");
            else if (!preparing && !userPaused) playPause.setText("▶");   // 加载中或主动暂停时不改按钮
            // The seek bar listener removes this repost during a drag and posts the task again
            // when the drag ends.
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * Last video size passed to fitVideo and last root size seen by the layout listener. Zero
     * means not yet known, and refits are skipped in that case.
     */
    private int lastVw = 0, lastVh = 0, lastRootW = 0, lastRootH = 0;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // 全屏（横竖屏都无状态栏）
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 初始竖屏（随传感器正/反竖屏）；"⤢ 横屏"按钮手动切换
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // "live" and "resume" pick their own branches below; any other value, including null, is
        // treated as normal on-demand play.
        String mode = getIntent().getStringExtra("mode");

        // 前置校验：点播/续播必须登录且账号未到期；直播放行
        if (!"live".equals(mode)) {
            // Only live mode skips this gate. Without a login the user is sent to MainActivity and
            // this activity closes.
            if (!AccountStore.isLoggedIn(this)) {
                Toast.makeText(this, "观看影片需要先登录吉影账号", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, MainActivity.class));
                finish();
                return;
            }
            long exp = AccountStore.expires(this);
            // An expiry of 0 or less passes the check. A past timestamp shows a dialog that cannot
            // be cancelled, and both of its buttons end in finish().
            if (exp > 0 && exp <= System.currentTimeMillis()) {
                // Formats the expiry as a date only, such as "2030-01-31", for the dialog message.
                String md = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(exp));
                new AlertDialog.Builder(this)
                    .setTitle("账号已到期")
                    .setMessage("有效期至 " + md + "，已到期。打赏或申请延长后可继续观看。")
                    .setPositiveButton("去打赏", (d, w) -> RenewSheet.show(this, true, () -> finish()))
                    .setNegativeButton("返回", (d, w) -> finish())
                    .setCancelable(false)
                    .show();
                // Returning here skips buildUi and all playback, so the activity shows nothing but
                // the dialog.
                return;
            }
        }

        if ("live".equals(mode)) {
            // Live mode takes the channel name, the main and backup URLs, the channel's position
            // and the full channel list from the intent.
            isLive = true;
            movieName = getIntent().getStringExtra("name") == null ? "直播" : getIntent().getStringExtra("name");
            liveUrl = getIntent().getStringExtra("live_url") == null ? "" : getIntent().getStringExtra("live_url");
            liveUrl2 = getIntent().getStringExtra("live_url2") == null ? "" : getIntent().getStringExtra("live_url2");
            liveIndex = getIntent().getIntExtra("index", 0);
            String cj = getIntent().getStringExtra("channels");
            if (cj != null) {
                // Gson can return null for a JSON "null"; the empty list is kept in that case.
                List<LiveChannel> l = new Gson().fromJson(cj, new TypeToken<List<LiveChannel>>(){}.getType());
                if (l != null) channels = l;
            }
        } else if ("resume".equals(mode)) {
            // 续播：只带影片基本信息 + 断点，集数列表从详情接口现拉
            movieId = getIntent().getIntExtra("id", 0);
            movieName = getIntent().getStringExtra("name") == null ? "" : getIntent().getStringExtra("name");
            moviePic = getIntent().getStringExtra("pic") == null ? "" : getIntent().getStringExtra("pic");
            // Resume mode reads the episode index from "ep", while the default branch reads it
            // from "index". The episode list itself is fetched later.
            epIndex = getIntent().getIntExtra("ep", 0);
            pendingPos = getIntent().getIntExtra("pos", 0);
        } else {
            movieId = getIntent().getIntExtra("id", 0);
            movieName = getIntent().getStringExtra("name") == null ? "" : getIntent().getStringExtra("name");
            moviePic = getIntent().getStringExtra("pic") == null ? "" : getIntent().getStringExtra("pic");
            String ej = getIntent().getStringExtra("eps");
            if (ej != null) {
                List<DetailActivity.Ep> l = new Gson().fromJson(ej, new TypeToken<List<DetailActivity.Ep>>(){}.getType());
                if (l != null) eps = l;
            }
            epIndex = getIntent().getIntExtra("index", 0);
            pendingPos = getIntent().getIntExtra("pos", 0);
        }

        // Has to run after the extras are read, because buildUi uses isLive for row visibility and
        // movieName for the title.
        buildUi();

        if (isLive) {
            // 优先用记住的换源偏好：保存的源还在本频道源列表里就直接用它起播
            String saved = loadSrcPref(movieName);
            for (LiveChannel c : channels) {
                if (c.name != null && c.name.equals(movieName) && c.sources.contains(saved)) {
                    liveUrl = saved;
                    for (String src : c.sources) if (!src.equals(saved)) { liveUrl2 = src; break; }
                    break;
                }
            }
            startLive(liveUrl, liveUrl2);
        } else if ("resume".equals(mode)) {
            loadDetailThenPlay();
        } else if (!eps.isEmpty()) {
            // Default mode starts at the intent's index and offset. If playEp gets an index out of
            // range, it returns and nothing plays.
            playEp(epIndex, pendingPos);
        } else {
            // Default mode with no episodes has nothing to play, so the activity closes.
            toast("没有可播放的地址"); finish();
        }
    }

    /**
     * Builds the whole view tree in code. Stacking follows add order: video, mask, top bar, bottom
     * bar, rotate button. initExoIfNeeded later inserts the live view at index 1, between the
     * video and the mask.
     */
    private void buildUi() {
        root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        video = new VideoView(this);
        // 视频先铺满，等 onPrepared 拿到分辨率再按比例适配
        root.addView(video, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 加载蒙层（与背景同色、压在视频之上，播放就绪后隐藏）：掩盖初始视频尺寸未知时的默认铺满，等尺寸锁定后再露出，
        // 避免"先铺满后缩小"的跳变，也盖住切集时旧表面帧短暂残留的闪
        mask = new View(this);
        mask.setBackgroundColor(Color.BLACK);
        // Starts hidden; each load makes it visible.
        mask.setVisibility(View.GONE);
        root.addView(mask, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 顶部控制条
        topBar = new LinearLayout(this); topBar.setOrientation(LinearLayout.HORIZONTAL); topBar.setGravity(Gravity.CENTER_VERTICAL);
        // Semi-transparent black (alpha 0xCC), so the picture shows through the bars.
        topBar.setBackgroundColor(0xCC000000);
        Ui.padding(topBar, this, 14, 10, 14, 10);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the bar is full width and as tall as its
        // content.
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        root.addView(topBar, tp);
        TextView back = new TextView(this); back.setText("‹"); back.setTextSize(24); back.setTextColor(Ui.TEXT);
        back.setPadding(0, 0, Ui.dp(this, 14), 0); back.setOnClickListener(v -> finish());
        topBar.addView(back, new LinearLayout.LayoutParams(-2, -2));
        titleView = new TextView(this); titleView.setTextSize(15); titleView.setTextColor(Ui.TEXT);
        titleView.setSingleLine(true); titleView.setEllipsize(TextUtils.TruncateAt.END);
        topBar.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        titleView.setText(movieName);
        // 顶栏右侧：举报广告 → 记下本条播放源，管理员确认后屏蔽
        TextView flag = new TextView(this); flag.setText("🚩"); flag.setTextSize(18); flag.setTextColor(Ui.TEXT);
        flag.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), 0, Ui.dp(this, 4));
        // Reporting works in both modes; the dialog checks that something has started playing.
        flag.setOnClickListener(v -> reportAdDialog());
        topBar.addView(flag, new LinearLayout.LayoutParams(-2, -2));

        // 底部控制条
        bottomBar = new LinearLayout(this); bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setBackgroundColor(0xCC000000);
        Ui.padding(bottomBar, this, 16, 8, 16, 14);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        root.addView(bottomBar, bp);
        // 第一行（直播时显示）：上一台/下一台/换源/频道列表（点播时隐藏）
        LinearLayout chBar = new LinearLayout(this); chBar.setOrientation(LinearLayout.HORIZONTAL); chBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.addView(chBar, new LinearLayout.LayoutParams(-1, -2));

        prevCh = new TextView(this); prevCh.setText("◀ 上一台"); prevCh.setTextSize(14); prevCh.setTextColor(Ui.TEXT);
        prevCh.setGravity(Gravity.CENTER); Ui.padding(prevCh, this, 14, 8, 14, 8);
        prevCh.setBackground(Ui.round(Ui.CARD2, 16, this));
        // switchChannel wraps around at both ends of the list.
        prevCh.setOnClickListener(v -> switchChannel(-1));
        chBar.addView(prevCh, new LinearLayout.LayoutParams(-2, -2));

        TextView listBtn = new TextView(this); listBtn.setText("频道列表"); listBtn.setTextSize(14); listBtn.setTextColor(Ui.ACCENT);
        listBtn.setGravity(Gravity.CENTER); Ui.padding(listBtn, this, 16, 8, 16, 8);
        listBtn.setBackground(Ui.round(Ui.CARD2, 16, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.setMargins(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        listBtn.setOnClickListener(v -> showChannelList());
        chBar.addView(listBtn, lp);

        nextCh = new TextView(this); nextCh.setText("下一台 ▶"); nextCh.setTextSize(14); nextCh.setTextColor(Ui.TEXT);
        nextCh.setGravity(Gravity.CENTER); Ui.padding(nextCh, this, 14, 8, 14, 8);
        nextCh.setBackground(Ui.round(Ui.CARD2, 16, this));
        nextCh.setOnClickListener(v -> switchChannel(1));
        chBar.addView(nextCh, new LinearLayout.LayoutParams(-2, -2));

        // 换源（本频道多源时可切线路）
        srcBtn = new TextView(this); srcBtn.setText("换源"); srcBtn.setTextSize(14); srcBtn.setTextColor(Ui.ACCENT);
        srcBtn.setGravity(Gravity.CENTER); Ui.padding(srcBtn, this, 12, 8, 12, 8);
        srcBtn.setBackground(Ui.round(Ui.CARD2, 16, this));
        LinearLayout.LayoutParams srcLp = new LinearLayout.LayoutParams(-2, -2);
        srcLp.setMargins(Ui.dp(this, 10), 0, 0, 0);
        srcBtn.setOnClickListener(v -> showSourceList());
        chBar.addView(srcBtn, srcLp);

        // The channel row and source button exist in both modes but are shown only for live.
        srcBtn.setVisibility(isLive ? View.VISIBLE : View.GONE);
        chBar.setVisibility(isLive ? View.VISIBLE : View.GONE);

        // 第二行（点播时显示）：暂停 / 进度条 / 选集
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.setMargins(0, Ui.dp(this, 8), 0, 0);
        bottomBar.addView(row, rowLp);

        playPause = new TextView(this); playPause.setText("⏸"); playPause.setTextSize(18); playPause.setTextColor(Ui.TEXT);
        playPause.setGravity(Gravity.CENTER); playPause.setPadding(0, 0, Ui.dp(this, 12), 0);
        playPause.setOnClickListener(v -> togglePause());
        row.addView(playPause, new LinearLayout.LayoutParams(-2, -2));
        timeView = new TextView(this); timeView.setTextSize(12); timeView.setTextColor(Ui.TEXT_DIM);
        timeView.setText("00:00 / 00:00");
        row.addView(timeView, new LinearLayout.LayoutParams(-2, -2));
        seekBar = new SeekBar(this);
        LinearLayout.LayoutParams sk = new LinearLayout.LayoutParams(0, -2, 1);
        sk.setMargins(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        row.addView(seekBar, sk);
        // During a drag, only the clock follows the thumb, and progressTask is removed so it does
        // not pull the thumb back. On release the video seeks to the thumb and the loop starts
        // again.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean u) {
                // Only user drags update the clock here; the progress ticks set the text
                // themselves.
                if (u) timeView.setText(fmt(p) + " / " + fmt(video.getDuration() > 0 ? video.getDuration() : 0));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { ui.removeCallbacks(progressTask); }
            @Override public void onStopTrackingTouch(SeekBar sb) { video.seekTo(sb.getProgress()); ui.post(progressTask); }
        });

        epBtn = new TextView(this); epBtn.setText("选集"); epBtn.setTextSize(13); epBtn.setTextColor(Ui.ACCENT);
        epBtn.setGravity(Gravity.CENTER); Ui.padding(epBtn, this, 10, 6, 10, 6);
        epBtn.setBackground(Ui.round(Ui.CARD2, 14, this));
        epBtn.setOnClickListener(v -> showEpisodeList());
        row.addView(epBtn, new LinearLayout.LayoutParams(-2, -2));

        // The on-demand row (pause, clock, seek bar, episodes) is hidden in live mode.
        row.setVisibility(isLive ? View.GONE : View.VISIBLE);

        // 旋转按钮：悬在右侧垂直居中
        rotateBtn = new TextView(this);
        rotateBtn.setTextSize(13); rotateBtn.setTextColor(Ui.TEXT); rotateBtn.setGravity(Gravity.CENTER);
        rotateBtn.setBackground(Ui.round(0x99000000, 18, this));
        Ui.padding(rotateBtn, this, 14, 8, 14, 8);
        rotateBtn.setOnClickListener(v -> toggleOrientation());
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(-2, -2);
        // Anchored to the right edge, vertically centred, outside both bars, so hiding the
        // controls leaves it visible.
        rp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        rp.rightMargin = Ui.dp(this, 10);
        root.addView(rotateBtn, rp);

        setContentView(root);

        // 根布局尺寸变化（横竖屏切换）时，重新适配视频尺寸
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            int w = r - l, h = b - t;
            if (w <= 0 || h <= 0) return;
            if (w == lastRootW && h == lastRootH) return;
            lastRootW = w; lastRootH = h;
            if (lastVw > 0 && lastVh > 0) root.post(() -> fitVideo(lastVw, lastVh));
        });

        // 手势：单击切换控件；直播时左右滑动换台
        gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapConfirmed(MotionEvent e) { toggleControls(); return true; }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Swipes do nothing for on-demand play. e1 can be null when the down event was not
                // seen.
                if (!isLive || e1 == null || e2 == null) return false;
                // Only the horizontal distance is checked, with a threshold of 60 dp. A swipe to
                // the left gives the next channel and a swipe to the right the previous one.
                if (Math.abs(e1.getX() - e2.getX()) > Ui.dp(PlayerActivity.this, 60)) {
                    switchChannel(e2.getX() < e1.getX() ? 1 : -1);
                    return true;
                }
                return false;
            }
        });
        // The root returns the detector's result, but the video and the mask always consume
        // touches so taps over the picture reach the detector.
        root.setOnTouchListener((v, e) -> gd.onTouchEvent(e));
        video.setOnTouchListener((v, e) -> { gd.onTouchEvent(e); return true; });
        mask.setOnTouchListener((v, e) -> { gd.onTouchEvent(e); return true; });

        // 进度同步（仅点播用）
        ui.postDelayed(progressTask, 1000);
        // 4 秒自动隐藏控件
        autoHideControls();
    }

    /**
     * Assigned in buildUi and read by touch listeners, including the one on the ExoPlayer view.
     */
    private GestureDetector gd;

    /**
     * Hiding by tap leaves the pending hideTask in place; hideTask returns early when the bars are
     * already hidden.
     */
    private void toggleControls() {
        controlsVisible = !controlsVisible;
        topBar.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        if (controlsVisible) { // 刚显示 → 4 秒后自动隐藏
            autoHideControls();
        }
    }
    /**
     * Restarts the 4-second timer. It is called when the bars are shown and after play/pause, so
     * user actions keep them up longer.
     */
    private void autoHideControls() {
        ui.removeCallbacks(hideTask);
        ui.postDelayed(hideTask, 4000);
    }

    // 续播专用：拉详情 → 现建集列表 → 按 epIndex/pendingPos 起播（其余逻辑沿用 playEp）
    private void loadDetailThenPlay() {
        // Fetches the movie's detail by id. A missing "list" or an empty array throws inside the
        // try and ends in the failure toast and finish().
        ApiClient.get("?ac=detail&ids=" + movieId, new ApiClient.DataCallback() {
            @Override public void onSuccess(String json) {
                try {
                    JsonObject m = new Gson().fromJson(json, JsonObject.class)
                        .getAsJsonArray("list").get(0).getAsJsonObject();
                    String play = m.has("vod_play_url") ? m.get("vod_play_url").getAsString() : "";
                    eps = new ArrayList<>();
                    // Only the first play group, the text before the first "$$$", is used. Each
                    // "#" item splits at its first '$' into name and URL. For example,
                    // "EP1$u1#EP2$u2" gives two episodes. Items without '$', or with it first or
                    // last, are dropped.
                    String pick = play.split("\\$\\$\\$")[0];
                    for (String it : pick.split("#")) {
                        int q = it.indexOf('$');
                        if (q > 0 && q < it.length() - 1)
                            eps.add(new DetailActivity.Ep(it.substring(0, q), it.substring(q + 1)));
                    }
                    if (eps.isEmpty()) { toast("没有可播放的地址"); finish(); return; }
                    // 集号越界时落到首集保底
                    if (epIndex >= eps.size()) epIndex = 0;
                    playEp(epIndex, pendingPos);
                } catch (Exception ex) { toast("续播失败：" + ex.getMessage()); finish(); }
            }
            @Override public void onError(String msg) { toast("续播失败：" + msg); finish(); }
        });
    }

    // ====== 举报广告：点播/直播都能报，记下这条播放源，管理员确认后屏蔽 ======
    private void reportAdDialog() {
        // The text typed here is sent as the report's description.
        EditText et = new EditText(this);
        et.setHint("广告内容，例如：卖保健品的 400 电话");
        et.setTextSize(13);
        new AlertDialog.Builder(this)
            .setTitle("举报广告")
            .setMessage("提交后会记录这条播放源，管理员确认后对所有人屏蔽")
            .setView(et)
            .setNegativeButton("取消", null)
            .setPositiveButton("提交", (d, w) -> {
                // Live mode reports the current live source and on-demand mode the raw episode
                // URL. Both are empty before any playback starts, so nothing is sent then.
                String srcUrl = isLive ? liveUrl : curEpUrl;
                if (srcUrl == null || srcUrl.isEmpty()) { toast("还没开始播放，先播放再举报"); return; }
                // The callback gives success, the source's report count and an error message, and
                // a toast shows the result.
                ApiClient.reportUserAd(movieName, srcUrl, isLive ? "直播" : "点播", isLive,
                    et.getText().toString(), (ok, count, msg) ->
                        toast(ok ? "已举报，这条源累计 " + count + " 次，管理员确认后屏蔽" : "举报失败：" + msg));
            })
            .show();
    }

    // 自动连播下一集：期间维持蒙层，switching 防止重复触发
    private void goNextEp(String reason) {
        // Called from completion, the tail fallback in progressTask and the near-end error path.
        // switching lets only the first of these go through.
        if (isLive || switching) return;
        if (eps.isEmpty()) return;
        // At the last episode, switching stays set until playEp starts another episode, so the
        // once-a-second tail check shows the toast once, not on every tick.
        if (epIndex + 1 >= eps.size()) {
            switching = true;   // 抑制尾段兜底反复触发
            toast("已经是最后一集");
            return;
        }
        switching = true;
        int next = epIndex + 1;
        // Saves the finished episode's position before moving on, so history points at where
        // playback stopped.
        saveHistory();
        // epIndex + 2 is the next episode's number counted from 1; for example, epIndex 0
        // announces "第2集".
        toast("自动播放 第" + (epIndex + 2) + " 集");
        // Loading state and the mask are set before the 400 ms delay, so progressTask stays quiet
        // and the last frame is covered.
        preparing = true;
        mask.setVisibility(View.VISIBLE);
        ui.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) return;   // Activity 已结束则跳过
            playEp(next, 0);
        }, 400);
    }

    /**
     * The bounds check makes out-of-range calls do nothing. Clearing switching here ends
     * goNextEp's guard once the new episode starts loading.
     */
    private void playEp(int index, int posMs) {
        if (index < 0 || index >= eps.size()) return;
        // A negative offset is clamped to 0, which means start from the beginning.
        epIndex = index; switching = false; pendingPos = Math.max(0, posMs);
        DetailActivity.Ep e = eps.get(index);
        titleView.setText(movieName + " 第" + (index + 1) + "集");
        if (epBtn != null) epBtn.setText("选集 " + (index + 1) + "/" + eps.size());
        preparing = true;            // 进入"加载中"：progressTask 不再把加载中误显为"▶已暂停"，回调据此改状态
        userPaused = false;          // 新集开始 → 播放态由回调接管，清空用户主动暂停
        mask.setVisibility(View.VISIBLE);           // 加载蒙层（未等到 onPrepared 不露默认铺满）
        // Stops any live stall poll so it cannot call recoverLive during on-demand play.
        if (pollTask != null) ui.removeCallbacks(pollTask);
        // The cleaned URL is played, while curEpUrl keeps the raw one for reports.
        String playUrl = ApiClient.cleanUrl(e.url);
        curEpUrl = e.url;
        // Stops the previous stream before the new URI is set.
        video.stopPlayback();
        video.setVideoURI(Uri.parse(playUrl));
        // Listeners are set again for each episode, so the error handler captures this episode's
        // e.
        video.setOnPreparedListener(mp -> {
            preparing = false;
            mask.setVisibility(View.GONE);          // 视频尺寸已知，此时露出不跳变
            fitVideo(mp.getVideoWidth(), mp.getVideoHeight());
            // Seeks before start and then clears the offset, so a later prepare does not seek
            // again.
            if (pendingPos > 0) { video.seekTo(pendingPos); pendingPos = 0; }
            video.start(); playPause.setText("⏸");
            ui.post(progressTask);
        });
        video.setOnCompletionListener(mp -> goNextEp("播完"));
        // For example, dur = 2,400,000 and cur = 2,395,000 is within 8 s of the end, so the error
        // counts as finishing and the next episode plays. Returning true marks the error handled,
        // so VideoView does not go on to its own handling or the completion listener.
        video.setOnErrorListener((mp, what, extra) -> {
            preparing = false;
            mask.setVisibility(View.GONE);          // 出错也收掉蒙层
            // 出错时若已接近片尾就当播完接下一集；否则提示失败并上报该源
            int dur = 0, cur = 0;
            try { dur = video.getDuration(); cur = video.getCurrentPosition(); } catch (Throwable ignored) {}
            if (!switching && dur > 60000 && cur > 0 && cur >= dur - 8000) { goNextEp("尾段报错"); return true; }
            toast("播放失败，试试换一集或换资源");
            // Any failure of the report itself is swallowed so it cannot break the error path.
            try { ApiClient.reportAd(movieName, e.url, "playfail"); } catch (Throwable ignored) {}   // 静默上报失败的源
            return true;
        });
    }

    /**
     * Reads the current configuration, which may lag just after a requested rotation.
     */
    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void updateRotateLabel() {
        if (rotateBtn == null) return;
        rotateBtn.setText(isLandscape() ? "⤡ 竖屏" : "⤢ 横屏");
    }

    // 横/竖屏切换：当前横屏则切回竖屏，否则切横屏（都随传感器正反方向）
    private void toggleOrientation() {
        // Requests the opposite orientation with the sensor choosing which way up. The label waits
        // 120 ms because the configuration may not have changed yet.
        if (isLandscape()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        if (rotateBtn != null) rotateBtn.postDelayed(this::updateRotateLabel, 120);
    }

    /**
     * Android calls this only when the activity handles orientation changes itself; otherwise the
     * activity is recreated. It refits at once and again 180 ms later, after the layout catches
     * up.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateRotateLabel();
        if (root != null) {
            root.post(() -> { if (lastVw > 0 && lastVh > 0) fitVideo(lastVw, lastVh); });
            // 朝向切换后布局尺寸可能滞后，稍后再适配一次
            root.postDelayed(() -> { if (lastVw > 0 && lastVh > 0) fitVideo(lastVw, lastVh); }, 180);
        }
    }

    /**
     * Records a user pause so progressTask and onResume leave playback paused.
     */
    private void togglePause() {
        if (video.isPlaying()) { video.pause(); userPaused = true; playPause.setText("▶"); }
        else { video.start(); userPaused = false; playPause.setText("⏸"); }
        autoHideControls();
    }

    /**
     * Skips live mode, a missing id and positions of 0 or less. The position is in milliseconds
     * and is stored with the episode index.
     */
    private void saveHistory() {
        if (isLive || movieId == 0) return;
        int pos = video.getCurrentPosition();
        if (pos <= 0) return;
        HistoryStore.Item it = new HistoryStore.Item();
        it.id = movieId; it.name = movieName; it.pic = moviePic; it.ep = epIndex; it.pos = pos;
        HistoryStore.save(this, it);
        // Each save is followed by a sync through HistoryStore.pushAll.
        HistoryStore.pushAll(this);  // 保存后同步观看记录
    }

    // 选集弹窗：自绘网格（4 列、当前集高亮、默认滚到当前集附近），点击直接切集
    private void showEpisodeList() {
        // In resume mode the list is empty until the detail request returns.
        if (eps.isEmpty()) { toast("还在加载选集…"); return; }
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // The dialog window is made transparent further down so the rounded corners of this card
        // show.
        box.setBackground(Ui.round(Ui.CARD, 18, this));   // 圆角卡片（Dialog 窗口背景设透明，露出圆角）
        int pad = Ui.dp(this, 16);
        box.setPadding(pad, pad, pad, Ui.dp(this, 12));

        // 标题
        TextView title = new TextView(this);
        title.setText("选集"); title.setTextSize(16); title.setTextColor(Ui.TEXT);
        title.getPaint().setFakeBoldText(true);
        box.addView(title, new LinearLayout.LayoutParams(-1, -2));

        // 当前集提示行：显示当前播到第几集
        TextView sub = new TextView(this); sub.setTextSize(12); sub.setTextColor(Ui.ACCENT);
        sub.setText("▶ 正在播放 第 " + (epIndex + 1) + " 集　共 " + eps.size() + " 集");
        Ui.padding(sub, this, 0, 5, 0, 12);
        box.addView(sub, new LinearLayout.LayoutParams(-1, -2));

        // 集数网格（4 列，不显示滚动条——由 ScrollView 管）
        ScrollView sc = new ScrollView(this); sc.setVerticalScrollBarEnabled(false);
        LinearLayout grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL);
        final int cols = 4;
        // Ceiling division: 10 episodes give (10 + 3) / 4 = 3 rows, and the last row gets 2 empty
        // placeholders.
        int rows = (eps.size() + cols - 1) / cols;
        // A one-element array lets the lambda below read the highlighted cell after the loop fills
        // it.
        TextView[] curView = new TextView[1];
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < cols; c++) {
                final int i = r * cols + c;
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1);
                cp.setMargins(0, 0, Ui.dp(this, 8), Ui.dp(this, 8));
                if (i >= eps.size()) { row.addView(new View(this), cp); continue; }   // 不满列用空占位，保持左对齐
                boolean isCur = (i == epIndex);
                TextView tv = new TextView(this);
                // A blank episode name is replaced by its number counted from 1.
                String num = eps.get(i).name; if (num == null || num.trim().isEmpty()) num = "第" + (i + 1) + "集";
                tv.setText(isCur ? "▶ " + num : num); tv.setTextSize(13); tv.setGravity(Gravity.CENTER);
                tv.setSingleLine(true); tv.setEllipsize(TextUtils.TruncateAt.END);
                if (isCur) { tv.setTextColor(Ui.TEXT); tv.getPaint().setFakeBoldText(true);
                    tv.setBackground(Ui.roundStroke(Ui.ACCENT, 8, 0x66FFFFFF, 1, this)); curView[0] = tv; }
                else { tv.setTextColor(Ui.TEXT_DIM); tv.setBackground(Ui.round(Ui.CARD2, 8, this)); }
                tv.setOnClickListener(v -> {
                    dialog.dismiss();
                    // Tapping the current episode only closes the dialog and shows the controls if
                    // they were hidden; any other cell plays from 0.
                    if (i != epIndex) playEp(i, 0); else if (!controlsVisible) toggleControls();
                });
                row.addView(tv, cp);
            }
            grid.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        sc.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        // 视窗高度按内容自适应，封顶 55% 屏，超出滚动
        int maxH = (int) (getResources().getDisplayMetrics().heightPixels * 0.55f);
        int contentH = rows * Ui.dp(this, 50);
        sc.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.min(contentH, maxH)));
        box.addView(sc, new LinearLayout.LayoutParams(-1, -2));

        // 底部关闭
        TextView close = new TextView(this); close.setText("关闭");
        close.setTextSize(13); close.setTextColor(Ui.TEXT_DIM); close.setGravity(Gravity.CENTER);
        close.setBackground(Ui.round(Ui.CARD2, 8, this));
        Ui.padding(close, this, 0, 9, 0, 9);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, -2);
        cl.setMargins(0, Ui.dp(this, 12), 0, 0);
        close.setOnClickListener(v -> dialog.dismiss());
        box.addView(close, cl);

        dialog.setContentView(box);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 92% of the screen width; the height wraps its content.
            w.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92f), -2);
        }
        dialog.show();
        // 默认滚到当前集附近（上方留一行露出邻集）
        sc.post(() -> {
            if (curView[0] == null) return;
            sc.scrollTo(0, Math.max(0, curView[0].getTop() - Ui.dp(this, 42)));
        });
    }

    // ====== 直播（双源互备，加载卡死自动换源重连）======
    private void startLive(String url1, String url2) {
        liveUrl = url1; liveUrl2 = url2 == null ? "" : url2;
        liveStuck = 0; liveLastPos = -1;
        preparing = true;   // 起播中
        mask.setVisibility(View.VISIBLE);   // 换台时盖蒙层，就绪后收起
        // Uses the channel name from the list when liveIndex is in range, and movieName otherwise.
        titleView.setText("🔴 " + (isLive && !channels.isEmpty() && liveIndex < channels.size()
                ? channels.get(liveIndex).name : movieName));
        // 走服务端代理地址
        String u = ApiClient.liveProxyUrl(url1);
        initExoIfNeeded();
        // Stops and hides the VideoView so only the ExoPlayer view shows.
        try { video.stopPlayback(); } catch (Exception ignored) {}
        video.setVisibility(View.GONE);
        exoView.setVisibility(View.VISIBLE);
        // bringToFront moves the mask to the top of the root, so it covers the ExoPlayer view and
        // the control bars.
        if (mask != null) mask.bringToFront();   // 蒙层再压回 exoView 上层
        // Stopping and clearing first makes the new item replace the old one instead of queueing
        // after it.
        exo.stop(); exo.clearMediaItems();
        // 直播源按 HLS 播放
        exo.setMediaItem(new MediaItem.Builder().setUri(u).setMimeType("application/x-mpegURL").build());
        exo.prepare(); exo.setPlayWhenReady(true);
        // 起播看门狗：15 秒内未变 READY（onPlaybackStateChanged 会把 preparing 收回 false）视为卡死 → 自动换源重连
        // The previous start's watchdog is removed first, so only this start's one can fire.
        ui.removeCallbacks(liveWatchdog);
        ui.postDelayed(liveWatchdog, 15000);
    }

    private final Runnable liveWatchdog = new Runnable() {
        @Override public void run() { if (preparing) { preparing = false; recoverLive(); } }
    };

    /**
     * Creates the player once and reuses it for every later channel or source switch.
     */
    private void initExoIfNeeded() {
        if (exo != null) return;
        exo = new ExoPlayer.Builder(this).build();
        exoView = new PlayerView(this);
        exoView.setPlayer(exo);
        exoView.setUseController(false);          // 用自己的控制条
        // 触摸交给手势识别（单击显隐控件、滑动换台）
        exoView.setOnTouchListener((v, e) -> { if (gd != null) gd.onTouchEvent(e); return true; });
        exoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // Index 1 places the view above the VideoView and below the mask and bars.
        root.addView(exoView, 1, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        exoView.setVisibility(View.GONE);
        exo.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int s) {
                // READY ends loading, clears the retry and stall counters, removes the mask and
                // starts the stall poll.
                if (s == Player.STATE_READY) {
                    preparing = false; liveRetry = 0; liveStuck = 0; liveLastPos = -1;
                    if (mask != null) mask.setVisibility(View.GONE);   // 直播起播好 → 收掉蒙层
                    startWatch();
                }
            }
            // Any playback error goes straight to a reconnect attempt.
            @Override public void onPlayerError(PlaybackException err) {
                preparing = false;   // 出错也收掉起播状态
                recoverLive();
            }
        });
    }

    /**
     * Replaces any earlier poll, so only one poll runs at a time.
     */
    private void startWatch() {
        stopWatch();
        if (exo == null) return;
        pollTask = new Runnable() {
            @Override public void run() {
                if (!isLive) return;
                int pos = (int) exo.getCurrentPosition();
                // Counts only while the player reports playing; a pause or buffering resets the
                // count.
                if (exo.isPlaying() && pos == liveLastPos) liveStuck++; else liveStuck = 0;
                liveLastPos = pos;
                // 约 8 秒没动 → 判死：自动换源/重连（画面卡住不抛错，靠这个兜底）
                if (liveStuck >= 4) { liveStuck = 0; recoverLive(); return; }
                ui.postDelayed(this, 2000);
            }
        };
        ui.postDelayed(pollTask, 2000);
    }

    private void stopWatch() { if (pollTask != null) ui.removeCallbacks(pollTask); pollTask = null; }

    // 重连：超过 3 次放弃；多源频道轮换源，否则在主/备地址间交替
    private void recoverLive() {
        if (!isLive) return;
        if (++liveRetry > 3) { toast("该频道不稳定，换一台试试"); return; }
        if (liveIndex >= 0 && liveIndex < channels.size()) {
            List<String> src = channels.get(liveIndex).sources;
            if (src != null && src.size() > 1) {
                // With 3 sources, attempt 1 uses sources[1] and sources[2], attempt 2 uses
                // sources[2] and sources[0], and attempt 3 uses sources[0] and sources[1].
                String a = src.get(liveRetry % src.size());
                String b = src.get((liveRetry + 1) % src.size());
                startLive(a, b);
                toast("正在重连…(" + liveRetry + ")");
                return;
            }
        }
        // Channels with fewer than 2 sources use the stored URLs: when there is a backup, each
        // attempt swaps it with the current liveUrl, so main and backup alternate.
        if (liveUrl2.isEmpty()) startLive(liveUrl, liveUrl2); else startLive(liveUrl2, liveUrl);
        toast("正在重连…");
    }

    // ====== 画面按比例适配 ======
    // 按当前视窗（root 尺寸，取不到时用屏幕尺寸）等比缩放视频并居中；尺寸没变则不重设。
    private void fitVideo(int vw, int vh) {
        if (vw <= 0 || vh <= 0) return;
        try {
            lastVw = vw; lastVh = vh;
            int viewW = root.getWidth(), viewH = root.getHeight();
            if (viewW <= 0 || viewH <= 0) {                 // 兜底：root 首帧为 0 时用屏幕尺寸，免 0 尺寸把视频缩没
                viewW = getResources().getDisplayMetrics().widthPixels;
                viewH = getResources().getDisplayMetrics().heightPixels;
            }
            // If the screen size is also unusable, nothing is changed.
            if (viewW <= 0 || viewH <= 0) return;
            float k = Math.min((float) viewW / vw, (float) viewH / vh);
            int dw = Math.round(vw * k), dh = Math.round(vh * k);
            int cap = Math.max(viewW * 3, 4096), capH = Math.max(viewH * 3, 4096);
            if (dw > cap || dh > capH) {                 // 目标过大时按当前视窗重新计算
                k = Math.min((float) viewW / vw, (float) viewH / vh); dw = Math.round(vw * k); dh = Math.round(vh * k);
            }
            // Sizes under 2 px are not applied; the next call tries again.
            if (dw < 2 || dh < 2) return;   // 目标尺寸太小，不锁定，下次再算
            // Skips setting layout parameters when the size is already right, which avoids extra
            // layout passes.
            if (video.getWidth() == dw && video.getHeight() == dh) return;  // 已是正确尺寸，免重复 setLayoutParams
            video.setLayoutParams(new FrameLayout.LayoutParams(dw, dh, Gravity.CENTER));
        } catch (Throwable ignored) {
            try { video.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); } catch (Throwable ignored2) {}
        }
    }

    // ====== 源偏好（按频道记住上次换的源）======
    private String loadSrcPref(String name) {
        if (name == null) return "";
        return getSharedPreferences("mobile_live_src", MODE_PRIVATE).getString(name, "");
    }
    private void saveSrcPref(String name, String url) {
        if (name == null || url == null) return;
        // apply() writes in the background without blocking the UI thread.
        getSharedPreferences("mobile_live_src", MODE_PRIVATE).edit().putString(name, url).apply();
    }
    // ====== 换源（显示源主机名 + 按 URL 猜的清晰度；看哪个干净就选哪个）======
    private String hostOf(String u) {
        try { String h = Uri.parse(u).getHost(); return h != null ? h : u; }
        catch (Exception e) { return u; }
    }
    /**
     * Guesses from substrings of the lowercase URL, checked in order. A URL containing both "1080"
     * and "720" is labelled 高清, and "md" matches anywhere in the URL.
     */
    private String qualityOf(String u) {
        String s = u == null ? "" : u.toLowerCase();
        if (s.contains("1080") || s.contains("_hd") || s.contains("hd.") || s.contains("/hd")) return "高清";
        if (s.contains("720")) return "720";
        if (s.contains("md") || s.contains("576")) return "标清";
        return "未知";
    }

    /**
     * Shown only for channels with more than one source.
     */
    private void showSourceList() {
        if (channels.isEmpty() || liveIndex >= channels.size()) { toast("没有备用源"); return; }
        LiveChannel ch = channels.get(liveIndex);
        if (ch.sources == null || ch.sources.size() <= 1) { toast("这个台只有一个源，换台试试"); return; }
        String[] items = new String[ch.sources.size()];
        for (int i = 0; i < ch.sources.size(); i++) {
            String u = ch.sources.get(i);
            // Each item shows the host and the guessed quality, and the source now playing is
            // marked.
            items[i] = hostOf(u) + " · " + qualityOf(u) + (u.equals(liveUrl) ? "  ← 当前" : "");
        }
        new AlertDialog.Builder(this).setTitle("选择源（看哪个干净就选哪个）").setItems(items, (d, which) -> {
            applySource(ch.sources.get(which));
        }).show();
    }

    /**
     * Picking the current source does nothing. Otherwise the first other source becomes the
     * backup, the choice is saved for this channel name, and the replaced source is reported with
     * reason "switch".
     */
    private void applySource(String newUrl) {
        if (newUrl == null) return;
        if (newUrl.equals(liveUrl)) { toast("已经在这个源上"); return; }
        String newB = "";
        if (!channels.isEmpty() && liveIndex < channels.size()) {
            List<String> src = channels.get(liveIndex).sources;
            for (String s : src) { if (!s.equals(newUrl)) { newB = s; break; } }
        }
        String old = liveUrl; liveUrl = newUrl; liveUrl2 = newB;
        saveSrcPref(movieName, newUrl);   // 记住偏好，下次进这个台自动用这个源
        if (old != null && !old.isEmpty()) ApiClient.reportAd(movieName, old, "switch");   // 上报被换掉的旧源
        startLive(newUrl, newB);
        toast("已换源，下次进这个台会自动用这个源");
    }

    /**
     * Wraps at both ends: with 5 channels, index 0 and dir -1 give 4, and index 4 and dir +1 give
     * 0. It starts from the channel's own URLs, not a saved source preference.
     */
    private void switchChannel(int dir) {
        if (channels.isEmpty()) { toast("频道列表未加载"); return; }
        int next = liveIndex + dir;
        if (next < 0) next = channels.size() - 1;
        if (next >= channels.size()) next = 0;
        liveIndex = next;
        LiveChannel ch = channels.get(liveIndex);
        movieName = ch.name;
        startLive(ch.url, ch.url2 == null ? "" : ch.url2);
        toast("切换到 " + ch.name);
    }

    /**
     * Choosing a name jumps straight to that channel's own URLs.
     */
    private void showChannelList() {
        if (channels.isEmpty()) { toast("频道列表未加载"); return; }
        String[] names = new String[channels.size()];
        for (int i = 0; i < channels.size(); i++) names[i] = channels.get(i).name;
        new AlertDialog.Builder(this).setTitle("频道").setItems(names, (d, which) -> {
            liveIndex = which;
            LiveChannel ch = channels.get(which);
            movieName = ch.name;
            startLive(ch.url, ch.url2 == null ? "" : ch.url2);
        }).show();
    }

    /**
     * On-demand play saves history, pushes it immediately and pauses; live streams keep running.
     */
    @Override protected void onPause() {
        super.onPause();
        if (!isLive && video != null) { saveHistory(); HistoryStore.pushAllNow(this); video.pause(); }
    }
    /**
     * Restarts on-demand play only if it was not loading or paused by the user.
     */
    @Override protected void onResume() { super.onResume(); if (!isLive && video != null && !preparing && !userPaused) video.start(); }
    /**
     * Clears every handler task and the stall poll, then releases both players; failures during
     * teardown are ignored.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        ui.removeCallbacksAndMessages(null); stopWatch();
        try { video.stopPlayback(); } catch (Exception ignored) {}
        try { if (exo != null) { exo.release(); exo = null; exoView = null; } } catch (Exception ignored) {}
    }

    /**
     * Minutes are not wrapped into hours: 3,725,000 ms gives "62:05".
     */
    private String fmt(int ms) { int s = Math.max(0, ms / 1000); return String.format("%02d:%02d", s / 60, s % 60); }
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
}
