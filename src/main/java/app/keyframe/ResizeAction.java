/*
 * Records one trim made in RangeDragListener.onItemAdjust for the undo manager. perform sets the
 * requested in and out points, and undo sets the values saved when the gesture began. Both set the
 * in point before the out point. Afterwards the thumbs and strip are redrawn from the layer's own
 * values, but only when the holder still shows the recorded position.
 */
package app.keyframe;

import com.elrirel.utils.UserAction;

public class ResizeAction extends UserAction {

    public final RangeDragListener rangeDrag;
    public final double newStart;
    public final double newEnd;
    public final int position;
    public final double oldEnd;
    public final double oldStart;

    public ResizeAction(RangeDragListener rangeDrag, double newStart, double newEnd, int position, double oldStart, double oldEnd) {
        this.rangeDrag = rangeDrag;
        this.newStart = newStart;
        this.newEnd = newEnd;
        this.position = position;
        this.oldStart = oldStart;
        this.oldEnd = oldEnd;
    }

    @Override
    public void perform() {
        // Absolute values are applied through the setters, so the layer decides the final points;
        // the redraw reads them back instead of using newStart and newEnd.
        rangeDrag.layer.setInPoint(newStart);
        rangeDrag.layer.setOutPoint(newEnd);
        if (position == rangeDrag.viewHolder.position) {
            double duration = rangeDrag.layer.getComposition().getEndTime();
            rangeDrag.viewHolder.rangeBar.setThumbValue(0, 100 * rangeDrag.layer.getInPoint() / (duration + rangeDrag.adapter.timeOffset));
            rangeDrag.viewHolder.rangeBar.setThumbValue(1, 100 * rangeDrag.layer.getPlaybackEnd() / (duration + rangeDrag.adapter.timeOffset));
            rangeDrag.adapter.layoutRangeView(rangeDrag.viewHolder.timeLine, rangeDrag.layer, rangeDrag.layer.getInPoint(), rangeDrag.layer.getPlaybackEnd());
        }
    }

    @Override
    public void undo() {
        rangeDrag.layer.setInPoint(oldStart);
        rangeDrag.layer.setOutPoint(oldEnd);
        // A holder rebound to another row is left alone; the next bind of this layer's row draws
        // the restored range.
        if (position == rangeDrag.viewHolder.position) {
            double duration = rangeDrag.layer.getComposition().getEndTime();
            rangeDrag.viewHolder.rangeBar.setThumbValue(0, 100 * rangeDrag.layer.getInPoint() / (duration + rangeDrag.adapter.timeOffset));
            rangeDrag.viewHolder.rangeBar.setThumbValue(1, 100 * rangeDrag.layer.getPlaybackEnd() / (duration + rangeDrag.adapter.timeOffset));
            rangeDrag.adapter.layoutRangeView(rangeDrag.viewHolder.timeLine, rangeDrag.layer, rangeDrag.layer.getInPoint(), rangeDrag.layer.getPlaybackEnd());
        }
    }
}
