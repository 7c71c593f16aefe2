/*
 * Shows a finished animated image with share, save, favorite, report and optional
 * watermark-removal controls, and lets the user swipe or tap arrows to move between items. Static
 * factories build the fragment from an item or from a generated file and add it to a container on
 * the back stack. onCreateView wires the views, restores saved item state, then calls refreshUi,
 * which updates the arrows, rebuilds the share list and starts the image load. The load callback
 * fills imageWidth, imageHeight and fileSizeMb, which shareToWechat checks later, and resizes the
 * image view to fit its container. A GIF lock token is taken in onCreateView, reapplied in
 * onResume and released in onDetach; the goods-update observer follows the same
 * register-then-remove pairing.
 */
package com.sellelix.zhspec.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.IconButtonAdapter;
import app.base.PageTrackingFragment;
import app.share.ShareManage;
import app.config.MakerHub;
import app.picker.DialogHelper;
import app.apprentice.UserDataLayer;
import app.host.VipHost;
import app.share2.SwipeTouchListener;
import app.util2.AppUtils;
import app.util2.AppLogger;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.ThreadPools;
import analytics.AppSetting;
import analytics.AnalyticsTracker;
import analytics.NotificationCenter;
import ads.AdViewManager;
import fragments.FragmentCallbacks;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.Gson;
import com.elrirel.R;
import com.elrirel.data.MyEmojiItem;
import com.elrirel.data.MySize;
import com.elrirel.gifmaker.MyGifMaker;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.mode.MyImageManage;
import com.elrirel.utils.FileUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import layout.common.views.MyImageAboveTextButton;

import pl.droidsonroids.gif.GifImageView;

public class MyCustomFinishFragment extends PageTrackingFragment implements FragmentCallbacks {
    /**
     * Set only by newInstance, not by newInstanceFromFile, so it holds the latest fragment built
     * from an item; being weak, it does not keep that fragment alive.
     */
    public static WeakReference<MyCustomFinishFragment> instance;
    /**
     * Source of neighbouring items; when unset or cleared, both neighbour getters return null, so
     * swipes and arrow buttons do nothing and the arrows are hidden.
     */
    public WeakReference<ItemNavigator> navigatorRef;
    public GifImageView gifImageView;
    public RelativeLayout imageLayout;
    /**
     * True only after onFinish for the current URL; showItem and onFailed reset it to false.
     */
    public boolean imageLoaded = false;
    public RelativeLayout favoriteLayout;
    public RelativeLayout saveLayout;
    public RelativeLayout reportLayout;
    public ImageView favImage;
    public Button swipeLeftButton, swipeRightButton;
    public RelativeLayout imageContainer;
    /**
     * Non-null values are cancelled through EmojiDataLayer at the start of each loadGifImage, and
     * both terminal callbacks null it.
     */
    public Object loadToken;

    public MyEmojiItem emojiItem;
    public boolean isFavorite;

    public RecyclerView shareRecyclerView;
    public IconButtonAdapter shareAdapter;
    /**
     * Stay 0 until the first successful load, so shareToWechat's size checks pass for an image
     * that has not finished loading.
     */
    public int imageWidth, imageHeight;
    public float fileSizeMb;

    public DonutProgress progressView;
    /**
     * Token from takeGifLock in onCreateView; reapplied on resume and released then nulled in
     * onDetach.
     */
    public Object gifToken;
    public String itemPlace;
    /**
     * Passed to the VIP page from the watermark button; saved and restored across recreation, and
     * left at 0 when the fragment comes from showFromActivity.
     */
    public int containerId;
    public String imageUrl;
    public Button removeWatermarkButton;
    /**
     * Defaults to true; newInstanceFromFile turns it off and showInManager sets it from its
     * caller.
     */
    public boolean watermarkEnabled = true;
    public AdViewManager adHelper;

