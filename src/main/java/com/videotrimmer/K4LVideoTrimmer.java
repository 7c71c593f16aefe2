package com.videotrimmer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrirel.data.maker_entity.VideoToGifItem;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.videotrimmer.view.FrameRangeSeekBarView;
import com.videotrimmer.view.RangeSeekBarView;

import java.util.ArrayList;
import java.util.Locale;

import app.listener.FrameRangeListener;
import app.listener.RangeListener;
import app.trimmer.OnK4LVideoListener;
import app.trimmer.OnTrimVideoListener;

/**
 * Chooses a range of a video to make GIF frames from: the video plays in a loop over the range,
 * the range is set with two thumbs (no longer than the maximum duration), the position bar seeks.
 * Done hands the range on as a {@link VideoToGifItem}; cancel tells the trim listener.
 */
public class K4LVideoTrimmer extends LinearLayout {
    private static final String TAG = "K4LVideoTrimmer";
    private static final long POSITION_UPDATE_MS = 100;

    /** Receives the GIF sources made from the chosen range. */
    public interface CreateGifFinishListener {
        void onCreateGifFinish(ArrayList<VideoToGifItem> items);
    }

    /** The player of the video; null before a video is set and after destroy. */
    public SimpleExoPlayer player;

    private final PlayerView playerView;
    private final FrameRangeSeekBarView positionBar;
    private final RangeSeekBarView rangeBar;
    private final TextView infoText;
    private final Button doneButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdate = this::updatePosition;
    private OnTrimVideoListener trimListener;
    private OnK4LVideoListener videoListener;
    private CreateGifFinishListener gifFinishListener;
    private int maxDurationSeconds;
    private Uri videoUri;
    private long durationMs;
    private int videoWidth;
    private int videoHeight;
    private float frameRate;
    private boolean hasAudio;
    private boolean readyTold;

