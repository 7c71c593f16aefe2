// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2) at the 2.8/2.9 API the app is written
// for: Maven Central serves only 2.14 and later, which lack it. The player hands the media on to the platform's MediaPlayer, which decodes and plays it;
// its state changes and errors reach the listeners as ExoPlayer's do.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private int loopsLeft;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setSeekParameters(SeekParameters seekParameters) {
        // MediaPlayer seeks are exact to the frame when asked, the only mode the app asks for
    }

    /** The surface the video is drawn on (PlayerView gives its own). */
    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) mediaPlayer.setSurface(surface);
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        releasePlayer();
        MediaSource source = mediaSource;
        loopsLeft = 0;
        if (source instanceof LoopingMediaSource) {
            loopsLeft = ((LoopingMediaSource) source).getLoopCount() - 1;
            source = ((LoopingMediaSource) source).getChildSource();
        }
        ExtractorMediaSource extractorSource = (ExtractorMediaSource) source;
        Uri uri = extractorSource.getUri();
        Map<String, String> headers = new HashMap<>();
        if (extractorSource.getDataSourceFactory() instanceof DefaultDataSourceFactory) {
            headers.put("User-Agent", ((DefaultDataSourceFactory) extractorSource.getDataSourceFactory()).getUserAgent());
        }
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            if (mp != mediaPlayer) return;
            setState(STATE_READY);
            if (playWhenReady) mp.start();
        });
        player.setOnCompletionListener(mp -> {
            if (mp != mediaPlayer) return;
            if (loopsLeft > 0) {
                loopsLeft--;
                mp.seekTo(0);
                mp.start();
            } else {
                setState(STATE_ENDED);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == mediaPlayer) fail(new IOException("media player error " + what + "/" + extra));
            return true;
        });
        try {
            player.setDataSource(context, uri, headers);
            if (surface != null) player.setSurface(surface);
            setState(STATE_BUFFERING);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }

    private void fail(IOException cause) {
        final ExoPlaybackException error = ExoPlaybackException.createForSource(cause);
        releasePlayer();
        mainHandler.post(() -> {
            for (EventListener listener : listeners) listener.onPlayerError(error);
        });
        setState(STATE_IDLE);
    }

    private void setState(int newState) {
        state = newState;
        notifyState();
    }

    private void notifyState() {
        final boolean ready = playWhenReady;
        final int current = state;
        mainHandler.post(() -> {
            for (EventListener listener : listeners) listener.onPlayerStateChanged(ready, current);
        });
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null && state == STATE_READY) {
            if (playWhenReady) mediaPlayer.start();
            else mediaPlayer.pause();
        }
        notifyState();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Moves playback to the position, in milliseconds. */
    public void seekTo(long positionMs) {
        if (mediaPlayer != null && state != STATE_IDLE) {
            mediaPlayer.seekTo(positionMs, android.media.MediaPlayer.SEEK_CLOSEST);
        }
    }

    /** The playback position, in milliseconds. */
    public long getCurrentPosition() {
        return mediaPlayer != null && state != STATE_IDLE ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** Whether the player is loading the media (PlayerView's spinner). */
    public boolean isBuffering() {
        return state == STATE_BUFFERING;
    }

    @Override
    public boolean isPlaying() {
        return state == STATE_READY && playWhenReady;
    }

    @Override
    public void stop() {
        releasePlayer();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        releasePlayer();
        state = STATE_IDLE;
        listeners.clear();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            MediaPlayer old = mediaPlayer;
            mediaPlayer = null;
            old.release();
        }
    }
}
