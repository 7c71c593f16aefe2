/*
 * Turns touches on one layer's timeline row into edits. Dragging a thumb trims the in or out
 * point, scrolling the strip moves the whole layer, and a tap toggles selection or is passed to
 * the drawer. onDragStart and onItemTrimmed store the starting in and out points and reset the
 * scrubber. onItemMoved and onScrollChanged update dragValue or dragAccum, preview the strip, call
 * the seek action and feed the scrubber. onItemAdjust and onDragEnd then apply the change to the
 * layer and push a ResizeAction or MoveAction onto the undo manager, with a scrubber target time
 * taking the place of the dragged time when one is set.
 */
package app.keyframe;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.AdjustmentLayer;
import com.airbnb.lottie.model.layer.ImageLayer;

import app.anim.LayerSelection;
import app.util2.AppLogger;
import app.view3.TaskRunner;
import callbacks.TimelineTouchListener;
import layout.ae.ui.view.LayerTimeLineView;

public class RangeDragListener implements TimelineTouchListener {

    /**
     * Time under the thumb being dragged, converted from the bar's percent in onItemMoved and
     * reset to the layer's current value in onItemTrimmed.
     */
    public double dragValue;
    /**
     * Start time of the strip while it is scrolled as a whole. It begins at the in point in
     * onDragStart and grows by each scroll delta.
     */
    public double dragAccum;
    public final Layer layer;
    /**
     * startIn and startOut are the layer's values before the gesture. ResizeAction stores them as
     * the undo values, and startIn is the base of the move offset in onDragEnd.
     */
    public double startIn;
    public double startOut;
    public final LayerTimelineAdapter.LayerViewHolder viewHolder;
    public final LayerTimeLineView.LayerDrawer drawer;
    public final LayerTimelineAdapter adapter;
    public final int position;
    public LayerScrubber assistHelper;

    public RangeDragListener(LayerTimelineAdapter adapter, Layer layer, LayerTimelineAdapter.LayerViewHolder holder, LayerTimeLineView.LayerDrawer drawer, int position) {
        this.adapter = adapter;
        this.layer = layer;
        this.viewHolder = holder;
        this.drawer = drawer;
        this.position = position;
        assistHelper = new LayerScrubber(layer, adapter.timelineController);
    }

    @Override
    public void onItemAdjust(int index, double value) {
        adapter.timelineController.setDuration(-1);
        assistHelper.release();
        boolean trimChanged = false, moved = false;
        boolean assisted = false;
        //assit time has more priority than drag time
        Double curTime = layer.getCurrentKeyframeTime();
        // The scrubber's time replaces the dragged one only when it is positive and differs from
        // dragValue; assisted then forces the change to count.
        Double assitTime = assistHelper.getTargetTime();
        if (assitTime > 0 && dragValue != assitTime) {
            AppLogger.error("layerseekbar", "use assit time:%f,curtime:%f",assitTime,curTime);
            dragValue = assitTime;
            assisted = true;
        }

        double newStart,newOut;
        if (index == 0) {
            // A thumb released where the layer already is changes nothing and records no undo
            // entry.
            if(dragValue == layer.getInPoint() ){
                return ;
            }
            newStart = dragValue;
            // trimChanged is true when setInPoint returns a value other than the one requested, or
            // when the scrubber supplied the time.
            trimChanged = layer.setInPoint(newStart) != newStart || assisted;
            moved = trimChanged;
            newOut = layer.getOutPoint();
        } else {
            if(dragValue == layer.getPlaybackEnd() ){
                return ;
            }
            // The end thumb shows the playback end, so the out point moves by the same distance
            // the thumb moved. For example, playback end 6, out point 5 and a thumb at 7 give
            // newOut 6.
            newOut = dragValue - layer.getPlaybackEnd() + layer.getOutPoint();
            trimChanged = layer.setOutPoint(newOut) != newOut || assisted;
            moved = trimChanged;
            newStart = layer.getInPoint();
        }

        // Both branches resync the thumbs from the layer's stored in point and playback end, so
        // the bar shows whatever the setters kept.
        if (layer instanceof ImageLayer
                || layer.getWholeFrameCount() < 2
                || !trimChanged || layer instanceof AdjustmentLayer) {
            double duration = layer.getComposition().getEndTime();
            viewHolder.rangeBar.setThumbValue(0, 100 * layer.getInPoint() / (duration + adapter.timeOffset));
            viewHolder.rangeBar.setThumbValue(1, 100 * layer.getPlaybackEnd() / (duration + adapter.timeOffset));
        } else if (moved) {
            double duration = layer.getComposition().getEndTime();
            viewHolder.rangeBar.setThumbValue(0, 100 * layer.getInPoint() / (duration + adapter.timeOffset));
            viewHolder.rangeBar.setThumbValue(1, 100 * layer.getPlaybackEnd() / (duration + adapter.timeOffset));
        }

        adapter.layoutRangeView(viewHolder.timeLine, layer, layer.getInPoint(), layer.getPlaybackEnd());
        if(trimChanged) {
            double oldStart = startIn, oldEnd = startOut;
            int oldPos = viewHolder.position;

            // If the current keyframe time now falls outside the trimmed range, the timeline moves
            // to the new in point, or to one unit before the new out point.
            if (curTime < layer.getInPoint()) {
                adapter.timelineController.setZoom(layer.toTimelineTime(layer.getInPoint()));
            } else if (curTime >= layer.getOutPoint()) {
                adapter.timelineController.setZoom(layer.toTimelineTime(layer.getOutPoint() - 1));
            }

            // The entry holds the requested values and the gesture-start values, plus the holder
            // position so undo only redraws a row that still shows this layer.
            adapter.timelineController.getUndoManager().add(new ResizeAction(this, newStart, newOut, oldPos, oldStart, oldEnd));
        }
    }


