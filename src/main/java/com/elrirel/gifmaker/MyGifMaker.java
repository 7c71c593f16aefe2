/*
 * Composes timed ModelContext resources into an animated GIF, or into a single PNG when only one
 * distinct frame results, and reports the outcome through a GifCallback. Callers add resources and
 * set gifSize. commit then sorts the resources by drawOrder and starts a worker thread that runs
 * calculateFrameDelays and then generateGif. calculateFrameDelays samples the timeline every
 * frameIntervalMs and fills frameStartTimes and frameDelays. generateGif and encodeFrame read
 * those lists to draw and encode each frame. Encoding goes through three native calls that share a
 * long handle and write to a .tmp file, which is renamed when encoding is done.
 */
package com.elrirel.gifmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.common.internal.Preconditions;
import com.elrirel.data.MySize;
import com.elrirel.mode.CacheManager;
import com.elrirel.utils.FileUtils;

import analytics.AppSetting;
import analytics.BitmapPool;
import analytics.NotificationCenter;

import app.util2.AppLogger;
import app.util2.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import render.ModelContext;

import pl.droidsonroids.gif.GifDrawable;

public class MyGifMaker {

    public final String tag = "MyGifMaker";
    public int frameIntervalMs;
    public int frameCount;
    /**
     * Holds the latest startTime + duration over all resources. calculateFrameDelays only ever
     * raises it, so it relies on starting from zero.
     */
    public int totalDuration;
    /**
     * Size of the drawing canvas. It must be set before generateGif, which allocates a bitmap of
     * this size.
     */
    public MySize gifSize;
    /**
     * Downscaling is turned on only when this is present with a positive width. Its own dimensions
     * are never used as the target.
     */
    public MySize targetSize;
    public int loopCount;
    public boolean looping = true;
    /**
     * Path of the file being written, which is the .tmp path on the GIF route. It is kept so
     * commit's failure handler can delete the file.
     */
    public String outputPath;

    /**
     * Every frame draws these resources in list order. commit sorts the list by drawOrder before
     * any frame is drawn.
     */
    public ArrayList<ModelContext> myDrawResources = new ArrayList<>();
    /**
     * Fills the PNG bitmap and the scaled bitmap before each draw, and is also handed to the
     * native encoder when it starts.
     */
    public int backgroundColor = Color.TRANSPARENT;
    public Context context;

    public static enum eGeneratePictureType{
        PNG,Gif,Video,Webp;
        public static eGeneratePictureType[] allTypes(){
            eGeneratePictureType[] types =new eGeneratePictureType[]{PNG,Gif,Video,Webp};
            return types;
        }
    }

    /**
     * Runs parallel to frameStartTimes. Entry i is how long encoded frame i stays on screen, in
     * ms.
     */
    public ArrayList<Integer> frameDelays = new ArrayList<>();
    public ArrayList<Integer> frameStartTimes = new ArrayList<>();

    public interface GifCallback{
        boolean isCancelled();

        void onFinished(boolean susc, String path, eGeneratePictureType picType,MySize mySize);
        void onBegin();

        void onProgress(float progress);
    }
    /**
     * Passed to FileUtils.createUniqueMediaFile each time a new output name is generated.
     */
    public boolean useRandomName = false;


    public MyGifMaker(int frameIntervalMs) {
        this.frameIntervalMs = frameIntervalMs;
        // Clamps the interval to at least 10 ms, then rounds it down to a multiple of 10. So 5
        // becomes 10, 25 becomes 20, and 10 stays 10.
        if(this.frameIntervalMs < 10){
            this.frameIntervalMs = 10;
        }
        this.frameIntervalMs = this.frameIntervalMs / 10 * 10;
    }


    public void addResource(ModelContext dr) {
        // Null and Unknown resources are rejected here, so the drawing and timing passes never
        // meet them.
        Preconditions.checkArgument(dr != null, "dr is null");
        Preconditions.checkArgument(dr.resourceType != MyDrawableResourceType.Unknown, "dr.resourceType == Unknown");
        myDrawResources.add(dr);
    }