    /**
     * Runs its work on the UI thread before touching the button. A member gets the button hidden;
     * a non-member only gets a click listener, so a button already set GONE because watermarks are
     * off stays hidden.
     */
    public NotificationCenter.NamedObserver goodsUpdateListener = new NotificationCenter.NamedObserver() {
        @Override
        public void onNotification(String name, Map<String, Object> map) {
            ThreadPools.runOnUiThread(() -> {
                if (!UserDataLayer.hasMembership()) {
                    removeWatermarkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((VipHost) MakerHub.getApplication()).provideBuyVip().showVipPage(getActivity(), containerId);
                        }
                    });
                } else {
                    removeWatermarkButton.setVisibility(View.GONE);
                }
            });

        }
    };

    public MyCustomFinishFragment() {
        super("完成页面");
    }

    /**
     * Requires a non-null item, since hqImageUrl is read from it. A null or empty place becomes
     * "unknown", so place "" yields itemPlace "unknown".
     */
    public static MyCustomFinishFragment newInstance(MyEmojiItem item, String place) {
        if (instance != null) {
            MyCustomFinishFragment instance = MyCustomFinishFragment.instance.get();
        }

        MyCustomFinishFragment fragment = new MyCustomFinishFragment();
        MyCustomFinishFragment.instance = new WeakReference<>(fragment);
        fragment.emojiItem = item;
        fragment.itemPlace = place;
        if (place == null || place.length() < 1) {
            fragment.itemPlace = "unknown";
        }
        fragment.imageUrl = item.hqImageUrl;
        return fragment;
    }


    //return完成页面
    public static MyCustomFinishFragment newInstanceFromFile(String path, MyGifMaker.eGeneratePictureType type, MySize size, String itemPlace) {
        // Wraps a generated file as an item, turns watermarks off and uses the file path itself as
        // imageUrl.
        MyEmojiItem tmpItem = MyEmojiItem.emojiFromFile(path, type, size);
        MyCustomFinishFragment fragment = new MyCustomFinishFragment();
        fragment.watermarkEnabled = false;
        fragment.emojiItem = tmpItem;
        fragment.itemPlace = itemPlace;
        fragment.imageUrl = path;
        if (itemPlace == null || itemPlace.length() < 1) {
            fragment.itemPlace = "unknown";
        }
        return fragment;

    }

    //显示完成页面
    public static void showFromActivity(AppCompatActivity activity, String filePath, MyGifMaker.eGeneratePictureType type, MySize size, String place) {
        // Adds the fragment over R.id.topfragment_container under back-stack name "itemdetail".
        // commitAllowingStateLoss lets the commit go through even after the activity saved its
        // state.
        FragmentManager fm = activity.getSupportFragmentManager();
        MyCustomFinishFragment fragment = newInstanceFromFile(filePath, type, size, place);
        fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in,
        android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out).add(R.id.topfragment_container, fragment).addToBackStack("itemdetail").commitAllowingStateLoss();
        //刷新文件
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intent.setData(Uri.parse("file://" + filePath));
        activity.sendBroadcast(intent);

    }

    //显示页面
    public static void showInManager(MyEmojiItem item, FragmentManager fm, int containerId, boolean watermarkEnabled) {
        // A null manager makes this a no-op; the place is fixed rather than taken from the caller.
        if (fm != null) {
            MyCustomFinishFragment fragment = MyCustomFinishFragment.newInstance(item, "模板制作");
            fragment.watermarkEnabled = watermarkEnabled;
            fragment.containerId = containerId;
            fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in,
            android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out).add(containerId, fragment).addToBackStack("itemdetail").commitAllowingStateLoss();
        }
    }

    public void shareToQq() {
        AnalyticsTracker.INSTANCE.trackUiAction(getPageName(), "分享到QQ");
        // Checks for the client app by package name and shows a toast instead when it is not
        // installed.
        if (AppUtils.isPackageInstalled(getContext(), "com.tencent.mobileqq")) {
            ShareManage.shareToQq(emojiItem, gifImageView.getDrawable(), getActivity());
        } else {
            Toast.makeText(getContext(), "请安装腾讯QQ客户端分享", Toast.LENGTH_SHORT).show();
        }
    }

    //加载广告条
    public void initAd(View parentView) {
        // The AdViewManager is kept in a field and fills the adcontainer frame of the inflated
        // layout.
        FrameLayout adContainer = (FrameLayout)parentView.findViewById(R.id.adcontainer);
        adHelper = new AdViewManager();
        adHelper.showAd(getActivity(),adContainer);
    }

    /**
     * Asks the navigator for the item after the current emojiItem; null means there is no next
     * item or no navigator.
     */
    public MyEmojiItem getNextEmojiItem() {
        if (navigatorRef != null) {
            ItemNavigator itemNavigator = navigatorRef.get();
            if (itemNavigator != null) {
                return itemNavigator.getNextItem(emojiItem);
            }
        }
        return null;
    }

    public MyEmojiItem getPrevEmojiItem() {
        if (navigatorRef != null) {
            ItemNavigator itemNavigator = navigatorRef.get();
            if (itemNavigator != null) {
                return itemNavigator.getPrevItem(emojiItem);
            }
        }

        return null;

    }

    /**
     * Builds four items in display order. The click handler in initShareList dispatches on
     * iconResId, so changing an icon here changes which share action runs; for example, the item
     * with R.drawable.shareapp falls through to system sharing.
     */
    public List<IconButtonAdapter.ButtonItem> buildShareItems() {
        //分享到微信,朋友圈,QQ,更多
        List<IconButtonAdapter.ButtonItem> items = new ArrayList<>();
        {
            IconButtonAdapter.ButtonItem wechatButtonItem = new IconButtonAdapter.ButtonItem();
            wechatButtonItem.label = "微信";
            wechatButtonItem.iconResId = R.drawable.weixin_large;
            items.add(wechatButtonItem);
        }

        {
            IconButtonAdapter.ButtonItem wechatButtonItem = new IconButtonAdapter.ButtonItem();
            wechatButtonItem.label = "朋友圈";
            wechatButtonItem.iconResId = R.drawable.weixinpengyou_large;
            items.add(wechatButtonItem);
        }


        {
            IconButtonAdapter.ButtonItem qqButtonItem = new IconButtonAdapter.ButtonItem();
            qqButtonItem.label = "QQ";
            qqButtonItem.iconResId = R.drawable.qq_large;
            items.add(qqButtonItem);
        }

        {
            IconButtonAdapter.ButtonItem moreButtonItem = new IconButtonAdapter.ButtonItem();
            moreButtonItem.label = "更多";
            moreButtonItem.iconResId = R.drawable.shareapp;
            items.add(moreButtonItem);
        }




        return items;
    }

    public void initActionButtons(View parentView) {
        //收藏功能
        favoriteLayout = (RelativeLayout) parentView.findViewById(R.id.favorite);

        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });
        // Null-checks the app name before comparing, and hides favorites only for the "snapgify"
        // build name.
        if (AppSetting.getAppName() != null && AppSetting.getAppName().equals("snapgify")) {
            favoriteLayout.setVisibility(View.GONE);
        }
        // favImage is looked up inside the favorite layout, so toggleFavorite can update its icon
        // even when that layout is hidden.
        favImage = (ImageView) favoriteLayout.findViewById(R.id.fav_image);


        saveLayout = (RelativeLayout) parentView.findViewById(R.id.save);

        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });

        reportLayout = (RelativeLayout) parentView.findViewById(R.id.report);
        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //邮件回报
                reportProblem();
            }
        });
    }


    /**
     * Called from onCreateView and showItem, so all views must already be bound. The arrows and
     * share list are refreshed before the new image load starts.
     */
    public void refreshUi() {
        //更新按键
        updateNavButtons();

        //初始化分享列表
        initShareList();
        //更新完callback
        onContentUpdated();
        //加载图片
        loadGifImage();
        //统计
        logPageView();
    }

    public void logPageView() {
        AppSetting.isSnapemoji();
    }


    /**
     * Any exception in the setup is caught and printed, so a failed load leaves the previous UI
     * state in place.
     */
    public void loadGifImage() {
        try {
            if (loadToken != null) {
                EmojiDataLayer.getInstance().cancelRequest(loadToken);
                loadToken = null;
            }
            String url = AppSetting.getInstance().getBestImageUrl(emojiItem);
            // An empty URL returns before the view is cleared, so the previous image stays on
            // screen.
            if (url == null || url.length() < 1) {
                AppLogger.error("ItemDetailFragment", "initGifImage: null url");
                return;
            }
            boolean imageCached = MyImageManage.getInstance().isCached(url);
            // The progress ring appears only for uncached images; cached ones usually load without
            // it.
            if (!imageCached) {
                //载入进度
                progressView.setVisibility(View.VISIBLE);
                progressView.bringToFront();
            }


            // Clearing the drawable first means the old item's image is not shown while the new
            // one loads.
            gifImageView.setImageDrawable(null); //释放Image

            MyImageManage.getInstance().loadImageWithListener(url, CancelToken.DEFAULT, new MyImageManage.ImageLoadListener() {
                @Override
                public void onFailed(String url, Exception exception, Drawable resultImage) {
                    // Each callback compares its URL with the current item's best URL, so results
                    // that arrive after a swipe to another item are ignored.
                    if (url.equals(AppSetting.getInstance().getBestImageUrl(emojiItem))) {
                        imageLoaded = false; //没有加载完
                        loadToken = null;
                        //加载完毕, 关闭动画
                        progressView.setVisibility(View.GONE);
                        //加载失败
                        gifImageView.setImageDrawable(resultImage);
                    }
                }

                @Override
                public void onFinish(String url, String filePath, Drawable resultImage) {
                    if (url.equals(AppSetting.getInstance().getBestImageUrl(emojiItem))) {
                        imageLoaded = true;
                        if (resultImage instanceof pl.droidsonroids.gif.GifDrawable) {
                            pl.droidsonroids.gif.GifDrawable gifDrawable = (pl.droidsonroids.gif.GifDrawable)resultImage;
                            gifDrawable.keepPlayingWhileLocked = true;
                        }
                        gifImageView.setImageDrawable(resultImage);
                        //加载完毕, 关闭动画
                        progressView.setVisibility(View.GONE);

                        loadToken = null;
                        // Width and height come from the drawable's intrinsic size and feed both
                        // the share size checks and adjustImageLayout.
                        imageWidth = resultImage.getIntrinsicWidth();
                        imageHeight = resultImage.getIntrinsicHeight();
                        //计算文件的大小,以便分享的时候的判断
                        long fileSize = FileUtils.getAvailableSize(filePath);
                        // Converts bytes to MB and rounds half-up to two places: 5,300,000 bytes
                        // gives about 5.0545, which stores as 5.05 and so exceeds the 5 MB check
                        // in shareToWechat.
                        fileSizeMb = (float) fileSize / (1024f * 1024f);
                        BigDecimal bigDecimal = new BigDecimal(fileSizeMb);
                        fileSizeMb = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                        //根据图片的size调整gifImageView
                        adjustImageLayout(resultImage.getIntrinsicWidth(), resultImage.getIntrinsicHeight());
                    } else {
                        // A stale result is passed to recycleIfGif instead of being displayed.
                        pl.droidsonroids.gif.GifDrawable.recycleIfGif(resultImage);
                    }
                }

                @Override
                public void onProgress(String url, float progress) {
                    if (url.equals(AppSetting.getInstance().getBestImageUrl(emojiItem))) {
                        // The progress value is scaled by 100 before display, so 0.42 shows as 42.
                        progressView.setProgress((int)(progress * 100));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initShareList() {
        // Each refreshUi builds a new layout manager and adapter, so the list is rebuilt for every
        // item shown.
        shareRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        List<IconButtonAdapter.ButtonItem> items = buildShareItems();
        shareRecyclerView.setLayoutManager(layoutManager);

        shareAdapter = new IconButtonAdapter(getContext(), 60);
        shareAdapter.setItems(items);
        shareAdapter.setOnItemClickListener(new IconButtonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(MyImageAboveTextButton button) {
                // Dispatches on the icon id stored in button.counter. Any icon not matched
                // explicitly, apart from the moments icon, goes to system sharing with ALL.
                if (button.counter == R.drawable.weixin_large || button.counter == R.drawable.sinawb_large || button.counter == R.drawable.qq_large) {
                    if (button.counter == R.drawable.weixin_large) {
                        shareToWechat();
                    } else if (button.counter == R.drawable.sinawb_large) {
                        shareToWeibo();
                    } else if (button.counter == R.drawable.qq_large) {
                        shareToQq();
                    }
                } else {
                    if (button.counter == R.drawable.weixinpengyou_large) {
                        shareToWechatMoments();
                    } else {
                        forwardSystemShare(MyCustomFinishFragment.this, eMySystemPackage.ALL);
                    }

                }
            }
        });
        shareRecyclerView.setAdapter(shareAdapter);
    }

    /**
     * Empty hook that refreshUi calls after the share list is rebuilt and before the image load
     * starts.
     */
    public void onContentUpdated() {

    }

    public void updateNavButtons() {
        // INVISIBLE rather than GONE keeps the arrow's space in the layout, so the image area does
        // not shift.
        if (getPrevEmojiItem() == null) {
            swipeLeftButton.setVisibility(View.INVISIBLE);
        } else {
            swipeLeftButton.setVisibility(View.VISIBLE);
        }

        if (getNextEmojiItem() == null) {
            swipeRightButton.setVisibility(View.INVISIBLE);
        } else {
            swipeRightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only flips the local flag and swaps the icon; no storage call is made here.
     */
    public void toggleFavorite() {
        AnalyticsTracker.INSTANCE.trackUiAction(getPageName(), "Favorite");
        isFavorite = !isFavorite;

        if (favImage != null) {
            favImage.setImageResource(isFavorite ? R.drawable.favorite_select : R.drawable.favorite);
        }
    }

    public void popBackStack() {
        try {
            // Exceptions are caught and logged, for example when the fragment has no activity at
            // the moment of the tap.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        } catch (Exception e) {
            AppLogger.logException("ItemDetailFragment", e);
        }
    }

    //发邮件报告问题

    public void reportProblem() {
        // The body reads "resid:…;hqurl:…;uid:…" for an item and is empty when there is none; a
        // toast shows when no mail app handles the request.
        StringBuilder sb = new StringBuilder();
        if (emojiItem != null) {
            sb.append("resid:" + emojiItem.resId);
            sb.append(";hqurl:" + emojiItem.hqImageUrl);
            sb.append(";uid:" + EmojiDataLayer.getInstance().getAuthToken());
        }
        AppUtils.sendEmail(getString(R.string.report_str), sb.toString(), getContext(),new AppUtils.NotFoundListener(){

            @Override
            public void onNotFound() {
                Toast.makeText(getContext(), R.string.email_fail, Toast.LENGTH_SHORT).show();
            }
        });

    }


    public void saveImage() {
        // Both the item and the image view are needed; otherwise a save-failed toast appears.
        if (emojiItem != null && gifImageView != null) {
            AnalyticsTracker.INSTANCE.trackUiAction(getPageName(), "Save");
            ShareManage.saveToGallery(emojiItem, gifImageView.getDrawable(), getActivity());
        } else {
            Toast.makeText(getActivity(), R.string.save_fail, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the two fields saved in onSaveInstanceState, and falls back to the current
        // values when a key is missing.
        if (savedInstanceState != null) {
            watermarkEnabled = savedInstanceState.getBoolean("watermarkEnabled", watermarkEnabled);
            containerId = savedInstanceState.getInt("containerId", containerId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View parentView = inflater.inflate(R.layout.fragment_my_customfinish, container, false);
        imageLayout = (RelativeLayout) parentView.findViewById(R.id.imageLayout);
        // The observer registered here is removed in onDetach.
        NotificationCenter.observe("GoodsUpdated", goodsUpdateListener);
        initAd(parentView);


        // The GIF lock is taken before any image is loaded, paired with reapplyGifLock in onResume
        // and releaseGifLock in onDetach.
        gifToken = pl.droidsonroids.gif.GifDrawable.takeGifLock();

        removeWatermarkButton = (Button) parentView.findViewById(R.id.removewatermark);
        // The watermark button shows only when watermarks are on and the user has no membership;
        // the goods-update observer can hide it later.
        if (watermarkEnabled) {
            if (!UserDataLayer.hasMembership()) {
                removeWatermarkButton.setVisibility(View.VISIBLE);
                removeWatermarkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((VipHost) MakerHub.getApplication()).provideBuyVip().showVipPage(getActivity(), containerId);
                    }
                });
            } else {
                removeWatermarkButton.setVisibility(View.GONE);
            }
        } else {
            removeWatermarkButton.setVisibility(View.GONE);
        }


        // emojiItem and itemPlace come back from saved state here; watermarkEnabled and containerId
        // come back in onCreate. Other fields the factories set keep their field defaults after
        // recreation. This must run before refreshUi, which
        // loads the image from emojiItem.
        if (savedInstanceState != null) {
            // The Gson JSON from onSaveInstanceState is turned back into an item; a missing key
            // gives a null string, which Gson turns into a null item.
            emojiItem = new Gson().fromJson(savedInstanceState.getString("emojiItem"), MyEmojiItem.class);
            itemPlace = savedInstanceState.getString("itemPlace");
        }

        gifImageView = (GifImageView) parentView.findViewById(R.id.gifviewsssssssssssssss);

        LinearLayout shareLayout = (LinearLayout) parentView.findViewById(R.id.shareLayout);
        shareLayout.setBackgroundColor(getContext().getResources().getColor(R.color.imageview_item_Bg));

        shareRecyclerView = (RecyclerView) parentView.findViewById(R.id.shareView);
        shareRecyclerView.setBackgroundColor(getContext().getResources().getColor(R.color.imageview_item_Bg));

        progressView = (DonutProgress) parentView.findViewById(R.id.progress);

        imageContainer = (RelativeLayout) parentView.findViewById(R.id.imageRelativeLayout);
        // Swipe right shows the next item, swipe left shows the previous one, and up and down do
        // nothing. A tap closes the page, and returning true marks the tap as consumed.
        imageContainer.setOnTouchListener(new SwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                MyEmojiItem nextItem = getNextEmojiItem();
                if (nextItem != null) {
                    showItem(nextItem);
                }
            }

            @Override
            public void onSwipeLeft() {
                MyEmojiItem prevItem = getPrevEmojiItem();
                if (prevItem != null) {
                    showItem(prevItem);
                }
            }

            @Override
            public void onSwipeDown() {
            }

            @Override
            public void onSwipeUp() {
            }

            @Override
            public boolean handleTap(MotionEvent event) {
                popBackStack();
                return true;
            }
        });


        swipeLeftButton = (Button) parentView.findViewById(R.id.swipeLeftButton);
        swipeLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the left arrow sends an analytics event, and it tags the event with
                // itemPlace.
                AnalyticsTracker.INSTANCE.trackUiAction("详情页点击左按钮", "制作完成" + itemPlace);
                MyEmojiItem prev = getPrevEmojiItem();
                if (prev != null) {
                    showItem(prev);
                }
            }
        });
        swipeRightButton = (Button) parentView.findViewById(R.id.swiperightbutton);
        swipeRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyEmojiItem next = getNextEmojiItem();
                if (next != null) {
                    showItem(next);
                }
            }
        });

        // The action buttons are bound before refreshUi, so favImage exists before any icon
        // update.
        initActionButtons(parentView);

        //刷新UI
        refreshUi();
        return parentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Tears down in the reverse of setup: it removes the observer, releases the GIF lock,
        // deletes the share media file, and clears the fullscreen window flag.
        NotificationCenter.removeObserver(goodsUpdateListener);
        pl.droidsonroids.gif.GifDrawable.releaseGifLock(gifToken);
        gifToken = null;
        AppSetting.getInstance().deleteShareMediaFile();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the token taken in onCreateView each time the fragment resumes.
        pl.droidsonroids.gif.GifDrawable.reapplyGifLock(gifToken);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate and onCreateView; the item is saved as
        // Gson JSON.
        outState.putString("emojiItem", new Gson().toJson(emojiItem));

        outState.putString("itemPlace", itemPlace);
        outState.putBoolean("watermarkEnabled", watermarkEnabled);
        outState.putInt("containerId", containerId);
    }

