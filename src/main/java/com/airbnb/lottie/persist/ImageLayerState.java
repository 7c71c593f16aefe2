/*
 * Persists the state of a timeline layer that shows an image or video resource or plays audio:
 * resource id, shown time range, audio range, pitch and fades, a clip rectangle and edge options.
 * The setters compare the new value with the stored one and call setModified(true) only on a
 * change, except setOriginalBound and setResource, which always mark the state modified. Times are
 * read and written through double fields; migrateIfNeed fills them once from the older long fields
 * while the no-arg constructor's marker is still in place. clone builds a fresh instance and fills
 * it through copyToLayer.
 */
package com.airbnb.lottie.persist;

import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import timeline.SlotInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.nustaq.serialization.annotations.Version;

public class ImageLayerState extends LayerState {
    //resource
    protected long imageEndFrame;
    protected long imageStartFrame; //导出时显示的起始帧(相对于layer显示的起始帧)
    //音乐
    protected boolean isMusic;
    protected boolean mute;
    protected long audioEnd;
    protected long audioFrom;
    protected String musicName;
    /**
     * Opaque bytes that copyToLayer shares by reference rather than copying; equals compares their
     * contents with Arrays.equals, and clearImageCreatorOrAudioCreator drops both arrays.
     */
    protected byte[] imageCreatorStr;
    protected byte[] audioCreatorStr;
    @Version(4)
    protected RectF clipRect;
    @Version(2)
    protected RectF originalBound;
    @Version(3)
    protected boolean useEdgeConstruct3D = true;
    @Version(5)
    protected float removeBlackBorderLimit = 0f;//去除边框阈值
    @Version(14)
    public long resourceId;    //对应ResourceHolder的id
    @Version(16)
    public String effectedPCMFilePath; //分离音经过astretch的文件路径
    @Version(16)
    public long effected_from_rawtime; //起点(相对于音源）
    @Version(16)
    public long effected_end_rawtime; //相对于音源
    @Version(17)
    private long totalRawTime = 0L;
    @Version(40)
    public float pitch = 1f;
    @Version(40)
    public long fadeInDuration = 0;
    @Version(40)
    public long fadeOutDuration = 0;
    @Version(40)
    public List<Long> tractBeats = new ArrayList<>();
    @Version(40)
    public short maxSampleAbsValue = 0;//背景音slot的最大振幅(绝对值)

    //+++++++for mig +++++++++++++++
    @Version(41)
    public double fImageStartFrame;
    @Version(41)
    public double fImageEndFrame;
    @Version(41)
    public double feffected_from_rawtime; //起点(相对于音源）
    @Version(41)
    public double feffected_end_rawtime; //相对于音源
    @Version(41)
    public double fTotalRawTime;
    @Version(43)
    public int audioSpeedMode = 0;//0测速 1变速

    /**
     * Sets fImageStartFrame to 0, not the migration marker, so migrateIfNeed never copies the long
     * fields for a state built this way.
     */
    public ImageLayerState(long timelineSlotId, boolean muted) {
        super(timelineSlotId, muted);
        fImageStartFrame = 0;
    }

    public ImageLayerState() {
        super();
        // marks a state that still needs migrating to the double time fields
        fImageStartFrame = Double.MIN_VALUE;
    }

    /**
     * Scales the fractional clip to content pixels, rounding each edge. Example: content 1920x1080
     * and clip (0.25, 0, 0.75, 1) give (480, 0, 1440, 1080). A null clip yields the full content
     * rectangle.
     */
    public static RectF clipRectF(int contentWid, int contentHeight, RectF clipRect) {
        if (clipRect != null) {
            RectF result = new RectF(Math.round(contentWid * clipRect.left),
                    Math.round(contentHeight * clipRect.top),
                    Math.round(contentWid * clipRect.right),
                    Math.round(contentHeight * clipRect.bottom));
            return result;
        } else {
            return new RectF(0, 0, contentWid, contentHeight);
        }
    }

    /**
     * Same scaling as clipRectF, but the rounded edges go into an integer Rect.
     */
    public static Rect clipRect(int contentWid, int contentHeight, RectF clipRect) {
        if (clipRect != null) {
            Rect result = new Rect(Math.round(contentWid * clipRect.left),
                    Math.round(contentHeight * clipRect.top),
                    Math.round(contentWid * clipRect.right),
                    Math.round(contentHeight * clipRect.bottom));
            return result;
        } else {
            return new Rect(0, 0, contentWid, contentHeight);
        }
    }

    /**
     * Applies this state's own clip to the given content size; a null clip gives the full content.
     */
    public Rect clipRect(int contentWid, int contentHeight) {
        return clipRect(contentWid, contentHeight, clipRect);
    }

    public void clearImageCreatorOrAudioCreator() {
        imageCreatorStr = null;
        audioCreatorStr = null;
    }