    /**
     * Appends to frameDelays and frameStartTimes and never clears them, so it is meant to run once
     * per maker, as commit does.
     */
    public void calculateFrameDelays() {
        for (int i = 0; i < myDrawResources.size(); i++) {
            ModelContext mydrawresource = myDrawResources.get(i);
            Preconditions.checkState(mydrawresource != null, "mydrawresource is null,index:" + i);
            int endTime = mydrawresource.startTime + mydrawresource.duration;
            if (totalDuration < endTime) {
                totalDuration = endTime;
            }
        }

        // Each resource learns the overall duration before any frame index is looked up below.
        for (int i = 0; i < myDrawResources.size(); i++) {
            ModelContext dr = myDrawResources.get(i);
           dr.setTotalDuration(totalDuration);
        }

        // An empty timeline yields one frame with a zero delay and no start time, which sends
        // generateGif down its single-frame path.
        if (totalDuration <= 0) {
            frameCount = 1;
            frameDelays.add(0);
            return;
        }


            // Keeps one slot per resource for its frame index at the previous sample. -1 means
            // nothing seen yet, so the first sample starts a frame unless a resource reports index
            // -1.
            ArrayList<Integer> positionKeeper = new ArrayList<>(myDrawResources.size());
            for (int i=0; i<myDrawResources.size(); i++) {
                positionKeeper.add(-1);
            }

            int count = 0;
            // Example: interval 100, totalDuration 350, and one resource at index 0 before 200 ms
            // and index 1 after. Samples at 0, 100, 200 and 300 start frames at 0 and 200. That
            // gives frameStartTimes [0,200], frameDelays [200] with 150 appended after the loop,
            // and frameCount 2.
            for (int timeInCurFrame = 0; timeInCurFrame < totalDuration; timeInCurFrame += frameIntervalMs) {
                boolean canCombineWithPreviousFrame = true;


                for (int mydrid = 0; mydrid < myDrawResources.size(); mydrid++) {
                    ModelContext mydr =  myDrawResources.get(mydrid);
                    int p = mydr.getFrameIndexAt(timeInCurFrame);

                    if (p != positionKeeper.get(mydrid)) {
                        positionKeeper.set(mydrid, p);
                        canCombineWithPreviousFrame = false;
                    }
                }


                // if nothing changed from previous frame to this frame, don't need a new encoded frame
                if (canCombineWithPreviousFrame) {
                    continue;
                }

                int lastFrameShowStartTime = 0;
                if (frameStartTimes.size() > 0) {
                    lastFrameShowStartTime = frameStartTimes.get(frameStartTimes.size() - 1);
                }
                // This is the display time of the previous encoded frame, measured from its start
                // up to now.
                int delay = timeInCurFrame - lastFrameShowStartTime;

                // skip the first delay
                if (count > 0) {
                    frameDelays.add(delay);
                }
                frameStartTimes.add(timeInCurFrame);
                count++;


            }


            if (frameStartTimes.size() > 0) {
                // The last frame lasts until totalDuration, which leaves frameDelays with one
                // entry per start time.
                int lastdelay = totalDuration - frameStartTimes.get(frameStartTimes.size() - 1);
                frameDelays.add(lastdelay);
            }
            frameCount = count;


    }