//处理图片显示

    public void adjustImageLayout(final int originalWidth, final int originalHeight) {
        // Posted so the container has been measured before its width and height are read. The
        // null-context check skips the work if the fragment detached in the meantime.
        imageContainer.post(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null) {
                    return;
                }

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)gifImageView.getLayoutParams();
                // Without existing params, zero-size RelativeLayout params are created; they are
                // then overwritten with the fitted size and centred in the parent.
                if (layoutParams == null) {
                    layoutParams = new RelativeLayout.LayoutParams(0, 0);
                }
                int containerWidth = imageContainer.getWidth();
                int containerHeight = imageContainer.getHeight();

                // The intrinsic size goes through the dp-to-px conversion before it is fitted
                // inside the container's pixel size.
                int realWidth = AppUtils.dpToPxWithContext(originalWidth, getContext());
                int readHeight = AppUtils.dpToPxWithContext(originalHeight, getContext());
                MySize fitSize = BitmapUtils.fitSizeInside(new MySize(realWidth, readHeight), containerWidth, containerHeight);
                layoutParams.width = fitSize.width;
                layoutParams.height = fitSize.height;
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                gifImageView.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Swaps the shown item and reruns the whole refresh; imageUrl is left as it was.
     */
    public void showItem(MyEmojiItem item) {
        imageLoaded = false;
        this.emojiItem = item;
        refreshUi();

    }

    /**
     * Supplies neighbouring items relative to a given item; a null return hides the matching
     * arrow.
     */
    public interface ItemNavigator {
        MyEmojiItem getNextItem(MyEmojiItem item);
        MyEmojiItem getPrevItem(MyEmojiItem item);
    }


    //分享到weibo
    public void shareToWeibo(){
        AnalyticsTracker.INSTANCE.trackUiAction(getPageName(), "分享到微博");
        if (emojiItem != null && gifImageView != null) {
            if (AppUtils.isPackageInstalled(getContext(), "com.sina.weibo")) {
                ShareManage.shareToWeibo(emojiItem, gifImageView.getDrawable(), getActivity(),null);
            } else {
                Toast.makeText(getContext(), "请安装新浪微博客户端分享",Toast.LENGTH_SHORT).show();
            }
        } else {
            AppLogger.error("ItemDetailFragment", "shareToWechat: null emoji");
        }
    }

    public enum eMySystemPackage {
        ALL,
        QQ,
        Facebook,
        Email,
        Message;

        eMySystemPackage() {

        }

        /**
         * Returns a new array of all five values in declaration order.
         */
        public static eMySystemPackage[] allPackages() {
            return new eMySystemPackage[]{ALL, QQ, Facebook, Email, Message};
        }


    }


    /**
     * Needs gifImageView; the current drawable is handed to ShareManage together with emojiItem,
     * which may be null.
     */
    public final void shareToSystem(eMySystemPackage systemPackage) {
        AnalyticsTracker.INSTANCE.trackUiAction(getPageName(), "分享到系统");
        if (gifImageView != null) {
            ShareManage.shareToSystem(emojiItem, gifImageView.getDrawable(), getActivity(),"");
        }
    }

