/*
 * Lists the strokes of one shape group in an add/delete frame and keeps that list in step with the
 * group. It also opens sub-screens for choosing a stroke type, dash settings and stroke texture.
 * Adding goes through onAddClick, which pushes a StrokeSelectUI whose two callbacks call
 * addSolidStroke or addGradientStroke, and deleting goes through canDelete. The observer
 * registered in the constructor reloads the list when the group posts a change, and setActive
 * reloads it on every activation. Picks from the item menu reach the outside through the
 * StrokeListener set by setOnStrokeListener.
 */
package layout.ae.ui.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.widget.Toast;

import androidx.annotation.NonNull;

import analytics.BitmapPool;
import analytics.NotificationCenter;
import app.ui.ToastUtils;
import app.util2.AppLogger;
import app.util2.ThreadPools;
import callbacks.EditorView;

import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.content.ShapeStroke;
import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.BaseStrokeContent;
import com.airbnb.lottie.model.content.GradientStroke;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.elrirel.R;
import com.elrirel.utils.UserAction;

import app.callback.ActionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import layout.ae.ui.texteditlayout.StrokeTextureUI;
import layout.common.BaseAddDeleteUIFrame;

import colors.ColorDefaults;

/**
 * Panel listing the strokes of one shape group; each item is an BaseStrokeContent taken from shapeGroup.t(), and
 * every add or delete also pushes the opposite action onto the editor's redo manager.
 */
public class StrokeAddUI extends BaseAddDeleteUIFrame<BaseStrokeContent> {

