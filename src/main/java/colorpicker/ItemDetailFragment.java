/*
 * Full-screen detail page for one emoji item: an animated GIF with a download progress ring, an ad
 * slot, back and home buttons, and an optional remove-watermark button leading to the VIP page.
 * show() builds the fragment through newInstance, sets its flags and adds it on top of the
 * container with fade animations and a back-stack entry. onCreateView then restores the item from
 * saved state, binds views, starts the ad, registers the "GoodsUpdated" observer, configures the
 * watermark button and only then loads the image, because the load callbacks write to the bound
 * views. onDetach unregisters that observer, so observation spans view creation to detach.
 */
package colorpicker;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import analytics.AppSetting;
import analytics.NotificationCenter;

import app.apprentice.UserDataLayer;
import app.config.MakerHub;
import app.host.VipHost;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.CancelToken;

import ads.AdViewManager;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.Gson;
import com.elrirel.R;
import com.elrirel.data.MyEmojiItem;
import com.elrirel.data.MySize;
import com.elrirel.mode.MyImageManage;

import app.state.HomeNavigator;

import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifImageView;

import fragments.FragmentCallbacks;

public class ItemDetailFragment extends Fragment implements FragmentCallbacks {

    public MyEmojiItem emojiItem;
    public String imageUrl;
    public DonutProgress progressView;
    public GifImageView gifImageView;

    /**
     * Becomes true only when the load for the item's current best URL finishes, and false when
     * that load fails.
     */
    public boolean gifLoaded = false;

    public Button removeWatermarkButton;

    /**
     * Read only in onCreateView and not saved in the instance state, so it must be set before the
     * view is created; a recreated fragment sees false and hides the button.
     */
    public boolean showRemoveWatermark = false;

    /**
     * Container passed to the VIP page; like showRemoveWatermark, it is set by show() and not
     * saved.
     */
    public int containerId;

    public RelativeLayout imageContainer;
    public String itemPlace;

    public AdViewManager adManager;
    public FrameLayout adContainer;

    /**
     * Registered in onCreateView and removed in onDetach.
     */
    public NotificationCenter.NamedObserver goodsUpdatedListener = new GoodsUpdatedListener(this);

    /**
     * Weak reference to the most recently created fragment, so holding it does not keep that
     * fragment alive.
     */
    public static WeakReference<ItemDetailFragment> lastInstance;

    /**
     * Lets the anonymous load callbacks read the fragment's current emojiItem at callback time
     * rather than at request time.
     */
    public static MyEmojiItem getEmojiItem(ItemDetailFragment fragment) {
        return fragment.emojiItem;
    }

    /**
     * A null or empty place is stored as "unknown"; item must be non-null because its hqImageUrl
     * is read.
     */
    public static ItemDetailFragment newInstance(MyEmojiItem item, String place) {
        if (lastInstance != null) {
            ItemDetailFragment instance = lastInstance.get();
        }
        ItemDetailFragment fragment = new ItemDetailFragment();
        lastInstance = new  WeakReference<>(fragment);

        fragment.emojiItem = item;
        fragment.itemPlace = place;
        if (place == null || place.length() < 1) {
            fragment.itemPlace = "unknown";
        }

        fragment.imageUrl = item.hqImageUrl ;
        return fragment;
    }

    /**
     * Does nothing when fragmentManager is null; add() keeps the fragment underneath in place, and
     * the back-stack entry lets goBack() pop this page.
     */
    public static void show(MyEmojiItem item, FragmentManager fragmentManager, int container,boolean showRemoveWatermark) {
        if (fragmentManager != null) {
            // The place is a fixed label for this entry point.
            ItemDetailFragment fragment = ItemDetailFragment.newInstance(item, "模板制作");
            fragment.showRemoveWatermark = showRemoveWatermark;
            fragment.containerId = container;
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                            android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(container, fragment)
                    .addToBackStack("itemdetail")
                    .commit();
        }
    }