//分享到朋友圈
    public void shareToWechatMoments(){
        AnalyticsTracker.INSTANCE.trackUiAction(getPageName(), "分享到朋友圈");
        if (AppUtils.isPackageInstalled(getContext(), "com.tencent.mm")) {
            if (gifImageView != null) {
                ShareManage.shareToWechatMoments(emojiItem, gifImageView.getDrawable(), getActivity());
            }
        } else {
            Toast.makeText(getContext(), "请安装微信客户端", Toast.LENGTH_SHORT).show();
        }
    }

    //分享到微信
    public void shareToWechat(){
        AnalyticsTracker.INSTANCE.trackUiAction(getPageName(), "分享到微信");
        // Checks file size first, then dimensions, then whether the app is installed. A 3 MB image
        // of 1200×800 fails the 1024 check and shows a dialog with those numbers.
        if (fileSizeMb > 5) {
            String reminder = "微信不支持分享的图片大于5MB。\n当前文件大小为" + fileSizeMb + "MB";
            DialogHelper.showReminderDialog(getActivity(),"文件大小受限", reminder);
        } else if (imageWidth > 1024 || imageHeight > 1024) {
            String reminder = "微信不支持分享宽或高超过1024像素的图片。\n " + "当前文件宽*高为" + imageWidth + "*" + imageHeight;
            DialogHelper.showReminderDialog(getActivity(),"文件大小受限", reminder);
        } else {
            if (AppUtils.isPackageInstalled(getContext(), "com.tencent.mm")) {
                if (gifImageView != null) {
                    ShareManage.shareToWechat(emojiItem, gifImageView.getDrawable(), getActivity());
                }
            } else {
                Toast.makeText(getContext(), "请安装微信客户端", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Static entry point used by the share list's click handler.
     */
    public static void forwardSystemShare(MyCustomFinishFragment fragment, MyCustomFinishFragment.eMySystemPackage systemPackage) {
        fragment.shareToSystem(systemPackage);
    }


    /**
     * Static read of the fragment's current item; the fragment must be non-null.
     */
    public static MyEmojiItem getEmojiItem(MyCustomFinishFragment fragment) {
        return fragment.emojiItem;
    }

}
