/*
 * Declares static native entry points whose bodies are outside Java; only arrayToPointF and
 * pointFToArray have Java bodies. Most declarations take Bitmap objects, file paths or long
 * values. Related calls share a name prefix (video_, model, audioDecode_, audioEncode_, webp_,
 * part, triang4_). Within a prefix, the long returned by the opening call has the type the sibling
 * calls accept as their address or handle parameter.
 */
package com.elrirel.natives;

import android.graphics.Bitmap;
import android.graphics.PointF;

import pl.droidsonroids.gif.GifIOException;

public class NativeMethods {

    /**
     * Reads only indexes 0 and 1; a shorter array throws ArrayIndexOutOfBoundsException, and extra
     * elements are ignored.
     */
    public static PointF arrayToPointF(float[] vector) {
        return new PointF(vector[0], vector[1]);
    }

    /**
     * Inverse of arrayToPointF: {x, y}, so the round trip restores both coordinates. A null PointF
     * throws NullPointerException.
     */
    public static float[] pointFToArray(PointF pf) {
        return new float[]{pf.x, pf.y};
    }

    /**
     * As with every native declaration here, the body is bound at first call; an unbound method
     * throws UnsatisfiedLinkError.
     */
    public static native int nativeMaskBitmap(Bitmap bitmap, Bitmap mask,
                                              int color, int limitSides,
                                              int limit, int tolerance,
                                              boolean reserveA, int method);

    public static native void imageAlphaMask(Bitmap img, Bitmap mask);

    /**
     * Takes a float t and two colours packed as ints, and returns one packed int; nothing on the
     * Java side range-checks t.
     */
    public static native int colorEvaluate(float t, int sClr, int eClr);

    public static native boolean saveToStaticwebp(Bitmap bitmap, String path);

    public static native void maskFeather(
            Bitmap bitmap, int radius, int deviation);

    /**
     * 羽化
     */
    public static native void featherImage(
            Bitmap bitmap, int radius, int deviation, boolean reserveA);


    /**
     * 去噪
     */
    public static native void removeNoise(
            Bitmap bitmap, int radius);

    /**
     * 按遮罩填充颜色
     */
    public static native void setColorByMask(
            Bitmap img, int color, Bitmap mask, boolean isInverse);

    /**
     * 两图像素或运算
     */
    public static native void imageOrOp(Bitmap imgz, Bitmap imgz2);

    /**
     * 两图像素或运算
     */
    public static native void imageOpOr(Bitmap imgz, Bitmap imgz2);

    /**
     * 两图像素与运算
     */
    public static native void imageOpAnd(Bitmap imgz, Bitmap imgz2);


    /**
     * 二值边界跟踪
     */
    public static native int nativeBorderTrace(Bitmap bmp, Bitmap mask,
                                               int y, int x, int reserved, int limitSides,
                                               boolean reserveA, int maxDeep);

    /**
     * 腐蚀膨胀
     */
    public static native void dilateImage(Bitmap bitmap, int value);

    /**
     * 图片仅不透明的合并
     */
    public static native void drawImageOverOrignal(Bitmap img1, Bitmap img2);

    /**
     * 局部GrabCut
     */
    public static native long grabCut(long handle, Bitmap bmp, Bitmap place,
                                      Bitmap mask, int limit);

    public static native int video_getExtractProgress(long addr);

    public static native int video_getExtractStatus(long addr);

    public static native void video_cancelExtract(long addr);

    public static native long video_finishExtractVideo(long addr);

    /**
     * Returns a long; video_getExtractProgress, video_getExtractStatus, video_cancelExtract and
     * video_finishExtractVideo each take a long named addr.
     */
    public static native long video_extractVideo(String srcPath,
                                                 long beginPicoSecond, long endPicoSecond, String destPath);

    public static native int[] modelGetIndices(long nativeAddr
    );

    public static native float[] modelGetNormals(long modelAddr);

    public static native float[] modelGetVertexs(long modelAddr);

    public static native boolean modelIsModelFileValid(String path);

    /**
     * Returns a long of the type that modelGetIndices, modelGetNormals, modelGetVertexs,
     * modelCalBox, modelSubdivide and modelDestroy take.
     */
    public static native long modelCreate(String path);

    /**
     * 创建圆柱体模型
     */
    public static native boolean modelCreateCylinder(float radius, float caveheight, float deeparcangle,
                                                     int outColour, int CL_LENGTH_R, boolean CL_LENGTH_C,
                                                     String path);

