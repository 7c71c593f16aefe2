/*
 * Runs the shape-editing panel for one ShapeLayer. The panel shows a RecyclerView of the layer's
 * shape groups and a menu of actions for the selected group. The layer's ShapeChangeListener keeps
 * the list, the adapter's selection and currentLayer in step with shapes that are added, removed
 * or edited anywhere in the editor. Taps in the list call selectShape, which sets currentLayer and
 * shows or hides menu items. Menu buttons push sub-screens (fill, stroke, fine tuning, shape
 * chooser, templates, DIY editor) onto the workspace settings stack and forward their results to
 * the ShapeOperationListener or ShapeAddListener. Deletes, clones and fine-tuning drags record
 * UserAction entries in the workspace undo manager, and setActive and onDestroy attach and detach
 * listeners as the panel enters and leaves the screen stack.
 */
package layout.ae.ui.shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.content.ShapeStroke;
import com.airbnb.lottie.model.content.ShapeFill;
import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.BaseStrokeContent;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.content.GradientStroke;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.Point3D;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import callback.ResultCallback;

import app.geometry.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.async.HideListener;
import app.editor.ShapeLayerHandler;
import app.keyframe.ShapeListAdapter;
import ui.viewstack.ViewStack;
import callbacks.EditorView;
import app.util2.AppLogger;
import app.util2.ThreadPools;
import layout.ae.persist.IdGenerator;
import layout.ae.ui.MyVideoEditView;
import layout.ae.ui.texteditlayout.FineTuningLayout;
import layout.ae.ui.view.shape.PathEditView;
import layout.common.recycleview.ExpandStaggeredManager;
import app.shape.EditableShape;

/**
 * Implements ViewStack.Screen, so the editor's screen stack can show the panel at full height, pop
 * it at any time and tell it when it becomes active or is destroyed.
 */
public class ShapeAddedLayout extends FrameLayout implements ViewStack.Screen {
     /**
      * The layer whose shape groups are listed and edited. Only setShapeMode replaces it, and that
      * method also moves layerListener from the old layer to the new one.
      */
     public ShapeLayer shapeManager;
     public ImageView hideButton;
     /**
      * Receives vary, path, animate-path, fill and stroke requests from the menu. It is set
      * through setAnimationListener, and every call site skips the call when it is null.
      */
     public ShapeOperationListener operationListener;
     /**
      * The first path of the selected group, which menu actions and fine tuning act on. It becomes
      * null when the last group is removed or a newly set layer has no groups.
      */
     public ShapeContent currentLayer;
     public ShapeSelectListener selectShapeListener;
     public TextView updateShapeText,  cloneShapeText,  fineTuningText,  varyText,  pathText,  fillText,  strokeText, animatePathText,closeOnTrimText;
     /**
      * Created on the first showFineTuning call and reused on later calls. While it is visible,
      * transform changes that did not come from the panel itself are copied into it.
      */
     public FineTuningLayout fineTuningLayout;
     public HorizontalScrollView menuLayout;
     public PathEditView pathEditView;
     public EditorView workspace;
     public MyVideoEditView videoEditView ;
     public RecyclerView shapeBody;
     public ShapeListAdapter shapeAdapter;
     public TextView noAddedRemind;
     public ShapeAddListener addShapeListener;
     /**
      * Called when the hide button is tapped; the tap does nothing while this is null.
      */
     public HideListener hideListener;

     /**
      * Copy of the layer's group list, taken each time showDiyShapeLayout runs.
      */
     public List<ShapeGroup> addedShapes;
     /**
      * Registered on shapeManager in the constructor and in setShapeMode, and removed in onDestroy
      * and on a layer switch, so the list follows changes made outside this panel.
      */
     public  ShapeLayer.ShapeChangeListener layerListener = new ShapeLayer.ShapeChangeListener() {
        @Override
        public void onShapeChanged(ShapeLayer view, ShapeContent content, Layer.LayerChangedFrom opration) {
            // Only the changed group's row is refreshed, looked up by the content's id; the list
            // itself is not rebuilt.
            if (shapeAdapter != null) {
                ShapeGroup shapeGroup = view.findShapeGroupByContentId((int) content.getId());
                shapeAdapter.updateShape(shapeGroup);
            }
        }

        @Override
        public void onShapeTransformChanged(ShapeLayer view, ShapeContent content, Layer.LayerChangedFrom opration, Layer.eTransformType type) {
            // Changes tagged UserAdjust come from the fine-tuning panel's own callbacks, so they
            // are not written back into it. syncTransform also ignores any content other than
            // currentLayer, so edits to other shapes leave the panel alone.
            if (fineTuningLayout!=null&&fineTuningLayout.getVisibility()==VISIBLE&&!opration.equals(Layer.LayerChangedFrom.UserAdjust))
            syncTransform(content);
        }

        @Override
        public void onShapeRemoved(ShapeLayer view, ShapeContent content, Layer.LayerChangedFrom from) {
            List<ShapeGroup> shapeGroups = view.getShapeGroups();
            // After a removal, the selection falls back to the first remaining group. With no
            // group left, currentLayer is cleared and the adapter gets the empty list.
            if (shapeGroups.size() > 0) {
                currentLayer = shapeGroups.get(0).getFirstPath();
                if (shapeAdapter != null) {
                    shapeAdapter.setShapes(view.getShapeGroups());
                    ShapeGroup shapeGroup = view.findShapeGroupByContentId((int) currentLayer.getId());
                    shapeAdapter.selectShape(shapeGroup);
                }
            } else {
                currentLayer=null;
                if (shapeAdapter != null) {
                    shapeAdapter.setShapes(view.getShapeGroups());
                }
            }
        }

        @Override
        public void onShapeSizeOrVertexChanged(ShapeLayer view, ShapeContent content, Layer.LayerChangedFrom from) {
            if (shapeAdapter != null) {
                // Size and vertex edits get the same handling as onShapeChanged: only the affected
                // group's row is updated.
                ShapeGroup shapeGroup = view.findShapeGroupByContentId((int) content.getId());
                shapeAdapter.updateShape(shapeGroup);

            }
        }

        @Override
        public void onNewShape(ShapeLayer view, ShapeContent shape, Layer.LayerChangedFrom from) {

            // A newly added shape becomes the current shape, and the list is reloaded so that its
            // row exists before it is selected.
            currentLayer=shape;
            if (shapeAdapter != null) {
                shapeAdapter.setShapes(view.getShapeGroups());
                ShapeGroup shapeGroup = view.findShapeGroupByContentId((int) shape.getId());
                shapeAdapter.selectShape(shapeGroup);
            }
        }
    };

