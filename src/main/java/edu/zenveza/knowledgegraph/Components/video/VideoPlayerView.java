/*
 * A FrameLayout stacks a full-size SurfaceView under a bottom bar built in code; the attached
 * ExoPlayer renders onto the surface and reports its events back through one listener. Two stored
 * Runnables time things on the view's own message queue: one hides the bar after the timeout, and
 * the other refreshes the time once a second while the bar is visible and the video plays. Each
 * method that posts one of them removes it first, so at most one of each is queued. Detaching
 * cancels both.
 */
package edu.zenveza.knowledgegraph.Components.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import lib.base.common.util.CommonUtils;

/**
 * The study page's player view: the player's video surface, and over it a controller bar
 * (play/pause, the time, and "选集" that opens or closes the video list). A tap on the video shows
 * the controller; it hides itself after 5 s. Listeners hear when the controller shows or hides
 * and when the video list is asked for.
 */
public class VideoPlayerView extends FrameLayout {

    /** Hears the controller being shown (View.VISIBLE) or hidden (View.GONE). */
    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    /** Hears "选集": show is true when the video list should open, false when it should close. */
    public interface SelectCollectClickListener {
        void onSelectCollectClick(boolean show);
    }

    private static final int CONTROLLER_TIMEOUT_MS = 5000;
    private static final int PROGRESS_UPDATE_MS = 1000;

    private final SurfaceView surfaceView;
    private final LinearLayout controller;
    private final TextView playPause;
    private final TextView timeText;
    private final TextView selectCollect;
    private ExoPlayer player;
    private ControllerVisibilityListener controllerVisibilityListener;
    private SelectCollectClickListener selectCollectClickListener;
    /**
     * Only 選集 taps flip it; the view reads it nowhere else, so its value is the opposite of what
     * the previous tap reported.
     */
    private boolean collectShown;
    /**
     * Stored once so removeCallbacks receives the same instance that postDelayed queued; a fresh
     * method reference would not match it.
     */
    private final Runnable hideAction = this::hideController;
    private final Runnable progressAction = this::updateController;
    /**
     * Any batch of player events refreshes the bar's text and restarts the once-a-second ticking
     * when it should run.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onEvents(@NonNull Player p, @NonNull Player.Events events) {
            updateController();
        }
    };

    public VideoPlayerView(Context context) {
        this(context, null);
    }

    public VideoPlayerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        controller = new LinearLayout(context);
        controller.setOrientation(LinearLayout.HORIZONTAL);
        controller.setGravity(Gravity.CENTER_VERTICAL);
        controller.setBackgroundColor(0x99000000);
        int pad = CommonUtils.dpToPx(context, 8);
        controller.setPadding(pad, pad, pad, pad);
        playPause = controllerText(context, "播放");
        playPause.setOnClickListener(v -> {
            // Does nothing without a player; otherwise it flips playWhenReady, and showController
            // restarts the 5 s hide timer so the bar stays up while it is being used.
            if (player == null) return;
            if (player.getPlayWhenReady()) player.pause(); else player.play();
            showController();
        });
        timeText = controllerText(context, "");
        // Zero width with weight 1 lets the time fill the middle of the bar and pushes 選集 to its
        // right end.
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        controller.addView(playPause);
        controller.addView(timeText, timeParams);
        selectCollect = controllerText(context, "选集");
        selectCollect.setOnClickListener(v -> {
            collectShown = !collectShown;
            if (selectCollectClickListener != null) selectCollectClickListener.onSelectCollectClick(collectShown);
            showController();
        });
        controller.addView(selectCollect);
        // Starts hidden, so the first tap on the video shows the bar.
        controller.setVisibility(View.GONE);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private static TextView controllerText(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        int pad = CommonUtils.dpToPx(context, 8);
        view.setPadding(pad, 0, pad, 0);
        return view;
    }

    /** Shows the player's video on this view's surface; null detaches the current player. */
    public void setPlayer(@Nullable ExoPlayer player) {
        // Setting the same player again returns early, so its listener is never added twice.
        if (this.player == player) return;
        if (this.player != null) {
            // The old player is unhooked before the field changes, so it stops drawing on this
            // surface and stops refreshing this bar.
            this.player.removeListener(playerListener);
            this.player.clearVideoSurfaceView(surfaceView);
        }
        this.player = player;
        if (player != null) {
            player.setVideoSurfaceView(surfaceView);
            player.addListener(playerListener);
        }
        // Refreshes at once, so the bar shows the new player's state, or blank time when the
        // player is null.
        updateController();
    }

    /** The current video's length in ms, or 0 while it is not known. */
    public long getTotalTime() {
        if (player == null) return 0;
        long duration = player.getDuration();
        // C.TIME_UNSET is ExoPlayer's marker for an unknown duration; mapping it to 0 keeps that
        // marker out of the time text and away from callers.
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    public void setSelectCollectClickListener(SelectCollectClickListener listener) {
        selectCollectClickListener = listener;
    }

    public void setControllerVisibilityListener(ControllerVisibilityListener listener) {
        controllerVisibilityListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting counts as a tap; returning true for every event is what makes
        // the up event arrive after the down.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    /** A tap on the video shows the controller, or hides it when it is showing. */
    @Override
    public boolean performClick() {
        // The base call still runs so any click listener and accessibility handling see the tap
        // before the bar is toggled.
        super.performClick();
        if (controller.getVisibility() == View.VISIBLE) hideController(); else showController();
        return true;
    }

    public void showController() {
        // Each call removes the queued hide and queues a new one, so the bar hides 5 s after the
        // last show, not the first.
        removeCallbacks(hideAction);
        // Read before the visibility is set, so the listener hears only a change from hidden to
        // shown.
        boolean changed = controller.getVisibility() != View.VISIBLE;
        controller.setVisibility(View.VISIBLE);
        updateController();
        postDelayed(hideAction, CONTROLLER_TIMEOUT_MS);
        if (changed && controllerVisibilityListener != null) {
            controllerVisibilityListener.onVisibilityChanged(View.VISIBLE);
        }
    }

    public void hideController() {
        // Both Runnables are removed even when the bar is already hidden; the early return then
        // keeps the listener from hearing GONE twice.
        removeCallbacks(hideAction);
        removeCallbacks(progressAction);
        if (controller.getVisibility() == View.GONE) return;
        controller.setVisibility(View.GONE);
        if (controllerVisibilityListener != null) {
            controllerVisibilityListener.onVisibilityChanged(View.GONE);
        }
    }

    private void updateController() {
        // Removed first, so a refresh triggered by a player event and one from the ticking never
        // leave two queued.
        removeCallbacks(progressAction);
        if (player == null) {
            // The play/pause label keeps its last text when there is no player.
            timeText.setText("");
            return;
        }
        playPause.setText(player.getPlayWhenReady() ? "暂停" : "播放");
        timeText.setText(CommonUtils.formatDuration(player.getCurrentPosition()) + " / "
                + CommonUtils.formatDuration(getTotalTime()));
        // The ticking reschedules itself only while the bar is shown and the video is actually
        // playing; once paused or hidden the chain stops until showController or a player event
        // starts it again.
        if (controller.getVisibility() == View.VISIBLE && player.isPlaying()) {
            postDelayed(progressAction, PROGRESS_UPDATE_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed on detach so no queued hide or refresh runs against a view that has left the
        // window.
        removeCallbacks(hideAction);
        removeCallbacks(progressAction);
        super.onDetachedFromWindow();
    }
}