    /**
     * Maps the clip into the given rectangle: scales by its width and height, rounds, then offsets
     * by its top-left corner. Example: original (100, 50, 300, 250) and clip (0.1, 0.2, 0.6, 0.7)
     * give (20, 40, 120, 140), then (120, 90, 220, 190). With no clip, or an original that is
     * exactly the unit square (0, 0, 1, 1), the same original instance is returned.
     */
    public RectF clipRect(RectF original) {
        if (clipRect != null && ((original.left != 0
                || original.right != 1
                || original.top != 0
                || original.bottom != 1))) {
            float w = original.width();
            float h = original.height();
            RectF result = new RectF(Math.round(w * clipRect.left),
                    Math.round(h * clipRect.top),
                    Math.round(w * clipRect.right),
                    Math.round(h * clipRect.bottom));

            result.offset(original.left, original.top);
            return result;
        } else {
            return original;
        }
    }

    @Override
    public void copyToLayer(LayerState layerState) {
        super.copyToLayer(layerState);

        ImageLayerState imageLayerState = (ImageLayerState) layerState;
        imageLayerState.mute = mute;
        imageLayerState.isMusic = isMusic;
        imageLayerState.musicName = musicName;

        imageLayerState.imageCreatorStr = imageCreatorStr;
        imageLayerState.imageStartFrame = imageStartFrame;
        imageLayerState.imageEndFrame = imageEndFrame;
        imageLayerState.audioCreatorStr = audioCreatorStr;
        imageLayerState.audioFrom = audioFrom;
        imageLayerState.audioEnd = audioEnd;
        imageLayerState.originalBound = originalBound;
        imageLayerState.useEdgeConstruct3D = useEdgeConstruct3D;
        imageLayerState.clipRect = clipRect;
        imageLayerState.removeBlackBorderLimit = removeBlackBorderLimit;
        imageLayerState.resourceId = resourceId;

        imageLayerState.effectedPCMFilePath = effectedPCMFilePath;
        imageLayerState.effected_from_rawtime = effected_from_rawtime;
        imageLayerState.effected_end_rawtime = effected_end_rawtime;
        imageLayerState.totalRawTime = totalRawTime;

        imageLayerState.pitch = pitch;
        imageLayerState.fadeInDuration = fadeInDuration;
        imageLayerState.fadeOutDuration = fadeOutDuration;
        imageLayerState.maxSampleAbsValue = maxSampleAbsValue;
        imageLayerState.fImageStartFrame = fImageStartFrame;
        imageLayerState.fImageEndFrame = fImageEndFrame;
        imageLayerState.feffected_from_rawtime = feffected_from_rawtime;
        imageLayerState.feffected_end_rawtime = feffected_end_rawtime;
        imageLayerState.fTotalRawTime = fTotalRawTime;
        imageLayerState.audioSpeedMode = audioSpeedMode;
    }

    public byte[] getAudioCreatorStr() {
        return audioCreatorStr;
    }

    public long getAudioEnd() {
        return audioEnd;
    }

    public long getAudioFrom() {
        return audioFrom;
    }

    public RectF getClipRect() {
        return clipRect;
    }

    public byte[] getImageCreatorStr() {
        return imageCreatorStr;
    }

    public long getImageEndFrameForMigrate() {
        return imageEndFrame;
    }

    public double getImageEndTime() {
        return fImageEndFrame;
    }

    public long getImageStartFrameForMigrate() {
        return imageStartFrame;
    }

    public double getImageStartTime() {
        return fImageStartFrame;
    }

    public String getMusicName() {
        return musicName;
    }

    public RectF getOriginalBound() {
        return originalBound;
    }

    public float getRemoveBlackBorderLimit() {
        return removeBlackBorderLimit;
    }

