/*
 * Player event listener that shows or hides the result fragment's playback controls from the
 * player state; every other event callback is empty.
 */
package layout.aftereffects.ui.works;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import app.util2.ThreadPools;

public class PlayerListener implements Player.EventListener {
    public final WorksResultFragment fragment;

    public PlayerListener(WorksResultFragment f) {
        fragment = f;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Posted to the UI thread because it changes the player view.
        ThreadPools.runOnUiThread(()->{
            // Idle, buffering and ended all land here, so the controls are shown whenever the
            // player is not ready.
            if (playbackState != Player.STATE_READY) {
                // 只有真正在播放的时候才需要隐藏播放控制
                fragment.playerView.showController();
            } else {
                // Ready with playWhenReady true means it is playing, so the controls are hidden;
                // ready but paused changes nothing, so after a pause the controls stay as they
                // were.
                if (playWhenReady && playbackState == Player.STATE_READY) {
                    fragment.playerView.hideController();
                }
            }
        });
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }
}