    public ShapeGroup shapeGroup;
    public ShapeLayer layer;
    /**
     * Notifications may arrive on any thread, so the refresh is posted to the main thread. The
     * list is replaced only if the group's strokes differ in count, or in identity at some
     * position, so an unchanged group does not reset the list.
     */
    public NotificationCenter.ObjectObserver dataChangeListener=new NotificationCenter.ObjectObserver() {

        @Override
        public void onObjectNotification(Object sender, Map<String, Object> params) {
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    List<BaseStrokeContent> snap = shapeGroup.getStrokes();
                    if (StrokeAddUI.this.items.size() == snap.size()) {
                        int i = 0;
                        for (; i < snap.size(); i++) {
                            if (StrokeAddUI.this.items.get(i) != snap.get(i)) {
                                break;
                            }
                        }
                        // same items in the same order: nothing to refresh
                        if (i == snap.size()) {
                            return;
                        }
                    }
                    StrokeAddUI.this.setItems(snap);
                    // After a real change, the first stroke is selected if none was, for example
                    // when the list was empty before.
                    if (StrokeAddUI.this.selectedIndex < 0 && snap.size() > 0) {
                        StrokeAddUI.this.selectItem(snap.get(0));
                    }
                }
            });
        }
    };
    public EditorView editor;

    /**
     * Static, so its value is shared by every instance. Both add methods pass it to the layer.
     */
    public static int layerIndex=Layer.f0;

    public StrokeAddUI(@NonNull Context context, ShapeLayer layer, ShapeGroup shapeGroup, EditorView editor){
        super(context, R.string.stroke);
        this.layer=layer;
        this.shapeGroup=shapeGroup;
        this.editor=editor;
        // Subscribes to change notifications posted for shapeGroup; onDestroy removes the
        // subscription.
        NotificationCenter.observeObject(shapeGroup,dataChangeListener);
    }

    /**
     * Adds a solid stroke with the default colour on the group's first path, shows it in the list,
     * and records an undo entry that removes it again.
     */
    public void addSolidStroke(){
        ShapeStroke stroke = layer.addShapeStroke(shapeGroup.getFirstPath(), ColorDefaults.strokeColor, StrokeAddUI.layerIndex,Layer.LayerChangedFrom.UserAction);
        addItem(stroke);
        editor.getRedoManager().add(new RemoveStrokeAction(layer,stroke,shapeGroup));
    }

    /**
     * Undo entry for an added stroke. Undo takes the stroke off the layer and perform puts it back
     * into the same group; the class is named after its undo effect.
     */
    public static class RemoveStrokeAction extends UserAction {
        public ShapeLayer layer;
        public BaseStrokeContent stroke;
        public ShapeGroup content;
        public RemoveStrokeAction(ShapeLayer layer, BaseStrokeContent stroke,ShapeGroup content){
            this.content=content;
            this.layer=layer;
            this.stroke=stroke;
        }

        @Override
        public void perform() {
            layer.addShapeContent(content,stroke);
        }

        @Override
        public void undo() {
            layer.removeShapeContent(stroke);
        }
    }

    /**
     * Counterpart of RemoveStrokeAction for a deleted stroke: perform deletes it again and undo
     * re-inserts it into the group.
     */
    public static class AddStrokeAction extends UserAction {
        public ShapeGroup content;
        public ShapeLayer layer;
        public BaseStrokeContent stroke;
        public AddStrokeAction(ShapeLayer layer, ShapeGroup content,BaseStrokeContent stroke){
            this.layer=layer;
            this.stroke=stroke;
            this.content=content;
        }
        public void perform(){
            layer.removeShapeContent(stroke);
        }
        public void undo(){
            layer.addShapeContent(content,stroke);
        }
    }

    /**
     * The gradient runs from opaque white to opaque black between the points (0,0) and (0,1).
     * Unlike addSolidStroke, no LayerChangedFrom source is passed.
     */
    public void addGradientStroke(){
        PointF start=new PointF(0,0);
        PointF end=new PointF(0,1);
        GradientColor color=new GradientColor(null,new int[]{0xffffffff,0xff000000});
        GradientStroke gradientStrokeContent = layer.addShapeGradientStroke(shapeGroup.getFirstPath(), color, start, end, layerIndex);
        addItem(gradientStrokeContent);
        editor.getRedoManager().add(new RemoveStrokeAction(layer,gradientStrokeContent,shapeGroup));
    }

    /**
     * Menu cache, built on the first call and returned on every later call whatever value is
     * passed. This works because each action receives its stroke as an argument when triggered.
     */
    public List<MenuItem2<BaseStrokeContent>> menuItems3 =new ArrayList<>();
    @Override
    public List<MenuItem2<BaseStrokeContent>> buildMenuItems(BaseStrokeContent value) {
        if(menuItems3.size()>0){
            return menuItems3;
        }
        MenuItem2<BaseStrokeContent> strokeMenu = new MenuItem2<>();
        strokeMenu.label = getContext().getString(R.string.stroke);
        strokeMenu.action = new ActionCallback<BaseStrokeContent>() {
            @Override
            public void doAction(BaseStrokeContent data) {
                notifyStrokeSelected(data);
            }
        };

        menuItems3.add(strokeMenu);

        MenuItem2<BaseStrokeContent> dashLine = new MenuItem2<>();
        dashLine.label = getContext().getString(R.string.broken_line);
        dashLine.action = new ActionCallback<BaseStrokeContent>() {
            @Override
            public void doAction(BaseStrokeContent data) {
                openDashLine(data);
            }
        };

        menuItems3.add(dashLine);

        MenuItem2<BaseStrokeContent> strokeTexture = new MenuItem2<>();
        strokeTexture.label = getContext().getString(R.string.stroketexture);
        strokeTexture.action = new ActionCallback<BaseStrokeContent>() {
            @Override
            public void doAction(BaseStrokeContent data) {
                openStrokeTexture(data);
            }
        };
        menuItems3.add(strokeTexture);
        return menuItems3;
    }

    public void openStrokeTexture(BaseStrokeContent data) {
        // Texture editing needs the layer check hasVolume() to pass; otherwise a toast is shown and no
        // screen opens.
        if(!layer.hasVolume()){
            ToastUtils.showShortToast(getContext(),R.string.strokeneedthickness);
            return ;
        }
        // The stroke's front and back textures are handed to the texture screen, which is pushed
        // onto the settings stack.
        StrokeTextureUI strokeTextureUI = new StrokeTextureUI(getContext(), layer, data.getFrontBorderTexture(),data.getBackBorderTexture(), editor);
        editor.getSettings().push(strokeTextureUI);
    }

    public void openDashLine(BaseStrokeContent data) {
        // When the dash screen calls back, the listener gets the same stroke through
        // onStrokeChosen, if a listener is set.
        DashLineAddUI dashLineUI = new DashLineAddUI(getContext(), editor, data, new Runnable() {
            @Override
            public void run() {
                if(listener!=null){
                    listener.onStrokeChosen(data);
                }
            }
        });
        editor.getSettings().push(dashLineUI);
    }

    /**
     * Only ShapeStroke and GradientStroke are forwarded; any other BaseStrokeContent subtype is silently ignored.
     */
    public void notifyStrokeSelected(BaseStrokeContent data) {
        if(listener!=null){
            if(data instanceof ShapeStroke){
                listener.onShapeStrokeChosen((ShapeStroke)data);
            }else if(data instanceof GradientStroke){
                listener.onGradientChosen((GradientStroke) data);
            }
        }
    }

    @Override
    public boolean canDelete(BaseStrokeContent value) {
        // The removal happens inside this check and the method always returns true. So every
        // delete request removes the stroke and records an undo entry that adds it back.
        layer.removeShapeContent(value);
        editor.getRedoManager().add(new AddStrokeAction(layer,shapeGroup,value));
        return true;
    }



    @Override
    public Bitmap renderBitmap(int width, int height, BaseStrokeContent item) {
        Bitmap result=null;
        // The item is looked up by id in the group. If it is not found, null is returned and no
        // bitmap is taken.
        BaseStrokeContent val = (BaseStrokeContent) shapeGroup.findContentById(item.getId());
        if(val!=null){
            try {
                // Odd sizes are rounded up to even before a pooled bitmap is taken, for example
                // 75x40 becomes 76x40.
                width=width%2!=0?width+1:width;
                height=height%2!=0?height+1:height;
                result=BitmapPool.obtainBitmap(width, height);
                Canvas canvas = new Canvas(result);
                // Only solid and gradient strokes are drawn; other subtypes return the undrawn
                // pooled bitmap.
                if(val instanceof ShapeStroke){
                    shapeGroup.drawContentToBitmap(canvas, result, (ShapeStroke)val);
                }else if(val instanceof GradientStroke){
                    shapeGroup.drawContentToBitmap(canvas, result, (GradientStroke) val);
                }
            }catch (Exception e){
                // Any failure while allocating or drawing is logged, and the preview becomes null.
                AppLogger.error("StrokeAddUI",e);
                return null;
            }
        }
        return result;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void setActive(boolean active) {
        // Reloads from the group on every call, whether active is true or false. It then selects
        // the first stroke if nothing is selected and refreshes the preview.
        List<BaseStrokeContent> items = shapeGroup.getStrokes();
        setItems(items);
        if(selectedIndex<0 && this.items.size()>0){
            selectItem(this.items.get(0));
        }
        refreshPreview();
    }

    @Override
    public void onDestroy() {
        NotificationCenter.removeObjectObserver(dataChangeListener);
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public void onAddClick() {
        // The check runs before adding, so the list can grow to seven: with six items adding is
        // allowed, with seven a toast is shown.
        if(items.size()>6){
            Toast.makeText(getContext(), R.string.maxstrokelimit,Toast.LENGTH_SHORT).show();
            return;
        }
        // Both choices add the stroke and then pop the select screen, returning to this list.
        StrokeSelectUI strokeSelect = new StrokeSelectUI(getContext(), editor, new Runnable() {
            @Override
            public void run() {
                addSolidStroke();
                editor.getSettings().pop();
            }
        }, new Runnable() {
            @Override
            public void run() {
                addGradientStroke();
                editor.getSettings().pop();
            }
        });
        editor.getSettings().push(strokeSelect);
    }

    @Override
    public void onHideClick() {
        // Passes this screen to popUntil on the settings stack.
        editor.getSettings().popUntil(this);
    }

    /**
     * Gets strokes picked from the menu. onShapeStrokeChosen or onGradientChosen comes from the
     * stroke item, and onStrokeChosen comes after the dash screen finishes.
     */
    public interface StrokeListener {
        void onStrokeChosen(BaseStrokeContent shape);
        void onGradientChosen(GradientStroke item);
        void onShapeStrokeChosen(ShapeStroke item);
    }

    public StrokeListener listener;
    public void setOnStrokeListener(StrokeListener listener) {
        this.listener = listener;
    }
}
