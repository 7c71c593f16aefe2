/*
 * Builds the tool menu for one layer in the editor and carries out the menu's tools: moving and
 * resizing in time, splitting, adding, removing and seeking beats, rotating and flipping, plus
 * panels for trim, blend mode, repeat and frozen frame. The constructor calls buildTools, which
 * fills toolGroups in rows of four through addToolItem. Each menu item is a Runnable that calls
 * one method of this panel on the panel's layer and editor. Most edits record a nested UserAction
 * on the editor's redo manager, while the rotate and flip clicks record theirs on the undo
 * manager. The beat-seek methods are static and scan every visible layer of the composition's root
 * model.
 */
package cutout;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.airbnb.lottie.persist.Point3D;
import com.elrirel.R;
import com.elrirel.utils.UserAction;

import app.picker.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import layout.aftereffects.ai.AiNativeEditorTool;
import layout.ae.ui.special_effect.TimeEffectUI;
import layout.ae.ui.texteditlayout.BlendModeLayout;
import layout.ae.ui.texteditlayout.LayerFlipLayout;
import layout.ae.ui.tools.LayerTimeAdjustUI;

import callbacks.EditorView;

import app.util2.TimeFormats;
import app.util2.AppLogger;
import app.ui.ToastUtils;
import app.editor.DurationDialog;
import app.async.HideListener;

import animation.effects.FrozenFrameEffect;
import animation.effects.RepeatEffect;

import app.callback.ActionCallback;

public class LayerToolsPanel {

    /**
     * Records a time shift of a whole layer. shift is toTime minus fromTime, so moving from 1000
     * to 1500 gives 500; perform shifts by +500 and undo shifts by -500.
     */
    public static class FrameRateAlignAction extends UserAction {

        public double fromTime;
        public double toTime;
        public double shift;
        public Layer layer;

        public FrameRateAlignAction(double fromTime, double toTime, Layer layer) {
            this.fromTime = fromTime;
            this.toTime = toTime;
            shift = toTime - fromTime;
            this.layer = layer;
        }

        @Override
        public void perform() {
            layer.shiftTime(shift);
        }

        @Override
        public void undo() {
            layer.shiftTime(-shift);
        }
    }

    /**
     * Stores the out point from before and after a duration change; perform applies newEnd and
     * undo puts oldEnd back.
     */
    public static class SetDurationAction extends UserAction {

        public Layer layer;
        public double oldEnd;
        public double newEnd;

        public SetDurationAction(double oldEnd, double newEnd, Layer layer) {
            this.layer = layer;
            this.oldEnd = oldEnd;
            this.newEnd = newEnd;
        }

        @Override
        public void perform() {
            layer.setOutPoint(newEnd);
        }

        @Override
        public void undo() {
            layer.setOutPoint(oldEnd);
        }
    }

    /**
     * Perform removes the beat and undo adds it back. removeBeat records this action after a beat
     * has been taken off the layer.
     */
    public static class AddBeatAction extends UserAction {

        public final double beatTime;
        public final Layer layer;

        public AddBeatAction(double time, Layer layer) {
            beatTime = time;
            this.layer = layer;
        }

        @Override
        public void perform() {
            layer.removeBeat(beatTime);
        }

        @Override
        public void undo() {
            layer.addBeat(beatTime);
        }
    }

    /**
     * Perform adds the beat and undo removes it. addBeat records this action after a beat was
     * added.
     */
    public static class RemoveBeatAction extends UserAction {

        public final double beatTime;
        public final Layer layer;

        public RemoveBeatAction(double time, Layer layer) {
            beatTime = time;
            this.layer = layer;
        }

        @Override
        public void perform() {
            layer.addBeat(beatTime);
        }

        @Override
        public void undo() {
            layer.removeBeat(beatTime);
        }
    }

