/*
 * Callbacks from a FrameRangeSeekBarView as the thumb at an index starts, updates, steps and ends
 * a seek, each with its value.
 */
package app.listener;

import com.videotrimmer.view.FrameRangeSeekBarView;

public interface FrameRangeListener {
    void onSeekStart(FrameRangeSeekBarView view, int index, double value);

    void onSeekUpdate(FrameRangeSeekBarView view, int index, double value);

    void onSeekEnd(FrameRangeSeekBarView view, int index, double value);

    void onSeekStep(FrameRangeSeekBarView view, int index, double value);
}
