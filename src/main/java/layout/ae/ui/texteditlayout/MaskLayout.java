/*
 * Edits the masks of one layer in a video editor, as a panel that is pushed onto a ViewStack as a
 * Screen. The constructor registers layerListener with the layer. That listener keeps the mask
 * list adapter, currentShape and the visibility of the menu buttons in step whenever masks are
 * removed, added or changed. Buttons and sub-panels (shape chooser, DIY drawing, SVG shape list,
 * fine tuning, image-to-mask) change masks through the Layer and record undo steps with the host.
 * currentShape is the state most handlers share, and it is looked up again from
 * layer.getMaskEntityKey after each selection or change. setActive installs a ShapeEditListener
 * that drives the layer's PathEditView and turns mask editing on; onDestroy unregisters the
 * listener and turns editing off again.
 */
package layout.ae.ui.texteditlayout;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.animation.keyframe.AbstractKeyframeContext;
import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.ImageMaskShapeData;
import com.airbnb.lottie.value.ScaleXY;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import app.analytics.LayerFeatureTracker;
import analytics.NotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import layout.ae.persist.IdGenerator;
import layout.ae.ui.MyVideoEditView;
import layout.ae.ui.shape.ChooseShapeLayout;
import layout.ae.ui.shape.DIYShapeLayout;
import layout.ae.ui.shape.ShapeListUI;
import layout.ae.ui.view.shape.PathEditView;
import layout.common.recycleview.ExpandStaggeredManager;

import app.shape.EditableShape;
import shape.ShapeManager;

import app.editor.ScaleBroadcaster;

import app.keyframe.MaskListAdapter;

import app.calsario.MaskTransformEditor;

import app.async.HideListener;

import ae.melvinor.ResourceHolder;

import callbacks.EditorView;
import callbacks.ResCallback;

import app.util2.AppLogger;
import app.util2.BitmapUtils;
import app.util2.ThreadPools;

import app.ui.ToastUtils;
import app.ui.DebouncedClickListener;

import app.callback.ActionCallback;

/**
 * Every view field is bound in initView. Because of that, any method that touches a view must run
 * after construction has finished.
 */
public class MaskLayout extends FrameLayout implements ViewStack.Screen {
    public ImageView hideButton;
    public TextView titleTextView;
    public TextView maskOrOpText;
    public TextView maskAndOpText;
    public HorizontalScrollView menuScrollView;
    //修改绘制的形状
    public TextView updateText;
    public TextView cloneMaskText;
    public TextView reverseText;
    public TextView fineTuningText;
    public TextView maskVaryText;

    public RelativeLayout addedLayout;
    public RecyclerView addedMaskBody;
    public TextView noAddedRemind;

    public TextView maskAnimationText;
    public Layer layer;
    public HideListener hideListener;

    public List<Mask> maskList;//给diyShapeLayout用

    public EntityGroupKey currentShape;  //当前操作的矢量形状

    /**
     * Set only by setActive(true), through setiAddShapeListener. The DIY, SVG and shape-list paths
     * all check it for null before use, so before activation those paths do nothing or return
     * IdGenerator.InvalidId.
     */
    public ShapeEditListener shapeEditListener;
    public ChooseShapeLayout chooseShapeLayout;
    public EditorView userActionHost;
    public ShapeListUI shapeLayout;
    public DIYShapeLayout diyShapeLayout;

    public double scale;

    public MyVideoEditView videoEditView;
    /**
     * Chooses which of the layer's mask lists this screen works on. It is passed to getMasks when
     * the list is read and to setMaskShape when a mask is created.
     */
    public String layerKey;

    /**
     * The layer calls a when a mask goes away, b when one is added and c when one changes, each
     * with the source of the change. a rebuilds the adapter and selects the first remaining mask.
     * b selects the mask it receives. c refreshes fine-tuning values only for user actions on the
     * current mask. All three end with updateMaskOpState, so the OR/AND buttons always follow the
     * newest state.
     */
    public Layer.z_2 layerListener = new Layer.z_2() {

        @Override
        public void a(Mask deletedMask, Layer.LayerChangedFrom from) {
            // The layer's list is copied before it is read, and the adapter gets a second copy of
            // its own, so the two lists can change independently.
            List<Mask> maskList = new ArrayList(MaskLayout.this.layer.getMasks(MaskLayout.this.layerKey));

            if(maskAdapter != null){
                maskAdapter.setMasks(new ArrayList<Mask>(maskList));
                if(maskList.size() > 0){
                    // After a removal the first mask left becomes the selection. For example, with
                    // masks 7 and 9 remaining, mask 7 is selected and its entity key becomes
                    // currentShape.
                    Mask currentEditMask = maskList.get(0);
                    maskAdapter.setSelectedMask(currentEditMask);
                    //从整个shapelist中获取当前操作的蒙版, 更新对应参数
                    currentShape = layer.getMaskEntityKey(currentEditMask.getId());
                    if(currentShape != null && currentShape.shapeData != null){
                        MaskLayout.this.setVisibleForMask(currentShape.shapeData.isClosed());
                    }
                    if(currentShape != null && currentShape.shapeData != null){
                        MaskLayout.this.setVisibleForMask(currentShape.shapeData.isClosed());
                    }

                    // Only changes flagged Other move the path editor's selection here; UserAction
                    // and UserAdjust changes leave that selection as it is.
                    if (from.equals(Layer.LayerChangedFrom.Other)) {
                        MaskLayout.this.getMaskPathEditView().selectShape(currentEditMask.getId());
                    }

                    // The same image-mask rule as in setVisibleForMask, applied to the mask just
                    // selected, because currentShape may be null here.
                    if(currentEditMask.isImageMaskShape()){
                        MaskLayout.this.updateText.setVisibility(View.GONE);
                    }else{
                        MaskLayout.this.updateText.setVisibility(View.VISIBLE);
                    }
                }else{
                    // With no masks left, currentShape is cleared only when its index equals the
                    // removed mask's id. The menu row is hidden in both cases.
                    if(MaskLayout.this.currentShape != null && MaskLayout.this.currentShape.index == deletedMask.getId()){
                        MaskLayout.this.currentShape = null;
                    }
                    menuScrollView.setVisibility(View.GONE);
                }
            }
            // Runs even when maskAdapter is null, so the op buttons are still brought in line with
            // getCurrentMask.
            updateMaskOpState();
        }

        @Override
        public void b(Mask newMask, Layer.LayerChangedFrom from) {
            // For an Other change the path editor selects the new mask's id at once. After
            // currentShape is looked up, it is selected again by entity index whenever a key is
            // found.
            if (from.equals(Layer.LayerChangedFrom.Other)) {
                MaskLayout.this.getMaskPathEditView().selectShape(newMask.getId());
            }
            currentShape = layer.getMaskEntityKey(newMask.getId());
            if(currentShape != null){
                MaskLayout.this.getMaskPathEditView().selectShape(currentShape.index);
            }
            if(currentShape != null && currentShape.shapeData != null){
                MaskLayout.this.setVisibleForMask(currentShape.shapeData.isClosed());
            }

            // Adding any mask shows the menu row again, reversing the hide that happens when the
            // last mask is removed.
            menuScrollView.setVisibility(View.VISIBLE);
            if(maskAdapter != null){
                maskAdapter.setMasks(new ArrayList<Mask>(layer.getMasks(layerKey)));
                maskAdapter.setSelectedMask(newMask);
            }

            if(newMask.isImageMaskShape()){
                MaskLayout.this.updateText.setVisibility(View.GONE);
            }else{
                MaskLayout.this.updateText.setVisibility(View.VISIBLE);
            }
            updateMaskOpState();
        }

        @Override
        public void c(Mask mask, Layer.LayerChangedFrom from) {
            // Only user actions on the current mask refresh fine tuning. For example, a change to
            // mask 5 while currentShape.index is 5 refreshes the values; the same change while the
            // index is 3 only updates the op buttons.
            if(from.equals(Layer.LayerChangedFrom.UserAction)){
                if(currentShape != null && currentShape.index == mask.getId()){
                    refreshFineTuning(mask);
                }
            }
            updateMaskOpState();
        }
    };