     /**
      * Passed to closeOnTrim.a for each group in setActive and to closeOnTrim.h in onDestroy. Its
      * two arguments are ignored: the toggle state is read again from the adapter's selected
      * group.
      */
     public ResultCallback<Boolean,Boolean> selectedListener=new ResultCallback<Boolean, Boolean>() {
         @Override
         public void onResult(Boolean obj1, Boolean obj2) {
             // The view update is posted through ThreadPools.runOnUiThread, so this callback may
             // be invoked from any thread.
             ThreadPools.runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     ShapeGroup shape = shapeAdapter.getSelectedShape();
                     // Nothing changes when the adapter has no selection.
                     if(shape!=null){
                         closeOnTrimText.setSelected(shape.closeOnTrim.w());
                     }
                 }
             });

         }
     };
     /**
      * Set to true in onDestroy, and set back to false when setActive reports this panel as the
      * top screen.
      */
     public boolean editing=false;

     /**
      * shapeManager and pathEditView must be assigned before bindViews, because initViews reads
      * both to build the list and choose the first selection.
      */
     public ShapeAddedLayout(Context context, MyVideoEditView videoEditView, ShapeLayer shapeLayer, PathEditView pathEditView) {
        super(context);
        this.shapeManager = shapeLayer;
        this.pathEditView = pathEditView;
        this.videoEditView = videoEditView;
        this.workspace = videoEditView.getWorkspace();
        // The listener is registered here, and it stays registered until onDestroy or a layer
        // switch in setShapeMode.
        shapeLayer.addShapeListener(layerListener);
        bindViews();
    }
    private void bindViews() {
        // Inflates into this FrameLayout itself, so the findViewById calls below search the
        // inflated content.
        inflate(getContext(), R.layout.video_editor_shape_added_layout, this);
        hideButton=findViewById(R.id.hide_bt);
        closeOnTrimText=findViewById(R.id.close_on_trim);
        menuLayout=findViewById(R.id.menu_ly);
        updateShapeText=findViewById(R.id.update_shape_text);
        cloneShapeText=findViewById(R.id.clone_shape);
        fineTuningText=findViewById(R.id.fine_tuning_text);
        varyText=findViewById(R.id.vary_text);
        pathText=findViewById(R.id.path_text);
        fillText=findViewById(R.id.fill);
        strokeText=findViewById(R.id.stroke);
        animatePathText=findViewById(R.id.animate_path_text);
        // initViews must run after menuLayout, closeOnTrimText, updateShapeText and pathText are
        // bound, because selectShape changes their visibility.
        initViews();
       // A single listener serves every button and dispatches on view id, so a new button needs
       // both an entry in getButtons and a branch in clickListener.
       for(View bt:getButtons()){
           bt.setOnClickListener(clickListener);
       }
    }


     public OnClickListener clickListener =new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.hide_bt){
                if(hideListener!=null){
                    hideListener.onHide();
                }
            }
            else if(v.getId()==R.id.update_shape_text){
                // Opens the DIY editor with action 2. Because needPop is false, showDiyShapeLayout
                // skips onFinish and asks the layer handler to refresh its shape first.
                showDiyShapeLayout(2,false);
            }
            else if(v.getId()==R.id.clone_shape){
                // Duplicates the adapter's selected group, not currentLayer's group. The two agree
                // as long as selectShape has run for that selection.
                cloneSelectedShape();
            }
            else if(v.getId()==R.id.close_on_trim){
                // Flips the close-on-trim setting of the adapter's selected group.
                toggleCloseOnTrim();
            }
            else if(v.getId()==R.id.fine_tuning_text){
                showFineTuning();
            }

            else if(v.getId()==R.id.vary_text){
                // Forwards the current shape, which may be null when the layer has no groups.
                if(operationListener!=null){
                    operationListener.onVary(currentLayer);
                }
            }
            else if(v.getId()==R.id.path_text){
                if(operationListener!=null){
                    operationListener.onPath(currentLayer);
                }
            }
            else if(v.getId()==R.id.fill){
                // The fill sheet is built for the group that owns currentLayer. Solid fills go to
                // onFillChanged and gradient fills go to onFillStyleChanged.
                FillAddUI fillAddUI = new FillAddUI(getContext(), workspace, shapeManager,shapeManager.findShapeGroup(currentLayer) ,new FillAddUI.FillTypeListener() {
                    @Override
                    public void onSolidFill(ShapeFill color) {
                        if(operationListener!=null){
                            operationListener.onFillChanged(color);
                        }
                    }

                    @Override
                    public void onGradientFill(com.airbnb.lottie.model.content.GradientFillContent gfill) {
                        if(operationListener!=null){
                            operationListener.onFillStyleChanged(gfill);
                        }
                    }
                });

                // The sheet is pushed on the workspace settings stack above this panel.
                workspace.getSettings().push(fillAddUI);

            }
            else if(v.getId()==R.id.stroke){
                // The stroke sheet is built for the group that owns currentLayer. Each of its
                // three choices is forwarded to its own ShapeOperationListener method.
                StrokeAddUI strokeAddUI = new StrokeAddUI(getContext(), shapeManager,shapeManager.findShapeGroup(currentLayer),videoEditView.getWorkspace());
                strokeAddUI.setOnStrokeListener(new StrokeAddUI.StrokeListener() {
                    @Override
                    public void onStrokeChosen(BaseStrokeContent stroke) {
                        if(operationListener!=null){
                            operationListener.onStrokeChanged(stroke);
                        }
                    }

                    @Override
                    public void onGradientChosen(GradientStroke stroke) {
                        if(operationListener!=null){
                            operationListener.onStrokeWidthChanged(stroke);
                        }
                    }

                    @Override
                    public void onShapeStrokeChosen(ShapeStroke sstroke) {
                        if(operationListener!=null){
                            operationListener.onStrokeRawChanged(sstroke);
                        }
                    }
                });
                workspace.getSettings().push(strokeAddUI);

            }
            else if(v.getId()==R.id.animate_path_text){
                // Same forwarding as vary and path: currentLayer goes to the listener.
                if(operationListener!=null){
                    operationListener.onAnimatePath(currentLayer);
                }
            }


        }
    };


    /**
     * Collects every clickable view so that bindViews can attach clickListener in one loop.
     * Dispatch goes by id, so the order of this list has no effect.
     */
    public List<View> getButtons(){
        List<View> buttons=new ArrayList<>();
        buttons.add(hideButton);
        buttons.add(updateShapeText);
        buttons.add(cloneShapeText);
        buttons.add(fineTuningText);
        buttons.add(varyText);
        buttons.add(pathText);
        buttons.add(fillText);
        buttons.add(strokeText);
        buttons.add(animatePathText);
        buttons.add(closeOnTrimText);
         return buttons;
    }

    @Override
    public Object getIdentifier() {
        return shapeManager;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getViewLayoutHeight() {
        // The panel always asks for the full height of its container.
        return LayoutParams.MATCH_PARENT;
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Builds the shape list and picks the first selection. The first choice is the group whose
     * first path id matches the path editor's current shape, falling back to the first group. The
     * menu stays hidden when the layer has no groups. The adapter's action listener then handles
     * add, select and delete requests from the list.
     */
    public void initViews() {
        shapeBody = findViewById(R.id.added_shape_body);
        noAddedRemind = findViewById(R.id.no_added_remind);
        // The empty-state text starts hidden, and nothing in this class makes it visible again.
        noAddedRemind.setVisibility(View.GONE);
        ExpandStaggeredManager layoutManager = new ExpandStaggeredManager(1, 0);
        shapeBody.setLayoutManager(layoutManager);
        shapeAdapter = new ShapeListAdapter(getContext(), shapeManager);
        if (shapeManager.getShapeGroups().size() > 0) {
            menuLayout.setVisibility(VISIBLE);
        } else {
            menuLayout.setVisibility(GONE);
        }
        // The adapter is filled before a row is selected, so that selectShape on the adapter can
        // find the group.
        shapeAdapter.setShapes(shapeManager.getShapeGroups());
        if (shapeManager.getShapeGroups().size() > 0) {
            EditableShape editableShape = pathEditView.getCurrentShape();
            ShapeGroup foundShape = null;
            if (editableShape != null) {
                for (ShapeGroup group : shapeManager.getShapeGroups()) {
                    // Example: if the path editor holds shape id 7 and the second group's first
                    // path has id 7, the second group is selected instead of the first.
                    if (group.getFirstPath().getId() ==editableShape.getId()) {
                        foundShape = group; // Found the shape
                        break; // Exit the loop early
                    }
                }
            }
            if (foundShape == null) {
                foundShape = shapeManager.getShapeGroups().get(0);
            }

            // Sets both the panel state (currentLayer and button visibility) and the adapter's row
            // selection, so the two agree from the start.
            selectShape(foundShape);
            shapeAdapter.selectShape(foundShape);
        }
        shapeBody.setAdapter(shapeAdapter);
         shapeAdapter.setOnShapeActionListener(new ShapeListAdapter.OnShapeActionListener() {
             // The group most recently handled. A repeated notification for the same group does
             // nothing, and a null notification clears it so that the next tap on that group is
             // handled again.
             public ShapeGroup selected=null;
            @Override
            public void onAddClick() {
                showShapeChooser();
            }

            @Override
            public void onShapeSelected(ShapeGroup shapeGroup) {

                if (shapeGroup == null) {
                    selected=null;
                } else {
                    if(shapeGroup!=selected){
                        selected=shapeGroup;
                        // Turns on the transform border and shape editing in the path editor
                        // before the new shape becomes current.
                        pathEditView.setShowTransformBorder(true);
                        pathEditView.setShapeEditEnable(true);
                        selectShape(shapeGroup);
                        // The menu may have been hidden by refreshSelection after the list
                        // emptied, so a fresh selection shows it again.
                        if(menuLayout.getVisibility()==GONE)
                        menuLayout.setVisibility(VISIBLE);
                        if(ShapeAddedLayout.this.selectShapeListener!=null){
                            selectShapeListener.onShapeSelected(shapeGroup);
                        }
                    }
                }
            }

            @Override
            public void onShapeDeleted(ShapeGroup shapeGroup) {
                // currentLayer is cleared first when it belongs to the deleted group, so that
                // later menu actions cannot reach a removed shape.
                final ShapeContent layer=ShapeAddedLayout.this.currentLayer;
                if(currentLayer!=null&&layer.getId()==shapeGroup.getFirstPath().getId()){
                    currentLayer=null;
                }
                final int id= (int) shapeGroup.getFirstPath().getId();
                // The removed group object is kept, so undo can add that same object back with
                // addShapeGroup2.
                final ShapeGroup shape = shapeManager.removeShapeGroupById(id);
                refreshSelection();
                // The composition time at the moment of the delete goes through toTimelineTime to
                // workspace.setZoom in both perform and undo, before the group is removed or
                // restored again.
                double lastFrame = shapeManager.getCompositionTime();
                final ShapeLayer shapeLayer = shapeManager;
                // No undo step is recorded when the id matched no group.
                if(shape!=null) {
                    workspace.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            workspace.setZoom(shapeLayer.toTimelineTime(lastFrame));
                            shapeLayer.removeShapeGroupById(id);
                            refreshSelection();
                        }

                        @Override
                        public void undo() {
                            workspace.setZoom(shapeLayer.toTimelineTime(lastFrame));
                            shapeLayer.addShapeGroup2(shape);
                            refreshSelection();
                        }
                    });
                }

            }
        });
    }

    /**
     * Shows the close-on-trim toggle only for a group that has trim paths on a 3D layer with
     * volume, and sets the toggle from closeOnTrim.w(). For a null group, only the toggle is
     * hidden and currentLayer keeps its value. Otherwise currentLayer becomes the group's first
     * path, and the update and path buttons follow its kind: a shape path shows both, a rectangle
     * shows only path, and anything else hides both.
     */
    public void selectShape(ShapeGroup shape){
        if (shape!=null) {
            if(shape.hasTrimPaths()&&shapeManager.is3D()&&shapeManager.hasVolume())
            {
                closeOnTrimText.setVisibility(View.VISIBLE);
                closeOnTrimText.setSelected(shape.closeOnTrim.w());
            }
            else
            {
                closeOnTrimText.setVisibility(View.GONE);
            }
        }
        else{
            closeOnTrimText.setVisibility(View.GONE);
        }
        if (shape == null) return;
        currentLayer = shape.getFirstPath();
        if (shapeManager.isShapePath(currentLayer)) {
            updateShapeText.setVisibility(VISIBLE);
            pathText.setVisibility(VISIBLE);
        } else if (shapeManager.isRectangle(currentLayer)) {
            pathText.setVisibility(VISIBLE);
            updateShapeText.setVisibility(GONE);
        } else {
            updateShapeText.setVisibility(GONE);
            pathText.setVisibility(GONE);
        }

    }
    /**
     * The value passed to closeOnTrim.A is the opposite of the toggle's selected state. The toggle
     * is then set to the opposite of what closeOnTrim.w() returned before. Example: with w()
     * returning false and the toggle unselected, A receives true, the toggle becomes selected, and
     * false is stored in the VisibilityAction.
     */
    public void toggleCloseOnTrim(){
        ShapeGroup shape = shapeAdapter.getSelectedShape();
        if (shape != null) {
            final ShapeGroup shapeGroup = shape;
            boolean oldValue = shape.closeOnTrim.w();
            shape.closeOnTrim.A(!closeOnTrimText.isSelected());
            closeOnTrimText.setSelected(!oldValue);
            // The layer is notified after the value changes, so its listeners see the new setting.
            shapeManager.notifyShapeGroupChanged(shape);
            workspace.getRedoManager().add(new VisibilityAction(shapeGroup,shapeManager,oldValue));
        }
    }
     /**
      * Stores the closeOnTrim value read before a toggle. perform passes the opposite of that
      * value to A, and undo passes the value itself, each followed by notifyShapeGroupChanged on
      * the layer.
      */
     public static class VisibilityAction extends UserAction {
        public final ShapeGroup shapeGroup;
        public final ShapeLayer shapeLayer;
        public final boolean visible;

        public VisibilityAction(ShapeGroup shapeGroup, ShapeLayer shapeLayer, boolean visible) {
            this.shapeGroup = shapeGroup;
            this.shapeLayer = shapeLayer;
            this.visible = visible;
        }

        @Override
        public void perform() {
            shapeGroup.closeOnTrim.A(!visible);
            shapeLayer.notifyShapeGroupChanged(shapeGroup);


        }

        @Override
        public void undo() {
            shapeGroup.closeOnTrim.A(visible);
            shapeLayer.notifyShapeGroupChanged(shapeGroup);
        }
    }

    /**
     * Hides the menu once the adapter's list is empty. Otherwise it points the path editor at the
     * adapter's selected group through that group's first path id. It never shows the menu;
     * onShapeSelected does that when a group is chosen.
     */
    public void refreshSelection(){
        if (shapeAdapter.getShapes().size() < 1) {
            menuLayout.setVisibility(GONE);
        } else {
            ShapeGroup shape = shapeAdapter.getSelectedShape();
            if(shape!=null){
                pathEditView.selectShape((int) shape.getFirstPath().getId());
            }

        }
    }

    /**
     * Sets the listener for every operation that clickListener forwards, including fill and
     * stroke, not only the animate-path button.
     */
    public void setAnimationListener(ShapeOperationListener animationListener) {
        this.operationListener = animationListener;

    }

    /**
     * Every callback receives a ShapeContent. Vary, path and animate-path get currentLayer, which
     * may be null. The fill and stroke callbacks get the content chosen in the fill or stroke
     * sheet.
     */
    public interface ShapeOperationListener {
        void onVary(ShapeContent content);
        void onPath(ShapeContent content);
	    void onAnimatePath(ShapeContent content);
        void onFillChanged(ShapeContent color);
        void onFillStyleChanged(ShapeContent gfill);
        void onStrokeChanged(ShapeContent stroke);
        void onStrokeWidthChanged(ShapeContent stroke);
        void onStrokeRawChanged(ShapeContent layer);
    }
    /**
     * Sizes the panel from the composition bounds, loads currentLayer's transform into it and
     * pushes it on the settings stack. The panel and its listeners are created once, and later
     * calls only refresh the size and the values. For each drag, the start value, the keyframe
     * time at start and whether a keyframe existed are recorded, and the matching end call adds a
     * UserAction.
     */
    public void showFineTuning() {

        if(fineTuningLayout!=null){
            // The panel is sized from the width and height of the RectF returned by V() on getComposition().
            RectF size=shapeManager.getComposition().getBounds();
            MySize rect= new MySize(size.width(),size.height());
            fineTuningLayout.seteditViewSize(rect);
            syncTransform(currentLayer);
            workspace.getSettings().push(fineTuningLayout);
            return;
        }
        RectF size=shapeManager.getComposition().getBounds();
        MySize rect= new MySize(size.width(),size.height());
        fineTuningLayout = new FineTuningLayout(getContext(),rect ,shapeManager.is3D());
        // syncTransform writes into fineTuningLayout, so it can only run after the field is
        // assigned.
        syncTransform(currentLayer);
        workspace.getSettings().push(fineTuningLayout);
        fineTuningLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                workspace.getSettings().pop();
            }
        });
        // startFrame is shared by translate, rotate and scale drags and is overwritten by each
        // start call. The three keyed flags are kept separately.
        fineTuningLayout.setOnValueChangeListener(new FineTuningLayout.ValueChangeListener() {
            public Point3D startTranslate;
            public Point3D startRotate;
            public Point3D startScale;
            public double startFrame;
            public boolean translateKeyed=false;
            public boolean rotateKeyed=false;
            public boolean scaleKeyed=false;
            @Override
            public void onTranslateChanged(float x, float y, float z) {
                // Live updates during a drag go through setShapePositionAtFrame tagged UserAdjust.
                // No undo step is recorded until onTranslateEnd.
                shapeManager.setShapePositionAtFrame(currentLayer,new Point3D(x,y,z), Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onTranslateStart() {
                // translateKeyed records whether a position keyframe existed before the drag, so
                // undo can tell whether the drag created one.
                this.translateKeyed=false;
                startTranslate=shapeManager.getShapeTranslationValue(currentLayer);
                startFrame=shapeManager.getCurrentKeyframeTime();
                if(shapeManager.getShapePositionKeyframe(currentLayer)!=null){
                    translateKeyed=true;
                }
            }

            @Override
            public void onTranslateEnd(float x, float y, float z) {
                shapeManager.setShapePositionAtFrame(currentLayer,new Point3D(x,y,z), Layer.LayerChangedFrom.UserAdjust);
                // Start values are copied into final locals, so the undo entry keeps them after
                // the next drag overwrites the fields.
                Point3D oldValue=startTranslate;
                Double frame=startFrame;
                final boolean keyed=translateKeyed;
                final ShapeLayer shape = shapeManager;
                final ShapeContent layer=currentLayer;
                workspace.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        // Redo applies the new x, y and z at the frame recorded at drag start.
                        shape.setShapePosition(layer, new Point3D(x,y,z),frame, Layer.LayerChangedFrom.UserAdjust);
                        // The panel is refreshed only if the same shape is still current.
                        // Otherwise only the model changes.
                        if(layer.equals(currentLayer)){
                            fineTuningLayout.setTranslateValue(x,y,z);
                        }
                    }

                    @Override
                    public void undo() {
                        shape.setShapePosition(layer, oldValue,frame, Layer.LayerChangedFrom.UserAdjust);
                        if(layer.equals(currentLayer)){
                            fineTuningLayout.setTranslateValue(oldValue.x,oldValue.y,oldValue.z);
                        }
                        // Undo restores the start value at the start frame. It removes the
                        // keyframe at that frame only when none existed before the drag and the
                        // position is now animated. Example: dragging an unkeyed shape at frame 30
                        // gives keyed false; if the position then reports animated, undo removes
                        // the keyframe at 30.
                        boolean mi = shape.isShapePositionAnimated(layer);
                        if(!keyed&&mi){
                            shape.removeShapePositionKeyframe(layer,frame);
                        }
                    }
                });
            }

            @Override
            public void onRotateChanged(float x, float y, float z) {
                shapeManager.setShapeRotationAtFrame(currentLayer,new Point3D(x,y,z), Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onRotateStart() {
                // Works the same way as the translation drag, but with rotation values and
                // rotateKeyed.
                this.rotateKeyed=false;
                startRotate=shapeManager.getShapeRotation(currentLayer);
                startFrame=shapeManager.getCurrentKeyframeTime();
                if(shapeManager.getShapeRotationKeyframe(currentLayer)!=null){
                    rotateKeyed=true;
                }
            }

            @Override
            public void onRotateEnd(float x, float y, float z) {
                shapeManager.setShapeRotationAtFrame(currentLayer,new Point3D(x,y,z), Layer.LayerChangedFrom.UserAdjust);
                Point3D oldValue=startRotate;
                Double frame=startFrame;
                final ShapeLayer shape = shapeManager;
                final ShapeContent layer=currentLayer;
                final boolean keyed=rotateKeyed;
                workspace.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        // Redo applies the end rotation at the frame recorded when the drag
                        // started.
                        shape.setShapeRotation(layer, new Point3D(x,y,z),frame, Layer.LayerChangedFrom.UserAdjust);
                        if(layer.equals(currentLayer)){
                            fineTuningLayout.setRotateValue(x,y,z);
                        }
                    }

                    @Override
                    public void undo() {
                        shape.setShapeRotation(layer, oldValue,frame, Layer.LayerChangedFrom.UserAdjust);
                        if(layer.equals(currentLayer)){
                            // Undo hands the stored Point3D to setRotate, while perform passes the
                            // raw floats to setRotateValue.
                            fineTuningLayout.setRotate(oldValue);
                        }
                        boolean mi = shape.isShapeRotationAnimated(layer);
                        if(!keyed&&mi){
                            shape.removeShapeRotationKeyframe(layer,frame);
                        }
                    }
                });
            }

            @Override
            public void onScaleChanged(float x, float y, float z) {
                shapeManager.setShapeScaleAtFrame(currentLayer,new Point3D(x,y,z), Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onScaleStart() {
                // Works the same way as the translation drag, but with scale values and
                // scaleKeyed.
                this.scaleKeyed=false;
                startScale=shapeManager.getShapeScale(currentLayer);
                startFrame=shapeManager.getCurrentKeyframeTime();
                if(shapeManager.getShapeScaleKeyframe(currentLayer)!=null){
                    scaleKeyed=true;
                }
            }

            @Override
            public void onScaleEnd(float x, float y, float z) {
                shapeManager.setShapeScaleAtFrame(currentLayer,new Point3D(x,y,z), Layer.LayerChangedFrom.UserAdjust);
                Point3D oldValue=startScale;
                Double frame=startFrame;
                final ShapeLayer shape = shapeManager;
                final ShapeContent layer=currentLayer;
                final boolean keyed=scaleKeyed;
                workspace.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        shape.setShapeScale(layer, new Point3D(x,y,z),frame, Layer.LayerChangedFrom.UserAdjust);
                        if(layer.equals(currentLayer)){
                            // setScaleValue is given each axis times 100, so an end scale of 1.5
                            // is passed as 150. Undo instead hands the stored Point3D to
                            // setRealScale, which is also what syncTransform uses.
                            fineTuningLayout.setScaleValue(x*100,y*100,z*100);
                        }

                    }

                    @Override
                    public void undo() {
                        shape.setShapeScale(layer, oldValue,frame, Layer.LayerChangedFrom.UserAdjust);
                        if(layer.equals(currentLayer)){
                            fineTuningLayout.setRealScale(oldValue);
                        }
                        // As with translation and rotation, the scale keyframe at the start frame
                        // is removed only if the drag created it.
                        boolean mi = shape.isShapeScaleAnimated(layer);
                        if(!keyed&&mi){
                            shape.removeShapeScaleKeyframe(layer,frame);
                        }
                    }
                });
            }
        });
    }
    /**
     * Tells selectShapeListener that nothing is selected, then pushes the chooser. The default and
     * DIY choices both pop the chooser and then post the next screen to the main thread, so the
     * pop is issued before the new screen is pushed. The picture choice does nothing.
     */
    public void showShapeChooser() {

        if (selectShapeListener != null) {
            selectShapeListener.onShapeSelected(null);
        }
        ChooseShapeLayout shapeLayout = new ChooseShapeLayout(getContext());
        workspace.getSettings().push(shapeLayout);
        shapeLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                workspace.getSettings().pop();
            }
        });
        shapeLayout.setiClickListener(new ChooseShapeLayout.ShapeChooserListener() {
            @Override
            public void onDefaultClick() {
                workspace.getSettings().pop();
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        showShapeTemplates();
                    }
                });

            }

            @Override
            public void onDiyClick() {
                workspace.getSettings().pop();
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // Opens the DIY editor with action 2 and needPop true, so onFinish is
                        // called on the add listener and the handler refresh is skipped.
                        showDiyShapeLayout(2,true);
                    }
                });

            }

            @Override
            public void onPicture2ShapeClick() {

            }
        });


    }
    /**
     * Pushes the template list and routes each ShapeHost call to addShapeListener. Without a
     * listener, lookups return null, the add methods return IdGenerator.InvalidId, the scale is 1,
     * the matrix is MathUtils.IDENTITY_MATRIX and the canvas size is 200 by 200.
     */
    public void showShapeTemplates() {

        final ShapeListUI shapeLayout = new ShapeListUI(getContext(), workspace, shapeManager);
        shapeLayout.setIgnoreNext(true);
        workspace.getSettings().push(shapeLayout);
        shapeLayout.setChangeListener(new HideListener() {
            @Override
            public void onHide() {
            }
        });
        shapeLayout.setHost(new ShapeListUI.ShapeHost() {
            @Override
            public void reset(int id) {
                // Forwards the id as the type argument of onAddShape.
                if(addShapeListener!=null) {
                    addShapeListener.onAddShape(id);
                }
            }

            @Override
            public ShapeGroup getStateObject(int id) {

                if (addShapeListener != null) {
                   return ShapeAddedLayout.this.addShapeListener.getShapeAt(id);
                }
                return null;
            }

            @Override
            public ShapeGroup getSavedObject(int id) {

                if (addShapeListener != null) {
                    return ShapeAddedLayout.this.addShapeListener.getShapeById(id);
                }
                return null;
            }

            @Override
            public int restoreId(Object object) {
                // The object must be an ShapeGroup. The returned id is the id of its layer after it is
                // added back.
                shapeManager.addShapeGroup2((ShapeGroup) object);
                return (int) ((ShapeGroup) object).getFirstPath().getId();
            }

            @Override
            public Map<String, Object> captureState(int id) {

                if (addShapeListener != null) {
                    return addShapeListener.getShapeParams(id);
                }
                return null;
            }

            @Override
            public float getScale() {
                if (addShapeListener != null) {
                    return addShapeListener.getScale();
                }
                return 1f;
            }

            @Override
            public int bindShape(EditableShape shape, int shapeType, Map<String, Object> params) {

                if (addShapeListener != null) {
                    return addShapeListener.addShapeWithParams(shape,shapeType,params);
                }
                return IdGenerator.InvalidId;
            }

            // The numbered methods map to different listener calls: addSvg1 to createShape,
            // addSvg2 to removeShape, addSvg3 to insertShape and addSvg4 to updateShape. Each
            // returns InvalidId when no listener is set.
            @Override
            public int addSvg1(Map<String, Object> params) {

                if (addShapeListener != null) {
                    return addShapeListener.createShape(params);
                }
                return IdGenerator.InvalidId;
            }

            @Override
            public int addSvg3(Map<String, Object> params) {
                if (addShapeListener != null) {
                    return addShapeListener.insertShape(params);
                }
                return IdGenerator.InvalidId;
            }

            @Override
            public int addSvg2(Map<String, Object> params) {
                if (addShapeListener != null) {
                    return addShapeListener.removeShape(params);
                }
                return IdGenerator.InvalidId;
            }

            @Override
            public int addSvg4(Map<String, Object> params) {
                if (addShapeListener != null) {
                    return addShapeListener.updateShape(params);
                }
                return IdGenerator.InvalidId;
            }

            @Override
            public Matrix getParentMatrix() {

                if (addShapeListener != null) {
                    return addShapeListener.getParentMatrix();
                }
                return MathUtils.IDENTITY_MATRIX;
            }

            @Override
            public MySize getShapeSize() {
                if (addShapeListener != null) {
                    return addShapeListener.getCanvasSize();
                }
                return new MySize(200, 200);
            }

        });


    }
    /**
     * Copies the current groups into addedShapes and passes the action to addShapeListener,
     * calling onFinish as well when needPop is true. It then pushes the DIY editor for this layer.
     * If the video view has no handler for the layer, it logs and returns before pushing, after
     * the listener calls have already run.
     */
    public void showDiyShapeLayout(int action,boolean needPop) {

        addedShapes=new ArrayList<>(shapeManager.getShapeGroups());

        if (addShapeListener != null) {
            addShapeListener.onAddShape(action);
            if(needPop){
                addShapeListener.onFinish();
            }
        }
      ShapeLayerHandler handler = videoEditView.getShapeLayerView(shapeManager);
        if (handler == null) {
            AppLogger.error("shapeadd", "shale layverview is null");
            return;
        }
        if(!needPop) {
            // Only the path that does not pop the stack (the update button) refreshes the
            // handler's shape before the editor opens.
            handler.refreshShape();
        }
        DIYShapeLayout shapeLayout = new DIYShapeLayout(getContext(), false,pathEditView,shapeManager,videoEditView.getWorkspace());
        workspace.getSettings().push(shapeLayout);
        shapeLayout.setOnClickBtListener(new DIYShapeLayout.OnClickBtListener() {
            @Override
            public void onCancelClick() {
                // Cancel and hide both just pop the DIY editor; neither reverts what it changed.
                workspace.getSettings().pop();
            }

            @Override
            public void onHideClick() {
                workspace.getSettings().pop();
            }
        });
        shapeLayout.setiAddShapeListener(new DIYShapeLayout.AddShapeListener() {
            @Override
            public void onAddShapeResult(int type) {
                // Each shape type the DIY editor reports is passed on to onAddShape.
                if (addShapeListener != null) {
                    addShapeListener.onAddShape(type);
                }
            }
        });
    }

    /**
     * Supplies shape creation, lookup, parameters and canvas geometry for the template and DIY
     * screens; this class only forwards calls to it.
     */
    public interface ShapeAddListener {
        void onAddShape(int type);
        Map<String, Object> getShapeParams(int shapeId);
        Matrix getParentMatrix();
        MySize getCanvasSize();
        int insertShape(Map<String, Object> svgFile);
        int createShape(Map<String, Object> svgFile);
        int removeShape(Map<String, Object> svgFile);
        int updateShape(Map<String, Object> svgFile);
        void onFinish();
        float getScale();
        int addShapeWithParams(EditableShape shape, int shapeType, Map<String, Object> params);
        ShapeGroup getShapeById(int id);
        ShapeGroup getShapeAt(int shapeId);
    }

    public void setiAddShapeListener(ShapeAddListener addShapeListener) {
        this.addShapeListener = addShapeListener;
    }
    public void setOnClickHideListener(HideListener listener) {
        this.hideListener=listener;
    }
    public void setOnSelectShapeListener(ShapeSelectListener listener) {
        this.selectShapeListener=listener;
    }
    /**
     * Switches the panel to another layer. It moves layerListener across, reloads the list, and
     * either selects the first group or clears currentLayer and hides the menu. It does nothing
     * when the same layer is passed. Unlike selectShape, it sets only pathText's visibility, which
     * is shown for rectangles and shape paths.
     */
    public void setShapeMode(ShapeLayer shapeLayer) {
         if(shapeManager!=shapeLayer) {
             shapeManager.removeShapeListener(layerListener);
             shapeManager = shapeLayer;
             shapeLayer.addShapeListener(layerListener);

             shapeAdapter.setShapes(shapeLayer.getShapeGroups());
             if (shapeLayer.getShapeGroups().size() > 0) {
                 menuLayout.setVisibility(VISIBLE);
                 currentLayer = shapeLayer.getShapeGroups().get(0).getFirstPath();
                 shapeAdapter.selectShape(shapeLayer.getShapeGroups().get(0));
             } else {
                 currentLayer = null;
                 menuLayout.setVisibility(GONE);
             }
             if (shapeLayer.isRectangle(currentLayer)) {
                 pathText.setVisibility(VISIBLE);
             }  else if (shapeLayer.isShapePath(currentLayer)) {
                 pathText.setVisibility(VISIBLE);
             }  else {
                 pathText.setVisibility(GONE);
             }
         }
    }

    /**
     * The copy comes from duplicateShapeGroup before the entry is recorded. Redo passes that same
     * object to addShapeGroup2, and undo removes it by its first path id. Nothing happens when the
     * adapter has no selection.
     */
    public void cloneSelectedShape() {
       ShapeGroup shape = shapeAdapter.getSelectedShape();
        if (shape != null) {
            final ShapeGroup cloned=shapeManager.duplicateShapeGroup((int) shape.getFirstPath().getId());
            final ShapeLayer shapeLayer = shapeManager;
            workspace.getUndoManager().add(new UserAction() {
                @Override
                public void perform() {
                    shapeLayer.addShapeGroup2(cloned);
                }

                @Override
                public void undo() {
                    shapeLayer.removeShapeGroupById((int) cloned.getFirstPath().getId());
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        editing=true;
        for(ShapeGroup shape:shapeManager.getShapeGroups()){
            shape.closeOnTrim.h(selectedListener);
        }
        shapeManager.removeShapeListener(layerListener);
        videoEditView.setShapeEditEnable(shapeManager,false);
        videoEditView.setLayerSelected(shapeManager,true);
    }

    @Override
    public void setActive(boolean isTopScreen) {
       if(isTopScreen){
           editing=false;
       }
        for(ShapeGroup shape:shapeManager.getShapeGroups()){
            shape.closeOnTrim.a(selectedListener);

        }
        ShapeGroup selectedShape = shapeAdapter.getSelectedShape();
        selectShape(selectedShape);
        videoEditView.setLayerSelected(shapeManager,false);
        videoEditView.setShapeEditEnable(shapeManager,true);
        // Uses the path editor the video view holds for this layer. This local hides the
        // pathEditView field, which was set in the constructor.
        PathEditView pathEditView =videoEditView.getPathEditView(shapeManager);
        if(currentLayer!=null){
            pathEditView.selectShape((int)currentLayer.getId());

        }
        pathEditView.setEditMode(0);


    }
     /**
      * Copies currentLayer's translation, scale and rotation into the fine-tuning panel. It does
      * nothing for any other content, compared by identity. fineTuningLayout must already exist,
      * which layerListener checks and showFineTuning guarantees before calling it.
      */
     public void syncTransform(ShapeContent changedLayer){
        if(changedLayer!=currentLayer){
            return;
        }
        Point3D translate = shapeManager.getShapeTranslationValue(currentLayer);
        Point3D scale = shapeManager.getShapeScale(currentLayer);
        Point3D rotate = shapeManager.getShapeRotation(currentLayer);
        fineTuningLayout.setTranslate(translate);
        fineTuningLayout.setRealScale(scale);
        fineTuningLayout.setRotate(rotate);
    }
    /**
     * Receives the group chosen in the list, or null when the shape chooser opens.
     */
    public interface ShapeSelectListener {
        void onShapeSelected(ShapeGroup shape);
    }
}