    /**
     * Returns as soon as the worker thread starts, and the result arrives only through callback.
     * The callback must be non-null, because onBegin is called on it without a check.
     */
    public void commit(final boolean useGifLock, final GifCallback callback, Context context) {
        this.context = context;
        final long startTicks = System.currentTimeMillis();
        // With useGifLock, GifDrawable.takeGifLock() is paired with GifDrawable.releaseLastGifLock() in the finally block on the worker
        // thread, so the pair is released even when encoding fails.
        Preconditions.checkState(myDrawResources.size() > 0, "myDrawResources.size() <=0");

        if (useGifLock) {
            GifDrawable.takeGifLock();
        }

        // Sorts by ascending drawOrder, and drawFrame walks the list in order, so higher drawOrder
        // resources are drawn later. The sort runs before the thread starts, so the worker sees
        // the sorted list.
        Collections.sort(myDrawResources, new Comparator<ModelContext>() {
            @Override
            public int compare(ModelContext mLhs, ModelContext rhs) {
                return Integer.valueOf(mLhs.drawOrder).compareTo(rhs.drawOrder);
            }
        });
        final long sortDoneTime = System.currentTimeMillis();
        AppLogger.debug("end-begcommit+Collections.sort", (sortDoneTime - startTicks)+"");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    callback.onBegin();
                    Log.e("MyGifMaker0000000","");
                    long start = System.currentTimeMillis();
                    Log.d("end-begcommit+进入",(start-sortDoneTime)+"");
                    // Frame timing must exist before generateGif runs, because generateGif reports
                    // failure when frameDelays is empty.
                    calculateFrameDelays();
                    long calculateMinIntervalAndTotalTimeStart=System.currentTimeMillis();
                    AppLogger.debug("end-begcommit+calculateMinIntervalAndTotalTime", (calculateMinIntervalAndTotalTimeStart-start)+"");
                    // A null path makes generateGif create a unique file name itself.
                    generateGif(null, callback);
                }
                catch (Exception e) {
                    // outputPath holds the partial file, so a failure leaves no half-written
                    // output behind.
                    if (outputPath != null) {
                        FileUtils.deleteFile(outputPath);
                        outputPath = null;
                    }
                    AppLogger.error(tag, e);

                    if (callback != null) {
                        // Failure is reported with the PNG type whatever was being produced.
                        callback.onFinished(false, null, eGeneratePictureType.PNG,gifSize);
                    }
                }
                finally {

                    if (useGifLock) {
                        GifDrawable.releaseLastGifLock();
                    }
                    // Posted on every outcome, including failure and cancellation.
                    NotificationCenter.postNotification("CompleteMaker", null);
                }
            }
        }).start();
    }




    /**
     * Each resource draws the given frame onto the shared canvas in list order. dumpBmp is the
     * bitmap behind that canvas.
     */
    public void drawFrame(Canvas canvas, int frameIndex, float frameStartShowTimeInMS, Bitmap dumpBmp) {
        for (ModelContext mydr : myDrawResources) {
            mydr.draw( frameIndex, frameStartShowTimeInMS, dumpBmp, canvas);
        }
    }


    /**
     * Draws and encodes each frame computed by calculateFrameDelays and returns the final file
     * path. It returns null on an early failure or a cancellation. Exceptions from the PNG path
     * propagate to the caller.
     */
    public String generateGif(String outputPath, final GifCallback callback) throws Exception {
        boolean succ = true;
        long startGifTicks = System.currentTimeMillis();
        String frameGifOutputDir = null;

        // This branch is reached when calculateFrameDelays has not run or has produced nothing.
        if(this.frameDelays.size() < 1) {
            AppLogger.error(tag, "mNextFramesShowDelayInMS.size() < 1");
            if (callback != null) {
                callback.onFinished(false, null, eGeneratePictureType.PNG, gifSize);
            }
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(gifSize.width, gifSize.height, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            AppLogger.error(tag, "bitmap == null"+"+mGifSize.width:"+gifSize.width);

            if (callback != null) {
                callback.onFinished(false, null, eGeneratePictureType.PNG, gifSize);
            }
            AppLogger.error(tag, "OOM , failed to create bitmap for making gif");

            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        long gif = 0;
        // A single frame without the force flag is written as a PNG instead of a GIF. The callback
        // later reports the PNG type under the same condition.
        if (frameCount <= 1 && !AppSetting.getInstance().isForceFlag()) {
            bitmap.eraseColor(backgroundColor);

            frameGifOutputDir = outputPath;
            this.outputPath = outputPath;
            drawFrame(canvas, 0, 0, bitmap);
            if (TextUtils.isEmpty(outputPath)) {

                outputPath = FileUtils.createUniqueMediaFile(null, ".png", useRandomName, context);
                frameGifOutputDir = outputPath;
            }


            // The background was filled first, so transparent areas of the resources show
            // backgroundColor in the PNG.
            saveBitmap(bitmap, outputPath);

            if (callback != null) {
                callback.onProgress((float)0 / (float)frameCount);
            }
        }
        else {
            // Encoding writes to name + .tmp, while frameGifOutputDir keeps the final name for the
            // rename at the end.
            if (TextUtils.isEmpty(outputPath)) {
                outputPath = FileUtils.createUniqueMediaFile(null, ".gif", useRandomName, context);
                frameGifOutputDir = outputPath;
                outputPath += ".tmp";
            } else {
                frameGifOutputDir = outputPath;
                outputPath += ".tmp";
            }
            this.outputPath = outputPath;
            int targetWidth= gifSize.width;
            int targetHeight= gifSize.height;

            // The target is first bounded by a 1024 square box. That bound is replaced by 600 for
            // 2 to 29 frames and by 450 for 30 or more, so it only stays when a single frame is
            // forced into a GIF.
            if(targetSize!=null && targetSize.width>0){
                //缩放
                {
                    MySize mySize= BitmapUtils.fitInside(gifSize,1024 ,1024);
                    targetWidth= mySize.width;
                    targetHeight= mySize.height;
                }

                if(1<frameCount&&frameCount<30){
                    MySize mySize= BitmapUtils.fitInside(gifSize,600 ,600);
                    targetWidth= mySize.width;
                    targetHeight= mySize.height;
                }else if(frameCount>=30){
                    MySize mySize= BitmapUtils.fitInside(gifSize,450 ,450);
                    targetWidth= mySize.width;
                    targetHeight= mySize.height;
                }
            }


            // The returned handle goes to every encodeGifFrame call and then to finishEncodeGif,
            // which each path below calls.
            gif = beginGifWithSize(targetWidth, targetHeight, loopCount, backgroundColor, outputPath, looping, 0);
            try {

                Bitmap scaledBitmap = null;
                //如果缩放尺寸与参数一样
                if(targetHeight==gifSize.height&&targetWidth==gifSize.width){
                    scaledBitmap =null;
                }else {
                    scaledBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                }

                Canvas dc = null;
                if (scaledBitmap != null) {
                    dc = new Canvas(scaledBitmap);
                }
                RectF dstRect = new RectF(0,0,targetWidth,targetHeight);
                Paint dstPainter = new Paint();
                // Smoothing is applied only in legacy mode, and both canvases share the same draw
                // filter.
                if(CacheManager.isLegacyMode()) {
                    dstPainter.setAntiAlias(true);
                    dstPainter.setFilterBitmap(true);
                    PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG);
                    if (dc != null) {
                        dc.setDrawFilter(paintFlagsDrawFilter);
                    }
                    canvas.setDrawFilter(paintFlagsDrawFilter);
                }



                {
                    if (this.frameCount > 1) {
                        for (int i = 0; i < this.frameCount; i++) {

                            // Cancellation is checked both before and after drawing. It closes the
                            // encoder, deletes the .tmp file and returns null without calling
                            // onFinished, though commit's finally block still runs.
                            if (callback.isCancelled()) {
                                finishEncodeGif(gif);
                                FileUtils.deleteFile(outputPath);

                                return null;
                            }

                            long ticks1 = System.currentTimeMillis();

                            // The bitmap is cleared to transparent on each frame so pixels from
                            // the previous frame do not carry over.
                            bitmap.eraseColor(0);

                            // Frame i is rendered at the time it starts showing, which matches the
                            // delay encodeFrame picks for the same index.
                            final float startShowTime = frameStartTimes.get(i);
                            Log.e("",""+i+"_"+startShowTime);
                            drawFrame(canvas, i, startShowTime, bitmap);

                            if (callback.isCancelled()) {
                                finishEncodeGif(gif);
                                FileUtils.deleteFile(outputPath);

                                return null;
                            }

                            long ticks2 = System.currentTimeMillis();

                            long ticks3 = System.currentTimeMillis();
                            if (scaledBitmap == null) {

                                encodeFrame(bitmap, i, gif);

                            } else {

                                // Filling first makes transparent pixels of the full-size frame
                                // land on backgroundColor after scaling.
                                scaledBitmap.eraseColor(backgroundColor);

                                dc.drawBitmap(bitmap,null,dstRect,dstPainter);

                                encodeFrame(scaledBitmap, i, gif);
                            }


                            long ticks4 = System.currentTimeMillis();

                            // Progress reaches exactly 1 on the last frame; for example, finishing
                            // index 1 of 4 frames reports 2/4 = 0.5.
                            callback.onProgress((float)(i+1) / (float)this.frameCount);


                        }




                    } else {
                        // Reached only with the force flag and one frame. frameStartTimes may be
                        // empty here, so time 0 is used.
                        bitmap.eraseColor(0);


                        drawFrame(canvas, 0, 0, bitmap);

                        if (scaledBitmap == null) {

                            encodeFrame(bitmap, 0, gif);

                        } else {

                            scaledBitmap.eraseColor(backgroundColor);

                            dc.drawBitmap(bitmap,null, dstRect,dstPainter);

                            encodeFrame(scaledBitmap, 0, gif);
                        }

                        if (callback != null) {
                            callback.onProgress((float)(0) / (float)this.frameCount);
                        }
                    }



                    }


            } catch (Exception e) {
                // An encoding error still lets the file be closed and renamed below. It is then
                // deleted before onFinished reports the failure.
                succ = false;

                AppLogger.error(tag, e);
            }

            finishEncodeGif(gif);
            // If the final name already exists as a readable file, a new unique .gif name is taken
            // so that file is not overwritten.
            if(FileUtils.isReadableFile(frameGifOutputDir)){
                frameGifOutputDir=FileUtils.createUniqueMediaFile(null,".gif",useRandomName, context);
            }
            FileUtils.renameFile(new File(outputPath), new File(frameGifOutputDir));
        }


        if (callback != null) {
            if (!succ) {
                FileUtils.deleteFile(frameGifOutputDir);
            }
            Log.e("end-begcommit+play",(System.currentTimeMillis()-startGifTicks)+"");
            Log.e(tag,"succ"+succ+"_path:"+frameGifOutputDir);
            // The reported type follows the same rule that chose between the PNG and GIF paths.
            callback.onFinished(succ, frameGifOutputDir, (frameCount > 1 || AppSetting.getInstance().isForceFlag()) ? eGeneratePictureType.Gif: eGeneratePictureType.PNG,gifSize);
        }
        // The full-size bitmap goes back to the pool once no frame needs it.
        BitmapPool.returnToPool(bitmap);
        return frameGifOutputDir;
    }


    public void encodeFrame(Bitmap bitmap, int frameIndex, long gif) {
        // Falls back to 100 ms for an index past the end of frameDelays. For example, with delays
        // [200,150], frame 1 gets 150.
        int frame_delay = 100;
        if (frameDelays.size() > frameIndex) {
            frame_delay = frameDelays.get(frameIndex);
        }
        encodeGifFrame(gif, bitmap, frame_delay);
    }

    public void saveBitmap(Bitmap bitmap, String outputPath) {
        BitmapUtils.saveAsPng(outputPath, bitmap);

    }

    /**
     * beginGifWithSize returns the long handle that encodeGifFrame and finishEncodeGif take.
     * backgroundColor arrives in the opaque parameter.
     */
    public static native long beginGifWithSize(int width, int height, int loop, long opaque, String outputPath, boolean loopback, int reventToLastFreme);

    public static native void encodeGifFrame(long gif, Bitmap bitmap, int delay);

    public static native void finishEncodeGif(long gif);

}
