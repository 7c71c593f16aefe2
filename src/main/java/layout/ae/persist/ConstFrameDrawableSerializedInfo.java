/*
 * Serializable draw info for frames with a fixed size, count, rate and per-frame duration. The
 * constructor tags drawClassName, and adjustPathIfNeed forwards the workspace to each MakerFrames
 * entry, doing nothing for a null list.
 */
package layout.ae.persist;

import com.elrirel.data.maker_entity.MakerFrames;

import java.util.List;

public class ConstFrameDrawableSerializedInfo extends DrawSerializedInfo {
    public int width, height;
    public List<MakerFrames> makerFrames;
    public int totalFrameCount;
    public float frameRate;
    public int durationPerFrame;

    public ConstFrameDrawableSerializedInfo() {
        drawClassName = "ConstFrameDrawableSerializedInfo";
    }

    public void adjustPathIfNeed(String workspace) {
        if (makerFrames != null) {
            for (MakerFrames m : makerFrames) {
                m.adjustPathIfNeed(workspace);
            }
        }
    }
}