    /**
     * Replays a split made by partitionLayer. Perform inserts partLayer at the original layer's
     * index and cuts the original so that it ends at startTime. It then gives partLayer the range
     * startTime to endTime and moves it so that it starts where the original now stops playing.
     * Undo removes partLayer and gives the original back its out point of endTime.
     */
    public static class PartitionAction extends UserAction {

        public EditorView editor;
        public Layer partLayer;
        public Layer originalLayer;
        public double startTime;
        public double endTime;

        public PartitionAction(EditorView editor, Layer originalLayer, double startTime, double endTime, Layer newLayer) {
            this.editor = editor;
            this.partLayer = newLayer;
            this.originalLayer = originalLayer;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        public void perform() {
            editor.moveLayerTo(partLayer, originalLayer.getIndexInParent());
            originalLayer.setOutPoint(startTime);
            partLayer.setOutPoint(endTime);
            partLayer.setInPoint(startTime);
            // Despite the variable's name, this is the original layer's playback end. For example,
            // a playback end of 3000 and an in point of 2000 give an offset of 1000.
            double originStartTime = originalLayer.getPlaybackEnd();
            double newStartTime = partLayer.getInPoint();
            if (newStartTime != originStartTime) {
                double offset = originStartTime - newStartTime;
                partLayer.shiftTime(offset);
            }
        }

        @Override
        public void undo() {
            // Undo gives back the out point but does not reverse the shift applied to partLayer.
            editor.removeLayer(partLayer);
            originalLayer.setOutPoint(endTime);
        }
    }

    /**
     * Static, so it is shared by every panel: the first frame-rounding reminder appears as a
     * dialog, and every later one appears as a long toast.
     */
    public static boolean frameRateReminderPending = true;

    /**
     * Rows of at most four items each, filled by addToolItem.
     */
    public final List<ToolMenu.ToolGroup> toolGroups = new ArrayList<>(10);
    public ToolMenu.ToolGroup currentToolGroup;
    public Layer layer;
    public EditorView editor;

    /**
     * buildTools reads layer and editor, so both fields must be set before it runs.
     */
    public LayerToolsPanel(Layer layer, EditorView editorView, Context context) {
        this.layer = layer;
        this.editor = editorView;
        buildTools(context);
    }

    /**
     * Picks, from all visible layers, the beat closest before this layer's composition time. A
     * beat only counts if it lies in its layer's range from in point (inclusive) to playback end
     * (exclusive) and is not the same time under Layer.isSameTime. For example, at time 5.0 with
     * beats 2.0, 4.0 and 6.0, the method picks 4.0. It then brings that beat's layer to the front,
     * stops playback and seeks to the beat.
     */
    public static void seekPrevBeatOf(Layer layer, EditorView editorView) {
        double beatTime = layer.getCompositionTime();
        List<Layer> layers = editorView.getComposition().getRootModel().getVisibleLayers();
        // A null layer list returns without the toast shown below.
        if (layers == null)
            return;
        Layer layerContainsPrevBeat = null;
        // -1 marks that no beat has been found yet; the search replaces it with the first match.
        double prevBeat = -1;

        for (Layer aL : layers) {
            List<Double> beats = aL.getBeats();
            if (beats == null || beats.size() < 1)
                continue;
            double layerStart = aL.getInPoint();
            double layerEnd = aL.getPlaybackEnd();
            for (Double b : beats) {
                if (b >= layerStart && b < layerEnd) {
                    if (!Layer.isSameTime(b, beatTime)) {
                        if (b < beatTime) {
                            // The smaller gap wins. When two layers hold beats at the same time,
                            // the first layer in list order keeps the match, because a tie does
                            // not replace it.
                            if (prevBeat == -1 || beatTime - b < beatTime - prevBeat) {
                                prevBeat = b;
                                layerContainsPrevBeat = aL;
                            }
                        }
                    }
                }
            }
        }

        if (prevBeat == -1) {
            AppLogger.log("layertool", "no previous beat found");
            ToastUtils.showShortToast(editorView.getActivity(), R.string.noprevbeatfound);
        } else {
            AppLogger.log("layertool", "found prev beat at:%f, currenttime:%f", prevBeat, beatTime);
            editorView.bringLayerToFront(layerContainsPrevBeat);
            editorView.getComposition().stopPlaying();
            editorView.seekTo(prevBeat, true);
        }
    }

