/*
 * Callbacks from a RangeSeekBarView for the thumb at an index as its drag starts, moves and ends,
 * or as its range value changes.
 */
package app.listener;

import com.videotrimmer.view.RangeSeekBarView;

public interface RangeListener {
    void onRangeStart(RangeSeekBarView rangeSeekBarView, int index, double value);

    void onRangeMove(RangeSeekBarView rangeSeekBarView, int index, double value);

    void onRangeEnd(RangeSeekBarView rangeSeekBarView, int index, double value);

    void onRangeChange(RangeSeekBarView rangeSeekBarView, int index, double value);
}
