/*
 * Serializable output settings: a size defaulting to 800 by 800, whether the size was set, and a
 * frame rate defaulting to 10. equals and hashCode cover all three fields.
 */
package layout.ae.persist;

import com.elrirel.data.MySize;

import java.io.Serializable;

public class OutputMediaSetting implements Serializable {
    public MySize makerSize = new MySize(800, 800);
    public boolean isSizeSet = false;
    // frames per second
    public float frameRate = 10;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OutputMediaSetting)) return false;

        OutputMediaSetting that = (OutputMediaSetting) o;

        if (isSizeSet != that.isSizeSet) return false;
        // Float.compare makes NaN equal to NaN and 0.0 unequal to -0.0. hashCode maps both zeros
        // to 0, which stays consistent with that.
        if (Float.compare(that.frameRate, frameRate) != 0) return false;
        return makerSize != null ? makerSize.equals(that.makerSize) : that.makerSize == null;
    }

    @Override
    public int hashCode() {
        int result = (makerSize != null ? makerSize.hashCode() : 0);
        result = 31 * result + (isSizeSet ? 1 : 0);
        result = 31 * result + (frameRate != +0.0f ? Float.floatToIntBits(frameRate) : 0);
        return result;
    }

    @Override
    public OutputMediaSetting clone() {
        OutputMediaSetting outputMediaSetting = new OutputMediaSetting();
        // Assigns the same MySize reference, so the clone and the source share one size object.
        outputMediaSetting.makerSize = makerSize;
        outputMediaSetting.isSizeSet = isSizeSet;
        outputMediaSetting.frameRate = frameRate;
        return outputMediaSetting;
    }
}