    /**
     * Mirror image of seekPrevBeatOf: it picks the earliest beat strictly after currentTime. For
     * example, at 5.0 with beats 4.0, 6.0 and 9.0 it picks 6.0.
     */
    public static void seekToNextBeat(double currentTime, EditorView editorView) {
        double nextBeat = -1;
        List<Layer> aL = editorView.getComposition().getRootModel().getVisibleLayers();
        if (aL == null)
            return;
        Layer layerContainNextBeat = null;
        for (Layer layer : aL) {
            List<Double> beats = layer.getBeats();
            if (beats == null || beats.size() < 1)
                continue;
            double layerStart = layer.getInPoint();
            double layerEnd = layer.getPlaybackEnd();
            for (Double beat : beats) {
                if (beat >= layerStart && beat < layerEnd) {
                    if (!Layer.isSameTime(beat, currentTime)) {
                        if (beat > currentTime) {
                            if (nextBeat == -1 || beat - currentTime < nextBeat - currentTime) {
                                nextBeat = beat;
                                layerContainNextBeat = layer;
                            }
                        }
                    }
                }
            }
        }
        if (nextBeat == -1) {
            AppLogger.log("layertool", "no next beat found");
            ToastUtils.showShortToast(editorView.getActivity(), R.string.nonextbeatfound);
        } else {
            editorView.bringLayerToFront(layerContainNextBeat);
            AppLogger.log("layertool", "found next beat at:%f, currenttime:%f", nextBeat, currentTime);
            editorView.getComposition().stopPlaying();
            editorView.seekTo(nextBeat, true);
        }
    }

    /**
     * Uses the layer's composition time as the reference point for the forward search.
     */
    public static void seekNextBeatOf(Layer layer, EditorView editorView) {
        double beatTime = layer.getCompositionTime();
        seekToNextBeat(beatTime, editorView);
    }

    /**
     * Opens a time dialog preset to the layer's in point. On confirm, the callback clamps the new
     * start to zero or more, rounds it to a whole frame, shifts the whole layer by the difference
     * and records a FrameRateAlignAction. It also warns the user when rounding changed the time
     * they asked for.
     */
    public void moveLayerStart() {

        final double startTime = layer.getInPoint();
        final double oldTime = layer.getInPoint();
        DurationDialog dialog = DurationDialog.show(editor.getActivity(),
                editor.getCurrentIndex(),
                editor.getComposition().getFrameRate(),
                true,
                startTime,
                new ActionCallback<Double>() {
                    @Override
                    public void doAction(Double time) {

                        // Double is unboxed here, so this compares numbers. An unchanged time
                        // returns without an edit or an undo entry.
                        if (time == startTime)
                            return;
                        double newStart = time;
                        // A negative entry such as -200 becomes 0.
                        if (newStart < 0)
                            newStart = 0;

                        double newTime = layer.roundToFrame(newStart);

                        // Shifts by the difference. For example, an old start of 1000 and a
                        // rounded start of 1500 shift the layer by +500.
                        layer.shiftTime(newTime - oldTime);
                        editor.setZoom(layer.toTimelineTime(layer.getInPoint()));
                        editor.getRedoManager().add(new FrameRateAlignAction(oldTime, newTime, layer));
                        // The reminder appears only when rounding moved the clamped start. By this
                        // point the shift and its undo entry are already in place.
                        if (newTime != newStart) {
                            try {
                                Context context = editor.getActivity();
                                String timeText = context.getString(R.string.frameratealignreminder_1) + TimeFormats.formatMillisAsHms(newStart);
                                // "%d" consumes only the frame rate argument
                                String frameRateText = context.getString(R.string.frameratealignreminder_2)
                                        + String.format("%d",
                                        (int) layer.getFrameDuration());

                                // The message joins the requested time, the frame duration cut to
                                // an int, and the rounded time.
                                String parm = String.format("%s,%s ms,%s", timeText, frameRateText,
                                        context.getString(R.string.frameratealignreminder_3) + TimeFormats.formatHmsMillis((long) newTime));
                                if (!frameRateReminderPending) {
                                    ToastUtils.showLongToast(editor.getActivity(), parm);
                                    return;
                                }
                                DialogHelper.showTitledRemindDialog(editor.getActivity(), "", parm);
                                frameRateReminderPending = false;

                            } catch (Exception parm) {
                                AppLogger.error("settime", parm);
                            }
                        }
                    }
                });
        // No dialog is shown without an activity.
        if (dialog != null) {
            dialog.setTitle(editor.getActivity().getString(R.string.tools_offsetlayertitle));
        }
    }

