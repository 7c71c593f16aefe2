/*
 * Edits one shape fill's color on a shape layer through a single color screen, and turns each
 * applied color into an undoable action. The constructor registers one key, the color string
 * resource, against the fill's color property. createControl maps that key to createColorControl,
 * which builds the EditColorLayout once and reuses it on later calls. The color listener snapshots
 * the color, the time and whether a keyframe already exists, previews colors live on the fill, and
 * on apply pushes a UserAction whose perform and undo replay the change at the captured time.
 */
package app.calsario;

import android.content.Context;

import app.animation.valueeditor.BaseLayerPanel;
import app.async.HideListener;
import callbacks.EditorView;
import com.airbnb.lottie.model.content.ShapeFill;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.elrirel.R;
import com.elrirel.utils.UserAction;

import layout.ae.ui.animationassistlayout.EditColorLayout;
import ui.viewstack.ViewStack.Screen;

/* Edits the fill color of a shape layer, with undo support */
public class FillColorControls extends BaseLayerPanel {

    /**
     * The fill being edited. The constructor rejects null, and equals compares panels by this
     * exact reference.
     */
    public ShapeFill mode;
    public EditColorLayout colorControl;
    public HideListener hideListener3;
    /**
     * Time from the latest createColorControl call. Previews and the listener's snapshot read this
     * field, so reopening the control at another time retargets them.
     */
    public double currentTime;

    public FillColorControls(Context context, Layer layer, ShapeFill currentMode, EditorView host) {
         super(context, layer, host);
         this.mode = currentMode;
         // Fails early, because buildControls and every callback dereference mode.
         if (mode == null) {
             throw new IllegalStateException("null currentMode");
         }
         buildControls();
    }

    @Override
    public boolean isEnabled(String name) {
        // The key name is ignored, since this panel registers only the one color key.
        return mode.isAnimated();
    }

    @Override
    public void setValue3(String title, boolean animating, double currentTime) {
        mode.setAnimated(animating, currentTime);
    }

    public Screen createColorControl(String name, double currentTime) {
        this.currentTime = currentTime;
        // Reads the color the layer evaluates for the fill's color property, as an int.
        int value = layer.currentValue(mode.getColor()).intValue();
        // On reuse, the existing layout only gets its color, title and sucker listeners refreshed,
        // and keeps the listeners attached on first creation.
        if (colorControl != null) {
            colorControl.setCurrentColor(value);
            colorControl.setTitle(context.getString(R.string.fill_color));
            colorControl.registerSuckerListeners();
            return colorControl;
        }
        colorControl = new EditColorLayout(context, context.getString(R.string.fill_color), true);
        colorControl.setCurrentColor(value);

            // Hiding the control first hides the host's settings panel, then notifies
            // hideListener3 if one is set.
            colorControl.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().hide();
                    if (hideListener3 != null) {
                        hideListener3.onHide();
                    }
                }
            });

        colorControl.setiChangeColorListener(new EditColorLayout.ColorChangeListener() {
            // Snapshot fields shared by this listener's callbacks. 0xFFFFFF is only the fallback
            // when mode is null.
            int startColor = 0xFFFFFF;
            boolean hadKeyframe = false;
            double startTime;

            @Override
            public void onColorSelectionEnd() {
                hadKeyframe = false;
                startColor = 0xFFFFFF;
                ShapeLayer sl = (ShapeLayer) layer;
                if (mode != null) {
                    Integer bb = layer.currentValue(mode.getColor());
                    startColor = bb;
                }
                startTime = FillColorControls.this.currentTime;
                // If a keyframe already exists at this time, undo must keep it. If none exists,
                // undo may remove the one the edit creates.
                Object k = sl.getShapeFillColorKeyframe(mode, startTime);
                if (k != null) {
                    hadKeyframe = true;
                }

            }

            @Override
            public void onColorPreview(int newColor) {
                // A preview writes straight to the fill without an undo entry. Only onColorApplied
                // records history.
                mode.setColorAt(newColor, FillColorControls.this.currentTime);
            }

            @Override
            public void onColorApplied(int newColor) {
                // Copies the snapshot into finals, so this undo entry keeps its values after a
                // later selection overwrites the listener fields.
                final int oldColor = startColor, newFColor = newColor;
                final double time = startTime;
                final boolean hadKeyframe = this.hadKeyframe;
                final ShapeLayer sl = (ShapeLayer) layer;
                final ShapeFill sf = mode;
                host.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        // Passes the edit time, converted from layer time to timeline time, to
                        // host.setZoom before reapplying.
                        host.setZoom(sl.toTimelineTime(time));
                        if (mode != null) {
                            mode.setColorAt(newFColor, time);
                        }  else {
                            sl.addShapeFill(sf, newFColor, Layer.LayerChangedFrom.UserAdjust)
                                    .setColorAt(newFColor, time);
                        }
                        // The layout is updated only while this entry's fill is still the panel's
                        // fill.
                        if (sf.equals(mode)) {
                            // keep them in sync in their changes
                            colorControl.setCurrentColor(newFColor);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(sl.toTimelineTime(time));
                        ShapeFill fillMode = sf;
                        if (fillMode != null) {
                            fillMode.setColorAt(oldColor, time);
                        } else {
                            fillMode = sl.addShapeFill(fillMode, oldColor, Layer.LayerChangedFrom.UserAdjust);
                            fillMode.setColorAt(oldColor, time);
                        }
                        boolean animating = fillMode.isAnimated();
                        // Removes a key the apply created. For example, applying at time 2.0 where
                        // no keyframe existed, on an animated fill, leaves a key at 2.0, and undo
                        // deletes it after restoring the old color.
                        if (!hadKeyframe && animating) {
                            sl.removeShapeFillColorKeyframe(sf, time);
                        }
                        if (sf.equals(mode)) {
                            colorControl.setCurrentColor(oldColor);
                        }
                    }
                });
            }
        });

        return  colorControl;
    }

    public void buildControls() {
        // The label registered here must equal the string that createControl compares against.
        addKeyValue(context.getResources().getString(R.string.color), mode.getColor());
    }

    @Override
    public void close() {
    }

    @Override
    public Screen createControl(String s, double currentTime) {
        // Any label other than the color key yields no screen.
        if (s.equals(context.getString(R.string.color))) {
            return createColorControl(s, currentTime);
        } else return null;
    }

    @Override
    public void release() {

    }

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null)
            return false;
        else if (!(otherObject instanceof FillColorControls))
            return false;

        FillColorControls other = (FillColorControls) otherObject;
        return other.mode == this.mode;
    }

    @Override
    public String getTitle2() {
        return context.getString(R.string.fill_color);
    }
}
