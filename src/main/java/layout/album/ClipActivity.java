/*
 * Hosts a video trimmer that cuts a clip of at most 180 seconds from the video named by the "url"
 * extra and turns it into GIF frame items. When the trimmer reports the frames, a CPU pool thread
 * serializes them to JSON. It writes the JSON to a file and returns its path under "framepath",
 * or, if writing fails, returns the JSON itself Base64-encoded under "list". The activity then
 * finishes with result code 1 on the main thread. Media codec use is switched off in onCreate and
 * back on in onDestroy, and a cancelled trim also closes the screen.
 */
package layout.album;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elrirel.R;
import com.elrirel.data.maker_entity.VideoToGifItem;
import com.elrirel.natives.NativeMethods;
import com.elrirel.utils.FileUtils;
import com.videotrimmer.K4LVideoTrimmer;

import java.io.IOException;
import java.util.ArrayList;

import ads.AdViewManager;

import analytics.AppSetting;

import app.util2.AppLogger;
import app.util2.ThreadPools;

import layout.common.languageSetting.BaseLanguageActivity;

import app.trimmer.OnK4LVideoListener;

import app.trimmer.OnTrimVideoListener;


public class ClipActivity extends BaseLanguageActivity implements OnTrimVideoListener, OnK4LVideoListener {
    /**
     * Created in initBanner and shown inside bannerContainer.
     */
    public AdViewManager bannerAd;

    @Override
    public void onVideoReady() {

    }

    public void initBanner() {
        FrameLayout frameLayout = findViewById(R.id.bannerContainer);
        bannerAd = new AdViewManager();
        bannerAd.showAd(this, frameLayout);
    }

    public K4LVideoTrimmer videoTrimmer;
    /** Set once the frames are being handed back; they close the screen then, not a pause. */
    public boolean handingBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any setup failure is only logged, so the screen can stay open partly set up, without a
        // trimmer or a video.
        try {
            setContentView(R.layout.fragment_clip);
            initBanner();
            // Paired with the call in onDestroy that switches it back on.
            NativeMethods.useMediaCodec(false);
            Intent intent1 = getIntent();
            // Stays empty without an intent, and getStringExtra can give null, so the check before
            // setVideoURI covers both cases.
            String url = "";
            if (intent1 != null) {
                url = intent1.getStringExtra("url");
            }
            videoTrimmer = findViewById(R.id.timeLine);
            if (videoTrimmer != null) {
                //设置视频的最长切割时间
                videoTrimmer.setMaxDuration(180);
                videoTrimmer.setOnTrimVideoListener(this);
                videoTrimmer.setOnK4LVideoListener(this);
                videoTrimmer.setCreateGifFinishListener(new K4LVideoTrimmer.CreateGifFinishListener() {
                    @Override
                    public void onCreateGifFinish(ArrayList<VideoToGifItem> items) {
                        // Set before the background work, so a pause that comes while the frames
                        // are being written does not finish the screen without a result.
                        handingBack = true;
                        ThreadPools.getCpuPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                // WriteClassName puts type names into the JSON so the reader can
                                // rebuild the concrete item classes, and
                                // DisableCircularReferenceDetect writes repeated objects out in
                                // full instead of as references.
                                String text = JSON.toJSONString(items, SerializerFeature.WriteClassName, SerializerFeature.DisableCircularReferenceDetect);
                                Context context = getBaseContext();
                                String path = AppSetting.getInstance().getVideoToGifDir(context);
                                try {
                                    FileUtils.writeTextToFile(path, text);
                                    bundle.putString("framepath", path);
                                } catch (IOException e) {
                                    // Fallback when the file cannot be written: the whole JSON
                                    // goes in the intent, so the receiver has to check both
                                    // "framepath" and "list".
                                    bundle.putString("list", Base64.encodeToString(text.getBytes(), Base64.DEFAULT));
                                    e.printStackTrace();
                                }
                                intent.putExtras(bundle);
                                // setResult and finish run on the main thread, not the pool
                                // thread.
                                ThreadPools.postOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        setResult(1, intent);
                                        finish();
                                    }
                                });
                            }
                        });
                    }
                });
                if (url != null && url.length() > 0) {
                    videoTrimmer.setVideoURI(Uri.parse(url));
                    videoTrimmer.setVideoInformationVisibility(true);
                }
            }
        } catch (Exception e) {
            AppLogger.error("ClipActivity", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the switch made in onCreate.
        NativeMethods.useMediaCodec(true);
        if (videoTrimmer != null) {
            videoTrimmer.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoTrimmer != null) {
            if (videoTrimmer.player != null) {
                // Stops playback whenever the screen loses the foreground.
                videoTrimmer.player.setPlayWhenReady(false);
            }
        }

        //完成编辑好，直接关掉。
        if (!handingBack) {
            // Finishing without setResult hands the caller Android's default cancelled result.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onTrimCancelled() {
        //取消编辑。
        finish();
    }

    @Override
    public void onGifObtained(VideoToGifItem editVideoItem) {

    }
}
