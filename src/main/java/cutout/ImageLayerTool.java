/*
 * Adds image-layer editing tools on top of LayerToolsPanel. buildTools registers menu entries that
 * depend on whether the layer is a music layer, and runTool sends the CROP and REMOVE_BORDER tools
 * to the same methods. Several tool methods change the layer or its ResourceHolder through
 * EditorView and then add a UserAction to the editor's redo manager; the nested action classes
 * keep the before and after values so perform and undo can replay the change. Crop, save-frame and
 * snapshot show a LoadingDialog, read the current bitmap inside ThreadPools.submitNonNetwork, and
 * come back through postOnMain for dialogs, toasts and layer changes.
 */
package cutout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.airbnb.lottie.persist.ImageLayerState;
import com.cropper.CropImage;
import com.cropper.CropPointsUtil;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.FileUtils;
import com.elrirel.utils.UserAction;

import app.animation.timeline.LayerClip;
import app.drawable.MyBitmapDrawable;
import app.picker.LoadingDialog;
import app.geometry2.RectUtils;
import app.util2.BitmapUtils;
import app.util2.ThreadPools;
import app.util2.TimeFormats;

import ae.melvinor.ResourceHolder;

import analytics.AppSetting;

import java.util.Date;

import layout.aftereffects.ai.AiNativeEditorTool;
import layout.ae.resourcemanage.ui.CropInfo;
import layout.ae.transitions.ImageLayerTransitions;
import layout.ae.ui.image.RemoveNoiseAlphaUI;
import layout.ae.ui.transitions.ImageTransitionEditor;

import callbacks.EditorView;

public class ImageLayerTool extends LayerToolsPanel {


    public ImageLayerTool(ImageLayer layer, EditorView editor, Context context) {
        super(layer, editor, context);
    }

    /**
     * Undo record for a split made by partitionLayer2. It keeps the source layer, the clone
     * holding the second part, the split time, the source's earlier out point, its earlier
     * fade-out value and its earlier transition link, so both directions replay stored values and
     * never recompute them.
     */
    public static class PartitionLayerAction extends UserAction {
        public EditorView editor;
        public double splitTime;
        public final long fadeOutTime;
        public final layout.ae.transitions.TransitionPlanner.Transition transition;
        public double oldEndTime;
        public ImageLayer layer, newLayer;

        public PartitionLayerAction(EditorView editor, ImageLayer layer, long fadeOutTime, double splitTime, double oldEndTime, ImageLayer newLayer,
                                    layout.ae.transitions.TransitionPlanner.Transition transition) {
            this.editor = editor;
            this.fadeOutTime = fadeOutTime ;
            this.newLayer = newLayer;
            this.layer = layer;
            this.splitTime = splitTime;
            this.oldEndTime = oldEndTime;
            this.transition = transition;
        }

        /**
         * Redo path: reinserts newLayer at the source's current index and repeats the timing and
         * link changes of partitionLayer2, reusing the stored clone instead of cloning again.
         */
        private void apply() {
            editor.moveLayerTo(newLayer, layer.getIndexInParent());
            layer.setOutPoint(splitTime); // source layer [startTime, SplitTime]
            layer.getFadeOutAnimatable().A(0L); // clear fade out time

            newLayer.setOutPoint(oldEndTime); // target layer
            newLayer.setInPoint(splitTime); // [splitTime, oldEndTime]
            {
                // Same alignment as in partitionLayer2. If the source's playback end is 5.2 while
                // newLayer's in point is 5.0, newLayer is shifted by +0.2; when the two values
                // already match, nothing moves.
                double sourceEnd = layer.getPlaybackEnd();
                double targetStart = newLayer.getInPoint();
                if (targetStart != sourceEnd) {
                    newLayer.shiftTime(sourceEnd - targetStart); // start the new layer exactly where the source ends
                }
            }

            // The transition link moves with the second part: the source's link is cleared and the
            // stored one is written onto newLayer.
            ImageLayerTransitions.writeLink(layer.getLayerState(), null);
            ImageLayerTransitions.writeLink(newLayer.getLayerState(), transition);
        }

