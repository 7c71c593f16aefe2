/*
 * Plays a chosen audio file with MediaPlayer and loops it inside a selection window read from an
 * OnUIHandler. setmSelMp3Path loads a file into the player. play seeks to the window start, starts
 * playback and subscribes a one-second ticker that pushes the position to the handler and restarts
 * at the start once the window end is reached. pause stops the player and cancels that ticker.
 * Completion of the file pauses and notifies onCompleteCallback, and onDestroy releases the
 * player. One handler forwards to CutMusicFragment, the other keeps a fixed window in fields.
 */
package layout.ae.ui.cutmp3;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.widget.Toast;

import app.encode.MediaConvert;

import com.elrirel.R;

import java.util.concurrent.TimeUnit;

import app.util2.AppLogger;
import app.util2.ThreadPools;

import io.reactivex.Observable;

import app.async.HideListener;

import io.reactivex.disposables.Disposable;

import app.rx.RxConsumer;

import app.scheduler.AndroidSchedulers;

public class MusicPresenter {
    /**
     * Empty until setmSelMp3Path receives a path; isSelectedMp3 only reports whether it is
     * non-empty.
     */
    private String mSelMp3Path = "";
    public MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
    /**
     * Subscription of the progress ticker, set by play and disposed and nulled by setButtonPause
     * or onDestroy.
     */
    private Disposable mDisposable;

    Context mContext;
    OnUIHandler mView;

    /**
     * Emits once at once and then every second; each play subscribes anew, and ticks are moved to
     * the main thread before reaching the consumer.
     */
    private Observable<Long> mUpdateProgressObservable = Observable.interval(0, 1, TimeUnit.SECONDS);
    // Ticks every second; restarts playback from the selection start once the selection end is reached
    private RxConsumer mUpdateProgressConsumer = new RxConsumer() {
        @Override
        public void accept(Object v) {
            try {
                // Drops ticks when no handler is set or the player has been released and nulled.
                if (mView == null || mMediaPlayer == null) {
                    return;
                }
                int curPosition = getCurPosition();
                int endPosition = mView.getSeekbarSelectedMaxValue();
                mView.setSeekBarProgressValue(curPosition);
                // Example: with a window of 5000 to 10000 and a position of 10200, pause cancels
                // this ticker, the player seeks back to 5000 and play subscribes a fresh one.
                if (curPosition >= endPosition) {
                    pause();
                    seekToForIsMin();
                    play();
                }
            } catch (Exception e) {
                AppLogger.error("music", e);
            }
        }
    };

    /**
     * init reads mContext, so the context is assigned before it runs.
     */
    public MusicPresenter(Context context, CutMusicFragment cutMusicFragment) {
        this.mContext = context;
        mView = new CutMusicUIHandlerImpl(cutMusicFragment);
        init();
    }

    public MusicPresenter(Context ctx, OnUIHandler callback) {
        this.mContext = ctx;
        this.mView = callback;
        init();
    }

    private void cancelUpdateProgress() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    /**
     * Falls back to 0 when the player throws, such as in a state that cannot report a position.
     */
    private int getCurPosition() {
        try {
            return mMediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            AppLogger.error("music", e);
            return 0;
        }
    }