    /**
     * 蒙版状态
     */
    private void setVisibleForMask(boolean visible) {
        // An update to the drawn shape is not offered when mask.isImageMaskShape() is true. This check runs
        // whether the shape is closed or not.
        if(currentShape != null){
            Mask mask = layer.getMask(currentShape.index);
            if(mask != null && mask.isImageMaskShape()){
                updateText.setVisibility(GONE);
            }else{
                updateText.setVisibility(VISIBLE);
            }
        }

        // The argument passed in is the shape's isClosed. An open path hides the clone, reverse,
        // fine-tuning, vary, animation and both op buttons; a closed one shows them all.
        if (visible == false) {
            cloneMaskText.setVisibility(View.GONE);
            reverseText.setVisibility(View.GONE);
            fineTuningText.setVisibility(View.GONE);
            maskVaryText.setVisibility(View.GONE);
            maskAnimationText.setVisibility(View.GONE);
            maskOrOpText.setVisibility(GONE);
            maskAndOpText.setVisibility(GONE);
        } else {
            cloneMaskText.setVisibility(View.VISIBLE);
            reverseText.setVisibility(View.VISIBLE);
            fineTuningText.setVisibility(View.VISIBLE);
            maskVaryText.setVisibility(View.VISIBLE);
            maskAnimationText.setVisibility(View.VISIBLE);
            maskOrOpText.setVisibility(VISIBLE);
            maskAndOpText.setVisibility(VISIBLE);
        }
    }

    /**
     * Fields are assigned before initView because initAddedMasks reads layer and layerKey, and
     * getMaskPathEditView reads userActionHost.
     */
    public MaskLayout(Context context, String key, final EditorView host, final MyVideoEditView myVideoEditorFrameView, Layer layer, double scale) {
        super(context);
        this.layer = layer;
        this.userActionHost = host;
        this.scale = scale;
        this.videoEditView = myVideoEditorFrameView;
        this.layerKey = key;
        // The listener stays in the layer's list until onDestroy removes it.
        layer.getMaskListeners().add(this.layerListener);
        initView();
    }