    public static native boolean modelConvertModel(String path, String outmodelPath);

    public static native void modelDestroy(long rlo);

    /**
     * 计算AABB包围盒
     */
    public static native float[] modelCalBox(long mc);

    public static native boolean modelSubdivide(long mc, int level);


    /***************************** GIF *********************************/
    public static native void initTTLCache(String path);

    public static native void exitTTLCache();

    public static native float vectorCrossDegree(float x, float y, float x2, float y2);

    /**
     * Returns a long, and encodeGifFrame and finishEncodeGif take a long named file. The HQ trio
     * pairs the same way, but encodeGifFrameHQ and finishEncodeGifHQ return boolean where the
     * plain versions return void.
     */
    public static native long beginGifWithSize(int width, int height, int
            bitDepth, long version, String path, boolean filered, int backgroundindex);

    public static native void encodeGifFrame(long file, Bitmap bmp, int duringus, boolean isLink);

    //高质量
    public static native long beginGifWithSizeHQ(String path, int width, int height, int bitDepth);

    //高质量 编码一帧
    public static native boolean encodeGifFrameHQ(long en, Bitmap bmp, int duringus);

    public static native boolean finishEncodeGifHQ(long file);

    public static native void finishEncodeGif(long file);

    public static native boolean nativeIsImageContainPixel(Bitmap bitmap, int x, int y, int width, int height);


    public static native int[] nativegetNonTransparentRegionOfBitmap(Bitmap bitmap, int tolerance, boolean alpha);

    /**
     * Returns a jagged int[][], so rows need not share a length.
     */
    public static native int[][] getBorderPointsOfBitmap(Bitmap bitmap);

    public static native boolean nativehasAnyTransparentPixelInBitmap(Bitmap bmp);

    public static native void nativeEraseBitmapToTransparentColor(Bitmap bmp, int x1_pixel, int y1_pixel, int x2_pixel, int y2_pixel);

    public static native void nativeRemovePixelAlphaLargerThan(Bitmap bitmap, int number);


    public static native int grabFrame(long native_info, Bitmap bitmap, long time, boolean exact);

    public static native int getNextDrawFrameIndex(long native_info);

    public static native int[] getVideoSize(long native_info);

    public static native long getVideoStartTime(long native_info);

    public static native long restoreRemainder(long native_info);

    public static native void saveRemainder(long native_info);

    public static native void stopGraber(long native_info);

    public static native String getNativeVersion();

    public static native float getTotalDuration(long native_info);

    public static native boolean reset(long nowNative);

    public static native void finishGrabCut(long nowNative);

    public static native void setGrabcutPFG(Bitmap bitmap, Bitmap fromBitmap);

    public static native void replaceNonTransparentColor(Bitmap bitmap, int replacementColor);

    public static native boolean graber_hasImage(long native_pointer);

    public static native boolean graber_hasAlpha(long native_pointer);

    public static native boolean graber_hasAudio(long native_pointer);

    public static native String encodeHttpRequest(String url, String body);

    public static native String getPassword();

    /**
     * Declares GifIOException from pl.droidsonroids.gif, a checked exception, so callers must
     * catch or declare it; openByteArray does the same.
     */
    public static native long openWebpFile(String path, boolean onlyLast) throws GifIOException;

    public static native long openByteArray(byte[] bytes,boolean isAssets) throws GifIOException;

    public static native int getFrameCount(long native_pointer);

    /**
     * Returns a long that the other audioDecode_ methods take as addr, audioDecode_close included.
     */
    public static native long audioDecode_open(String path);

    public static native long audioDecode_getStartTime(long addr);

    public static native long audioDecode_getTotalTime(long addr);

    public static native long audioDecode_getBitrate(long addr);

    public static native void audioDecode_close(long addr);

    public static native byte[] audioDecode_grabSample(long addr, long needTime);

    public static native long audioDecode_getNextPos(long addr);

    public static native int audioDecode_seek(long addr, long seekTime);

    /**
     * Returns a long for audioEncode_writePCM and audioEncode_finish; those two report through int
     * results rather than exceptions.
     */
    public static native long audioEncode_begin(String path, long bitrate);

    public static native int audioEncode_writePCM(long addr, byte[] pcm);

    public static native int audioEncode_finish(long addr);

    public static native int getWidth(long addr);

