/*
 * Shows a list of shape-mask resources through an embedded UseResourceUI and, when one is picked,
 * replaces the layer's current shape with it. The resource callback feeds applyResource, which
 * sends four bundled SVG paths to the host's addSvg methods and loads any other asset or JSON
 * shape through ShapeManager. currentId and ignoreNext are shared by applyResource and
 * ShapeAction. Unless ignoreNext says to skip it, each application removes the shape at currentId,
 * then stores the new id and records a ShapeAction on the editor's undo manager. setHost must be
 * called first, because every branch checks for a null host and does nothing without one.
 */
package layout.ae.ui.shape;

import android.content.Context;
import android.graphics.Matrix;
import android.view.View;

import ui.viewstack.ViewStack;

import app.async.HideListener;
import app.dialog3.SearchLauncher;
import app.goods.GoodsManageLocator;
import app.shape.EditableShape;
import shape.ShapeManager;
import app.util2.AppLogger;

import callbacks.EditorView;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.data.MySize;
import com.elrirel.network.HttpManage;
import com.elrirel.utils.FileUtils;
import com.elrirel.utils.UserAction;

import app.callback.ActionCallback;

import java.util.Map;

import layout.ae.goods.aeeditor.UseResourceUI;
import layout.ae.goods.data.AECommonResource;
import layout.ae.persist.IdGenerator;

/**
 * Screen whose lifecycle calls, view, height and pop check are all passed on to resourceUI, while
 * getIdentifier returns the layer given to the constructor.
 */
public class ShapeListUI implements ViewStack.Screen{

    /**
     * Owner-side operations keyed by shape id. applyResource uses the add and bind methods to
     * create shapes, and captureState and getSavedObject to snapshot the shape being replaced.
     * ShapeAction uses getSavedObject and restoreId to move shapes out and back during undo and
     * redo.
     */
    public static interface ShapeHost{
        /**
         * Called from the ShapeManager load callback with the loaded shape, its id and the
         * replaced shape's state map, which is null when nothing was replaced.
         */
        public int bindShape(EditableShape shape, int id,Map<String,Object> state);
        public void reset(int id);
        /**
         * getScale, getParentMatrix and getShapeSize are read only as arguments for the
         * ShapeManager load calls.
         */
        public float getScale();
        public Matrix getParentMatrix();
        public MySize getShapeSize();
        /**
         * Snapshot of the replaced shape's settings, handed to the new shape so they carry over.
         */
        public Map<String,Object> captureState(int id);
        /**
         * Each builds one bundled SVG from the old state map (null if nothing was replaced) and
         * returns the new shape's id.
         */
        public int addSvg4(Map<String,Object> state);
        public int addSvg3(Map<String,Object> state);
        public int addSvg1(Map<String,Object> state);
        public int addSvg2(Map<String,Object> state);
        /**
         * getStateObject is read right after a shape is created and becomes the action's newState.
         * getSavedObject is read when a shape is removed. restoreId takes either object and
         * returns the id of the shape it recreates.
         */
        public <T> T getStateObject(int id);
        public <T> T getSavedObject(int id);
        public int restoreId(Object obj);
    }

    public final String tag="ShapeList";
    public Layer layer;
    public final EditorView editor;
    /**
     * Starts true, so the first resource applied after construction, or after setIgnoreNext(true),
     * leaves the shape at currentId in place. applyResource clears it after that one use, and the
     * recorded ShapeAction keeps the flag as skipRemove.
     */
    public boolean ignoreNext=true;
    public ShapeHost host;
    /**
     * Fired by resourceUI when the user picks a resource.
     */
    public final ActionCallback<AECommonResource> resourceCallback=new ActionCallback<AECommonResource>() {
        @Override
        public void doAction(AECommonResource data) {
            applyResource(data);
        }
    };
    public final UseResourceUI resourceUI;

