/*
 * Records one whole-layer move made in RangeDragListener.onDragEnd so the undo manager can repeat
 * or revert it. perform shifts the layer by offset and undo by the negated offset. Both first call
 * setZoom with the timeline time of the keyframe time captured when the move ended. The row's
 * thumbs and strip are redrawn only when the holder still shows the recorded position.
 */
package app.keyframe;

import com.elrirel.utils.UserAction;

public class MoveAction extends UserAction {

    public final RangeDragListener rangeDrag;
    public final double seekTime;
    public final double offset;
    public final int position;

    public MoveAction(RangeDragListener rangeDrag, double curTime, double offset, int position) {
        this.rangeDrag = rangeDrag;
        this.seekTime = curTime;
        this.offset = offset;
        this.position = position;
    }

    @Override
    public void perform() {
        rangeDrag.adapter.timelineController.setZoom(rangeDrag.layer.toTimelineTime(seekTime));
        rangeDrag.layer.shiftTime(offset);
        // The holder may have been rebound to another row since the move. In that case only the
        // layer changes, and the next bind draws it from the layer's times.
        if (position == rangeDrag.viewHolder.position) {
            double duration = rangeDrag.layer.getComposition().getEndTime();
            rangeDrag.viewHolder.rangeBar.setThumbValue(0, 100 * rangeDrag.layer.getInPoint() / (duration + rangeDrag.adapter.timeOffset));
            rangeDrag.viewHolder.rangeBar.setThumbValue(1, 100 * rangeDrag.layer.getPlaybackEnd() / (duration + rangeDrag.adapter.timeOffset));
            rangeDrag.adapter.layoutRangeView(rangeDrag.viewHolder.timeLine, rangeDrag.layer, rangeDrag.layer.getInPoint(), rangeDrag.layer.getPlaybackEnd());
        }
    }

    @Override
    public void undo() {
        rangeDrag.adapter.timelineController.setZoom(rangeDrag.layer.toTimelineTime(seekTime));
        // Shifting by the same distance in the other direction reverses perform, and the zoom goes
        // back to the same stored time.
        rangeDrag.layer.shiftTime(-offset);
        if (position == rangeDrag.viewHolder.position) {
            double duration = rangeDrag.layer.getComposition().getEndTime();
            rangeDrag.viewHolder.rangeBar.setThumbValue(0, 100 * rangeDrag.layer.getInPoint() / (duration + rangeDrag.adapter.timeOffset));
            rangeDrag.viewHolder.rangeBar.setThumbValue(1, 100 * rangeDrag.layer.getPlaybackEnd() / (duration + rangeDrag.adapter.timeOffset));
            rangeDrag.adapter.layoutRangeView(rangeDrag.viewHolder.timeLine, rangeDrag.layer, rangeDrag.layer.getInPoint(), rangeDrag.layer.getPlaybackEnd());
        }
    }
}