    /**
     * These constructors from XML leave layer, layerKey and userActionHost null. initView then
     * calls layer.getMasks in initAddedMasks, so only the first constructor gives a working screen.
     */
    public MaskLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MaskLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflates the layout and binds views, then wires the vary button to openMaskAnimation, the
     * shared button listener and the two op buttons.
     */
    private void initView() {
        inflate(getContext(), R.layout.video_editor_choose_mask_layout, this);
        hideButton = (ImageView) findViewById(R.id.hide_bt);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        maskOrOpText=(TextView)findViewById(R.id.mask_or_op);
        maskAndOpText=(TextView)findViewById(R.id.mask_and_op);
        menuScrollView = (HorizontalScrollView) findViewById(R.id.menu_ly);
        updateText = (TextView) findViewById(R.id.update_text);
        cloneMaskText = (TextView) findViewById(R.id.clone_mask);
        reverseText = (TextView) findViewById(R.id.reverse_text);
        fineTuningText = (TextView) findViewById(R.id.fine_tuning_text);
        maskAnimationText = (TextView) findViewById(R.id.mask_animation_text);
        maskVaryText = (TextView) findViewById(R.id.maskvary);
        maskVaryText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v ) {
                openMaskAnimation();
            }
        });

        // Runs after every view has been found, because it can call setVisibleForMask and
        // getMaskPathEditView, which touch menu views.
        initAddedMasks();

        // The six views from getButtons share buttonClickListener. The vary and op buttons get
        // their own listeners.
        List<View> buttonList = getButtons();
        for (View button : buttonList) {
            button.setOnClickListener(buttonClickListener);
        }
        // Op 0 is shown as OR and op 1 as AND, as updateMaskOpState maps them. setMaskOperation returns the
        // previous op, and an undo step is recorded only when the op really changed.
        maskOrOpText.setOnClickListener(new DebouncedClickListener(new ActionCallback<View>() {
            @Override
            public void doAction(View target) {
                Mask mask=getCurrentMask();
                if (mask!=null) {
                    // setMaskOperation sets the op right away. MaskOpAction.perform does the same again when it
                    // is redone.
                    int oldOp=layer.setMaskOperation(mask.getId(), 0);
                    if (oldOp != 0) {
                        MaskOpAction action = new MaskOpAction(oldOp, 0, layer, mask.getId());
                        userActionHost.getRedoManager().add(action);
                        LayerFeatureTracker.recordFeatureApplied(layer, "mask", action);
                    }
                    // The selected state is set directly here instead of through
                    // updateMaskOpState, so the buttons show OR even when no undo step was added.
                    maskOrOpText.setSelected(true);
                    maskAndOpText.setSelected(false);
                }
            }
        }));
        maskAndOpText.setOnClickListener(new DebouncedClickListener(new ActionCallback<View>() {
            @Override
            public void doAction(View target) {
                Mask mask=getCurrentMask();
                if (mask!=null) {
                    // Mirrors the OR button with op 1. If the current op is 0, oldOp is 0, which
                    // differs from 1, so MaskOpAction(0, 1) is recorded. A second tap returns
                    // oldOp 1 and records nothing.
                    int oldOp=layer.setMaskOperation(mask.getId(), 1);
                    if (oldOp != 1) {
                        MaskOpAction action = new MaskOpAction(oldOp, 1, layer, mask.getId());
                        userActionHost.getRedoManager().add(action);
                        LayerFeatureTracker.recordFeatureApplied(layer, "mask", action);
                    }
                    maskOrOpText.setSelected(false);
                    maskAndOpText.setSelected(true);
                }
            }
        }));
        // Called once after wiring so that both op buttons start out matching the current mask.
        // With no currentShape, neither button is selected.
        updateMaskOpState();
    }

    /**
     * A one-shot observer: on its first notification it unregisters itself and puts the path
     * editor back in edit mode 0. showDIYShapeLayout registers it under
     * "KEYCODEBACK_HideDIYShapeLayout", and the DIY panel's cancel and hide buttons also remove
     * it.
     */
    public NotificationCenter.NamedObserver svgLoadListener=new NotificationCenter.NamedObserver() {
        @Override
        public void onNotification(String name, Map<String, Object> userInfo) {
            NotificationCenter.removeObserver(svgLoadListener);
            if(shapeEditListener != null){
                shapeEditListener.setEditMode(0);
            }
        }
    };

    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v ) {
            // Dispatches on the view id. Only the six views from getButtons are routed here.
            int viewId = v.getId();
            if (viewId == R.id.hide_bt) {
                if (hideListener != null) {
                    hideListener.onHide();
                }
            } else if (viewId == R.id.update_text) {
                // create is false, so the DIY panel edits the current shape in edit mode 2 instead
                // of creating a default one.
                MaskLayout.this.showDIYShapeLayout(false);
            }else if(viewId == R.id.clone_mask){
                //复制蒙版
                MaskLayout.this.cloneMask();
            }else if(viewId == R.id.reverse_text){
                //翻转蒙版
                layer.invertMask(currentShape.index);
                // Captured into a final local so the undo step keeps this mask's index even after
                // the selection moves.
                final int shapeIndex=currentShape.index;
                userActionHost.getUndoManager().add(
                        new UserAction() {

                            @Override
                            public void perform() {
                                layer.invertMask(shapeIndex);
                            }

                            @Override
                            public void undo() {
                                layer.invertMask(shapeIndex);
                            }
                        }
                );
            }else if(viewId == R.id.fine_tuning_text){
                //进入FineTuningLayout()调节界面
                MaskLayout.this.showFineTuningLayout();
            }else if(viewId == R.id.mask_animation_text){
                //进入动画编辑界面
                if (maskAnimationListener != null) {
                    // Passes the current mask's index to the listener. With no current shape, the
                    // click is only logged.
                    if (currentShape != null) {
                        maskAnimationListener.onMaskAnimationClick(currentShape.index);
                    } else {
                        AppLogger.error("MaskLayout","current shape is null on click property");
                    }
                }
            }
        }
    };

    /**
     * Builds a fresh list on each call. Nothing in it depends on the order of the buttons.
     */
    public List<View> getButtons(){
        List<View> buttonList = new ArrayList<>();
        buttonList.add(hideButton);
        buttonList.add(updateText);
        buttonList.add(cloneMaskText);
        buttonList.add(reverseText);
        buttonList.add(fineTuningText);
        buttonList.add(maskAnimationText);
        return buttonList;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void setActive(boolean active){
        if(active){
            this.setiAddShapeListener(new ShapeEditListener() {
                @Override
                public void setEditMode(int State) {
                    PathEditView editView = videoEditView.getPathView(layer);
                    if(editView != null){
                        editView.setEditMode(State);
                    }
                }

                @Override
                public int addShape(EditableShape he, int addMode, Map<String, Object> paramMap) {
                    //将数据加入film
                    //初始闭合状态处理
                    PathEditView editView = videoEditView.getPathView(layer);
                    // The shape is turned into content and forced closed, then stored as a mask
                    // under the shape's own id. The offset then moves the shape's bounds centre to
                    // the layer's centre. For example, with a 1080x1920 layer and a bounds centre
                    // of (200, 300), the offset is (540-200, 960-300) = (340, 660).
                    EntityGroupKey contentSpec = he.createContent(layer.getScreenContext(), true);
                    contentSpec.shapeData.setClose(true);
                    int id = he.getId();
                    layer.setMaskShape(id, layerKey, contentSpec.shapeData, contentSpec.anchor, Layer.LayerChangedFrom.UserAdjust);
                    MySize shapeSize = layer.getLayerSize();
                    RectF shapeBounds = he.getBounds();
                    layer.setMaskOffset(contentSpec.index, shapeSize.width / 2 - shapeBounds.centerX(), shapeSize.height / 2 - shapeBounds.centerY(), Layer.LayerChangedFrom.UserAdjust);
                    // The new shape is selected in the path editor, and its id is returned to the
                    // caller.
                    editView.selectShape(he.getId());
                    return he.getId();
                }


                @Override
                public Map<String, Object> getShapeInfo(int index) {
                    PathEditView editView = videoEditView.getPathView(layer);
                    return editView.getShapeInfo(index);
                }

                @Override
                public Mask findMask(int index) {
                    // An id of IdGenerator.InvalidId means "the path editor's current shape". If
                    // there is none, null is returned.
                    if (index != IdGenerator.InvalidId) {
                        return layer.getMask(index);
                    } else {
                        PathEditView editView = videoEditView.getPathView(layer);
                        EditableShape editShape = editView.getCurrentShape();
                        if (editShape != null) {
                            return layer.getMask(editShape.getId());
                        }
                    }
                    return null;
                }

                @Override
                public Mask removeMask(int index) {
                    // Follows the same rule as findMask, but shows the delete_dot_remind1 toast
                    // when InvalidId is given and nothing is selected. null is returned in that
                    // case.
                    if(index != IdGenerator.InvalidId){
                        return layer.removeMask(index);
                    }else{
                        PathEditView editView = videoEditView.getPathView(layer);
                        EditableShape editShape = editView.getCurrentShape();
                        if(editShape != null){
                            return layer.removeMask(editShape.getId());
                        }else{
                            Toast.makeText(getContext(), R.string.delete_dot_remind1, Toast.LENGTH_LONG).show();
                        }
                    }
                    return null;
                }

                /**
                 * 创建当前形状
                 */
                @Override
                public void createDefaultShape() {
                    PathEditView editView = videoEditView.getPathView(layer);
                    editView.createDefaultShape();
                }
            });
        }

        // The layer key is shown here, and onDestroy clears it with showToast(null).
        userActionHost.showToast(layerKey);

        //设置可编辑状态
        userActionHost.setLayerVisible(layer,false);
        videoEditView.setMaskEditEnable(layer,true);

        PathEditView editView = videoEditView.getPathView(layer);
        editView.setEditMode(0);

        if(currentShape != null && currentShape.shapeData != null){
            MaskLayout.this.setVisibleForMask(currentShape.shapeData.isClosed());
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy(){
        // Unregisters the listener added in the constructor, so layer changes no longer reach this
        // view after it is destroyed.
        layer.getMaskListeners().remove(this.layerListener);
        //设置可编辑状态
        userActionHost.setLayerVisible(layer,true);
        videoEditView.setMaskEditEnable(layer,false);
        userActionHost.showToast(null);

    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public Object getIdentifier() {
        return layer;
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public int getViewLayoutHeight() {
        return LayoutParams.MATCH_PARENT;
    }

    /**
     * Takes a snapshot of the layer's masks into maskList. create clears currentShape and asks the
     * path editor for a default shape; otherwise edit mode 2 is set. The DIY panel is built once
     * and pushed again on later calls, and only that reuse path selects currentShape in the path
     * editor before pushing.
     */
    public void showDIYShapeLayout(boolean create){
        maskList = new ArrayList(layer.getMasks(layerKey));
        if(create){
            currentShape = null;//创建新的形状,清除上一次选中的紧急
        }

        // The observer is registered on every call. It is removed either by its own notification
        // or by the DIY panel's cancel or hide callback.
        NotificationCenter.observe("KEYCODEBACK_HideDIYShapeLayout",svgLoadListener);

        if(shapeEditListener != null){
            if(create){
                shapeEditListener.createDefaultShape(); //创建默认的形状
            }else{
                shapeEditListener.setEditMode(2);
            }
        }

        if(diyShapeLayout != null){
            if(currentShape != null){ //通过选中形状显示,其它的部分.
                getMaskPathEditView().selectShape(currentShape.index);
            }
            userActionHost.getSettings().push(diyShapeLayout);
            return;
        }

        // Built with the path editor, the layer and the workspace. Its listeners are attached
        // right after the first push.
        diyShapeLayout = new DIYShapeLayout(getContext(),false, getMaskPathEditView(),layer,videoEditView.getWorkspace());
        userActionHost.getSettings().push(diyShapeLayout);
        diyShapeLayout.setOnClickBtListener(new DIYShapeLayout.OnClickBtListener() {

            // Cancel and hide do the same work: unregister the back observer, pop the panel, and
            // refresh button visibility for the shape that is still current.
            @Override
            public void onCancelClick() {
                NotificationCenter.removeObserver(svgLoadListener);
                userActionHost.getSettings().pop();
                if(currentShape != null && currentShape.shapeData != null){
                    MaskLayout.this.setVisibleForMask(currentShape.shapeData.isClosed());
                }
            }

            @Override
            public void onHideClick() {
                NotificationCenter.removeObserver(svgLoadListener);
                userActionHost.getSettings().pop();
                if(currentShape != null && currentShape.shapeData != null){
                    MaskLayout.this.setVisibleForMask(currentShape.shapeData.isClosed());
                }
            }
        });
        // The add mode reported by the DIY panel is passed straight on as the path editor's edit
        // mode.
        diyShapeLayout.setiAddShapeListener(new DIYShapeLayout.AddShapeListener() {
            @Override
            public void onAddShapeResult(int addMode) {
                if(shapeEditListener != null){
                    shapeEditListener.setEditMode(addMode);
                }
            }
        });

    }

    /**
     * 全新创建的形状
     */
    public void showChooseShapeLayout(){
        // Built once and pushed again on later calls; its listeners are attached only the first
        // time.
        if(chooseShapeLayout != null){
            userActionHost.getSettings().push(chooseShapeLayout);
            return;
        }

        chooseShapeLayout = new ChooseShapeLayout(getContext());
        chooseShapeLayout.setPicture2ShapeVisible(true);
        userActionHost.getSettings().push(chooseShapeLayout);

        chooseShapeLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                userActionHost.getSettings().pop();
            }
        });
        chooseShapeLayout.setiClickListener(new ChooseShapeLayout.ShapeChooserListener() {
            // Each choice first pops the chooser and then opens the next step: the SVG shape list,
            // the DIY panel with create set to true, or the image picker through loadImage.
            @Override
            public void onDefaultClick() {
                //选择SVG形状样式
                userActionHost.getSettings().pop();
                showShapeLayout();
            }

            @Override
            public void onDiyClick() {
                //选择自绘形状
                userActionHost.getSettings().pop();
                showDIYShapeLayout(true);
            }

            @Override
            public void onPicture2ShapeClick() {
                userActionHost.getSettings().pop();
                loadImage();
            }
        });
    }


    /**
     * Does nothing without a current shape. Otherwise it reads the current shape's state from the
     * layer again so the panel opens with fresh values.
     */
    public void showFineTuningLayout(){
        if(currentShape == null){
            return;
        }

        currentShape = layer.getMaskEntityKey(currentShape.index);
        Mask mask = layer.getMask(currentShape.index);
        if (mask != null && mask.isImageMaskShape()) {
            updateText.setVisibility(GONE);
        } else {
            updateText.setVisibility(VISIBLE);
        }
        // Scales are shown as whole percentages with the fraction dropped. For example, 1.25
        // becomes 125 and 0.999 becomes 99.
        int scaleX = (int) (currentShape.valueCallback.getScaleX() * 100);
        int scaleY = (int) (currentShape.valueCallback.getScaleY() * 100);
        // Translation comes from point1 and is cut down to an int. For example, 12.8 becomes 12.
        int translateX = (int) (currentShape.point1.x);
        int translateY = (int) (currentShape.point1.y);
        float rotate = currentShape.angle;

        // When the panel is reused, its size limit is set again from the composition bounds (which
        // may have changed), and the new values are loaded before it is pushed.
        if(fineTuningLayout != null){
            //修改最大值
            RectF bounds = layer.getComposition().getBounds();
            MySize compSize = new MySize(bounds.width(),bounds.height());
            fineTuningLayout.seteditViewSize(compSize);
            fineTuningLayout.setTranslateValue(translateX,translateY);
            fineTuningLayout.setScaleValue(scaleX,scaleY);
            fineTuningLayout.setRotateValue(rotate);
            userActionHost.getSettings().push(fineTuningLayout);
            return;
        }
        RectF bounds = layer.getComposition().getBounds();
        MySize compSize = new MySize(bounds.width(),bounds.height());
        fineTuningLayout = new FineTuningLayout(getContext(), compSize,false);
        fineTuningLayout.setTranslateValue(translateX,translateY);
        fineTuningLayout.setScaleValue(scaleX,scaleY);
        fineTuningLayout.setRotateValue(rotate);
        userActionHost.getSettings().push(fineTuningLayout);

        fineTuningLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                userActionHost.getSettings().pop();
            }
        });
        // Each gesture follows the same sequence. Its start callback records the old value, its
        // changed callback applies values live with no undo, and its end callback applies the
        // final value and records a single undo step from old to new. The fields below carry state
        // from the start callback to the end callback.
        fineTuningLayout.setOnValueChangeListener(new FineTuningLayout.ValueChangeListener() {
            boolean hadAnimation=false;
            ScaleXY startScale;
            PointF startPoint;
            float startAngle;
            double startTime;

            @Override
            public void onTranslateChanged(float transX, float transY, float rotate) {
                // A live drag moves the offset right away. Only onTranslateEnd records an undo
                // step.
                if(currentShape != null){
                    layer.setMaskOffset(currentShape.index, transX, transY, Layer.LayerChangedFrom.UserAdjust);
                }
            }

            @Override
            public void onTranslateStart() {
                if (currentShape == null) {
                    return;
                }
                // startPoint is the same PointF object as currentShape.point1; no copy is made
                // here.
                startPoint = currentShape.point1;
            }

            @Override
            public void  onScaleEnd(final float scaleX, final float scaleY, float rotate) {
                if(currentShape == null){
                    return;
                }
                // Applies the final scale, then captures the before-values and the start time as
                // finals for the undo step.
                layer.j6(currentShape.index,scaleX,scaleY, Layer.LayerChangedFrom.UserAdjust);
                final ScaleXY beforeValue = startScale;
                final boolean hadAni=this.hadAnimation;
                final Layer layer = MaskLayout.this.layer;
                final double time = this.startTime;
                // The index is captured now, so the undo step acts on this mask even if
                // currentShape later points at another mask.
                final int shapeIndex = MaskLayout.this.currentShape.index;
                userActionHost.getUndoManager().add(
                        new UserAction() {
                            @Override
                            public void perform() {
                                // perform first jumps the timeline to the time the gesture
                                // started, then sets the scale at that same time.
                                MaskLayout.this.userActionHost.setZoom(layer.toTimelineTime(time));
                                layer.setMaskScaleAt(shapeIndex, scaleX, scaleY, time, Layer.LayerChangedFrom.UserAdjust);
                                // The panel is updated only while the affected mask is still the
                                // current one. Values are shown as percentages, for example 0.5 is
                                // shown as 50.
                                if (shapeIndex == currentShape.index) {
                                    fineTuningLayout.setScaleValue((int) (scaleX * 100), (int) (scaleY * 100));
                                }
                            }

                            @Override
                            public void undo() {
                                MaskLayout.this.userActionHost.setZoom(layer.toTimelineTime(time));
                                layer.setMaskScaleAt(shapeIndex, beforeValue.getScaleX(), beforeValue.getScaleY(), time, Layer.LayerChangedFrom.UserAdjust);
                                if (shapeIndex == currentShape.index) {
                                   fineTuningLayout.setScaleValue((int) (beforeValue.getScaleX() * 100), (int) (beforeValue.getScaleY() * 100));
                                }
                                // A scale keyframe that this gesture created is removed on undo.
                                // For example, if hadAni is false and the scale is animated now,
                                // the keyframe at startTime is deleted.
                                final boolean hadAnimNow = layer.isMaskScaleAnimated(shapeIndex);
                                if (!hadAni && hadAnimNow) {
                                    layer.removeMaskScaleKeyframe(shapeIndex, time);
                                }
                            }
                        }
                );
            }

            @Override
            public void onRotateEnd(float translateX, float translateY, float rotate) {
                if(currentShape == null) {
                    return;
                }
                // Unlike scale, the time for rotate comes from layer.getCompositionTime when the gesture ends.
                final double time = layer.getCompositionTime();
                // The final angle is applied, and the angle from onRotateStart becomes the undo
                // value.
                layer.setCurrentMaskRotation(currentShape.index, rotate, Layer.LayerChangedFrom.UserAdjust);
                final float beforeValue = startAngle;
                final Layer layer = MaskLayout.this.layer;
                final int shapeIndex = MaskLayout.this.currentShape.index;
                userActionHost.getUndoManager().add(
                        new UserAction() {
                            @Override
                            public void perform() {
                                MaskLayout.this.userActionHost.setZoom(layer.toTimelineTime(time));
                                // rotate is the gesture's final angle, captured from the method
                                // parameter.
                                layer.setCurrentMaskRotation(shapeIndex, rotate, Layer.LayerChangedFrom.UserAdjust);
                                if (shapeIndex == currentShape.index) {
                                    fineTuningLayout.setRotateValue(rotate);
                                }
                            }

                            @Override
                            public void undo() {
                                MaskLayout.this.userActionHost.setZoom(layer.toTimelineTime(time));
                                layer.setCurrentMaskRotation(shapeIndex, beforeValue, Layer.LayerChangedFrom.UserAdjust);
                                if (shapeIndex == currentShape.index) {
                                    fineTuningLayout.setRotateValue(beforeValue);
                                }
                            }
                        }
                );
            }

            @Override
            public void onTranslateEnd(final float transX, final float transY, float scale) {
                if(currentShape == null){
                    return;
                }
                // The final offset is applied. beforePoint comes from onTranslateStart, and the
                // time is taken as the gesture ends.
                layer.setMaskOffset(currentShape.index, transX, transY, Layer.LayerChangedFrom.UserAdjust);
                final PointF beforePoint = startPoint;
                final double time = MaskLayout.this.layer.getCompositionTime();
                final Layer layer = MaskLayout.this.layer;
                final int shapeIndex = MaskLayout.this.currentShape.index;
                userActionHost.getUndoManager().add(
                        new UserAction() {
                            @Override
                            public void perform() {
                                MaskLayout.this.userActionHost.setZoom(layer.toTimelineTime(time));
                                layer.setMaskOffset(shapeIndex, transX, transY, Layer.LayerChangedFrom.UserAdjust);
                                if (shapeIndex == currentShape.index) {
                                    // perform refreshes the panel with the float values and a
                                    // third argument of 0.0f; undo uses the two-argument overload
                                    // with values cut down to int.
                                    fineTuningLayout.setTranslateValue(transX, transY, 0.0f);
                                }
                            }

                            @Override
                            public void undo() {
                                MaskLayout.this.userActionHost.setZoom(layer.toTimelineTime(time));
                                layer.setMaskOffset(shapeIndex, beforePoint.x, beforePoint.y, Layer.LayerChangedFrom.UserAdjust);
                                if (shapeIndex == currentShape.index) {
                                    fineTuningLayout.setTranslateValue((int)beforePoint.x, (int)beforePoint.y);
                                }
                            }
                        }
                );

            }

            @Override
            public void onScaleStart() {
              // hadAnimation is reset on every start, then set only if a scale keyframe already
              // exists at this moment. onScaleEnd's undo uses that flag to decide whether to
              // remove a keyframe.
              if(MaskLayout.this.currentShape != null){
                  hadAnimation=false;
                  startScale=currentShape.valueCallback;
                  startTime = layer.getCompositionTime();
                  if (layer.getMaskScaleKeyframe(MaskLayout.this.currentShape.index)!=null) {
                      hadAnimation = true;
                  }
              }
            }

            @Override
            public void onRotateChanged(float transX, float transY, float rotate) {
                if(currentShape != null){
                    layer.setCurrentMaskRotation(currentShape.index,rotate, Layer.LayerChangedFrom.UserAdjust);
                }
            }

            @Override
            public void onScaleChanged(final float scaleX, float scaleY, float rotate) {
                if (currentShape == null) {
                    return;
                }
                layer.j6(currentShape.index, scaleX, scaleY, Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onRotateStart() {
                if(currentShape == null){
                    return;
                }
                // The angle at the start of the rotation gesture becomes the value that
                // onRotateEnd's undo step restores.
                startAngle=currentShape.angle;
            }

        });

    }

    /**
     * Turns a picked image into a mask. The image is fitted into half the screen size, normalised
     * against the full screen size, stored under a new id with its anchor at the image centre, and
     * then offset so it sits at the centre of the layer.
     */
    public void addImageMask(ResourceHolder holder) {
        try{
            // The holder is attached to the layer first. If a later step throws, nothing here
            // reverses this call.
            holder.addLayer(layer);

            ImageMaskShapeData data = new ImageMaskShapeData();
            data.setResourceLayer(holder);
            data.frameCount = holder.getResource().getSource().getRender().getFrameCount2();
            int imageW = holder.getResource().getOutWidth();
            int imageH = holder.getResource().getOutHeight();

            AbstractKeyframeContext screenSpace = layer.getScreenContext();
            MySize screenSize = screenSpace.getSize();
            // viewSize is a new MySize built from the screen size and then halved. screenSize
            // stays at full size for normalize.
            MySize viewSize = new MySize(screenSpace.getSize());
            viewSize.width = viewSize.width / 2;
            viewSize.height = viewSize.height / 2;

            MySize imageSize = BitmapUtils.fitSize(new MySize(imageW, imageH), viewSize.width, viewSize.height);
            data.imageSize.set(imageSize.width, imageSize.height);
            data.normalize(screenSize.width,screenSize.height);

            // A new id is made for each image mask added from this screen.
            int resourceMaskId = IdGenerator.nextId();

            MySize layerSize = layer.getLayerSize();
            RectF bound = new RectF(0,0,imageSize.width,imageSize.height);

            //蒙版原始大小和layer相同,放在layer中央,自由形状放在中央
            float translateX = layerSize.width / 2 - bound.centerX();
            float translateY = layerSize.height/ 2 - bound.centerY();

            PointF anchor = new PointF(imageSize.width / 2 , imageSize.height / 2);
            // Stored with the Other source, so layerListener.b also moves the path editor's
            // selection to this mask.
            layer.setMaskShape(resourceMaskId, layerKey, data, anchor, Layer.LayerChangedFrom.Other);
            layer.setMaskOffset(resourceMaskId, translateX, translateY, Layer.LayerChangedFrom.UserAdjust);
        }catch (Exception e){
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public MaskListAdapter maskAdapter;
    /**
     * Binds the mask list views, fills the adapter from the layer's list and, if masks exist,
     * makes the adapter's selected mask the current shape and selects it in the path editor.
     */
    public void initAddedMasks(){
        addedLayout = (RelativeLayout) findViewById(R.id.added_ly);
        addedMaskBody = (RecyclerView) findViewById(R.id.added_mask_body);
        noAddedRemind = (TextView) findViewById(R.id.no_added_remind);
        noAddedRemind.setVisibility(View.GONE);

        // One span with horizontal orientation, so the masks are laid out in a single scrolling
        // row.
        ExpandStaggeredManager manager = new ExpandStaggeredManager(1,StaggeredGridLayoutManager.HORIZONTAL);
        addedMaskBody.setLayoutManager(manager);

        maskAdapter = new MaskListAdapter(getContext(),layer);
        addedMaskBody.setAdapter(maskAdapter);

        List<Mask> maskList = layer.getMasks(layerKey);
        maskAdapter.setMasks(maskList);
        if(maskList.size() > 0){
            menuScrollView.setVisibility(View.VISIBLE);
            // With a non-empty list, the adapter's selected mask is used without a null check.
            Mask currentEditMask = maskAdapter.getSelectedMask();
            currentShape = layer.getMaskEntityKey(currentEditMask.getId()); //从整个shapelist中获取当前操作的蒙版, 更新对应参数
            if(currentShape != null && currentShape.shapeData != null){
                MaskLayout.this.setVisibleForMask(currentShape.shapeData.isClosed());
            }
            getMaskPathEditView().selectShape(currentEditMask.getId());
        }else{
            menuScrollView.setVisibility(View.GONE);
        }

        maskAdapter.setOnMaskActionListener(new MaskListAdapter.OnMaskActionListener() {
            @Override
            public void onAddClick() {
                //添加新的蒙版
                showChooseShapeLayout();
            }

            @Override
            public void onDeleteMask(final Mask deletedMask) {
                // The deletion happens now. Its undo step adds the same Mask object back with addMask.
                final double time = layer.getCompositionTime();
                layer.removeMask(deletedMask.getId());
                final Layer layer = MaskLayout.this.layer;
                userActionHost.getUndoManager().add(
                        new UserAction() {
                            @Override
                            public void perform() {
                                MaskLayout.this.userActionHost.setZoom(layer.toTimelineTime(time));
                                layer.removeMask(deletedMask.getId());
                            }

                            @Override
                            public void undo() {
                                MaskLayout.this.userActionHost.setZoom(layer.toTimelineTime(time));
                                layer.addMask(deletedMask, Layer.LayerChangedFrom.Other);
                            }
                        }
                );
            }

            @Override
            public void onSelectMask(Mask currentEditMask) {
                //取消已选中的编辑点,并更新添加列表中的蒙版
                getMaskPathEditView().selectShape(currentEditMask.getId());
                currentShape = layer.getMaskEntityKey(currentEditMask.getId()); //从整个shapelist中获取当前操作的蒙版, 更新对应参数
                if(currentShape != null && currentShape.shapeData != null){
                    MaskLayout.this.setVisibleForMask(currentShape.shapeData.isClosed());
                }

                // Shows the menu row again if it was hidden by an empty list.
                if(menuScrollView.getVisibility() == View.GONE){
                    menuScrollView.setVisibility(View.VISIBLE);
                }
                Mask mask = layer.getMask(currentEditMask.getId());
                if(mask != null && mask.isImageMaskShape()){
                    updateText.setVisibility(View.GONE);
                }else{
                    updateText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * duplicateMask clones the mask right away. The undo step removes the clone by its id, and redo adds that
     * same object again.
     */
    public void cloneMask() {
        // Without a selected mask in the adapter, nothing is cloned and no undo step is added.
        Mask selectedMask=maskAdapter.getSelectedMask();
        if (selectedMask!=null) {
            final Mask mask = layer.duplicateMask(selectedMask.getId());
            final Layer layer = MaskLayout.this.layer;
            // The time is read after the duplicate exists. Both perform and undo jump the timeline
            // back to it.
            final double time = layer.getCompositionTime();
            userActionHost.getUndoManager().add(
                    new UserAction() {
                        @Override
                        public void perform() {
                            MaskLayout.this.userActionHost.setZoom(layer.toTimelineTime(time));
                            layer.addMask(mask, Layer.LayerChangedFrom.Other);
                        }

                        @Override
                        public void undo() {
                            userActionHost.setZoom(layer.toTimelineTime(time));
                            layer.removeMask(mask.getId());
                        }
                    }
            );
        }
    }

    private void setiAddShapeListener(ShapeEditListener i) {
        this.shapeEditListener = i;
    }

    /**
     * The bridge from the sub-panels to the path editor and the layer. For findMask and
     * removeMask, the id IdGenerator.InvalidId means the path editor's current shape.
     */
    public interface ShapeEditListener {
        public void setEditMode(int State);
        public int addShape(EditableShape he, int addMode, Map<String, Object> paramMap);
        public Map<String, Object> getShapeInfo(int id);
        public Mask findMask(int id);
        public Mask removeMask(int id);
        public void createDefaultShape();
    }

    public MaskAnimationListener maskAnimationListener;
    public void setOnClickHideListener(HideListener listener) {
        this.hideListener = listener;
    }

    public void setOnClickMaskAnimationListener(MaskAnimationListener listener) {
        this.maskAnimationListener = listener;
    }

    public FineTuningLayout fineTuningLayout;

     /**
      * Looks up the path view through userActionHost.getVideoEditView, not through the
      * videoEditView field, so it needs userActionHost to be set.
      */
     public PathEditView getMaskPathEditView(){
      return  userActionHost.getVideoEditView().getPathView(layer);
    }

    /**
     * The shape list is built once and pushed again later, with setIgnoreNext(true) applied before
     * every push. Its host passes each request on to shapeEditListener, returning
     * IdGenerator.InvalidId or null when no listener is installed.
     */
    public void showShapeLayout(){
            if(shapeLayout != null){
                shapeLayout.setIgnoreNext(true);
                userActionHost.getSettings().push(shapeLayout);
                return;
            }
            shapeLayout = new ShapeListUI(getContext(), userActionHost, layer);
            shapeLayout.setIgnoreNext(true);
            userActionHost.getSettings().push(shapeLayout);
           shapeLayout.setHost(new ShapeListUI.ShapeHost() {
            @Override
            public void reset(int addMode) {
                if (MaskLayout.this.shapeEditListener != null) {
                    shapeEditListener.setEditMode(addMode);
                }
            }

            @Override
            public int bindShape(EditableShape he, int addMode, Map<String, Object> paramMap) {
                if (shapeEditListener != null) {
                    return shapeEditListener.addShape(he, addMode, paramMap);
                }else {
                    return IdGenerator.InvalidId;
                }
            }

            @Override
            public Map<String,Object> captureState(int id) {
                if (shapeEditListener!=null) {
                    return shapeEditListener.getShapeInfo(id);
                }
                return null;
            }


            // obj must be a Mask, because the cast throws ClassCastException otherwise. The mask
            // is added back to the layer with the Other source and its id is returned.
            @Override
            public int restoreId(Object obj) {
                Mask mask=(Mask)obj;
                layer.addMask(mask, Layer.LayerChangedFrom.Other);
                return mask.getId();
            }

            @Override
            public float getScale() {
                return ScaleBroadcaster.getScale();
            }

            // getStateObject only looks the mask up; getSavedObject removes it from the layer and
            // returns it.
            @Override
            public Mask getStateObject(int id) {
                Mask mask = null;
                if (MaskLayout.this.shapeEditListener != null) {
                    mask = shapeEditListener.findMask(id);
                }
                return mask;
            }

            @Override
            public Mask getSavedObject(int id) {
                Mask mask = null;
                if (MaskLayout.this.shapeEditListener != null) {
                    mask = shapeEditListener.removeMask(id);
                }
                return mask;
            }

            // The four addSvg methods differ only in the asset path. The id is reserved and
            // returned right away, and the shape reaches addShape only when onLoaded runs.
            @Override
            public int addSvg1(Map<String, Object> params) {
                if (MaskLayout.this.shapeEditListener != null) {
                    final int id = IdGenerator.nextId();
                    ShapeManager.getInstance().loadFromAssets(id, layer.computeMatrix(), ScaleBroadcaster.getScale(), getContext(), layer.getLayerSize(), "svgs/svg1.svg", params, new ShapeManager.LoadCallback() {
                        @Override
                        public void onLoaded(int shapeId, EditableShape shape) {
                            shapeEditListener.addShape(shape, shapeId, params);
                        }
                    });
                    return id;
                }
                return IdGenerator.InvalidId;
            }

            @Override
            public int addSvg2(Map<String, Object> params) {
                if (MaskLayout.this.shapeEditListener != null) {
                    final int id = IdGenerator.nextId();
                    ShapeManager.getInstance().loadFromAssets(id, layer.computeMatrix(), ScaleBroadcaster.getScale(), getContext(), layer.getLayerSize(), "svgs/svg2.svg", params, new ShapeManager.LoadCallback() {
                        @Override
                        public void onLoaded(int shapeId, EditableShape shape) {
                            shapeEditListener.addShape(shape, shapeId, params);
                        }
                    });
                    return id;
                }
                return IdGenerator.InvalidId;
            }

            @Override
            public int addSvg3(Map<String, Object> params) {
                if (MaskLayout.this.shapeEditListener != null) {
                    final int id = IdGenerator.nextId();
                    ShapeManager.getInstance().loadFromAssets(id, layer.computeMatrix(), ScaleBroadcaster.getScale(), getContext(), layer.getLayerSize(), "svgs/svg3.svg", params, new ShapeManager.LoadCallback() {
                        @Override
                        public void onLoaded(int shapeId, EditableShape shape) {
                            shapeEditListener.addShape(shape, shapeId, params);
                        }
                    });
                    return id;
                }
                return IdGenerator.InvalidId;
            }

            @Override
            public int addSvg4(Map<String, Object> params) {
                if (MaskLayout.this.shapeEditListener != null) {
                    final int id = IdGenerator.nextId();
                    ShapeManager.getInstance().loadFromAssets(id, layer.computeMatrix(), ScaleBroadcaster.getScale(), getContext(), layer.getLayerSize(), "svgs/svg4.svg", params, new ShapeManager.LoadCallback() {
                        @Override
                        public void onLoaded(int shapeId, EditableShape shape) {
                            shapeEditListener.addShape(shape, shapeId, params);
                        }
                    });
                    return id;
                }
                return IdGenerator.InvalidId;
            }


            @Override
            public MySize getShapeSize() {
                return layer.getLayerSize();
            }

            @Override
            public Matrix getParentMatrix() {
                return layer.computeMatrix();
            }
        });
    }

    /**
     * 打開蒙版動畫
     */
    public void openMaskAnimation() {
        // With a selected mask, a MaskTransformEditor is built for it and bound to this layer
        // through the host. Without a selected mask, nothing happens.
        Mask selectedMask=maskAdapter.getSelectedMask();
        if(selectedMask!=null)  {
            MaskTransformEditor maskTransformEditor = new MaskTransformEditor(getContext(), videoEditView, layer, selectedMask, userActionHost);
            userActionHost.bindLayerView(maskTransformEditor,layer);
        }
    }


    /**
     * Returns null when there is no current shape or when the layer has no mask at that index.
     */
    public Mask getCurrentMask() {
        if (currentShape==null){
            return null;
        }
        return layer.getMask(currentShape.index);
    }

    /**
     * Undoable change of a mask's op. setMaskOperation sets the op and returns the previous one.
     */
    public static class MaskOpAction extends UserAction {
        /**
         * undoOp is the op before the change and op is the new one. Both perform and undo simply
         * set one of them on maskId.
         */
        public final int undoOp;
        public final int op;
        public final Layer layer;
        public final int maskId;
        public MaskOpAction(int undoOp, int op, Layer layer, int maskId) {
            this.undoOp = undoOp;
            this.op = op;
            this.layer = layer;
            this.maskId = maskId;
        }

        @Override
        public void perform() {
            layer.setMaskOperation(maskId,op);
        }

        @Override
        public void undo() {
            layer.setMaskOperation(maskId,undoOp);
        }
    }


    /**
     * Only op 1 selects AND. Every other value, for example 0 or 2, selects OR, and with no
     * current mask neither button is selected.
     */
    public void updateMaskOpState() {
        Mask mask=getCurrentMask();
        if (mask==null) {
            maskOrOpText.setSelected(false);
            maskAndOpText.setSelected(false);
        } else {
            if (mask.getState().maskOp==1) {
                maskOrOpText.setSelected(false);
                maskAndOpText.setSelected(true);
            } else {
                maskOrOpText.setSelected(true);
                maskAndOpText.setSelected(false);
            }
        }
    }

    public void refreshFineTuning(Mask mask) {
        //刷新
        currentShape = layer.getMaskEntityKey(mask.getId());
        if (mask.isImageMaskShape()) {
            updateText.setVisibility(GONE);
        } else {
            updateText.setVisibility(VISIBLE);
        }

        // Missing parts fall back to defaults: scale 1.0 (shown as 100), translation 0 and
        // rotation 0.
        float fineScaleX = 1.0f;
        if (currentShape != null && currentShape.valueCallback != null) {
            fineScaleX = currentShape.valueCallback.getScaleX();
        }
        float fineScaleY = 1.0f;
        if (currentShape != null && currentShape.valueCallback != null) {
            fineScaleY = currentShape.valueCallback.getScaleY();
        }

        int translateX = 0;
        if (currentShape != null && currentShape.point1 != null) {
            translateX = (int) (currentShape.point1.x);
        }
        int translateY = 0;
        if (currentShape != null && currentShape.point1 != null) {
            translateY = (int) (currentShape.point1.y);
        }

        float rotate = 0;
        if (currentShape != null) {
            rotate = currentShape.angle;
        }

        // Values reach the panel only after it has been built once by showFineTuningLayout.
        if (fineTuningLayout != null) {
            fineTuningLayout.setTranslateValue(translateX, translateY);
            fineTuningLayout.setScaleValue((int) (fineScaleX * 100), (int) (fineScaleY * 100));
            fineTuningLayout.setRotateValue(rotate);
        }
    }

    public interface MaskAnimationListener {
        public void onMaskAnimationClick(int id);
    }

    /**
     * Registers a one-off selection callback with the host. An error shows a short toast with its
     * message. A result is posted through ThreadPools.postOnMain, and addImageMask runs there.
     */
    public void loadImage() {
        userActionHost.setSelectionListener(new ResCallback() {
            @Override
            public void onError(@NonNull Exception e) {
                ToastUtils.showShortToast(getContext(), e.getMessage());
            }

            @Override
            public void onResult(@NonNull final ResourceHolder resourceHolder, boolean fromCache) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        addImageMask(resourceHolder);
                    }
                });
            }
        });
    }
}
