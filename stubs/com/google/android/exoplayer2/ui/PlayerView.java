// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2) at the 2.8/2.9 API the app is written
// for: Maven Central serves only 2.14 and later, which lack it. The view shows the player's video on a TextureView, a buffering spinner, and a play/pause
// controller that a touch shows or hides.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerView extends FrameLayout {
    private final TextureView videoView;
    private final ProgressBar bufferingView;
    private final ImageButton controller;
    private Player player;
    private Surface surface;
    private boolean useController = true;
    private boolean controllerAutoShow = true;
    private boolean controllerHideOnTouch = true;
    private boolean showBuffering;

    private final Player.EventListener listener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updateBuffering();
            updateControllerIcon();
            if (controllerAutoShow && (playbackState == Player.STATE_ENDED || !playWhenReady)) showController();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            updateBuffering();
        }
    };

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new TextureView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        bufferingView = new ProgressBar(context);
        bufferingView.setVisibility(GONE);
        addView(bufferingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        controller = new ImageButton(context);
        controller.setBackground(null);
        controller.setVisibility(GONE);
        controller.setOnClickListener(v -> {
            if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady());
        });
        addView(controller, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                surface = new Surface(texture);
                if (player instanceof SimpleExoPlayer) ((SimpleExoPlayer) player).setVideoSurface(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (player instanceof SimpleExoPlayer) ((SimpleExoPlayer) player).setVideoSurface(null);
                if (surface != null) surface.release();
                surface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        if (this.player instanceof SimpleExoPlayer) ((SimpleExoPlayer) this.player).setVideoSurface(null);
        this.player = player;
        if (player != null) {
            player.addListener(listener);
            if (player instanceof SimpleExoPlayer && surface != null) ((SimpleExoPlayer) player).setVideoSurface(surface);
        }
        updateControllerIcon();
    }

    public boolean getUseController() {
        return useController;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) hideController();
    }

    public boolean getControllerAutoShow() {
        return controllerAutoShow;
    }

    public void setControllerAutoShow(boolean controllerAutoShow) {
        this.controllerAutoShow = controllerAutoShow;
    }

    public boolean getControllerHideOnTouch() {
        return controllerHideOnTouch;
    }

    public void setControllerHideOnTouch(boolean controllerHideOnTouch) {
        this.controllerHideOnTouch = controllerHideOnTouch;
    }

    public void setShowBuffering(boolean showBuffering) {
        this.showBuffering = showBuffering;
        updateBuffering();
    }

    public void showController() {
        if (!useController) return;
        updateControllerIcon();
        controller.setVisibility(VISIBLE);
    }

    public void hideController() {
        controller.setVisibility(GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!useController || player == null || ev.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
        if (controller.getVisibility() != VISIBLE) {
            showController();
        } else if (controllerHideOnTouch) {
            hideController();
        }
        return true;
    }

    private void updateBuffering() {
        boolean buffering = showBuffering && player instanceof SimpleExoPlayer
                && ((SimpleExoPlayer) player).isBuffering();
        bufferingView.setVisibility(buffering ? VISIBLE : GONE);
    }

    private void updateControllerIcon() {
        boolean playing = player != null && player.isPlaying();
        controller.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