    /**
     * Opens a time dialog preset to the layer's current in-out duration. On confirm, the callback
     * rounds the new duration to a frame and converts it through toKeyframeLength and the effect
     * timeline. It then sets the out point to the in point plus that mapped length and records the
     * old and new end times.
     */
    public void setLayerDuration() {
        final double startTime = layer.getInOutDuration();
        // Captured before the dialog opens; undo restores this value through setOutPoint.
        final double endTime = layer.getEndTime();
        DurationDialog dialog = DurationDialog.show(editor.getActivity(),
                editor.getCurrentIndex(),
                editor.getComposition().getFrameRate(),
                false,
                startTime,
                new ActionCallback<Double>() {
                    @Override
                    public void doAction(Double time) {
                        // Changes smaller than the composition's frame duration minus 2 are
                        // ignored without a message. For example, a frame duration of 40 needs a
                        // change of at least 38.
                        if (Math.abs(time - startTime) >= editor.getComposition().getFrameDuration() - 2) {
                            // A duration below 1 is rejected with a toast, and the layer is left
                            // unchanged.
                            if (time < 1f) {
                                Toast.makeText(editor.getActivity(), R.string.tools_timedurationtoosmall, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            double newTime = layer.roundToFrame(time);
                            double stretchedTIme = layer.toKeyframeLength(newTime);
                            double offset = layer.getEffectTimeline().mapTime(stretchedTIme);
                            double newEndTime = layer.getInPoint() + offset;
                            layer.getInPoint();
                            layer.setOutPoint(newEndTime);
                            editor.getRedoManager().add(new SetDurationAction(endTime, newEndTime, layer));
                        }
                    }
                });
        // No dialog is shown without an activity.
        if (dialog != null) {
            dialog.setTitle(editor.getActivity().getString(R.string.tools_setdurationtitle));
        }
    }

    /**
     * Maps a tool id to one of this panel's actions. It returns false for any id not listed here,
     * so the caller can handle that id another way.
     */
    public boolean runTool(AiNativeEditorTool itemName) {
        switch (itemName) {
            case LAYER_START:
                moveLayerStart();
                break;
            case LAYER_DURATION:
                setLayerDuration();
                break;
            case TRIM:
                showTimeAdjust();
                break;
            case FREEZE:
                showFrozenFrame();
                break;
            case REPEAT:
                showRepeatEffect();
                break;
            case FLIP:
                showFlipLayout();
                break;
            default:
                return false;
        }
        return true;
    }

    public void seekPrevBeat() {
        seekPrevBeatOf(layer, editor);
    }

    /**
     * An undo entry is added only when the layer reports that it removed a beat.
     */
    public void removeBeat(final double beatTime) {
        boolean beatFound = layer.removeBeat(beatTime);
        if (beatFound) {
            editor.getRedoManager().add(new LayerToolsPanel.AddBeatAction(beatTime, layer));
        }
    }

    /**
     * The beat goes at the composition's current time, and an undo entry is added only when the
     * layer reports success.
     */
    public void addBeat() {
        double beatTime = editor.getComposition().getCurrentTime();
        boolean added = layer.addBeat(beatTime);
        if (added) {
            editor.getRedoManager().add(new LayerToolsPanel.RemoveBeatAction(beatTime, layer));
        }
    }

    /**
     * Opens a new row when there is none yet or when the current row already holds four items. For
     * example, nine items give rows of 4, 4 and 1.
     */
    public void addToolItem(ToolMenu.ToolItem item) {
        if (currentToolGroup == null) {
            currentToolGroup = new ToolMenu.ToolGroup();
            toolGroups.add(currentToolGroup);
        } else if (currentToolGroup.items.size() >= 4) {
            currentToolGroup = new ToolMenu.ToolGroup();
            toolGroups.add(currentToolGroup);
        }
        currentToolGroup.addItem(item);
    }

    /**
     * Returns the panel's own list as built in the constructor.
     */
    public List<ToolMenu.ToolGroup> getToolGroups(Context context) {
        return toolGroups;
    }

    /**
     * The order of the calls below sets the order of the menu. Time and trim need both canMove and
     * canTrim, and position needs canMove. Partition appears for image layers or movable layers,
     * and repeat and frozen frame need canSplit. Flip is hidden only for image layers that are
     * music layers. Next beat and previous beat always come last.
     */
    public void buildTools(Context context) {
        if (layer.canMove()) {
            if (layer.canTrim()) {
                addToolItem(new ToolMenu.ToolItem(context.getString(R.string.tools_time), R.drawable.tools_time, () -> setLayerDuration()));
            }
            addToolItem(new ToolMenu.ToolItem(context.getString(R.string.tools_position), R.drawable.tools_position, () -> moveLayerStart()));
            if (layer.canTrim()) {
                addToolItem(new ToolMenu.ToolItem(context.getString(R.string.tools_trim), R.drawable.tools_trim, () -> showTimeAdjust()));
            }
        }

        if (layer instanceof ImageLayer || layer.canMove()) {
            addToolItem(new ToolMenu.ToolItem(context.getString(R.string.tools_partition), R.drawable.tools_partition, () -> partitionLayer()));
        }

        if (layer.canSplit()) {
            addToolItem(new ToolMenu.ToolItem(context.getString(R.string.tools_repeat), R.drawable.tools_repeat, () -> showRepeatEffect()));
            addToolItem(new ToolMenu.ToolItem(context.getString(R.string.tools_frozenframe), R.drawable.tools_frozen, () -> showFrozenFrame()));
        }

        if (layer.supportsBlendModes()) {
            addToolItem(new ToolMenu.ToolItem((String) context.getResources().getText(R.string.blendmode), R.drawable.tools_blendmode, new Runnable() {
                @Override
                public void run() {
                    showBlendModeLayout();
                }
            }));
        }

        if (layer instanceof ImageLayer) {
            if (!((ImageLayer) layer).isMusicLayer()) {
                addToolItem(new ToolMenu.ToolItem((String) context.getResources().getText(R.string.flip),
                        R.drawable.tools_flip, () -> showFlipLayout()));
            }
        } else {
            addToolItem(new ToolMenu.ToolItem((String) context.getResources().getText(R.string.flip),
                    R.drawable.tools_flip, () -> showFlipLayout()));
        }

        double currentTime = editor.getComposition().getCurrentTime();
        // Checked once, when the menu is built. If the time changes later, the menu still offers
        // the choice it made then, and the remove item keeps the beat time it captured.
        Double beat = layer.findBeat(currentTime);
        if (beat == null) {
            addToolItem(new ToolMenu.ToolItem((String) context.getResources().getText(R.string.addbeat),
                    R.drawable.maker_white_add, () -> addBeat()));
        } else {
            addToolItem(new ToolMenu.ToolItem((String) context.getResources().getText(R.string.removebeat),
                    R.drawable.minus, () -> removeBeat(beat)));
        }

        addToolItem(new ToolMenu.ToolItem((String) context.getResources().getText(R.string.nextbeat),
                R.drawable.beat_right, () -> seekNextBeat()));
        addToolItem(new ToolMenu.ToolItem((String) context.getResources().getText(R.string.prevbeat),
                R.drawable.beat_left, () -> seekPrevBeat()));
    }

    public void seekNextBeat() {
        seekNextBeatOf(layer, editor);
    }

    /**
     * Shows the blend mode panel in the editor's settings area, and hides it again when the
     * panel's hide listener fires.
     */
    public void showBlendModeLayout() {
        BlendModeLayout blendModeLayout = new BlendModeLayout(editor.getActivity(), layer);
        editor.getSettings().showPanel(blendModeLayout);
        blendModeLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().hidePanel(blendModeLayout);
            }
        });
    }