        /**
         * Restores the source layer's fade-out, end time and transition link, and takes newLayer
         * out of the composition.
         */
        private void revert() {
            layer.getFadeOutAnimatable().A(fadeOutTime); // restore fade out
            editor.removeLayer(newLayer);
            layer.setOutPoint(oldEndTime); // restore end time
            // Puts the stored link back on the source, reversing the move made in apply.
            ImageLayerTransitions.writeLink(layer.getLayerState(), transition);
        }
        @Override
        public void perform() {
            // apply and revert each run inside a single runEditTransaction call, the same way
            // partitionLayer wraps the first split.
            editor.getWorkspaceState().runEditTransaction(() -> apply());
        }

        @Override
        public void undo() {
            editor.getWorkspaceState().runEditTransaction(() -> revert());
        }
    }



    /**
     * Redo inserts the layer at index. Undo takes the layer out of the composition.
     */
    public static class AddLayerAction extends UserAction {
        public EditorView editor;
        public Layer layer;
        public int index;

        public AddLayerAction(Layer layer, int index, EditorView editor) {
            this.layer = layer;
            this.editor = editor;
            this.index = index;
        }

        @Override
        public void perform() {
            editor.moveLayerTo(layer, index);
        }

        @Override
        public void undo() {
            editor.removeLayer(layer);
        }
    }

    /**
     * Job for saveCurrentFrame, submitted through ThreadPools.submitNonNetwork. It writes the
     * layer's current bitmap as a PNG into the save directory, registers the file with the
     * gallery, then on the main thread closes the dialog and shows a toast with the save location
     * name.
     */
    public static class SaveImageTask implements Runnable {

        public final ImageLayerTool tool;
        public final LoadingDialog dialog;

        public SaveImageTask(ImageLayerTool tool, LoadingDialog dialog) {
            this.tool = tool;
            this.dialog = dialog;
        }

        /**
         * Failure path posted to the main thread when there is no usable bitmap: closes the
         * loading dialog and shows a short failure toast.
         */
        public class SaveFailedTask implements Runnable {
            public final SaveImageTask task;