    private MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public int getStreamMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getStreamVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * The new player stays idle until setmSelMp3Path loads a file into it.
     */
    private void init() {
        mMediaPlayer = new MediaPlayer();
        mAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                AppLogger.debug("test","finish play");
                // Posted to the main thread so pause, which updates the play button, and
                // onCompleteCallback both run there.
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaPlayer != null) {
                            pause();
                        }
                        if (onCompleteCallback != null) {
                            onCompleteCallback.onHide();
                        }
                    }
                });
            }
        });
    }
    /**
     * Optional; run on the main thread when playback reaches the end of the file.
     */
    public HideListener onCompleteCallback = null;

    private boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }


    public boolean isSelectedMp3(Context context) {
        if (TextUtils.isEmpty(mSelMp3Path)) {
            return false;
        }

        return true;
    }

    /**
     * Afterwards mMediaPlayer is null, so pause, play and the other methods that use it directly
     * must not be called again.
     */
    public void onDestroy() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.setOnSeekCompleteListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void pause() {
        // The player is paused only if playing, but the button and the ticker are reset either
        // way.
        if (isPlaying()) {
            mMediaPlayer.pause();
        }
        setButtonPause();
    }

    public void play() {
        // Every play starts from the selection start, not from where playback was paused.
        seekTo(mView.getSeekbarSelectedMinValue());
        mMediaPlayer.start();

        mView.setPlayBtnWithStatus(true);
        mDisposable = mUpdateProgressObservable.observeOn(AndroidSchedulers.getMainThread())
                .subscribe(mUpdateProgressConsumer::accept);
    }

    public void playToggle(){
        if(isPlaying()){
            pause();
        }else {
            play();
        }
    }

    private void prepare() {
        try {
            mMediaPlayer.prepare();
        } catch (Exception e) {
            AppLogger.error("musicpresent",e);
            Toast.makeText(mContext, R.string.file_error, Toast.LENGTH_LONG).show();
        }
    }

    private void reset() {
        mMediaPlayer.reset();
    }

    private void seekTo(int position) {
        mMediaPlayer.seekTo(position);
    }

    /**
     * Seeks only when the player is not already at the selection start.
     */
    public void seekToForIsMin() {
        int seeto = mView.getSeekbarSelectedMinValue();
        int progress = getCurPosition();
        AppLogger.debug("test", "seeto :%d,curvalue:%d", seeto, progress);
        if (seeto != mMediaPlayer.getCurrentPosition())


            seekTo(seeto);
    }


    public void setButtonPause() {
        mView.setPlayBtnWithStatus(false);
        cancelUpdateProgress();
    }

    /**
     * Errors are printed and shown as a toast instead of being thrown to the caller.
     */
    private void setDataSource(String mp3FilePath) {
        try {
            mMediaPlayer.setDataSource(mp3FilePath);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, R.string.file_error, Toast.LENGTH_LONG).show();
        }
    }

    public void setStreamVolume(int progress) {
        // Flag 0 sets the music stream volume without showing the system volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
    }

    /**
     * An empty or null path is stored but leaves the player and the view untouched.
     */
    public void setmSelMp3Path(final String mSelMp3Path) {
        this.mSelMp3Path = mSelMp3Path;
        if (!TextUtils.isEmpty(mSelMp3Path)) {

            mView.resetSeekBarSelValue();
            mView.setPlayBtnWithStatus(false);
            mView.setSeekBarEnable(true);

            // MediaPlayer's states need this order: reset returns to idle so setDataSource is
            // allowed, and prepare must finish before getDuration reports a length.
            pause();
            reset();
            setDataSource(mSelMp3Path);
            prepare();
            // When the player cannot tell the length, this is zero or less and the seek bar
            // maximum is first set to that value.
            int duration = getDuration();
            mView.setSeekBarMaxValue(duration);
            if(duration <= 0){
                // The player could not report a duration; read it from the file in the background
                ThreadPools.submitNonNetwork(new Runnable() {
                    @Override
                    public void run() {
                        // The captured path parameter is final, so the length is only applied
                        // while that path is still the selected one.
                        long duration = MediaConvert.getDuration(mSelMp3Path);
                        // Only a positive length from the file replaces the seek bar maximum;
                        // otherwise the value set above stays.
                        if(duration > 0){
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSelMp3Path.equals(MusicPresenter.this.mSelMp3Path)) {
                                        mView.setSeekBarMaxValue((int) duration);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    static public interface OnUIHandler {
        public int getSeekbarSelectedMaxValue();

        public int getSeekbarSelectedMinValue();

        public void resetSeekBarSelValue();

        public void setPlayBtnWithStatus(boolean isPlaying);

        public boolean setSeekBarProgressValue(int curposition);

        public void setSeekBarEnable(boolean enable);

        public void setSeekBarMaxValue(int max);

    }

    static public class DefaultUIHandlerImpl implements OnUIHandler {
        /**
         * Selection window bounds and the last reported position, in the same units as the
         * player's positions.
         */
        int minms;
        int maxms;
        int curms;

        public DefaultUIHandlerImpl(int minms, int maxms) {
            this.minms = minms;
            this.maxms = maxms;
        }

        @Override
        public int getSeekbarSelectedMaxValue() {
            return maxms;
        }

        @Override
        public int getSeekbarSelectedMinValue() {
            return minms;
        }

        @Override
        public void resetSeekBarSelValue() {
            curms = minms;
        }

        @Override
        public void setPlayBtnWithStatus(boolean isPlaying) {

        }

        @Override
        public boolean setSeekBarProgressValue(int curposition) {
            this.curms = curposition;
            return true;
        }

        @Override
        public void setSeekBarEnable(boolean enable) {
        }

        /**
         * Fills maxms only when the constructor gave none: new DefaultUIHandlerImpl(1000, 0) with
         * a 30000 duration loops 1000 to 30000, while a constructor max of 8000 keeps 8000.
         */
        @Override
        public void setSeekBarMaxValue(int max) {
            if (maxms <= 0) {
                maxms = max;
            }
        }
    }

    /**
     * Passes every call unchanged to the given CutMusicFragment.
     */
    static public class CutMusicUIHandlerImpl implements OnUIHandler {
        public final CutMusicFragment view;

        public CutMusicUIHandlerImpl(CutMusicFragment view) {
            this.view = view;
        }

        @Override
        public int getSeekbarSelectedMaxValue() {
            return view.getSeekbarSelectedMaxValue();
        }

        @Override
        public int getSeekbarSelectedMinValue() {
            return view.getSeekbarSelectedMinValue();
        }

        @Override
        public void resetSeekBarSelValue() {
            view.resetSeekBarSelValue();
        }

        @Override
        public void setPlayBtnWithStatus(boolean isPlaying) {
            view.setPlayBtnWithStatus(isPlaying);
        }

        @Override
        public boolean setSeekBarProgressValue(int curposition) {
            return view.setSeekBarProgressValue(curposition);
        }

        @Override
        public void setSeekBarEnable(boolean enable) {
            view.setSeekBarEnable(enable);
        }

        @Override
        public void setSeekBarMaxValue(int max) {
            view.setSeekBarMaxValue(max);
        }
    }
}
