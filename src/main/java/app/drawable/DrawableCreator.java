/*
 * Static entry points that turn a path, a serialized draw record, a layer clip or a list of media
 * items into a FrameSource. Path-based creation sniffs the content type from a stream, then
 * dispatches to the FrameSourceRegistry factories under the keys "webp", "gif" and "png", so those
 * keys must be registered before use. Serialized records are rebuilt according to their
 * drawClassName. Every method except createCustomDrawable catches exceptions, logs them and
 * returns null.
 */
package app.drawable;

import android.content.Context;
import android.text.TextUtils;

import com.elrirel.data.maker_entity.ItemIsStringOrVideo;
import com.elrirel.data.maker_entity.VideoToGifItem;
import com.elrirel.utils.FileUtils;

import app.animation.timeline.LayerClip;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ae.melvinor.MediaList;

import app.editor.MakerFrameDrawable;
import app.video.VideoDrawable2;

import drawables.ImageSequenceDrawable;

import layout.ae.persist.BaseDrawSerializedInfo;
import layout.ae.persist.ConstFrameDrawableSerializedInfo;
import layout.ae.persist.DrawSerializedInfo;
import layout.ae.persist.ImageSequenceSerializedInfo;
import layout.mydrawbles.GifInfoHandle;

import analytics.MediaFrameCache;

import app.util2.AppLogger;
import app.util2.ImageTypeUtils;
import app.util2.ObjectSerializer;

import imagecore.ImageEngine;

import pl.droidsonroids.gif.FrameSource;
import pl.droidsonroids.gif.FrameSourceRegistry;

public class DrawableCreator {

    /**
     * Videos are recognised from the path alone and skip stream sniffing. Other inputs are
     * normalised and opened once to detect their type, and that stream is closed before the chosen
     * decoder opens the URL again. Any type other than webp, gif, video or "invalid" falls back to
     * the png route; for example, a detected "bmp" goes to createPngDrawable.
     */
    public static FrameSource createDrawable(String file) {
        try {
            //判断文件类型，初始化
            boolean isLocalFile = ImageTypeUtils.isVideo(file);
            if (isLocalFile) {
                return new VideoDrawable2(file);
            }
            String newUrl = MediaFrameCache.normalizeUri(file);
            ImageEngine.getInstance().ensureInitialized();
            String type = null;
            // try-with-resources closes the sniffing stream even if detection throws.
            try (InputStream inputStream = com.nostra13.universalimageloader.core.download.a_2.c(newUrl, null)) {
                type = ImageTypeUtils.detectType(inputStream);
            }
            if ("webp".equals(type)) {
                return createWebpDrawable(newUrl);
            } else if ("gif".equals(type)) {
                return createGifDrawable(newUrl);
            } else if (ImageTypeUtils.isVideo(type) || "invalid".equals(type)) {
                return null;
            } else {
                return createPngDrawable(newUrl);
            }
        } catch (Exception e1) {
            AppLogger.error("MyDrawablesCreator", e1);
        }
        return null;
    }