    public K4LVideoTrimmer(Context context) {
        this(context, null);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        playerView = new PlayerView(context);
        playerView.setUseController(false);
        addView(playerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        float density = context.getResources().getDisplayMetrics().density;
        positionBar = new FrameRangeSeekBarView(context);
        addView(positionBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (24 * density)));
        rangeBar = new RangeSeekBarView(context);
        addView(rangeBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));
        infoText = new TextView(context);
        infoText.setGravity(Gravity.CENTER);
        infoText.setVisibility(GONE);
        addView(infoText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            if (trimListener != null) trimListener.onTrimCancelled();
        });
        buttons.addView(cancel, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        doneButton = new Button(context);
        doneButton.setText(android.R.string.ok);
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(v -> finishTrim());
        buttons.addView(doneButton, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(buttons, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        rangeBar.addOnRangeSeekBarListener(new RangeListener() {
            @Override
            public void onRangeStart(RangeSeekBarView view, int index, double value) {
                if (player != null) player.setPlayWhenReady(false);
            }

            @Override
            public void onRangeMove(RangeSeekBarView view, int index, double value) {
            }

            @Override
            public void onRangeEnd(RangeSeekBarView view, int index, double value) {
                seekToPercent(view.getThumbValue(0));
                if (player != null) player.setPlayWhenReady(true);
            }

            @Override
            public void onRangeChange(RangeSeekBarView view, int index, double value) {
                updateInfo();
            }
        });
        positionBar.addOnSeekListener(new FrameRangeListener() {
            @Override
            public void onSeekStart(FrameRangeSeekBarView view, int index, double value) {
                if (player != null) player.setPlayWhenReady(false);
            }

            @Override
            public void onSeekUpdate(FrameRangeSeekBarView view, int index, double value) {
                seekToPercent(value);
            }

            @Override
            public void onSeekEnd(FrameRangeSeekBarView view, int index, double value) {
                if (player != null) player.setPlayWhenReady(true);
            }

            @Override
            public void onSeekStep(FrameRangeSeekBarView view, int index, double value) {
            }
        });
    }

    /** The longest range that can be chosen, in seconds. */
    public void setMaxDuration(int seconds) {
        this.maxDurationSeconds = seconds;
        applyRangeLimits();
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        this.trimListener = listener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener listener) {
        this.videoListener = listener;
    }

    public void setCreateGifFinishListener(CreateGifFinishListener listener) {
        this.gifFinishListener = listener;
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoText.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setVideoURI(Uri uri) {
        this.videoUri = uri;
        readMetadata(uri);
        applyRangeLimits();
        updateInfo();
        doneButton.setEnabled(durationMs > 0);
        if (player == null) {
            player = ExoPlayerFactory.newSimpleInstance(getContext(),
                    new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter())),
                    new DefaultLoadControl());
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState == Player.STATE_READY && !readyTold) {
                        readyTold = true;
                        if (videoListener != null) videoListener.onVideoReady();
                    } else if (playbackState == Player.STATE_ENDED) {
                        seekToPercent(rangeBar.getThumbValue(0));
                    }
                }
            });
            playerView.setPlayer(player);
        }
        readyTold = false;
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                Util.getUserAgent(getContext(), "VideoAE"), new DefaultBandwidthMeter());
        player.prepare(new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri));
        player.setPlayWhenReady(true);
        handler.removeCallbacks(positionUpdate);
        handler.postDelayed(positionUpdate, POSITION_UPDATE_MS);
    }

    private void readMetadata(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            durationMs = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            videoWidth = (int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = (int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (parseLong(rotation) % 180 != 0) {
                int w = videoWidth;
                videoWidth = videoHeight;
                videoHeight = w;
            }
            long frameCount = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
            // without a frame count, frames are decoded at the most the GIF maker takes
            frameRate = frameCount > 0 && durationMs > 0 ? frameCount * 1000f / durationMs : VideoToGifItem.kMaxFrameRate;
            hasAudio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        } catch (RuntimeException e) {
            Log.e(TAG, "can't read the video " + uri, e);
            durationMs = 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, "release failed", e);
            }
        }
    }

    private static long parseLong(String value) {
        if (value == null) return 0;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void applyRangeLimits() {
        if (durationMs <= 0) return;
        double maxGap = maxDurationSeconds > 0 ? Math.min(100, maxDurationSeconds * 1000.0 / durationMs * 100) : 100;
        double oneFrame = frameRate > 0 ? Math.min(100, 1000.0 / frameRate / durationMs * 100) : 0;
        rangeBar.setGapLimits(oneFrame, maxGap);
        positionBar.setFrameStep(oneFrame);
    }

    private long percentToMs(double percent) {
        return Math.round(percent / 100.0 * durationMs);
    }

    private void seekToPercent(double percent) {
        if (player != null) player.seekTo(percentToMs(percent));
        positionBar.setValue(percent);
    }

    private void updatePosition() {
        if (player == null || durationMs <= 0) return;
        double position = player.getCurrentPosition() * 100.0 / durationMs;
        if (position > rangeBar.getThumbValue(1)) {
            seekToPercent(rangeBar.getThumbValue(0));
        } else {
            positionBar.setValue(position);
        }
        handler.postDelayed(positionUpdate, POSITION_UPDATE_MS);
    }

    private void updateInfo() {
        long start = percentToMs(rangeBar.getThumbValue(0));
        long end = percentToMs(rangeBar.getThumbValue(1));
        infoText.setText(String.format(Locale.US, "%s - %s (%s)", formatMs(start), formatMs(end), formatMs(end - start)));
    }

    private static String formatMs(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d.%d", seconds / 60, seconds % 60, (ms % 1000) / 100);
    }

    private void finishTrim() {
        if (videoUri == null || durationMs <= 0) return;
        if (player != null) player.setPlayWhenReady(false);
        String path = videoUri.getScheme() == null || "file".equals(videoUri.getScheme())
                ? videoUri.getPath() : videoUri.toString();
        VideoToGifItem item = new VideoToGifItem(path, VideoToGifItem.kVideo, durationMs,
                percentToMs(rangeBar.getThumbValue(0)), percentToMs(rangeBar.getThumbValue(1)),
                frameRate, videoWidth, videoHeight, hasAudio);
        if (trimListener != null) trimListener.onGifObtained(item);
        if (gifFinishListener != null) {
            ArrayList<VideoToGifItem> items = new ArrayList<>();
            items.add(item);
            gifFinishListener.onCreateGifFinish(items);
        }
    }

    /** Stops and releases the player. */
    public void destroy() {
        handler.removeCallbacks(positionUpdate);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
