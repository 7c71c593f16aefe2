/*
 * Shows a finished video from a local file: show builds the fragment with the path and container
 * id, stores both in its arguments, and adds it over that container on the back stack.
 * onCreateView sets up the title bar, the ExoPlayer view, the buttons and a banner ad. The player
 * is prepared from the file only when it is readable, and a PlayerListener toggles the playback
 * controls. A remove-watermark button leads non-members to login and then the VIP page, and a
 * GoodsUpdated observer updates that button. Delete asks for confirmation, then stops playback and
 * deletes the file; onPause pauses and onDestroy unregisters and releases.
 */
package layout.aftereffects.ui.works;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.elrirel.R;
import com.elrirel.data.TYUserPublicInfo;
import com.elrirel.utils.FileUtils;

import app.picker.ConfirmDialog;
import app.config.MakerHub;
import app.host.VipHost;
import app.apprentice.RegisterLoginLauncher;
import app.apprentice.UserDataLayer;
import app.util2.AppLogger;
import analytics.AppSetting;
import analytics.NotificationCenter;
import ads.AdViewManager;
import share.FileProviderUtils;
import app.callback.ActionCallback;
import fragments.FragmentCallbacks;

import java.io.File;

public class WorksResultFragment extends Fragment implements FragmentCallbacks {
    public String videoPath;
    public PlayerView playerView;
    public ExoPlayer player;
    public int containerId;
    public TextView titleView;

    public Button removeWatermarkButton;
    /**
     * One observer per fragment; the same instance is passed to observe and removeObserver, so
     * removal finds it.
     */
    public NotificationCenter.NamedObserver goodsListener = new GoodsUpdateListener(this);
    public AdViewManager bannerAd;

    /**
     * Returns the fragment at once, but commit only schedules the transaction, so its views do not
     * exist yet when this returns.
     */
    public static WorksResultFragment show(FragmentActivity context, String path, int container) {
        WorksResultFragment frag = new WorksResultFragment();
        frag.containerId = container;
        frag.videoPath = path;
        Bundle args = new Bundle();
        args.putString("videoPath", path);
        args.putInt("containerId", container);
        frag.setArguments(args);
        FragmentManager fm = context.getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        // Enter, exit, pop-enter and pop-exit are all fades, so leaving through Back fades too.
        trans.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out);
        trans.add(frag.containerId, frag, "AEFinish");
        trans.addToBackStack("AEFinish");
        trans.commit();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Restores the values when the system recreates the fragment without calling show.
            videoPath = args.getString("videoPath");
            containerId = args.getInt("containerId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_aeworks_result2, container, false);
        initTitleBar(ret);
        // initViews finds playerView before initPlayer uses it.
        initViews(ret);
        initBanner(ret);
        return ret;
    }

    /**
     * Puts the banner ad into the bannerContainer view.
     */
    public void initBanner(View container){
        FrameLayout bannerView = container.findViewById(R.id.bannerContainer);
        bannerAd = new AdViewManager();
        bannerAd.showAd(getActivity(),bannerView);
    }