            public SaveFailedTask(SaveImageTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                task.dialog.dismiss();
                Toast.makeText(task.tool.editor.getActivity(), task.tool.editor.getActivity().getString(R.string.tools_savefailed), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void run() {
            final ImageLayer alayer = tool.getLayer();
            final Bitmap bitmap = alayer.getCurrentBitmap();
            // A null or recycled bitmap cannot be written, so both cases go to SaveFailedTask and
            // no file is created.
            if (bitmap != null && !bitmap.isRecycled()) {
                String saveName = String.format("%s.png", TimeFormats.formatFileTimestamp(new Date()));
                String path = FileUtils.joinFilePath(FileUtils.getSaveDir(tool.editor.getActivity()), saveName);
                // The PNG is written before addToGallery is called, so the gallery is given a path
                // whose file already exists.
                BitmapUtils.saveAsPng(path, bitmap);
                FileUtils.addToGallery(tool.editor.getActivity(), path);
                SaveImageTask task = SaveImageTask.this;
                ThreadPools.postOnMain(() -> {
                    task.dialog.dismiss();
                    Toast.makeText(task.tool.editor.getActivity(), String.format("%s%s", task.tool.editor.getActivity().getString(R.string.tools_savesucceed), FileUtils.getSaveLocationName(task.tool.editor.getActivity())), Toast.LENGTH_LONG).show();
                });
            } else {
                ThreadPools.postOnMain(new SaveFailedTask(this));
            }
        }
    }

    /**
     * Undo record for splitAudio. Redo mutes sourceLayer and places audioLayer right after it;
     * wasMuted is the source's mute flag from before the split.
     */
    public static class SplitAudioAction extends UserAction {
        public ImageLayer sourceLayer;
        public final ResourceHolder holder;
        public ImageLayer audioLayer;
        public EditorView editor;
        public boolean wasMuted;

        public SplitAudioAction(ImageLayer t, ImageLayer newLayer, ResourceHolder holder,  boolean wasAudioMuted,  EditorView editor) {
            sourceLayer = t;
            this.holder = holder;
            audioLayer = newLayer;
            this.editor = editor;
            wasMuted = wasAudioMuted;
        }

        @Override
        public void perform() {
            sourceLayer.setMuted(true);
            editor.moveLayerTo(audioLayer, sourceLayer.getIndexInParent() + 1);
        }

        @Override
        public void undo() {
            // Restores the flag the source had before the split instead of always unmuting it.
            sourceLayer.setMuted(wasMuted);
            editor.selectLayer(audioLayer);
        }
    }

    /**
     * Undo record for resetToRaw. Redo trims the layer to its audio duration again; undo restores
     * the TrimState returned by the first trimToAudioDuration call.
     */
    public static class ResetLayerAction extends UserAction {
        public final ImageLayer layer;
        public final ImageLayer.TrimState trimState;

        public ResetLayerAction(ImageLayer l, ImageLayer.TrimState t) {
            layer = l;
            trimState = t;
        }

        @Override
        public void perform() {
            layer.trimToAudioDuration();
        }

        @Override
        public void undo() {
            layer.restoreTrim(trimState);
        }
    }


    /**
     * Switches the layer between two LayerClip values through applyAudioResource, passing false in
     * both directions.
     */
    public static class SwapMaskAction extends UserAction {
        public final ImageLayer layer;
        public final LayerClip previousClip;
        public final LayerClip newClip;

        public SwapMaskAction(ImageLayer imageLayer, LayerClip previousClip, LayerClip newClip) {
            layer = imageLayer;
            this.previousClip = previousClip;
            this.newClip = newClip;
        }

        @Override
        public void perform() {
            layer.applyAudioResource(newClip, false);
        }

        @Override
        public void undo() {
            layer.applyAudioResource(previousClip, false);
        }
    }

    /**
     * Undo record for a crop on a ResourceHolder. Each direction applies its CropInfo together
     * with the output width and height captured at the same moment. newCrop is null when the
     * record comes from a crop reset, so redo then applies no crop.
     */
    public static class CropAction extends UserAction {

        public ResourceHolder holder;
        public CropInfo oldCrop;
        public CropInfo newCrop;
        public MySize oldSize, newSize;

        public CropAction(ResourceHolder holder, CropInfo oldCrop, MySize oldSize, CropInfo newCrop, MySize newSize) {
            this.holder = holder;
            this.oldCrop = oldCrop;
            this.newCrop = newCrop;
            this.oldSize = oldSize;
            this.newSize = newSize;
        }

        @Override
        public void perform() {
            holder.applyCrop(newCrop, newSize.width, newSize.height, true);
        }

        @Override
        public void undo() {
            holder.applyCrop(oldCrop, oldSize.width, oldSize.height, true);
        }
    }

    /**
     * The constructor accepts only an ImageLayer, so this cast of the base-class field holds for
     * tools built through it.
     */
    public ImageLayer getLayer() {
        return (ImageLayer) layer;
    }

    @Override
    public boolean runTool(AiNativeEditorTool layerTool) {
        // Only REMOVE_BORDER and CROP are handled here; every other tool, and its return value,
        // comes from the base class.
        switch (layerTool) {
            case REMOVE_BORDER:
                removeBorder();
                return true;
            case CROP:
                cropLayer();
                return true;
        }
        return super.runTool(layerTool);
    }

    /**
     * Copies the resource and marks the copy as pure audio, so the new layer plays the sound while
     * the source is muted. Timing and the value from getBeats are copied to match the source.
     */
    public void splitAudio() {
        // setPureAudio is called on the holder returned by copy(), not on the holder that the
        // source layer uses.
        final ResourceHolder holder = getLayer().getAudioResource().getResource().copy();
        holder.setPureAudio(true);
        ImageLayer audioImageLayer = new ImageLayer(layer.getComposition(), layer.getContainerParent(), holder,
                getLayer().getLayerRect(), true, layer.getLayerName() + "_" + editor.getActivity().getString(R.string.tools_pureaudio));
        int index = layer.getIndexInParent();
        // index + 1 places the audio layer directly after the source in the same parent.
        int targetIndex = index + 1;
        // The mute flag is read before it is forced to true, because SplitAudioAction needs the
        // earlier value for undo.
        boolean muteAudio = getLayer().isMuted();
        getLayer().setMuted(true);
        editor.moveLayerTo(audioImageLayer, targetIndex);
        audioImageLayer.setTimeRange(layer.getInPoint(), layer.getOutPoint());
        audioImageLayer.setBeats(layer.getBeats());
        editor.getRedoManager().add(new SplitAudioAction(getLayer(), audioImageLayer, holder, muteAudio, editor));
    }

    /**
     * Rejects music layers, reads the current bitmap through submitNonNetwork behind a loading
     * dialog, and then on the main thread opens the crop screen with the resource's stored crop
     * rect as the starting selection. The crop screen's callbacks change the layer's
     * ResourceHolder, add a CropAction and pop the back stack.
     */
    public void cropLayer() {
        if (getLayer().isMusicLayer()) {
            Toast.makeText(editor.getActivity(), R.string.tools_onlyaudio, Toast.LENGTH_SHORT).show();
           return;
        }
        final LoadingDialog dialog = new LoadingDialog(editor.getActivity());
        dialog.setMessageRes(LoadingDialog.MESSAGE_RES);
        dialog.show();
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                Bitmap original = getLayer().getCurrentBitmap();
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        // Without a bitmap there is nothing to crop; the dialog is already
                        // dismissed, so only a toast is shown.
                        if (original == null) {
                            Toast.makeText(editor.getActivity(), R.string.tools_noimage, Toast.LENGTH_SHORT).show();
                            return;
                        }
                         MyBitmapDrawable draw = new MyBitmapDrawable(original);
                        RectF rectF = getLayer().getAudioResource().getResource().getResource().getCropRect();
                        // Copying the stored rect means the steps below never work on the RectF
                        // held by the resource.
                        if (rectF != null) {
                            rectF = new RectF(rectF);
                        }
                        RectF clipRect = null;
                        if (rectF != null) {
                            // The starting selection is fitted to the bitmap's width and height,
                            // the same frame the crop screen shows.
                            clipRect = ImageLayerState.clipRectF(original.getWidth(), original.getHeight(), rectF);
                        }

                        final CropImage.Builder builder = CropImage.builder(draw, new CropImage.CropListener() {
                            @Override
                            public void onCropReset() {
                                final ResourceHolder holder = getLayer().getAudioResource().getResource();
                                if (holder.getResource().getCropInfo() != null) {
                                    // Read before applyCrop so the undo record keeps the size from
                                    // before the reset.
                                    int w2 = holder.getResource().getOutWidth(), h2 = holder.getResource().getOutHeight();
                                    CropInfo old = holder.getResource().getCropInfo();
                                    holder.applyCrop(null, holder.getResource().getRenderWidth(), holder.getResource().getRenderHeight(), true);
                                    editor.getRedoManager().add(new CropAction(holder,
                                            old, new  MySize(w2, h2), null, new MySize(holder.getResource().getRenderWidth(), holder.getResource().getRenderHeight())));
                                }

                                editor.getActivity().getSupportFragmentManager().popBackStack();
                            }

                            @Override
                            public void onCropDone(FragmentActivity acvitiy, float[] points, int originWidth, boolean isOriginalFrame, int originRotate, int rotate, boolean canApplyToAll, boolean applyFlag, int selectId, int size) {
                                // The rect is built from the four edge values of points (pixels of
                                // the frame shown), as fractions of that frame. clipRect converts
                                // it to whole pixels within the current resource size, and that
                                // gives the new size.
                                RectF rectF = new RectF(CropPointsUtil.getRectLeft(points) / original.getWidth(), CropPointsUtil.getRectTop(points) / original.getHeight(),
                                        CropPointsUtil.getRectRight(points) / original.getWidth(), CropPointsUtil.getRectBottom(points) / original.getHeight());
                                // Output size and crop info are read before updateRect so the
                                // CropAction can restore them on undo.
                                final ResourceHolder holder = getLayer().getAudioResource().getResource();
                                int w2 = holder.getResource().getOutWidth(), h2 = holder.getResource().getOutHeight();
                                CropInfo old = holder.getResource().getCropInfo();

                                // Fractions do not depend on resolution: a left edge at 100 in a
                                // frame 400 pixels wide gives 0.25. That is why the rect can be
                                // applied to the render size even when it differs from the size of
                                // the bitmap shown.
                                Rect clipRect = ImageLayerState.clipRect(holder.getResource().getRenderWidth(), holder.getResource().getRenderHeight(), rectF);

                                holder.updateRect(rectF, clipRect.width(), clipRect.height(), true);
                                // The new CropInfo is read back after updateRect, so redo
                                // reapplies exactly what updateRect stored.
                                CropInfo newValue = holder.getResource().getCropInfo();
                                MySize newSize = new MySize(clipRect.width(),clipRect.height());
                                editor.getRedoManager().add(new CropAction(holder,
                                        old, new MySize(w2, h2), newValue, newSize));
                                editor.getActivity().getSupportFragmentManager().popBackStack();
                            }



                        });
                        // onCropDone reads only points and ignores the rotate values, so rotation
                        // and flip are turned off and the aspect ratio is left free.
                        builder
                                .setRotateEnabled(false)
                                .setFlipEnabled(false)
                                .setFixAspectRatio(false)
                                .setAutoZoomEnabled(false)
                                .setMultiTouchEnabled(true);
                        // When the resource has no stored crop, clipRect is still null and the
                        // crop screen starts without an initial rect.
                        if (clipRect != null) {
                            builder.setInitialCropRect(RectUtils.toRect(clipRect));
                        }
                        builder.start(editor.getActivity(), editor.getCurrentIndex());

                    }
                });

            }
        });
    }

    public void openMatte() {
        ImageLayerCutout.startCutout(editor, getLayer(), false);
    }

    /**
     * Adds RemoveNoiseAlphaUI to the editor as a view. The REMOVE_BORDER case of runTool also
     * comes here.
     */
    public void removeBorder() {
        RemoveNoiseAlphaUI ui = new RemoveNoiseAlphaUI(editor.getActivity(), editor, getLayer());
       editor.addView(ui);
    }

    public void resetToRaw() {
        ImageLayer l = getLayer();
        // The returned TrimState is what ResetLayerAction.undo restores.
        ImageLayer.TrimState trimState = l.trimToAudioDuration();
        editor.getRedoManager().add(new ResetLayerAction(l, trimState));
    }

    /**
     * Rejects music layers, then runs SaveImageTask behind a loading dialog that the task closes
     * on success and on failure.
     */
    public void saveCurrentFrame() {
        if (getLayer().isMusicLayer()) {
            Toast.makeText(editor.getActivity(), R.string.tools_onlyaudio, Toast.LENGTH_SHORT).show();
           return;
        }
        LoadingDialog dialog = new LoadingDialog(editor.getActivity());
        dialog.setMessageRes(LoadingDialog.MESSAGE_RES);
        dialog.show();
        ThreadPools.submitNonNetwork(new SaveImageTask(this, dialog));
    }

    /**
     * Freezes the current frame into a new image layer. The bitmap is saved as a PNG and turned
     * into a resource by getOrCreateResource; then on the main thread a layer is built around it,
     * placed at the source's index with the source's current transform, and recorded as an
     * AddLayerAction.
     */
    public void takeSnapshot() {
        if (getLayer().isMusicLayer()) {
            Toast.makeText(editor.getActivity(), R.string.tools_onlyaudio, Toast.LENGTH_SHORT).show();
          return;
        }
        final LoadingDialog dialog = new LoadingDialog(editor.getActivity());
        dialog.setMessageRes(LoadingDialog.MESSAGE_RES);
        dialog.show();
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                final ImageLayer layer = getLayer();
                final Bitmap bitmap = layer.getCurrentBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    String saveName = String.format("%s.png", TimeFormats.formatFileTimestamp(new Date()));
                    String path = FileUtils.joinFilePath(FileUtils.getSaveDir(editor.getActivity()), saveName);
                    BitmapUtils.saveAsPng(path, bitmap);
                    // The resource is created inside this runnable, before the post, so the
                    // main-thread part only builds and places the layer.
                    final ResourceHolder holder = editor.getEffectsController().getOrCreateResource(path, false);
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();

                            // add a new layer
                            RectF outRect = new RectF();
                            // The bitmap size is fitted into the composition size, and the result
                            // is centred in the composition below.
                            MySize size = layer.getComposition().getSize();
                            MySize outSize =  BitmapUtils.fitInside(new MySize(bitmap.getWidth(), bitmap.getHeight()),
                                    size.width, size.height);
                            // Centring: in a 1920x1080 composition, a fitted size of 1080x1080
                            // gives left (1920-1080)/2 = 420, top 0, right 1500, bottom 1080.
                            outRect.left = (size.width - outSize.width) / 2;
                            outRect.top = (size.height - outSize.height) / 2;
                            outRect.right = outRect.left + outSize.width;
                            outRect.bottom = outRect.top + outSize.height;
                            ImageLayer audioImageLayer = new ImageLayer(layer.getComposition(), layer.getContainerParent(), holder,
                                    0.0, 0.0, outRect, false, null);
                            Layer currentLayer = layer;
                            // Start time is the source's current keyframe time rounded to a frame,
                            // and each transform value below is written at that same time.
                            double currentTimeSecond = currentLayer.roundToFrame(currentLayer.getCurrentKeyframeTime());
                            audioImageLayer.setLayerName(String.format("%s - %s", editor.getActivity().getString(R.string.tools_imagesnap), layer.getLayerName()));
                            audioImageLayer.setTimeRange(currentTimeSecond, currentTimeSecond + 4000.0);
                            int index = layer.getIndexInParent();
                            // Inserted at the source's own index; AddLayerAction keeps that index
                            // so redo puts the layer back there.
                            editor.moveLayerTo(audioImageLayer, index);
                            // Anchor, scale, rotation and position come from the source's current
                            // values, so the snapshot shows up where the source is at that moment.
                            audioImageLayer.setAnchor(layer.getCurrentAnchor(), currentTimeSecond, Layer.LayerChangedFrom.Other);
                            audioImageLayer.setScaleAt(layer.getCurrentScale(), currentTimeSecond, Layer.LayerChangedFrom.Other);
                            audioImageLayer.setRotationAt(layer.getCurrentRotation(), currentTimeSecond, Layer.LayerChangedFrom.Other);
                            audioImageLayer.setPositionInPixels(layer.getCurrentPosition(), currentTimeSecond, Layer.LayerChangedFrom.Other);
                            editor.getRedoManager().add(new AddLayerAction(audioImageLayer, index, editor));
                        }
                    });
                } else {
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            Toast.makeText(editor.getActivity(), R.string.tools_noimage, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Splits the layer at the current time. The source keeps [in point, split time] and a clone
     * gets [split time, old out point]. The clone takes the source's transition link, neither part
     * keeps a fade at the cut, and a PartitionLayerAction stores the values needed to undo it.
     */
    public final void partitionLayer2() {
        double curTime = layer.getCurrentKeyframeTime();
        // The split point is the current keyframe time mapped through the layer's effect timeline,
        // not the raw keyframe time.
        double splitTime = layer.getEffectTimeline().mapTime(curTime);
        double oldEndTime = layer.getOutPoint();
        // The old out point and transition link are read before anything changes, because the
        // clone inherits both and undo restores them.
        layout.ae.transitions.TransitionPlanner.Transition oldTrans = ImageLayerTransitions.findLink(layer.getLayerState());
        ImageLayer clone = (ImageLayer) layer.clone();
        layer.setOutPoint(splitTime);

        clone.setLayerName(String.format("%s-%s",
                editor.getActivity().getString(R.string.tools_partition), layer.getLayerName()));

        int layerIndex = layer.getIndexInParent();
        editor.moveLayerTo(clone, layerIndex);
        clone.setOutPoint(oldEndTime); // reset end time
        clone.setInPoint(splitTime); // [splitTime, oldEndTime]
        // The source's fade-out is saved before it is zeroed so PartitionLayerAction.revert can
        // restore it. Zeroing it together with the clone's fade-in leaves no fade at the split
        // point.
        long fadeOutTime = getLayer().getFadeOutAnimatable().w();
        getLayer().getFadeOutAnimatable().A(0L); // reset fade out time
        clone.getFadeInAnimatable().A(0L); // reset fade in time
        {
            // If the source's playback end is 5.2 and the clone's in point is 5.0, the clone is
            // shifted by +0.2 so it begins exactly at 5.2.
            double sourceEnd = layer.getPlaybackEnd();
            double targetStart = clone.getInPoint();
            if (targetStart != sourceEnd) {
                clone.shiftTime(sourceEnd - targetStart); // start the clone exactly where the source ends
            }
        }
        clone.setBeats(layer.getBeats());

        ImageLayerTransitions.writeLink(layer.getLayerState(), null);
        ImageLayerTransitions.writeLink(clone.getLayerState(), oldTrans);

        // The record gets the values captured above, so oldEndTime, fadeOutTime and oldTrans
        // describe the layer from before the split.
        editor.getRedoManager().add(new PartitionLayerAction(editor, getLayer(), fadeOutTime, splitTime, oldEndTime, clone, oldTrans));
    }

    @Override
    public void partitionLayer() {
        // The whole split, including adding the redo record, runs inside one runEditTransaction
        // call.
        editor.getWorkspaceState().runEditTransaction(() -> partitionLayer2());
    }

    @Override
    public void buildTools(Context context) {
        super.buildTools(context);
        if (!getLayer().isMusicLayer()) {
            addToolItem(new ToolMenu.ToolItem(context.getString(R.string.tools_clip), R.drawable.tools_clip, () -> cropLayer()));
            addToolItem(new ToolMenu.ToolItem(context.getString(R.string.image_transition_title), R.drawable.transition_layer, () -> ImageTransitionEditor.showTransitionPanel(layer, editor)));
        }
        if (AppSetting.isVideoAE() && getLayer().hasPlayableAudio() && !getLayer().isMusicLayer()) {
            addToolItem(new ToolMenu.ToolItem(context.getString(R.string.tools_audiosplit), R.drawable.tools_audiosplit, this::splitAudio));
        }
        if (!getLayer().isMusicLayer()) {
            addToolItem(new ToolMenu.ToolItem(context.getString(R.string.tools_snapshot), R.drawable.tools_snapshot, () -> takeSnapshot()));
            addToolItem(new ToolMenu.ToolItem(context.getString(R.string.tools_savecurrent), R.drawable.tools_savecurrent, () -> saveCurrentFrame()));
            addToolItem(new ToolMenu.ToolItem(context.getString(R.string.tools_removeborder), R.drawable.remove_noise, () -> removeBorder()));
            addToolItem(new ToolMenu.ToolItem(context.getString(R.string.matte_cutout), R.drawable.cutout_tools, () -> openMatte()));
        }

        // Added for every layer, music layers included.
        addToolItem(new ToolMenu.ToolItem(context.getString(R.string.reset_layer_toraw), R.drawable.reset_duration, () -> resetToRaw()));

    }
}
