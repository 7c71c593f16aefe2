package callbacks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.CompositionModel;
import com.elrirel.data.MySize;
import com.elrirel.utils.undos.MyUndoManager;

import java.util.List;

import layout.ae.persist.WorkSpaceState;
import layout.ae.ui.MyVideoEditView;
import layout.ae.ui.cutmp3.MusicCutItem;

import ae.melvinor.ResourceManager;

import app.util2.ActionDispatcher;

import app.editor.NamedEntry;

import app.calsario.GradientPropertyView;

import app.callback.ActionCallback;

import app.async.HideListener;

/**
 * 图层编辑器视图接口
 */
public interface EditorView {
    
    /**
     * 检查视图是否已准备好
     */
    boolean isReady();
    
    /**
     * Interface the layer editor screen implements for its tools and panels.
     */
    FragmentActivity getActivity();
    void setLoading(boolean loading);
    void showToast(String message);
    
    /**
     * 添加视图到容器
     */
    void addView(View view);
    
    RelativeLayout getTimelineContainer();
    ViewGroup getTrackContainer();
    FrameLayout getPreviewContainer();
    ViewGroup getOverlayContainer();
    
    void setTitle(String title);

    void setLayerLocked(Layer layer, boolean locked);
    void scaleLayer(Layer layer, float scaleMultip);

    void setLayerVisible(Layer layer, boolean visible);
    ViewStack getSettings();
    
    WorkSpaceState getWorkspaceState();
    
    /**
     * 将图层移动到指定位置
     * 
     * @param layer 要移动的图层
     * @param targetIndex 目标索引位置
     */
    void moveLayerTo(Layer layer, int targetIndex);
    
    /**
     * 检查是否有未保存的修改
     */
    boolean hasChanges();
    
    /**
     * 保存当前状态
     */
    void saveState();

    void bringLayerToFront(Layer layer);
    
    MyVideoEditView getVideoEditView();

    MyUndoManager getUndoManager();
    MyUndoManager getRedoManager();

    void attachLayerListener(CompositionModel model);

    /**
     * Opens the keyframe panel of the properties the model lists for the layer.
     */
    void bindLayerView(GradientPropertyView model, Layer layer);

    default void bindPropertyView(GradientPropertyView view, Layer layer) {
        bindLayerView(view, layer);
    }

    android.content.res.Resources getResources();

    String getString(int resId);

    /**
     * Adds a layer at an index of the root composition (undoable); the first layer of an empty
     * work goes through addLayerAtFrameRate, which sets the work's frame rate.
     */
    void addLayer(Layer layer, int index);

    void addLayerAtFrameRate(Layer layer, float frameRate);

    void removeLayer(Layer layer);

    /** The work is a GIF at 10 frames a second rather than a 25 fps video. */
    boolean isLowFrameRateMode();

    /** Id of the container that the editor's screens and dialogs are added to. */
    int getEditMode();

    boolean isPreviewing();

    /** The menu of the selected layer over the preview; null or empty hides it. */
    void setTopMenuItems(List<NamedEntry> items);

    default void pickMedia(int minCount, int maxCount, boolean withVideo, PicListCallback callback) {
        showDialogWithOptions(minCount, maxCount, withVideo, callback);
    }

    void clearSelection();

    void addPlaybackListener(HideListener listener);

    void removePlaybackListener(HideListener listener);

    void release();

    List<NamedEntry> getTrackList();
    long getCurrentPositionMs();
    LottieComposition getComposition();
    void setTrackItems(List<NamedEntry> items);
    float getZoomLevel();
    float getScrollOffset();

    int getCurrentIndex();
    void setSelectionListener(ResCallback listener);

    ActionCallback<Boolean> wrapCondition(ActionCallback<Boolean> condition);

    ActionDispatcher<MaskStateListener> getSelectionSource();

    void pickMusic(FragmentActivity activity, int request, ActionCallback<MusicCutItem> onMusicSelected);

    void applyMusicCut(MusicCutItem item);
    boolean isEditMode();

    void setZoom(double scale);
    void selectLayer(Layer layer);
    void onLayerChanged(Layer layer);
    void requestInput(ActionCallback<String> value, HideListener keyListener);

    boolean isLayerLocked(Layer layer);

    void setExportCallback(GifExportCallback callback);


    /**
     * Position of a layer at a given frame; the frame is a double so fractional frames are
     * allowed.
     */
    double computeLayerX(Layer fLayer, double fFrameNum);
    double computeLayerY(Layer fLayer, double fFrameNum);

    float getAspectRatio();
    MySize getScreenSize();
    void setDuration(double durationSeconds);
    void setCropRegion(double startSeconds, double endSeconds);
    void setMuted(boolean muted);
    String getSessionId();


    // 默认值 4000
    default long getDefaultDuration() {
        // Default length used when none is given, 4000 as a long.
        return 4000L;
    }


    /**
     * Picks between minCount and maxCount images (and videos when withVideo) from the album.
     */
    void showDialogWithOptions(int minCount, int maxCount, boolean withVideo, PicListCallback callback);

    ResourceManager getEffectsController();
    FragmentManager getFragmentManager();

    void setPanelVisible(boolean panelVisible, PicListCallback picListCallback);

    boolean isTrimming();

    void seekTo(double currentTime, boolean smooth);

    /** Moves the playhead to the time without smooth scrolling. */
    default void seekTo(double currentTime) {
        seekTo(currentTime, false);
    }

    void updatePreview();
    void pausePlayback();
    void play();
    boolean isPlaying();
    void refreshPreview();
    void resetView();
    void loadMusic(ActionCallback<MusicCutItem> onMusicLoaded, ActionCallback<Exception> actionCallback);

    boolean canUndo();
    void setOnChangeListener(ResCallback listener);
    void seekPreview(double start, double end);

    /**
     * The same settings stack, activity, undo manager, resource manager and fragment manager
     * under the names other panels use.
     */
    default ViewStack getRootViewStack() {
        return getSettings();
    }

    default ViewStack getViewStack() {
        return getSettings();
    }

    default ViewStack getSettingsStack() {
        return getSettings();
    }

    default FragmentActivity getCurrentActivity() {
        return getActivity();
    }

    default MyUndoManager getUndoManage() {
        return getUndoManager();
    }

    default ResourceManager getResourceManage() {
        return getEffectsController();
    }

    default ResourceManager getResourceManager() {
        return getEffectsController();
    }

    default MyUndoManager getActionManager() {
        return getUndoManager();
    }

    default MyUndoManager getUndoActions() {
        return getUndoManager();
    }

    default MyVideoEditView getEditView() {
        return getVideoEditView();
    }

    /** The workspace saves the work and runs edits under its save lock. */
    default WorkSpaceState getDocument() {
        return getWorkspaceState();
    }

    default WorkSpaceState getTransactionRunner() {
        return getWorkspaceState();
    }

    /**
     * Time the playhead is at; setZoom moves it.
     */
    default double getZoom() {
        return getComposition().getCurrentTime();
    }

    default FragmentManager getCurrentFragmentManage() {
        return getFragmentManager();
    }

    /** Commands that change how a layer renders are undone with the other edits. */
    default MyUndoManager getRenderCommands() {
        return getUndoManager();
    }

    /** Panels laid over the preview are added to and removed from the overlay container. */
    default ViewGroup getOverlayManager() {
        return getOverlayContainer();
    }

    /** The preview that plays the work. */
    default MyVideoEditView getPlayer() {
        return getVideoEditView();
    }

    /** The preview's play mode, kept in the view's mode field. */
    default int getPlayMode() {
        return getVideoEditView().mode;
    }
}