    public void applyResource(AECommonResource data) {
        // The resource is added to the goods manager's shape-mask list before any check, so it is
        // recorded even when the http check below returns early.
        GoodsManageLocator.getGoodsManage().addCommonResToList(GoodsManageLocator.getGoodsManage().getResTypeName(SearchLauncher.getShapeMaskType()), data, null);
        // 获得形状数据
        String dataUri = data.getDataUri();
        // Asset URIs are turned into asset paths so they can match the bundled svg paths below.
        // http URLs are rejected, and any other URI is read as JSON text in the last branch.
        boolean assets=FileUtils.isAssetsUri(dataUri);
        if (assets) {
            dataUri = FileUtils.toAssetsPath(dataUri);
        } else if (HttpManage.isHttpUrl(dataUri)){
            AppLogger.error(tag,"shape url is http, invalid url,"+dataUri);
            return;
        }
        //设置形状数据到图层
        if("svgs/svg1.svg".equals(dataUri)){
            if(host!=null){
                boolean skipRemove=ignoreNext;
                int oldId=currentId;
                Map<String, Object> oldJsonObj=null;
                Object oldImageData=null;
                if(!skipRemove){
                    // When currentId holds IdGenerator.InvalidId nothing is removed, so oldJsonObj
                    // and oldImageData stay null and the new shape starts from default state.
                    if(currentId!=IdGenerator.InvalidId){
                        ShapeManager.getInstance().remove(currentId);
                        oldJsonObj=host.captureState(currentId);
                        oldImageData=host.getSavedObject(currentId);
                    }
                }else{
                    // Only one application is skipped; later ones replace the shape again.
                    ignoreNext=false;
                }
                currentId=host.addSvg1(oldJsonObj);
                Object newImageData=host.getStateObject(currentId);
                // Recorded after the change is already applied. Note that the constructor takes
                // the new state before the old one.
                editor.getUndoManager().add(new ShapeAction(skipRemove,oldId,currentId,newImageData,oldImageData));
            }
        }
        else if("svgs/svg2.svg".equals(dataUri)) {
            if(host!=null){
                boolean skipRemove=ignoreNext;
                int oldId=currentId;
                Map<String, Object> oldJsonObj=null;
                Object oldImageData=null;
                if(!skipRemove){
                    if(currentId!=IdGenerator.InvalidId){
                        ShapeManager.getInstance().remove(currentId);
                        oldJsonObj=host.captureState(currentId);
                        oldImageData=host.getSavedObject(currentId);
                    }
                }else{
                    ignoreNext=false;
                }
                currentId=host.addSvg2(oldJsonObj);
                Object newImageData=host.getStateObject(currentId);
                editor.getUndoManager().add(new ShapeAction(skipRemove,oldId,currentId,newImageData,oldImageData));
            }
        } else if("svgs/svg3.svg".equals(dataUri)){
            if(host!=null){
                boolean skipRemove=ignoreNext;
                int oldId=currentId;
                Map<String, Object> oldJsonObj=null;
                Object oldImageData=null;
                if(!skipRemove){
                    if(currentId!=IdGenerator.InvalidId){
                        ShapeManager.getInstance().remove(currentId);
                        oldJsonObj=host.captureState(currentId);
                        oldImageData=host.getSavedObject(currentId);
                    }
                }else{
                    ignoreNext=false;
                }
                currentId =host.addSvg3(oldJsonObj);
                Object newImageData=host.getStateObject(currentId);
                editor.getUndoManager().add(new ShapeAction(skipRemove,oldId,currentId,newImageData,oldImageData));
            }
        } else if("svgs/svg4.svg".equals(dataUri)){
            if(host!=null){
                boolean skipRemove=ignoreNext;
                int oldId=currentId;
                Map<String, Object> oldJsonObj=null;
                Object oldImageData=null;
                if(!skipRemove){
                    if(currentId!=IdGenerator.InvalidId){
                        ShapeManager.getInstance().remove(currentId);
                        oldJsonObj=host.captureState(currentId);
                        oldImageData=host.getSavedObject(currentId);
                    }
                }else{
                    ignoreNext=false;
                }
                currentId =host.addSvg4(oldJsonObj);
                Object newImageData=host.getStateObject(currentId);
                editor.getUndoManager().add(new ShapeAction(skipRemove,oldId,currentId,newImageData,oldImageData));
            }
        } else{
            // Custom shapes load through a ShapeManager callback, so the undo entry is added only
            // inside onLoaded. currentId already holds the new id before that callback runs.
            if(host!=null){
                final boolean skipRemove=ignoreNext;
                final int oldId=currentId;
                Map<String, Object> oldJsonObj=null;
                Object oldImageData=null;
                if(!skipRemove){
                    if(currentId!=IdGenerator.InvalidId){
                        ShapeManager.getInstance().remove(currentId);
                        oldJsonObj=host.captureState(currentId);
                        oldImageData=host.getSavedObject(currentId);
                    }
                }else{
                    ignoreNext=false;
                }
                // The new id is taken before loading starts and kept in newId, so the callbacks
                // below use the id this load began with, even if currentId changes meanwhile.
                currentId=IdGenerator.nextId();
                final int newId=currentId;
                MySize imageSize=host.getShapeSize();
                // Asset shapes load by path with the resource UI's context. Other URIs are read as
                // UTF-8 text on the calling thread and passed to loadFromJson.
                if(assets){
                    final Map<String, Object> finalOldJsonObj = oldJsonObj;
                    final Object finalOldImageData = oldImageData;
                    ShapeManager.getInstance().loadFromAssets(currentId, host.getParentMatrix(), host.getScale(), resourceUI.getContext(), imageSize, dataUri, oldJsonObj, new ShapeManager.LoadCallback() {
                        @Override
                        public void onLoaded(int id, EditableShape shape) {
                            // Binding with the state map captured before the load carries the
                            // replaced shape's settings over to the loaded one.
                            host.bindShape(shape, id, finalOldJsonObj);
                            Object newImageData=host.getStateObject(newId);
                            editor.getUndoManager().add(new ShapeAction(skipRemove,oldId,newId,newImageData, finalOldImageData));
                        }
                    });
                } else {
                    String json = FileUtils.readUrlTextUtf8(dataUri);
                    final Map<String, Object> finalOldJsonObj1 = oldJsonObj;
                    final Object finalOldImageData1 = oldImageData;
                    ShapeManager.getInstance().loadFromJson(currentId,host.getParentMatrix(), host.getScale(), resourceUI.getContext(),imageSize, json, oldJsonObj, new ShapeManager.LoadCallback() {
                        @Override
                        public void onLoaded(int id, EditableShape shape) {
                            host.bindShape(shape, id, finalOldJsonObj1);
                            Object newImageData=host.getStateObject(newId);
                            editor.getUndoManager().add(new ShapeAction(skipRemove,oldId,newId,newImageData, finalOldImageData1));
                        }
                    });
                }
            }
        }
    }
    /**
     * Id of the shape this screen last placed. It starts at -1 and is rewritten by applyResource
     * and by ShapeAction's perform and undo.
     */
    public int currentId=-1;