    /**
     * Deserializes a DrawSerializedInfo and picks the concrete drawable by drawClassName. The
     * single-file kinds (bitmap, webp, gif, video) need at least one media fragment and use only
     * the first one's url, after calling fixPathIfNeed with dataFolder. The imageseq and
     * ConstFrameDrawableSerializedInfo kinds instead pass the whole adjusted record to their
     * constructors. An unknown name, a missing fragment list or a failed cast is logged and
     * returns null.
     */
    public static FrameSource createFromSerialized(String dataFolder, byte[] serializedData, Context mContext) {
        try {
            DrawSerializedInfo drawable = (DrawSerializedInfo) ObjectSerializer.deserialize(serializedData);
            if (drawable == null) {
                AppLogger.error("MyDrawablesCreator", "failed to deserialized drawables from data");
                return null;
            }
            if (TextUtils.equals(drawable.drawClassName, "bitmap")) {
                BaseDrawSerializedInfo bitmapDrawable = (BaseDrawSerializedInfo) drawable;
                // An empty list is rejected the same way as null, because get(0) is read below.
                if (bitmapDrawable.mediaFragments == null || bitmapDrawable.mediaFragments.size() < 1) {
                    throw new Exception("failed to creat bitmap drawable ,mediafragments is null");
                }
                bitmapDrawable.fixPathIfNeed(dataFolder);
                MyBitmapDrawable bitmapDrawable1 = new MyBitmapDrawable();
                // MyBitmapDrawable.c only records the path, so the pixels are loaded later, at
                // draw time, through MediaFrameCache.
                bitmapDrawable1.c(bitmapDrawable.mediaFragments.get(0).url, false);
                return bitmapDrawable1;
            }
            if (TextUtils.equals(drawable.drawClassName, "webp")) {
                BaseDrawSerializedInfo webpDrawable = (BaseDrawSerializedInfo) drawable;
                if (webpDrawable.mediaFragments == null || webpDrawable.mediaFragments.size() < 1) {
                    throw new Exception("failed to creat webp drawable ,mediafragments is null");
                }
                webpDrawable.fixPathIfNeed(dataFolder);
                String webpPath = webpDrawable.mediaFragments.get(0).url;
                WebpDrawable drawable1 = new WebpDrawable();
                drawable1.c(webpPath, false);
                return drawable1;
            } else if (TextUtils.equals(drawable.drawClassName, "imageseq")) {
                ImageSequenceSerializedInfo imgDrawable = (ImageSequenceSerializedInfo) drawable;
                imgDrawable.adjustPathIfNeed(dataFolder);
                // Unlike the single-file kinds, the fragment list is not checked here; the record
                // goes to the constructor as is.
                return new ImageSequenceDrawable(imgDrawable, mContext);
            } else if (TextUtils.equals(drawable.drawClassName, "gif")) {
                BaseDrawSerializedInfo gifDrawable = (BaseDrawSerializedInfo) drawable;
                if (gifDrawable.mediaFragments == null || gifDrawable.mediaFragments.size() < 1) {
                    throw new Exception("failed to creat gif drawable ,mediafragments is null");
                }
                gifDrawable.fixPathIfNeed(dataFolder);
                GifInfoHandle drawable1 = new GifInfoHandle();
                drawable1.c(gifDrawable.mediaFragments.get(0).url, false);
                return drawable1;
            } else if (TextUtils.equals(drawable.drawClassName, "video")) {
                BaseDrawSerializedInfo videoDrawable = (BaseDrawSerializedInfo) drawable;
                if (videoDrawable.mediaFragments == null || videoDrawable.mediaFragments.size() < 1) {
                    throw new Exception("failed to creat video drawable ,mediafragments is null");
                }
                videoDrawable.fixPathIfNeed(dataFolder);
                return new VideoDrawable2(videoDrawable.mediaFragments.get(0).url);
            }
            else if(TextUtils.equals(drawable.drawClassName,"ConstFrameDrawableSerializedInfo")){
                ConstFrameDrawableSerializedInfo constFrameDrawableSerializedInfo=(ConstFrameDrawableSerializedInfo)drawable;
                constFrameDrawableSerializedInfo.adjustPathIfNeed(dataFolder);
                return new MakerFrameDrawable(mContext,constFrameDrawableSerializedInfo);
            }
            // Reached for any name that no branch above matches, including a null name.
            throw new Exception("not support drawalbeclassname:" + drawable.drawClassName);
        } catch (Exception e1) {
            AppLogger.error("MyDrawablesCreator", e1);
        }
        return null;
    }

    /**
     * Opens through the factory registered under "gif" with the fixed arguments false, 0, 0. When
     * DecoderRegistry.registerDecoders has run, that factory is GifDrawableFactory, whose null
     * result on failure is passed straight through.
     */
    public static FrameSource createGifDrawable(String filePath) {
        try {
            return FrameSourceRegistry.getInstance().open(filePath, "gif", false, 0, 0);
        } catch (Exception e1) {
            AppLogger.error("MyDrawablesCreator", e1);
        }
        return null;
    }

    /**
     * Unlike the other creators, this one has no try/catch, so a failure in the constructor
     * propagates to the caller.
     */
    public static FrameSource createCustomDrawable(LayerClip clip) {
        return new ImageDataDrawable(clip);
    }

    /**
     * Each item is converted to a VideoToGifItem. The MediaList also receives the file name taken
     * from the first item's video path, or an empty string when the list is empty. A null list
     * throws at items.size() and ends in the logged null return.
     */
    public static FrameSource createFromItems(List<ItemIsStringOrVideo> items) {
        try {
            List<VideoToGifItem> videoItems = new ArrayList<>(items.size());
            for (ItemIsStringOrVideo entry : items) {
                videoItems.add(entry.toImageVideoToGifItem());
            }
            String firstImagePath = "";
            if (videoItems.size() > 0) {
                VideoToGifItem item = videoItems.get(0);
                firstImagePath = FileUtils.getFileNameFromPath(item.getmVideoPath());
            }
            MediaList mediaList = new MediaList(videoItems, firstImagePath);
            return new AeResDrawable(mediaList);
        } catch (Exception e) {
            AppLogger.error("MyDrawablesCreator", e);
        }
        return null;
    }

    /**
     * Serves as the catch-all for still images. Under DecoderRegistry the "png" key maps to
     * BitmapDrawableFactory, which is also registered for jpeg, jpg, bmp, ico and "unknown".
     */
    public static FrameSource createPngDrawable(String filePath) {
        try {
            return FrameSourceRegistry.getInstance().open(filePath, "png", false, 0, 0);
        } catch (Exception e1) {
            AppLogger.error("MyDrawablesCreator", e1);
        }
        return null;
    }

    /**
     * WebpDrawableFactory, when registered under "webp", returns null only if WebpDrawable.c
     * throws, for example on an empty path.
     */
    public static FrameSource createWebpDrawable(String filePath) {
        try {
            return FrameSourceRegistry.getInstance().open(filePath, "webp", false, 0, 0);
        } catch (Exception e1) {
            AppLogger.error("MyDrawablesCreator", e1);
        }
        return null;
    }

}