    /**
     * Needs adContainer to be bound first, which onCreateView does just before calling it.
     */
    public void loadAd(){
        adManager = new AdViewManager();
        adManager.showAd(getActivity(),adContainer);
    }
    /**
     * The home button does nothing when no HomeNavigator listener is registered.
     */
    public void bindButtons(View rootView) {
        ImageView backBt = rootView.findViewById(R.id.back_bt);
        ImageView homeBt = rootView.findViewById(R.id.home_bt);

        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        homeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeNavigator.HomeNavigatorListener listener = HomeNavigator.listener;
                if (listener != null) {
                    listener.onActivityReady(getActivity());
                }
            }
        });
    }
    public void loadImage() {
        loadGifImage();
    }
    /**
     * Resolves the URL through AppSetting's best-URL choice and stops with a log entry when it is
     * null or empty; the progress ring is shown only for uncached images, and the old drawable is
     * cleared before the new request.
     */
    public void loadGifImage() {
        try {
            String gifUrlPath = AppSetting.getInstance().getBestImageUrl(emojiItem);
            if (gifUrlPath == null || gifUrlPath.length() < 1) {
                AppLogger.error("ItemDetailFragment", "initGifImage: null url");
                return;
            }

            boolean isCached = MyImageManage.getInstance().isCached(gifUrlPath);
            if (!isCached) {
                progressView.setVisibility(View.VISIBLE);
                progressView.bringToFront();
            }
            gifImageView.setImageDrawable(null);

            // Each callback recomputes the best URL for the current emojiItem and acts only on a
            // match, so results of a request made for an earlier item are ignored.
            MyImageManage.getInstance().loadImageWithListener(gifUrlPath, CancelToken.DEFAULT, new MyImageManage.ImageLoadListener() {
                @Override
                public void onProgress(String _imageUrl, float progress) {
                    String currentBestImageUrl = AppSetting.getInstance().getBestImageUrl(getEmojiItem(ItemDetailFragment.this));
                    if (_imageUrl.equals(currentBestImageUrl)) {
                        // Progress arrives as a fraction; for example 0.375 becomes 37 after the
                        // int cast.
                        progressView.setProgress((int)(progress * 100.0f));
                    }
                }

                @Override
                public void onFinish(String _imageUrl, String filePath, Drawable drawable) {
                    String currentBestImageUrl = AppSetting.getInstance().getBestImageUrl(getEmojiItem(ItemDetailFragment.this));
                    if (_imageUrl.equals(currentBestImageUrl)) {
                        gifLoaded = true;
                        if (drawable instanceof pl.droidsonroids.gif.GifDrawable) {
                            ((pl.droidsonroids.gif.GifDrawable) drawable).keepPlayingWhileLocked = true;
                        }
                        gifImageView.setImageDrawable(drawable);
                        progressView.setVisibility(View.GONE);

                        // The drawable's own size drives the layout fit below.
                        int w = drawable.getIntrinsicWidth();
                        int h = drawable.getIntrinsicHeight();
                        fitGifToLayout(w, h);
                    } else {
                        // The drawable belongs to an outdated request; release it.
                        pl.droidsonroids.gif.GifDrawable.recycleIfGif(drawable);
                    }
                }

                @Override
                public void onFailed(String _imageUrl, java.lang.Exception e, Drawable errorDrawable) {
                    String currentBestImageUrl = AppSetting.getInstance().getBestImageUrl(getEmojiItem(ItemDetailFragment.this));
                    if (_imageUrl.equals(currentBestImageUrl)) {
                        gifLoaded = false;
                        progressView.setVisibility(View.GONE);
                        gifImageView.setImageDrawable(errorDrawable);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pops the top back-stack entry synchronously; failures, including a fragment with no
     * activity, are logged instead of thrown.
     */
    public void goBack() {
        try {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        } catch (Exception e) {
            AppLogger.error("ItemDetailFragment", "onPressBackButton failed.");
        }
    }
    public void fitGifToLayout(final int gifOriginWidth, final int gifOriginHeight) {
        // Posted to the container's message queue so its width and height are read later, after
        // layout has had a chance to run, rather than inside the load callback.
        imageContainer.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gifImageView.getLayoutParams();
                if (layoutParams == null) {
                    // Without existing params the view starts at 0x0; width and height are
                    // overwritten below.
                    layoutParams = new RelativeLayout.LayoutParams(0,0);
                }
                int containerWidth = imageContainer.getWidth();
                int containerHeight = imageContainer.getHeight();

                // The GIF's intrinsic width and height go through dpToPxWithContext as if they
                // were dp, and fitSizeInside then scales that size into the container's pixel
                // bounds.
                MySize gifDpSize = new MySize(AppUtils.dpToPxWithContext(gifOriginWidth, getContext()), AppUtils.dpToPxWithContext(gifOriginHeight, getContext()));
                MySize pxSize = BitmapUtils.fitSizeInside(gifDpSize, containerWidth, containerHeight);
                layoutParams.width = pxSize.width;
                layoutParams.height = pxSize.height;
                // The fitted view sits centered in the container.
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                gifImageView.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated without attaching; the fragment manager attaches the returned view.
            View rootView = inflater.inflate(R.layout.fragment_snapgify_finish, container, false);


        // Only emojiItem and itemPlace come back from saved state, matching the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            emojiItem = new Gson().fromJson(savedInstanceState.getString("emojiItem"), MyEmojiItem.class);
            itemPlace = savedInstanceState.getString("itemPlace");
        }

        gifImageView = (GifImageView) rootView.findViewById(R.id.gifviewsssssssssssssss);
        progressView = (DonutProgress) rootView.findViewById(R.id.progress);
        imageContainer = (RelativeLayout) rootView.findViewById(R.id.imageRelativeLayout);
        adContainer = rootView.findViewById(R.id.ad_ly);
        loadAd();
        // While registered, a "GoodsUpdated" notification re-evaluates membership and updates the
        // watermark button.
        NotificationCenter.observe("GoodsUpdated", goodsUpdatedListener);

        removeWatermarkButton = (Button) rootView.findViewById(R.id.removewatermark);
        // The button is hidden when not requested or when the user already has membership;
        // otherwise it opens the VIP page in containerId.
        if (showRemoveWatermark) {
            if (UserDataLayer.hasMembership()) {
                removeWatermarkButton.setVisibility(View.GONE);
            } else {
                removeWatermarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VipHost application = (VipHost) MakerHub.getApplication();
                    application.provideBuyVip().showVipPage(getActivity(), containerId);
                }
            });
            }
        } else {
            removeWatermarkButton.setVisibility(View.GONE);
        }
        bindButtons(rootView);
    // Runs last because the image callbacks use gifImageView, progressView and imageContainer
    // bound above.
    loadImage();

        return rootView;
}

    @Override
    public void onDetach() {
        super.onDetach();
        NotificationCenter.removeObserver(goodsUpdatedListener);

        // Share media is deleted whenever this page detaches.
        AppSetting.getInstance().deleteShareMediaFile();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The item is stored as Gson JSON so onCreateView can rebuild it with the same key.
        String emojiJson = new Gson().toJson(emojiItem);
        savedInstanceState.putString("emojiItem", emojiJson);
        savedInstanceState.putString("itemPlace", itemPlace);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
