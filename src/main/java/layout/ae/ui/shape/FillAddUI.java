/*
 * Lists the fill contents of one ShapeGroup in a ShapeLayer as add/delete items and renders each
 * item by drawing that content into a pooled bitmap. Adding pushes a FillSelectUI that offers a
 * solid color or a gradient. The chosen picker dialog then adds the fill to the layer on the
 * group's first path, appends it as an item, records a UserAction for undo and pops the top
 * screen. Deletion removes the content from the layer at once and records the inverse action. Undo
 * entries reach this screen only through a WeakReference, and setActive rebuilds the items from
 * getFills.
 */
package layout.ae.ui.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.widget.Toast;

import androidx.annotation.NonNull;

import analytics.BitmapPool;

import app.picker.DialogHelper;

import app.util2.AppLogger;

import callbacks.EditorView;

import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.content.ShapeFill;
import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.elrirel.R;
import com.elrirel.utils.UserAction;

import app.callback.ActionCallback;

import colors.ColorDefaults;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import layout.common.BaseAddDeleteUIFrame;

public class FillAddUI extends BaseAddDeleteUIFrame<ShapeContent> {
    public EditorView ev;
    public ShapeLayer shapeLayer;
    public ShapeGroup shapeGroup;
    public List<MenuItem2<ShapeContent>> cachedMenuItems;

    /**
     * Called by the single menu action with the item's content, depending on whether it is a solid
     * fill or a gradient fill.
     */
    public interface FillTypeListener {
        void onSolidFill(ShapeFill fill);
        void onGradientFill(com.airbnb.lottie.model.content.GradientFillContent fill);
    }

    public FillTypeListener fillTypeListener;
    public FillAddUI(@NonNull Context context, EditorView editorView, ShapeLayer shapeLayer, ShapeGroup shapeGroup, FillTypeListener fillListener) {
        super(context, R.string.fill);
        this.ev = editorView;
        this.shapeLayer = shapeLayer;
        this.shapeGroup = shapeGroup;
        this.fillTypeListener = fillListener;
    }

    /**
     * The menu list is created once and shared by all items; at click time the action picks the
     * listener method from the content's runtime type and ignores any other type. fillTypeListener
     * is called without a null check, so it must be non-null when a menu item is used.
     */
    @Override
    public List<MenuItem2<ShapeContent>> buildMenuItems(ShapeContent shapeContent) {
        if(null != cachedMenuItems) {
            return cachedMenuItems;
        } else {
            MenuItem2<ShapeContent> mi = new MenuItem2<>();
            mi.label = getContext().getString(R.string.fill_color);
            mi.action = new ActionCallback<ShapeContent>() {
                @Override
                public void doAction(ShapeContent shapeContent) {
                    if(shapeContent instanceof ShapeFill) {
                        fillTypeListener.onSolidFill((ShapeFill)shapeContent);
                    } else if(shapeContent instanceof com.airbnb.lottie.model.content.GradientFillContent) {
                        fillTypeListener.onGradientFill((com.airbnb.lottie.model.content.GradientFillContent) shapeContent);
                    }
                }
            };
            cachedMenuItems = new ArrayList<>(1);
            cachedMenuItems.add(mi);
        }
        return cachedMenuItems;
    }

    @Override
    public boolean canDelete(final ShapeContent shapeContent) {
        // The content is removed from the layer before the undo entry is recorded; undo adds it
        // back into the same group.
        shapeLayer.removeShapeContent(shapeContent);
        final ShapeContent shape = shapeContent;
        final ShapeLayer layer = shapeLayer;
        final ShapeGroup group = shapeGroup;
        // The weak reference keeps the undo history from holding this screen; after collection,
        // redo and undo still change the layer but skip the item refresh.
        final WeakReference<FillAddUI> ref = new WeakReference<>(this);
        ev.getUndoManager().add(new UserAction() {
            @Override
            public void perform() {
                layer.removeShapeContent(shape);
                FillAddUI ui = ref.get();
                if(null != ui) {
                    ui.refresh();
                }
            }

            @Override
            public void undo() {
                layer.addShapeContent(group, shape);
                FillAddUI ui = ref.get();
                if(null != ui) {
                    ui.refresh();
                }
            }
        });
        return true;
    }

