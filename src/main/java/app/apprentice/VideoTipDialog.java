/*
 * Plays a looping video tip with a title and description in a fragment placed over a container,
 * and offers a close button and a buy button that opens the membership page. show creates the
 * fragment, sets its container and parameters directly on fields, and commits the transaction.
 * onCreateView inflates the layout, and bindViews wires the views and builds the player through
 * initPlayer and preparePlayback. The player pauses and resumes with the fragment lifecycle and is
 * released on destroy or before the buy page opens, and onResume pops the fragment once the user
 * already has a membership.
 */
package app.apprentice;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.elrirel.R;

import analytics.AppSetting;
import app.config.MakerHub;
import app.host.VipHost;
import app.util2.AppLogger;
import fragments.FragmentCallbacks;

public class VideoTipDialog extends Fragment implements FragmentCallbacks{
    /**
     * Plain holder for the video address and the texts shown. bindViews reads the title and
     * description and preparePlayback parses videoUrl, so a holder must be set before the view is
     * created.
     */
    static public class VideoTipParams{
        public String videoUrl;
        public String description;
        public String title;
    }

    public int containerId;
    public PlayerView playerView;
    public ExoPlayer player;

    public TextView titleView;
    public TextView descView;
    public ImageView closeButton;

    public Button buyButton;

    public VideoTipParams feature;
    /**
     * Returns the instance so the caller can keep it. The commit is asynchronous, so the
     * fragment's views do not exist yet when this returns.
     */
    public static VideoTipDialog show(FragmentManager fragmentManager,
                                                      int containerId
                                                      ,VideoTipParams feature){
        VideoTipDialog dlg = new VideoTipDialog();
        dlg.containerId = containerId;
        dlg.feature  = feature;
        String tag = "vipFeatureShowFragment"+System.currentTimeMillis();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out).add(containerId,dlg,tag).addToBackStack(tag).commit();
        return dlg;

    }

    /**
     * Any exception while building the player or preparing the source is only logged, and the view
     * is left without playback. If the failure happens before the player is created, player stays
     * null, and the pause, resume and release paths check for that.
     */
    public void initPlayer(){
        try {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            DefaultLoadControl loadControl = new DefaultLoadControl();


            player = ExoPlayerFactory.newSimpleInstance(this.getContext(), trackSelector, loadControl);
            playerView.setPlayer(player);
            // The controller is hidden and the view is made non-interactive, so the clip plays as
            // a passive preview with only the buffering indicator.
            playerView.setUseController(false);
            playerView.setControllerAutoShow(false);
            playerView.setControllerHideOnTouch(false);
            playerView.setShowBuffering(true);
            playerView.setClickable(false);
            playerView.setFocusable(false);
            playerView.setFocusableInTouchMode(false);
            preparePlayback();
        }catch (Exception err){
            AppLogger.error("VipFeatureShowFragment", err);
        }
    }

    public void bindViews(View view) {
        playerView = view.findViewById(R.id.videoView);
        // initPlayer needs playerView, so the lookup above must come first.
        initPlayer();

        titleView = view.findViewById(R.id.title);
        descView = view.findViewById(R.id.desc);
        closeButton = view.findViewById(R.id.close);
        buyButton = view.findViewById(R.id.buyvip);

        titleView.setText(feature.title);
        descView.setText(feature.description);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //close
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The player is released before this fragment's container is handed to the membership
        // page, so the video stops when that page opens.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //buy vip
                releasePlayer();
                ((VipHost)MakerHub.getApplication()).provideBuyVip().showVipPage(getActivity(),containerId);
            }
        });


    }


    public void preparePlayback(){
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(this.getContext(), Util.getUserAgent(this.getContext(), AppSetting.getAppName()), bandwidthMeter);
        ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(feature.videoUrl));
        // The source repeats 10000 times, so in practice the tip loops until the fragment is
        // paused or the player is released.
        final LoopingMediaSource loopingSource=new LoopingMediaSource(videoSource,10000);
        player.prepare(loopingSource);
        player.setPlayWhenReady(true);
    }

    /**
     * Setting player to null after release makes repeated calls harmless, and so is the later
     * release check in onDestroy.
     */
    public void releasePlayer(){
        if (player != null) {
            player.release();
            player = null;
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_vip_feature_show, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (player != null) {
                player.release();
                player = null;
            }
        }catch (Exception err){
            AppLogger.error("VipFeatureShowFragment", err);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            player.setPlayWhenReady(true);
        }
        // This runs on every resume, so coming back from the membership page after a purchase
        // closes the tip.
        if (UserDataLayer.hasMembership()){
            //用户已经是VIP了
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