    /**
     * Shows the trim panel; no hide listener is attached here.
     */
    public void showTimeAdjust() {
        LayerTimeAdjustUI adjustUI = new LayerTimeAdjustUI(editor.getActivity(), layer, editor);
        editor.getSettings().showPanel(adjustUI);
    }

    /**
     * Adds the flip and rotate view to the editor. Each click changes rotation or scale at the
     * layer's current keyframe time and records a UserAction on the undo manager. Undo removes a
     * keyframe that the click created, or otherwise restores the captured value.
     */
    public void showFlipLayout() {
        LayerFlipLayout flipLayout = new LayerFlipLayout(editor.getActivity(), layer);
        editor.addView(flipLayout);
        // Each click applies at the layer's frame current at the time of the click.
        final Layer flipTarget = layer;
        flipLayout.setBtnClickListener(new View.OnClickListener() {
            // Scratch state that every click sets again before use; nothing carries over from one
            // click to the next.
            public Point3D anchorPoint;
            public Point3D scalePoint;
            public double currentFrame;
            public boolean rotateHasKeyframe = false;
            public boolean flipHasKeyframe = false;

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.rotate_left) {
                    rotateHasKeyframe = false;
                    anchorPoint = flipTarget.getCurrentRotation();
                    currentFrame = flipTarget.getCurrentKeyframeTime();
                    if (flipTarget.getCurrentRotationKeyframe() != null)
                        rotateHasKeyframe = true;
                    // Rotate left subtracts 90 from z; for example, 30 becomes -60.
                    float newRotate = anchorPoint.z - 90;
                    flipTarget.setRotationAt(new Point3D(anchorPoint.x, anchorPoint.y, newRotate), currentFrame, Layer.LayerChangedFrom.UserAdjust);
                    final Point3D anchorCopy = new Point3D(anchorPoint);
                    final double frameCopy = currentFrame;
                    final boolean hasKeyframe = rotateHasKeyframe;
                    editor.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            flipTarget.setRotationAt(new Point3D(anchorCopy.x, anchorCopy.y, newRotate), frameCopy, Layer.LayerChangedFrom.UserAdjust);
                        }

                        @Override
                        public void undo() {
                            boolean nowHaveKf = flipTarget.isRotationAnimated();
                            // If the frame had no rotation keyframe before the click and rotation
                            // is now animated, the keyframe that the click made is removed.
                            // Otherwise the captured rotation is written back at that frame.
                            if (!hasKeyframe && nowHaveKf) {
                                flipTarget.removeRotationKeyframe(frameCopy);
                            } else {
                                flipTarget.setRotationAt(anchorCopy, frameCopy, Layer.LayerChangedFrom.UserAdjust);
                            }
                        }
                    });
                } else if (id == R.id.rotate_right) {
                    rotateHasKeyframe = false;
                    anchorPoint = flipTarget.getCurrentRotation();
                    currentFrame = flipTarget.getCurrentKeyframeTime();
                    if (flipTarget.getCurrentRotationKeyframe() != null)
                        rotateHasKeyframe = true;
                    // Rotate right adds 90 to z; for example, 30 becomes 120.
                    float newRotate = anchorPoint.z + 90;
                    flipTarget.setRotationAt(new Point3D(anchorPoint.x, anchorPoint.y, newRotate), currentFrame, Layer.LayerChangedFrom.UserAdjust);
                    final Point3D anchorCopy = new Point3D(anchorPoint);
                    final double frameCopy = currentFrame;
                    final boolean hasKeyframe = rotateHasKeyframe;
                    editor.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            flipTarget.setRotationAt(new Point3D(anchorCopy.x, anchorCopy.y, newRotate), frameCopy, Layer.LayerChangedFrom.UserAdjust);
                        }

                        @Override
                        public void undo() {
                            boolean nowHaveKf = flipTarget.isRotationAnimated();
                            if (!hasKeyframe && nowHaveKf) {
                                flipTarget.removeRotationKeyframe(frameCopy);
                            } else {
                                flipTarget.setRotationAt(anchorCopy, frameCopy, Layer.LayerChangedFrom.UserAdjust);
                            }
                        }
                    });
                } else if (id == R.id.flip_horizontally) {
                    flipHasKeyframe = false;
                    scalePoint = flipTarget.getCurrentScale();
                    currentFrame = flipTarget.getCurrentKeyframeTime();
                    if (flipTarget.getCurrentScaleKeyframe() != null) {
                        flipHasKeyframe = true;
                    }
                    Point3D current = flipTarget.getCurrentScale();
                    // A horizontal flip negates the x scale, so 100 becomes -100, and a second
                    // flip gives 100 again.
                    flipTarget.setScaleAt(new Point3D(current.x * -1f, current.y, current.z), currentFrame, Layer.LayerChangedFrom.UserAdjust);
                    final Point3D scaleCopy = new Point3D(scalePoint);
                    final double frameCopy = currentFrame;
                    final boolean hasKeyframe = flipHasKeyframe;
                    editor.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            // Redo applies the same scale that the click applied, built from the
                            // values captured at the click.
                            flipTarget.setScaleAt(new Point3D(current.x * -1f, current.y, scaleCopy.z), frameCopy, Layer.LayerChangedFrom.UserAdjust);
                        }

                        @Override
                        public void undo() {
                            boolean nowHaveKf = flipTarget.isScaleAnimated();
                            // Same keyframe rule as for rotation: remove a keyframe that the flip
                            // created, or otherwise restore the captured scale.
                            if (!hasKeyframe && nowHaveKf) {
                                flipTarget.removeScaleKeyframe(frameCopy, Layer.LayerChangedFrom.UserAdjust);
                            } else {
                                flipTarget.setScaleAt(scaleCopy, frameCopy, Layer.LayerChangedFrom.UserAdjust);
                            }
                        }
                    });
                } else if (id == R.id.flip_vertically) {
                    flipHasKeyframe = false;
                    scalePoint = flipTarget.getCurrentScale();
                    currentFrame = flipTarget.getCurrentKeyframeTime();
                    if (flipTarget.getCurrentScaleKeyframe() != null) {
                        flipHasKeyframe = true;
                    }
                    Point3D current = flipTarget.getCurrentScale();
                    // A vertical flip negates the y scale in the same way.
                    flipTarget.setScaleAt(new Point3D(current.x, current.y * -1f, current.z), currentFrame, Layer.LayerChangedFrom.UserAdjust);
                    final Point3D scaleCopy = new Point3D(scalePoint);
                    final double frameCopy = currentFrame;
                    final boolean hasKeyframe = flipHasKeyframe;
                    editor.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            flipTarget.setScaleAt(new Point3D(current.x, current.y * -1f, current.z), frameCopy, Layer.LayerChangedFrom.UserAdjust);
                        }

                        @Override
                        public void undo() {
                            boolean nowHaveKf = flipTarget.isScaleAnimated();
                            if (!hasKeyframe && nowHaveKf) {
                                flipTarget.removeScaleKeyframe(frameCopy, Layer.LayerChangedFrom.UserAdjust);
                            } else {
                                flipTarget.setScaleAt(scaleCopy, frameCopy, Layer.LayerChangedFrom.UserAdjust);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reuses the layer's existing frozen frame effect, or creates a new one. It attaches the
     * effect to the layer and shows the TimeEffectUI panel that edits it.
     */
    public void showFrozenFrame() {
        FrozenFrameEffect frozenFrameEffect = (FrozenFrameEffect) layer.findSpecialEffect(FrozenFrameEffect.class);
        if (frozenFrameEffect == null) {
            frozenFrameEffect = new FrozenFrameEffect();
        }
        frozenFrameEffect.attachLayer(layer);

        TimeEffectUI frozenFrame = new TimeEffectUI(editor.getActivity(), layer, editor, frozenFrameEffect);
        editor.getSettings().showPanel(frozenFrame);
        frozenFrame.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().hidePanel(frozenFrame);
            }
        });
    }

    /**
     * Splits the layer at the current time. The original is cut to end there, and a clone named
     * after the partition label and the layer name takes the rest. The clone is inserted at the
     * original's index, moved to start where the original stops playing, and given the original's
     * beats. A PartitionAction records the split so that it can be replayed.
     */
    public void partitionLayer() {
        double currentFrame = layer.getCurrentKeyframeTime();
        // The layer's current keyframe time is mapped through its effect timeline to get the cut
        // point.
        double currentTime = layer.getEffectTimeline().mapTime(currentFrame);
        // Read before the original is cut below; it becomes the clone's out point and the out
        // point that undo restores.
        double endTime = layer.getOutPoint();

        Layer originalLayer = layer;
        Layer newLayer = originalLayer.clone();

        // The original must be cut first, because its playback end, read below, is where the clone
        // is moved to.
        layer.setOutPoint(currentTime);
        newLayer.setLayerName(String.format("%s-%s", editor.getActivity().getString(R.string.tools_partition), layer.getLayerName()));

        int index = layer.getIndexInParent();
        editor.moveLayerTo(newLayer, index);
        newLayer.setOutPoint(endTime);
        newLayer.setInPoint(currentTime);

        double startTime = layer.getPlaybackEnd();
        double endLayerStart = newLayer.getInPoint();
        if (endLayerStart != startTime) {
            double offset = startTime - endLayerStart;
            // The clone is moved so that its start lines up with the original's new playback end.
            newLayer.shiftTime(offset);
        }

        List<Double> beats = layer.getBeats();
        // The clone receives the list object returned by the original's getBeats.
        newLayer.setBeats(beats);

        editor.getRedoManager().add(new PartitionAction(editor, originalLayer, currentTime, endTime, newLayer));
    }

    /**
     * Same pattern as showFrozenFrame: reuse or create a repeat effect, attach it to the layer and
     * show the TimeEffectUI panel that edits it.
     */
    public void showRepeatEffect() {

        RepeatEffect repeatEffect = (RepeatEffect) layer.findSpecialEffect(RepeatEffect.class);
        if (repeatEffect == null) {
            repeatEffect = new RepeatEffect();
        }
        repeatEffect.attachLayer(layer);

        TimeEffectUI repeatEffectUI = new TimeEffectUI(editor.getActivity(), layer, editor, repeatEffect);
        editor.getSettings().showPanel(repeatEffectUI);
        repeatEffectUI.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().hidePanel(repeatEffectUI);
            }
        });
    }
}