    public boolean isMusic() {
        return isMusic;
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isUseEdgeConstruct3D() {
        return useEdgeConstruct3D;
    }

    /**
     * Runs only while fImageStartFrame still equals Double.MIN_VALUE, the marker the no-arg
     * constructor stores. It copies the long start, end, effected range and total time into their
     * double fields; since a real start then overwrites the marker, later calls do nothing.
     */
    public void migrateIfNeed() {
        if (fImageStartFrame == Double.MIN_VALUE) {
            fImageStartFrame = imageStartFrame;
            fImageEndFrame = imageEndFrame;
            feffected_from_rawtime = effected_from_rawtime;
            feffected_end_rawtime = effected_end_rawtime;
            fTotalRawTime = totalRawTime;
        }
    }

    public void setAudio(SlotInfo slotInfo) {
        throw null;
    }

    /**
     * Like the other compare-then-set setters, an unchanged value leaves the modified flag alone.
     */
    public void setAudioEnd(long audioEnd) {
        if (this.audioEnd != audioEnd) {
            this.audioEnd = audioEnd;
            setModified(true);
        }
    }

    public void setAudioFrom(long audioFrom) {
        if (this.audioFrom != audioFrom) {
            this.audioFrom = audioFrom;
            setModified(true);
        }
    }

    /**
     * Returns true only when the stored clip actually changed. A new rectangle is stored on each
     * change, so a rectangle shared with another layer state is left untouched.
     */
    public boolean setClipRect(RectF clipRect) {
        // Clearing an already null clip is reported as no change.
        if (clipRect == null) {
            if (this.clipRect == null) {
                return false;
            }
            this.clipRect = null;
            setModified(true);
            return true;
        }

        // RectF.equals compares the four coordinates, so an equal rectangle counts as no change
        // and is not stored.
        if (this.clipRect != null && this.clipRect.equals(clipRect)) {
            return false;
        }

        if (this.clipRect != null) {
            this.clipRect = new RectF(clipRect);
        } else {
            this.clipRect = new RectF(clipRect);
        }
        setModified(true);
        return true;
    }

    /**
     * Compares doubles exactly, so any difference, however small, marks the state modified.
     */
    public void setImageEndTime(double imageEndTime) {
        if (this.fImageEndFrame != imageEndTime) {
            this.fImageEndFrame = imageEndTime;
            setModified(true);
        }
    }

    public void setImageStartTime(double imageStartTime) {
        if (this.fImageStartFrame != imageStartTime) {
            this.fImageStartFrame = imageStartTime;
            setModified(true);
        }
    }

    public void setIsMusic(boolean isMusic) {
        if (this.isMusic != isMusic) {
            this.isMusic = isMusic;
            setModified(true);
        }
    }

    public void setMusicName(String musicName) {
        // TextUtils.equals treats two nulls as equal, so null to null is not a change.
        if (!TextUtils.equals(musicName, this.musicName)) {
            this.musicName = musicName;
            setModified(true);
        }
    }

    public void setMute(boolean mute) {
        if (this.mute != mute) {
            this.mute = mute;
            setModified(true);
        }
    }

    /**
     * Stores a copy, so later changes to the caller's rectangle do not reach this state; it marks
     * modified even when the bound is unchanged.
     */
    public void setOriginalBound(RectF originalBound) {
        this.originalBound = new RectF(originalBound);
        setModified(true);
    }

    /**
     * Returns whether the limit changed, so callers can skip work when it did not.
     */
    public boolean setRemoveBlackBorderLimit(float newValue) {
        if (newValue != removeBlackBorderLimit) {
            removeBlackBorderLimit = newValue;
            setModified(true);
            return true;
        }

        return false;
    }

    /**
     * Sets the resource id and both double times at once and always marks the state modified,
     * without comparing old values.
     */
    public void setResource(long resId, double imageStartTime, double imageEndTime) {
        resourceId = resId;
        this.fImageStartFrame = imageStartTime;
        this.fImageEndFrame = imageEndTime;
        setModified(true);
    }

    public void setUseEdgeConstruct3D(boolean useEdgeConstruct3D) {
        if (this.useEdgeConstruct3D != useEdgeConstruct3D) {
            this.useEdgeConstruct3D = useEdgeConstruct3D;
            setModified(true);
        }
    }

    @Override
    public LayerState clone() {
        ImageLayerState clone = new ImageLayerState();
        copyToLayer(clone);
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageLayerState)) return false;
        if (!super.equals(o)) return false;

        ImageLayerState that = (ImageLayerState) o;

        if (mute != that.mute) return false;
        if (isMusic != that.isMusic) return false;
        if (fImageEndFrame != that.fImageEndFrame) return false;
        if (fImageStartFrame != that.fImageStartFrame) return false;
        if (audioFrom != that.audioFrom) return false;
        if (audioEnd != that.audioEnd) return false;
        if (useEdgeConstruct3D != that.useEdgeConstruct3D) return false;
        if (!TextUtils.equals(effectedPCMFilePath, that.effectedPCMFilePath)) return false;
        if (feffected_from_rawtime != that.feffected_from_rawtime) return false;
        if (feffected_end_rawtime != that.feffected_end_rawtime) return false;
        if (musicName != null ? !musicName.equals(that.musicName) : that.musicName != null)
            return false;
        if (!Arrays.equals(imageCreatorStr, that.imageCreatorStr)) return false;
        if (!Arrays.equals(audioCreatorStr, that.audioCreatorStr)) return false;
        return originalBound != null ? originalBound.equals(that.originalBound) : that.originalBound == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mute ? 1 : 0);
        result = 31 * result + (isMusic ? 1 : 0);
        result = 31 * result + (musicName != null ? musicName.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(imageCreatorStr);
        result = 31 * result + Arrays.hashCode(audioCreatorStr);
        result = 31 * result + (int) (audioFrom ^ (audioFrom >>> 32));
        result = 31 * result + (int) (audioEnd ^ (audioEnd >>> 32));
        result = 31 * result + (originalBound != null ? originalBound.hashCode() : 0);
        result = 31 * result + (useEdgeConstruct3D ? 1 : 0);
        return result;
    }
}