    /**
     * Any failure while building or preparing the player is logged and swallowed, which can leave
     * player null or unprepared.
     */
    public void initPlayer() {
        try {
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            LoadControl loadControl = new DefaultLoadControl();
            player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector, loadControl);
            playerView.setPlayer(player);
            playerView.setUseController(true);
            // Auto-show is off but the controller is shown once here, so the controls start
            // visible and hide on touch.
            playerView.setControllerAutoShow(false);
            playerView.showController();
            playerView.setControllerHideOnTouch(true);
            playerView.setShowBuffering(true);
            playerView.setClickable(true);
            playerView.setFocusable(true);
            playerView.setFocusableInTouchMode(true);
            // Added before the source is prepared so state changes from preparation reach the
            // listener.
            player.addListener(new PlayerListener(this));
            loadVideoSource();
        } catch (Exception e) {
            AppLogger.error("AEWorksResultFragment", e);
        }
    }

    public void initTitleBar(View container) {
        ImageView cancel = container.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the top back-stack entry, which is this fragment's "AEFinish" entry when it
                // is on top.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        titleView = container.findViewById(R.id.worktitle);
        // A fixed string resource, not the work's title.
        titleView.setText(R.string.videotype);
    }

    public void initViews(View container) {
        playerView = container.findViewById(R.id.videoplayer);
        // onCreateView runs again when the view is recreated while the fragment lives on, so any
        // earlier player is released first and only one exists.
        if (player != null) {
            player.release();
            player = null;
        }
        initPlayer();
        ImageView edit = container.findViewById(R.id.edittitle);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon with id edittitle opens the video file in another app.
                openVideoExternally();
            }
        });

        // Registered with every view creation, replacing any earlier registration; removed in onDestroy.
        NotificationCenter.removeObserver(goodsListener);
        NotificationCenter.observe("GoodsUpdated", goodsListener);
        removeWatermarkButton = container.findViewById(R.id.removewatermark);
        // Membership is checked only when the view is built; later changes come through the
        // GoodsUpdated observer.
        if (UserDataLayer.hasMembership()) {
            removeWatermarkButton.setVisibility(View.GONE);
        } else {
            removeWatermarkButton.setVisibility(View.VISIBLE);
            removeWatermarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 需要登录，登录后才能进行购买
                    RegisterLoginLauncher.INSTANCE.loginForUser(
                            containerId,
                            getActivity().getSupportFragmentManager(),
                            new ActionCallback<TYUserPublicInfo>() {
                        @Override
                        public void doAction(TYUserPublicInfo data) {
                            ((VipHost) MakerHub.getApplication()).provideBuyVip().showVipPage(
                                    WorksResultFragment.this.getActivity(), WorksResultFragment.this.containerId);
                        }
                    });
                }
            });
        }
        ImageView delete = container.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Removed here, not when the view is destroyed, so the observer stays registered while
            // the fragment sits on the back stack.
            NotificationCenter.removeObserver(goodsListener);
            if (player != null) {
                player.release();
            }
        } catch (Exception e){
            AppLogger.error("AEWorksResultFragment", e);
        }
    }

    /**
     * Only a playing player is paused; it keeps its prepared source for later playback.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Only a playing player is paused.
        if (player != null && player.isPlaying()) {
            player.setPlayWhenReady(false);
        }
    }

    public void showDeleteDialog() {
        try {
            ConfirmDialog confirm = new ConfirmDialog(getContext(), R.string.confirmdeletevideotitle, R.string.confirmdeletevideocontent);
            confirm.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Playback stops before the file is deleted.
                    if (player != null) {
                        player.stop();
                    }
                    // videoPath keeps its value, so openVideoExternally and loadVideoSource then
                    // depend on FileUtils.isReadableFile failing for the deleted file.
                    FileUtils.deleteFile(videoPath);
                    // 视频文件删了播放也不应该播放了
                    playerView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onCancel() {

                }
            });
            confirm.show();
        } catch (Exception e){
            AppLogger.error("AEWorksResultFragment", e);
        }
    }

    public void openVideoExternally() {
        // An empty path or an unreadable file does nothing and shows no message.
        if (!TextUtils.isEmpty(videoPath) && FileUtils.isReadableFile(videoPath)) {
            File vfile = new File(videoPath);
            FileProviderUtils.openFile(getContext(), vfile, "video/*", "");
        }
    }

    public void loadVideoSource() {
        // Called from initPlayer after player is created, so player is not null here.
        if (FileUtils.isReadableFile(videoPath)) {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            DataSource.Factory dataSourceFactory =
                    new DefaultDataSourceFactory(getContext(),
                            Util.getUserAgent(getContext(),
                                    AppSetting.getAppName()),
                            bandwidthMeter);
            // The plain path parses to a Uri without a scheme, which ExoPlayer's DefaultDataSource
            // reads as a local file.
            MediaSource videoSource = new ExtractorMediaSource.Factory(
                    dataSourceFactory)
                    .createMediaSource(Uri.parse(videoPath));
            // Prepare the player with the source.
            player.prepare(videoSource);
        } else {
            // Nothing is prepared, so the player stays idle and only this log entry records the
            // missing file.
            AppLogger.error("AEWorksResultFragment", "maker video file not exist,url:" + videoPath);
        }
    }
}