    @Override
    public void onDragEnd() {
        assistHelper.release();
        adapter.timelineController.setDuration(-1);
        final Double curTime = layer.getCurrentKeyframeTime();
        // This local copy shadows the field; the move works from dragAccum. A scrubber target of
        // zero is accepted here, unlike in onItemAdjust.
        double dragValue = dragAccum;
        double assitTime = assistHelper.getTargetTime();
        if (assitTime >= 0 ) {
            AppLogger.error("seeklayer", "use assit time:%f",assitTime);
            dragValue = assitTime;
        }

        // The offset is measured from startIn and reapplied to the current in point. For example,
        // startIn 2, in point 2 and dragAccum -1 give -1, which is clamped to 0, so the final
        // offset is -2.
        double offset = dragValue - startIn;
        if (offset != 0) {
            dragValue = offset + layer.getInPoint();
            // The moved start is clamped at zero; otherwise roundToFrame decides the allowed start, and the
            // offset is recomputed from it.
            if (dragValue < 0) {
                dragValue = 0;
            } else {
                dragValue = layer.roundToFrame(dragValue);
            }
            offset = dragValue - layer.getInPoint();
            boolean moved = layer.shiftTime(offset);
            adapter.layoutRangeView(viewHolder.timeLine, layer, layer.getInPoint(), layer.getPlaybackEnd());
            // When shiftTime reports no move, the thumbs are reset from the layer and nothing is
            // added to the undo manager.
            if (!moved) {
                double duration = layer.getComposition().getEndTime();
                viewHolder.rangeBar.setThumbValue(0, 100 * layer.getInPoint() / (duration + adapter.timeOffset));
                viewHolder.rangeBar.setThumbValue(1, 100 * layer.getPlaybackEnd() / (duration + adapter.timeOffset));
            } else {
                int oldPos = viewHolder.position;
                adapter.timelineController.getUndoManager().add(new MoveAction(this, curTime, offset, oldPos));
            }
        } else {
            // A zero offset still redraws the strip, because scrolling previewed it at dragAccum.
            adapter.layoutRangeView(viewHolder.timeLine, layer, layer.getInPoint(), layer.getPlaybackEnd());
        }

    }

    @Override
    public void onDragStart() {
        // This must run before onScrollChanged, since dragAccum accumulates from the in point
        // stored here.
        startIn = layer.getInPoint();
        startOut = layer.getOutPoint();
        dragAccum = startIn;
        assistHelper.reset(dragAccum);
    }

    @Override
    public void onItemMoved(int index, double value) {
        if (index == 0) {
            double duration = layer.getComposition().getEndTime();
            // The bar's percent is turned back into time. For example, 50 with endTime 8 and
            // timeOffset 2 gives 5. Only the strip is previewed; the layer changes in
            // onItemAdjust.
            dragValue = value / 100 * (duration + adapter.timeOffset);
            adapter.layoutRangeView(viewHolder.timeLine, layer, dragValue, layer.getPlaybackEnd());
        } else {
            double duration = layer.getComposition().getEndTime();
            dragValue = value / 100 * (duration + adapter.timeOffset);
            adapter.layoutRangeView(viewHolder.timeLine, layer, layer.getInPoint(), dragValue);
        }

        if (adapter.seekAction != null) {
            adapter.seekAction.doAction(dragValue);
        }

        assistHelper.onTimeChanged(dragValue);
    }

    @Override
    public void onItemTrimmed(int index, double value) {
        startIn = layer.getInPoint();
        startOut = layer.getOutPoint();
        if (index == 0) {
            dragValue = layer.getInPoint();
        } else {
            dragValue = layer.getPlaybackEnd();
        }
        assistHelper.reset(dragValue);
    }

    @Override
    public void onScrollChanged(double scroll) {
        double duration = layer.getComposition().getEndTime();
        // scroll is a percent delta of the same span. For example, 10 with endTime 8 and
        // timeOffset 2 adds 1.0 to dragAccum.
        double dragValue = scroll / 100 * (duration + adapter.timeOffset);
        dragAccum += dragValue;
        assistHelper.onTimeChanged(dragAccum);
        // While scrolling, the strip keeps its length getInOutDuration and moves to the accumulated start.
        adapter.layoutRangeView(viewHolder.timeLine, layer, dragAccum, (dragAccum + layer.getInOutDuration()));

        if (adapter.seekAction != null) {
            adapter.seekAction.doAction(dragAccum);
        }
    }

    @Override
    public void onTouchTimeline(MotionEvent e) {
        if (!drawer.isInteractive()) {
            // deselect only when this layer is the sole selection, otherwise select it
            boolean sel = true;
            if (LayerSelection.getInstance().isSelected(layer) && LayerSelection.getInstance().getSelectedLayers().size() <= 1) {
                sel = false;
            }
            if (adapter.selectionListener != null) {
                adapter.selectionListener.onSelectionChanged(layer, sel, position);
            }
            adapter.notifyItemChanged(position);
            return;
        }

        PointF out = new PointF();
        PointF touchpos = new PointF(e.getX(), e.getY());
        // For an interactive drawer the touch is converted using the range bar and strip views,
        // then passed to the drawer as integer coordinates.
        TaskRunner.mapTouchPoint(touchpos, viewHolder.rangeBar, viewHolder.timeLine, out);
        drawer.onTap((int) out.x, (int) (out.y));
    }
}