    public ShapeListUI(Context context, EditorView editor, Layer layer) {
        this.layer = layer;
        this.editor = editor;
        // On hide, changeListener is told first, then the host is asked to reset with id 0. Both
        // are skipped while null.
        resourceUI=new UseResourceUI(SearchLauncher.getShapeMaskType(), "", editor.getFragmentManager(), editor.getSettings(), editor.getCurrentIndex(), editor.getActivity(), resourceCallback, new HideListener() {
            @Override
            public void onHide() {
                if(changeListener!=null){
                    changeListener.onHide();
                }
                if(host!=null){
                    host.reset(0);
                }

            }
        },true,"");
        initialize();
    }

    private void initialize() {
    }

    @Override
    public void onPause() {
        resourceUI.onPause();
    }

    @Override
    public void onResume() {
        resourceUI.onResume();
    }

    @Override
    public void setActive(boolean active) {
        resourceUI.setActive(active);
    }

    @Override
    public void onDestroy() {
        resourceUI.onDestroy();
    }

    /**
     * Passing true makes the next applyResource keep the current shape instead of removing it.
     */
    public void setIgnoreNext(boolean ignoreNext) {
        this.ignoreNext = ignoreNext;
    }

    /**
     * Optional. It is told when resourceUI hides, before host.reset(0).
     */
    public HideListener changeListener;
    public void setChangeListener(HideListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public Object getIdentifier() {
        return layer;
    }

    @Override
    public View getView() {
        return resourceUI.getView();
    }

    @Override
    public int getViewLayoutHeight() {
        return resourceUI.getViewLayoutHeight();
    }

    public void setHost(ShapeHost hostActivity) {
        this.host = hostActivity;
    }

    /**
     * Undo entry for one shape replacement. Because the change is already done when the entry is
     * recorded, perform repeats it and undo reverses it. Each of them refreshes the stored state
     * of the shape it removes, so the next step restores that latest version.
     */
    public class ShapeAction extends UserAction {
        public boolean skipRemove;
        public int oldId,newId;
        public Object oldState,newState;
        public ShapeAction(boolean skipRemove, int oldId, int newId, Object newState,Object oldState ){
            this.skipRemove=skipRemove;
            this.oldId=oldId;
            this.newId=newId;
            this.oldState=oldState;
            this.newState=newState;
        }

        @Override
        public void perform() {
            // When the original application skipped removal, redo also leaves the old shape in
            // place.
            if(!skipRemove&&oldId!=IdGenerator.InvalidId){
                ShapeManager.getInstance().remove(oldId);
                oldState=host.getSavedObject(oldId);
            }
            // Recreates the new shape from newState and makes its id current.
            currentId=host.restoreId(newState);
        }

        @Override
        public void undo() {
            // Removes the new shape and saves its current state for a later perform. The old shape
            // comes back only if it was removed originally; otherwise currentId is left unchanged.
            if(newId!=IdGenerator.InvalidId){
                ShapeManager.getInstance().remove(newId);
                newState=host.getSavedObject(newId);
            }
            if(!skipRemove){
                currentId=host.restoreId(oldState);
            }
        }
    }

    @Override
    public boolean isReadyToPop() {
        return resourceUI.isReadyToPop();
    }


}