    @Override
    public Bitmap renderBitmap(int width, int height, ShapeContent shapeContent) {
        Bitmap bitmap = null;
        try {
            // Odd sizes are rounded up to even, so a request for 99 by 75 yields a 100 by 76
            // bitmap.
            if (width % 2 != 0) {
                // 不够双数，加一下吧
                ++width;
            }
            if (height % 2 != 0) {
                ++height;
            }
            bitmap = BitmapPool.obtainBitmap(width, height);
            Canvas canvas = new Canvas(bitmap);
            shapeGroup.drawContentToBitmap(canvas, bitmap, shapeContent);
        } catch (Exception e) {
            AppLogger.error("FillAddUI", e);
            bitmap = null;
        }
        return bitmap;
    }

    public void refresh() {
        setItems(shapeGroup.getFills());
    }

    @Override
    public void onPause() {

    }

    @Override
    public void setActive(boolean isActive) {
        // Items are rebuilt from the group's fills whenever setActive is called, whatever the
        // flag, so changes made through undo elsewhere show up.
        refresh();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public void onAddClick() {
        // Up to five fills: the toast appears only when the list already holds more than four.
        if (items.size() > 4) {
            Toast.makeText(getContext(), R.string.maxfilllimit, Toast.LENGTH_SHORT).show();
        } else {
            // The solid choice goes through an anonymous Runnable and the gradient choice through
            // a method reference; both call back into this screen.
            FillSelectUI selectUI = new FillSelectUI(getContext(), ev, new Runnable() {
                @Override
                public void run() {
                    pickSolidColor();
                }
            }, this::pickGradient);
            ev.getSettings().push(selectUI);
        }
    }

    @Override
    public void onHideClick() {
        ev.getSettings().popUntil(this);
    }

    @Override
    public void onResume() {

    }

    public void pickSolidColor() {
        // Opens the color picker with the default color; the callback value is cast to int, so the
        // picker must deliver an Integer.
        DialogHelper.showColorPicker(ev.getActivity(), ColorDefaults.defaultColor, new ActionCallback() {
            @Override
            public void doAction(Object value) {
                final int color = (int)value;
                // The fill is attached to the group's first path and marked as a user change.
                final ShapeFill fill = shapeLayer.addShapeFill(shapeGroup.getFirstPath(), color, Layer.LayerChangedFrom.UserAction);
                final ShapeLayer layer = shapeLayer;
                final ShapeGroup group = shapeGroup;
                final WeakReference<FillAddUI> ref = new WeakReference<>(FillAddUI.this);
                ev.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        // Redo restores the original fill object, so a later undo removes it
                        // again.
                        layer.addShapeContent(group, fill);
                        FillAddUI ui = ref.get();
                        if (null != ui) {
                            ui.addItem(fill);
                        }
                    }

                    @Override
                    public void undo() {
                        layer.removeShapeContent(fill);
                        FillAddUI ui = ref.get();
                        if (null != ui) {
                            ui.refresh();
                        }
                    }
                });
                // In the flow started by onAddClick, this pop removes the FillSelectUI pushed
                // there and returns to this list with the new item appended.
                addItem(fill);
                ev.getSettings().pop();
            }
        });
    }

    public void pickGradient() {
        // The dialog starts from a white-to-black gradient with start point (0, 0) and end point
        // (0, 1).
        GradientColor gradientColor = new GradientColor(null, new int[]{0xFFFFFFFF, 0xFF000000});
        DialogHelper.showGradientDialog(ev.getActivity(), gradientColor, new PointF(0, 0), new PointF(0, 1), new DialogHelper.GradientApplyCallback() {
            @Override
            public void onApply(GradientColor color, PointF v1, PointF v2) {
               // The gradient uses the colors and points the user applied; the item is appended
               // before the undo entry is recorded.
               final com.airbnb.lottie.model.content.GradientFillContent content = shapeLayer.addShapeGradientFill(shapeGroup.getFirstPath(), color, v1, v2);
               addItem(content);
               final WeakReference<FillAddUI> ref = new WeakReference<>(FillAddUI.this);
               final ShapeLayer layer = shapeLayer;
               final ShapeGroup group = shapeGroup;
               ev.getUndoManager().add(new UserAction() {
                   @Override
                   public void perform() {
                       layer.addShapeContent(group, content);
                       FillAddUI ui = ref.get();
                       if(ui == null) {
                           return;
                       }
                       // Redo re-adds content to the layer. It then calls addItem on the weakly
                       // held ui once it has checked that ui is still alive.
                       ui.addItem(content);
                   }

                   @Override
                   public void undo() {
                       // Undo removes the gradient from the layer and, if this screen is still
                       // alive, rebuilds the items.
                       layer.removeShapeContent(content);
                       FillAddUI ui = ref.get();
                       if(ui == null) {
                           return;
                       }
                       ui.refresh();
                   }
               });
               ev.getSettings().pop();
            }
        });
    }
}
