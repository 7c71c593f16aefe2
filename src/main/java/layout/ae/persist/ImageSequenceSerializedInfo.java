/*
 * Serializable draw info for an image sequence, tagged "imageseq" by its constructor. It holds a
 * frame count, size, background color, per-frame delay list, delete list, a delay scale, and
 * current and original frame lists. adjustPathIfNeed rewrites each frame's path in both lists
 * against the workspace, but only when CacheManager reports a non-default workspace.
 */
package layout.ae.persist;

import com.elrirel.data.maker_entity.MakerFrame;
import com.elrirel.mode.CacheManager;

import java.util.ArrayList;
import java.util.List;

public class ImageSequenceSerializedInfo extends DrawSerializedInfo {
    public ImageSequenceSerializedInfo() {
        drawClassName = "imageseq";
    }

    public int mFrameCount;
    public List<Integer> mFrame2DelayInMs = new ArrayList<>();
    public List<Integer> deleteFrames = new ArrayList<>();
    public int mWidth;
    public int mHeight;
    public List<MakerFrame> FrameList = new ArrayList<>();
    public List<MakerFrame> OriginalFrameList = new ArrayList<>();
    public float delayScale = 1.0f;
    public int mBkColor;

    public void adjustPathIfNeed(String workspace) {
        for (MakerFrame frame : FrameList) {
            if (!CacheManager.isDefaultWorkspace()) {
                frame.adjustPathIfNeed(workspace);
            }
        }
        for (MakerFrame frame : OriginalFrameList) {
            if (!CacheManager.isDefaultWorkspace()) {
                frame.adjustPathIfNeed(workspace);
            }
        }
    }
}