    public static native int getHeight(long addr);

    public static native void free(long addr);

    public static native int getDuration(long addr);

    public static native float getFrameRate(long addr);

    public static native int getNumberOfFrames(long addr);

    public static native long renderFrame(long frameAddr, Bitmap bitmap);

    public static native void seekToFrame(long frameAddr, int frameNumber, Bitmap bitmap, int method);

    public static native int getFrameDuration(long addr, int index);

    public static native int[] getFrameDurations(long addr);

    public static native boolean isOpaque(long addr);

    public static native byte[] readProjectData(String path);

    /**
     * Counterpart of readProjectData: it takes the byte[] that method returns and reports a
     * boolean.
     */
    public static native boolean saveProjectData(String path, byte[] content);

    public static native long[] getConvertVideoTimestamps(long addr);

    public static native long getProgressOfConvertVideoToFastFormat(long addr);

    /**
     * Returns a long that getProgressOfConvertVideoToFastFormat and getConvertVideoTimestamps take
     * as addr.
     */
    public static native long beginConvertVideoToFastFormat(String path, String outputPath, long start, long end, int width, int height);

    public static native void beginMakeTemplate(String path);

    public static native void endMakeTemplate(String path);

    public static native boolean hasTransparentPixelInBitmap(Bitmap result);

    public static native void greenScreenCut(Bitmap src, Bitmap dst, Bitmap mat, int redTarget, int greenTarget, int blueTarget, int alphaValue,boolean needReverseMask,int mode);

    /**
     * Returns a long that webp_addFrame and webp_finish take as webpimageWR; webp_finish also
     * takes an int compress.
     */
    public static native long webp_create(int width, int height, String fileName);

    public static native void webp_addFrame(long webpimageWR, Bitmap bitmap, int delay);

    public static native void webp_finish(long webpimageWR, int compress);

    /**
     * Nothing on the Java side checks that the array holds 16 bytes.
     */
    public static native int getFileTypeByFirst16Bytes(byte[] bytes);

    /**
     * The first parameter's name ties it to the long from modelCreate. Its own result is a long of
     * the type partDestroy and the partGet methods take.
     */
    public static native long partCreate(long addrOfNativeModelCreate, boolean floatIndie);

    public static native void partDestroy(long modelAddr);

    public static native float[] partGetVertexs(int groupIndex, long partAddr);

    public static native int[] partGetIndices(int groupIndex, long partAddr);

    public static native float[] partGetNormals(int groupIndex, long partAddr);

    public static native float[] partGetUvs(int groupIndex, long partAddr);

    public static native float[] partGetBox(int groupIndex, long partAddr);

    /**
     * Twelve parameters: a group and sub index, then three origin floats, three direction floats
     * and three size floats, in that order.
     */
    public static native boolean partSelect(
            long mainAddr,
            int groupIndex,
            int subIndex,
            float originX,
            float originY,
            float originZ,
            float directionX,
            float directionY,
            float directionZ,
            float width,
            float height,
            float length
    );

    public static native int partGetMeshCount(long addr);

    public static native float[] partGetUVRange(long addr);

    public static native long beginGraber(String src);

    public static native void useMediaCodec(boolean media);

    public static native void copyImageWithMask(Bitmap src, Bitmap mask, Bitmap dst);


    /**
     * Returns a long of the type that triangDestroy4 and the triang4_ getters take as inmodel;
     * those getters also take an int i.
     */
    public static native long triangluateAndExtrudePolygons4(int[][] polygons, float extrusionLength, float linkerLength, float cuvlen, int[] linkerIds, boolean byWorld, float uvmin, float uvmax, float uvminz, float uvmaxz, short[] mats,float[] vid, boolean isLink,int[] vov,boolean useNormals,int border);

    public static native void triangDestroy4(long inmodel);

    public static native float[] triang4_GetVertice(long inmodel, int i);

    public static native int[] triang4_GetIndices(long inmodel, int i);

    public static native float[] triang4_GetUVs(long inmodel, int i);

    public static native float[] triang4_GetAngleUVs(long inmodel, int i);

    public static native float[] triang4_GetNorms(long inmodel, int i);

    public static native float[] lineSymmetryPoint(float[] a, float[] target, float lifetime);

    public static native float[] lineSymmetryPointWithDistance(float[] a, float[] target, float offsetTarget);

    public static native void reverseMaskImage(Bitmap bitmap, int tolerance);

}
