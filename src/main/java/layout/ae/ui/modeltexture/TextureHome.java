/*
 * Shows the mesh faces of a 3D model layer in a horizontal list and lets the user texture each
 * face with an image or video, an added resource, a sticker, text, a solid color or a gradient.
 * Tapping a face calls selectItem, which sets the layer's texture map method, applies the face's
 * preset offsets and rebuilds the action menu in the second list through buildMenuItems. Each menu
 * entry's callback receives the selected face and usually pushes a further screen onto the host's
 * settings stack. Every draw-type change goes through MeshItem.setDrawType and is recorded as an
 * undoable LayerValueAction, and the cached thumbnail for that face is dropped so the list renders
 * it again. The constructor registers listeners and setActive hides the layer behind a gesture
 * overlay; onDestroy undoes both and restores the layer's visibility and map method.
 */
package layout.ae.ui.modeltexture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.airbnb.lottie.persist.Point3D;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.data.maker_entity.FontNameAndPath;
import com.elrirel.data.maker_entity.ItemIsStringOrVideo;
import com.elrirel.network.HttpManage;
import com.elrirel.utils.UserAction;

import org.jetbrains.annotations.NotNull;

import app.ae.audioselect.ResourceUtils;
import app.calsario.Material3DProperty;
import app.async.HideListener;
import app.async.Predicate;
import app.async.Supplier2;
import app.async.TextInputCallback;
import app.data.MeshItem;
import app.data.Model3DLayer;
import app.data.TimelineHost;
import app.dialog3.SearchLauncher;
import render.LayerActionFactory;
import app.editor.TextBuilder;
import app.picker.DialogHelper;
import app.picker.LoadingDialog;
import app.recycler2.CommonViewHolder;
import animation.keyframe.RenderFlagsZero;
import app.calvivo.ResourceManageHelper;
import app.select.SpacingDecoration;
import ae.melvinor.ResourceHolder;
import animation.ActionDispatcher;
import analytics.AppSetting;
import analytics.NotificationCenter;
import callbacks.EditorView;
import callbacks.PicListCallback;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.ListUtils;
import app.util2.ThreadPools;
import app.ui.InputDialogs;
import app.ui.ToastUtils;
import app.callback.ActionCallback;
import callback.ResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import layout.ae.goods.aeeditor.UseResourceUI;
import layout.ae.goods.data.AECommonResource;
import layout.ae.persist.WorkSpaceState;
import layout.ae.ui.animationassistlayout.ChooseColorLayout;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import layout.common.views.MyImageView;

/**
 * Works as a ViewStack.Screen: getIdentifier returns the edited layer, and the host's settings
 * stack calls setActive and onDestroy around the screen's life.
 */
public class TextureHome extends FrameLayout implements ViewStack.Screen {
    /**
     * Gives the canvas size that image textures are fitted into, and owns the ImageLayer and
     * TextLayer objects created as textures.
     */
    public LottieComposition composition;
    /**
     * These menu entries are created lazily on the first buildMenuItems call and reused
     * afterwards, which works because each callback gets the target MeshItem as an argument at
     * click time instead of capturing it.
     */
    public MenuItem2 alignItem;
    public MenuItem2 renderFaceItem;
    public MenuItem2 surfaceItem;
    public MenuItem2 materialItem;
    public MenuItem2 addItem;
    public MenuItem2 cloneItem;
    public MenuItem2 angleItem;
    /**
     * Comes from textureStore.getClips() and is handed to TextureMeshAdapter, so it must be
     * assigned before the adapter is built; positions in this list are the adapter positions used
     * by notifyItemChanged.
     */
    public List<MeshItem> meshItems;
    public FragmentActivity activity;
    public RecyclerView meshRecycler;
    public RecyclerView menuRecycler;
    public com.zhy.adapter.recyclerview.CommonAdapter<MeshItem> meshAdapter;
    public com.zhy.adapter.recyclerview.CommonAdapter<MenuItem2> menuAdapter;
    public Layer layer;
    /**
     * Used as both the width and the height passed to renderFace when a list thumbnail is drawn.
     */
    public static int itemSize = AppUtils.scaleByDensity(100);
    /**
     * Supplies the face list, the clip stream whose events refresh the whole list, and the
     * per-mesh angle track start and end values edited by the angle menu.
     */
    public TimelineHost textureStore;
    /**
     * A menu entry: a title plus a click callback that gets the menu's TextView and the selected
     * face. TextMenuAdapter also uses the title as a key for two special highlight rules.
     */
    public static class MenuItem2 {
        public MenuItem2(){}
        public MenuItem2(String title, ResultCallback<TextView, MeshItem> clickCallback) {
            this.title = title;
            this.clickCallback = clickCallback;
        }
        public String title;
        public ResultCallback<TextView, MeshItem> clickCallback;
        /**
         * Optional; when it is set and a face is selected, its result decides whether the entry is
         * drawn as selected.
         */
        public Predicate<Boolean, MeshItem> selectedPredicate;
    }

    /**
     * Stays null until the first tap on a face. setAlignment and setTextureScale dereference it
     * directly, so they need a face to be selected.
     */
    public MeshItem selectedItem;
    public EditorView host;
    /**
     * Registered on the clip stream in the constructor and removed in onDestroy. It posts a full
     * list refresh to the main thread, so the adapter is only touched there whatever thread the
     * stream fires on.
     */
    public ActionCallback<MeshItem> refreshListener = new ActionCallback<MeshItem>() {
        @Override
        public void doAction(MeshItem meshItem) {
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    meshAdapter.notifyDataSetChanged();
                }
            });
        }
    };
    /**
     * The payload must carry a Boolean under "isSucker", because the cast unboxes it. The gesture
     * overlay is hidden while that flag is true and shown again when it is false, and nothing
     * happens if the overlay has not been created yet.
     */
    public NotificationCenter.NamedObserver suckerModeListener = new NotificationCenter.NamedObserver() {
        @Override
        public void onNotification(String tag, Map<String, Object> userData) {
            boolean isSucker = (boolean) userData.get("isSucker");
            if (isSucker) {
                if (gestureUI != null)
                    gestureUI.setVisibility(INVISIBLE);
            } else {
                if (gestureUI != null)
                    gestureUI.setVisibility(VISIBLE);
            }
        }
    };
    public NotificationCenter.NamedObserver startPreviewListener = new NotificationCenter.NamedObserver() {
        @Override
        public void onNotification(String tag, Map<String, Object> userData) {

        }
    };
    /**
     * When a preview finishes, re-applies the preset offsets of the selected face on the UI
     * thread, because applyRotationPreset writes layer fields and marks the layer changed.
     */
    public NotificationCenter.NamedObserver finishPreviewListener = new NotificationCenter.NamedObserver() {
        @Override
        public void onNotification(String tag, Map<String, Object> userData) {
            ThreadPools.runOnUiThread(() -> {
                if (selectedItem != null) {
                    applyRotationPreset(selectedItem);
                }
            });
        }
    };

    /**
     * Created in setActive and removed and nulled in onDestroy. Both notification handlers and the
     * playback listener check it for null because they can run outside that window.
     */
    public Model3DGestureUI gestureUI;
    /**
     * Every field is assigned before initView runs, because initMeshList reads textureStore. The
     * three notification observers and the clip-stream listener added here are removed in
     * onDestroy.
     */
    public TextureHome(FragmentActivity activity, EditorView host, LottieComposition composition, Context context, int editorId, Layer layer, TimelineHost textureStore) {
        super(context);
        this.layer = layer;
        this.host = host;
        this.activity = activity;
        this.composition = composition;
        this.textureStore = textureStore;
        this.editorId = editorId;
        initView(context);
        textureStore.getClipStream().addListener(refreshListener);
        NotificationCenter.observe("AnimationSuckerModeChange", suckerModeListener);
        NotificationCenter.observe("StartPreview", startPreviewListener);
        NotificationCenter.observe("FinishPreview", finishPreviewListener);
    }

    /**
     * Inflates the layout and wires the close button to pop this screen off the host's settings
     * stack. The mesh list is built before the menu list, and the menu stays empty until a face is
     * selected.
     */
    private void initView(Context context) {
        inflate(getContext(), R.layout.sample_texture_home, this);
        ImageView crossBt = (ImageView) findViewById(R.id.hide_bt);
        crossBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                host.getSettings().pop();
            }
        });
        meshRecycler = (RecyclerView) findViewById(R.id.meshparts);
        initMeshList();
        menuRecycler = (RecyclerView) findViewById(R.id.menusaction);
        initMenuList();
    }

    /**
     * Undo entry for migrating a layer's texture data. perform stamps the current workspace
     * version and undo writes back the version the layer had before.
     */
    public static class LayerVersionAction extends UserAction {

        public LayerVersionAction(long preVersion, Layer layer) {
            this.savedVersion = preVersion;
            this.layer = layer;
        }
        public final long savedVersion;
        public final Layer layer;
        @Override
        public void perform() {
            layer.setTextureVersion(WorkSpaceState.kVersion);
        }

        @Override
        public void undo() {
            layer.setTextureVersion(savedVersion);
        }
    }
    /**
     * Asks the user to confirm the conversion. On confirm, the version is stamped first, then the
     * caller's action runs, then the undo entry is recorded; on cancel the action never runs.
     */
    public void showMigrateDialog(Runnable action) {
        DialogHelper.showConfirmDialog(getContext(), true, getContext().getString(R.string.convert30),
                getContext().getString(R.string.migratefrompre30), getContext().getString(R.string.convert),
                getContext().getString(R.string.cancel),
                new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // setTextureVersion returns the previous version, which is kept so undo
                        // can restore it.
                        long preVersion = layer.setTextureVersion(WorkSpaceState.kVersion);
                        action.run();
                        host.getRedoManager().add(new LayerVersionAction(preVersion, layer));
                    }
                    @Override
                    public void onCancel() {

                    }
                });
    }
    /**
     * Zeroes l and m and then adds a fixed offset pair chosen by the face type through moveLayer,
     * which also marks the layer changed with flag 0x20. For example, a type-4 face ends with l=0
     * and m=90, and a type-3 face ends with l=-90 and m=0. A type-0 face keeps both at zero and
     * only marks the change.
     */
    public void applyRotationPreset(MeshItem meshItem) {
        layer.l = 0;
        layer.m = 0;
        if (meshItem.isMeshType0()) {
            layer.markChanged(true, 0x20);
            return;
        } else if (meshItem.isMeshType1()) {
            moveLayer(0, 180);
        } else if (meshItem.isMeshType4()) {
            moveLayer(0, 90);
        } else if (meshItem.isMeshType5()) {
            moveLayer(0, -90);
        } else if (meshItem.isMeshType2()) {
            moveLayer(90, 0);
        } else if (meshItem.isMeshType3()) {
            moveLayer(-90, 0);
        }
    }
    /**
     * Linear search for the face with this mesh id whose isFirstDraw holds. Returns null when
     * there is none, including when the list is empty.
     */
    public MeshItem findItemById(int meshId) {
        for (MeshItem item : meshItems) {
            if (item.getMeshId() == meshId && item.isFirstDraw()) {
                return item;
            }
        }
        return null;
    }
    /**
     * Pushes a color chooser onto the settings stack. Both choices pop it before opening their
     * dialog. The plain choice is seeded with the last used color, saves the picked color back to
     * AppSetting and applies it through applyModeValue. The custom choice opens an empty gradient
     * dialog and applies the result through applyGradient.
     */
    public void showColorPicker(MeshItem meshItem) {
        ChooseColorLayout layout = new ChooseColorLayout(getContext());
        layout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                host.getSettings().pop();
            }
        });
        layout.setiClickListener(new ChooseColorLayout.ColorChooseListener() {
            @Override
            public void onDefaultClick() {
                host.getSettings().pop();
                DialogHelper.showColorPicker(host.getActivity(), AppSetting.getInstance().getLastColor(), new ActionCallback() {
                    @Override
                    public void doAction(Object arg) {
                        int color = (int) arg;
                        AppSetting.getInstance().setLastColor(color);
                        applyModeValue(meshItem, color);
                    }
                });
            }

            @Override
            public void onDiyClick() {
                host.getSettings().pop();
                DialogHelper.showGradientDialog(host.getActivity(), null, null, null, new DialogHelper.GradientApplyCallback() {
                    @Override
                    public void onApply(GradientColor gradientColor, PointF start, PointF end) {
                        applyGradient(meshItem, gradientColor, start, end);
                    }
                });
            }
        });
        host.getSettings().push(layout);
    }
    /**
     * Time of the last accepted tap on the image/video entry, used to drop quick repeat taps.
     */
    public long lastClickTime = 0l;
    public void addImageVideo(MeshItem meshItem) {
        // A tap within 1000 ms of the last accepted one is ignored. For example, taps at 5000 and
        // 5800 ms keep only the first, while a tap at 6100 ms is accepted because 6100-5000=1100.
        // Only accepted taps update lastClickTime.
        if ((System.currentTimeMillis() - lastClickTime) < 1000L)
            return;
        lastClickTime = System.currentTimeMillis();
        // Opens the host's picture panel; load errors are shown as a short toast with the
        // exception message.
        host.setPanelVisible(true, new PicListCallback() {
            @Override
            public void onError(@NotNull Exception exception) {
                if (exception != null)
                    Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onPicsLoaded(@NotNull List<? extends ItemIsStringOrVideo> pics) {
                // Filtering and resource creation run on a non-network worker, and only the final
                // attach is posted back to the main thread.
                ThreadPools.submitNonNetwork(new Runnable() {
                    @Override
                    public void run() {
                        // The empty check runs both before and after filtering, so a selection
                        // made up only of unusable entries reports "no image selected" just like
                        // an empty one.
                        if (pics == null || pics.size() < 1) {
                            AppLogger.error("TextureHome", "piclist is null");
                            ToastUtils.showShortToast(getContext(), R.string.noimageselected);
                            return;
                        }
                        // Drops null entries and entries whose toImageVideoToGifItem conversion is
                        // null. The unchecked cast lets removeMatching edit the received list in
                        // place.
                        ListUtils.removeMatching((List<ItemIsStringOrVideo>) pics, new Predicate<Boolean, ItemIsStringOrVideo>() {
                            @Override
                            public Boolean Func1(ItemIsStringOrVideo itemIsStringOrVideo) {
                                if (itemIsStringOrVideo == null)
                                    return true;
                                return itemIsStringOrVideo.toImageVideoToGifItem() == null;
                            }
                        });
                        if (pics.size() < 1) {
                            AppLogger.error("TextureHome", "piclist is null");
                            ToastUtils.showShortToast(getContext(), R.string.noimageselected);
                            return;
                        }
                        // If no holder is created, the flow ends without a message.
                        ResourceHolder holder = host.getEffectsController().createFromItems(pics);
                        if (holder != null) {
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    addModelTexture(meshItem, holder);
                                }
                            });
                        }
                    }
                });
            }
        });
    }
    /**
     * Opens the resource manager in selection mode for this editor. The chosen holder is attached
     * to the face directly from the callback.
     */
    public void addFromResources(MeshItem meshItem) {
        int editorId = this.editorId;
        //show resource manage fragment
        ResourceManageHelper.addResourceManageFragmentWithSelect(editorId, host.getActivity(), host, host.getEffectsController(),  new ActionCallback<ResourceHolder>() {
            @Override
            public void doAction(ResourceHolder arg) {
                addModelTexture(meshItem, arg);
            }
        });
    }
    /**
     * Opens the sticker picker as a settings screen. For a chosen resource, a path is resolved, a
     * ResourceHolder is created off the main thread, and the holder is attached to the face on the
     * main thread.
     */
    public void addSticker(MeshItem meshItem) {
        UseResourceUI resourceUI = new UseResourceUI(SearchLauncher.getStickerType(), "", host.getFragmentManager(), host.getSettings(), editorId, host.getActivity(), new ActionCallback<AECommonResource>() {
            @Override
            public void doAction(AECommonResource resource) {
                String path = resource.getDataUri();
                // When isLocalFile reports true for the URI, the path is replaced by the first
                // cached file for the resource. If there are no cached files, the pick is logged
                // and dropped; otherwise the URI itself is used.
                if (HttpManage.isLocalFile(resource.getDataUri())) {
                    List<String> cachedFiles = ResourceUtils.INSTANCE.listCachedFiles(resource);
                    if (cachedFiles == null || cachedFiles.size() <= 0) {
                        AppLogger.error("TextureHome", "failed to find locl file for url:%s", resource.getDataUri());
                        return;
                    }
                    path = cachedFiles.get(0);
                }
                // A final copy so the worker Runnable can capture the resolved path.
                final String cachePath = path;
                ThreadPools.submitNonNetwork(new Runnable() {
                    @Override
                    public void run() {
                        ResourceHolder holder = host.getEffectsController().getOrCreateResource(cachePath, false);
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                addModelTexture(meshItem, holder);
                            }
                        });
                    }
                });
            }
        }, null, false, "");
        host.getSettings().push(resourceUI);
    }

    public void addText(MeshItem meshItem) {
        // The dialog hands back untyped values; the casts expect a String, an Integer color and a
        // Boolean vertical flag. A wrong type or a null value throws inside the try block and is
        // only logged.
        InputDialogs.show(activity, this.editorId, "", 1, false, new TextInputCallback() {
            @Override
            public void onInput(Object text, Object colorInt, Object isVertical) {
                try {
                    String content = (String)text;
                    int colorValue = (Integer) colorInt;
                    boolean vertical = (Boolean) isVertical;
                    // The loading dialog stays up until addTextLayer's callback runs, which
                    // happens after the asynchronous text layout completes.
                    LoadingDialog dialog = new LoadingDialog(getContext());
                    dialog.show();
                    addTextLayer(meshItem, content, colorValue, vertical, new ActionCallback<BaseLayer>() {
                        @Override
                        public void doAction(BaseLayer arg) {
                            dialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    AppLogger.error("TextureHome", e);
                }
            }
        });
    }

    /**
     * Adds x to l and y to m and marks the layer changed with flag 0x20. The gesture overlay calls
     * it with its deltas swapped and negated: rotate(10, 4) gives moveLayer(-4, -10).
     */
    public void moveLayer(float x, float y) {
        layer.l += x;
        layer.m += y;
        layer.markChanged(true, 0x20);
    }
    /**
     * Switches the selected face. The map method is set before applyRotationPreset runs, the
     * previous face is deselected and refreshed, and the menu is rebuilt for the new face.
     */
    public void selectItem(MeshItem meshItem, View view) {
        MeshItem lastTexture = selectedItem;
        selectedItem = meshItem;
        // Face type to map method: type 2→4, type 3→5, type 4→2, type 5→3, type 0→0, and any other
        // face→1.
        if (meshItem.isMeshType2()) {
            layer.setTextureMapMethod(4);
        } else if (meshItem.isMeshType3()) {
            layer.setTextureMapMethod(5);
        } else if (meshItem.isMeshType4()) {
            layer.setTextureMapMethod(2);
        } else if (meshItem.isMeshType5()) {
            layer.setTextureMapMethod(3);
        } else if (meshItem.isMeshType0()) {
            layer.setTextureMapMethod(0);
        } else {
            layer.setTextureMapMethod(1);
        }
        // Tapping the already selected face skips the deselect step but still rebuilds the menu
        // and re-applies the offsets.
        if (lastTexture != meshItem) {
            if (lastTexture != null) {
                // The previous face gets initialized=false and onTextureChanged, and its row is
                // redrawn so its background loses the selected state.
                lastTexture.initialized = false;
                int index = meshItems.indexOf(lastTexture);
                if (index >= 0) {
                    meshAdapter.notifyItemChanged(index);
                }

                lastTexture.onTextureChanged();
            }
        }
        meshItem.initialized = true;
        // Only the tapped row's background view is set selected here; other rows get their state
        // from convert, which compares each item with selectedItem.
        view.setSelected(true);
        buildMenuItems(meshItem);
        applyRotationPreset(selectedItem);
    }

    /**
     * Clears a face's texture by setting draw type 0. The old value and old type are captured for
     * undo; the redo value is null with kind 0. If the cleared face is the selected one, the menu
     * is emptied rather than rebuilt.
     */
    public void deleteItem(MeshItem item) {
        synchronized (thumbnailCache) {
            thumbnailCache.remove(item);
        }
        int type = item.getDrawType();
        Object value = item.setDrawType(layer, 0,null);
        LayerValueAction action = new LayerValueAction(this.layer, this, item, value, type, null, 0);
        host.getRedoManager().add(action);
        int index = meshItems.indexOf(item);
        if (index >= 0) {
            meshAdapter.notifyItemChanged(index);
        }
        if (selectedItem == item) {
            menuItems.clear();
            menuAdapter.notifyDataSetChanged();
        }
    }

    public void onMenuAction(MenuItem2 item, int pos, TextView textView) {
        try {
            // selectedItem is passed as is, so a callback can receive null when no face is
            // selected. Any exception from the callback is logged and goes no further.
            item.clickCallback.onResult(textView, selectedItem);
        } catch (Exception e) {
            AppLogger.error("texturehome", "onmenuaction");
            AppLogger.error("texturehome", e);
        }
    }

    /**
     * Drops the cached thumbnail before redrawing the row, so convert renders a new one instead of
     * showing the stale bitmap.
     */
    public void refreshItem(MeshItem item) {
        synchronized (thumbnailCache) {
            thumbnailCache.remove(item);
        }
        int index = meshItems.indexOf(item);
        if (index >= 0) {
            meshAdapter.notifyItemChanged(index);
        }
    }
    public void initMenuList() {
        // A 10 dp gap between menu entries; at density 2.0 this is 20 px.
        int spacing = (int)(10 * AppUtils.getDensity());
        LinearLayoutManager meshLinearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        menuRecycler.setLayoutManager(meshLinearLayoutManager);
        // With no item animator, notifyItemChanged and notifyDataSetChanged redraw rows without
        // change animations.
        menuRecycler.setItemAnimator(null);
        menuAdapter = new TextMenuAdapter(getContext());
        menuRecycler.setAdapter(menuAdapter);
        menuRecycler.addItemDecoration(new SpacingDecoration(spacing, 0));
    }

    public void initMeshList() {
        // If the store returns no list, an empty local list is used, and the adapter built below
        // holds that list.
        meshItems = textureStore.getClips();
        if (meshItems == null) {
            meshItems = new ArrayList<>();
        }
        LinearLayoutManager meshLinearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        meshRecycler.setLayoutManager(meshLinearLayoutManager);
        meshRecycler.setItemAnimator(null);
        meshAdapter = new TextureMeshAdapter(getContext());
        meshRecycler.setAdapter(meshAdapter);
    }
    /**
     * Editor id forwarded to the text input dialog, the resource manager and the sticker picker.
     */
    public int editorId;
    /**
     * Offers the ways to texture a face in a dialog. The label array and the action array are
     * indexed together by the tapped position, so they must stay the same length and in the same
     * order.
     */
    public void showAddMenu(MeshItem meshItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.cubetexturetype);
        builder.setCancelable(true);
        Runnable[] actions;
        CharSequence[] items;
        // First-draw faces, and faces on a text layer, get four entries with no text option. Every
        // other face gets five, with text at index 2.
        if (meshItem.isFirstDraw()) {
            items = new CharSequence[] {getContext().getString(R.string.texture_cata_imagevideo), getContext().getString(R.string.added_resource), getContext().getString(R.string.texture_cata_sticker), getContext().getString(R.string.texture_cata_color)};
            actions = new Runnable[] {()->addImageVideo(meshItem), ()->addFromResources(meshItem), ()->addSticker(meshItem), ()->showColorPicker(meshItem)};
        } else if (layer instanceof com.airbnb.lottie.model.layer.TextLayer) {
            items = new CharSequence[] {getContext().getString(R.string.texture_cata_imagevideo), getContext().getString(R.string.added_resource), getContext().getString(R.string.texture_cata_sticker), getContext().getString(R.string.texture_cata_color)};
            actions = new Runnable[] {()->addImageVideo(meshItem), ()->addFromResources(meshItem), ()->addSticker(meshItem), ()-> showColorPicker(meshItem) };
        } else {
            //imagevideo | addfromres | text | sticker | color
            items = new CharSequence[] {getContext().getString(R.string.texture_cata_imagevideo), getContext().getString(R.string.added_resource), getContext().getString(R.string.texture_cata_text), getContext().getString(R.string.texture_cata_sticker), getContext().getString(R.string.texture_cata_color)};
            Runnable[] addActions = {()->addImageVideo(meshItem), ()->addFromResources(meshItem), ()->addText(meshItem), ()->addSticker(meshItem), ()-> showColorPicker(meshItem) };
            actions = addActions;
        }
        // An exception thrown by the chosen action is logged and shown as a toast instead of
        // reaching the dialog.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    actions[which].run();
                } catch (Exception e) {
                    AppLogger.error("TextureHome", e);
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.show();
    }

    /**
     * The menu adapter is built over this list, and buildMenuItems clears and refills this same
     * instance instead of replacing it.
     */
    public List<MenuItem2> menuItems = new ArrayList<>();

    /**
     * Builds the menu from the face's draw type and mesh type, in this order: add (draw type 0),
     * clone (draw type not 0), angle (not mesh type 0 or 1), align plus the layer's texture
     * actions (draw type 1), color (draw types 2 and 3), then material, surface and render face
     * for every face. For example, an image on a type-2 face gives clone, angle, align, the
     * factory entries, material, surface and render face.
     */
    public void buildMenuItems(MeshItem meshItem) {
        meshItem.initialized = true;
        final Context ctx = getContext();
        List<MenuItem2> items = new ArrayList<>();
        if (meshItem.getDrawType() == 0) {
            if (addItem == null) {
                addItem = new MenuItem2();
                addItem.title = getContext().getString(R.string.texture_add);
                addItem.clickCallback = new ResultCallback<TextView, MeshItem>() {
                    @Override
                    public void onResult(TextView arg1, MeshItem item) {
                        showAddMenu(item);
                    }
                };
            }
            items.add(addItem);
        }
        // The clone entry is created even when the current face does not show it, so later
        // rebuilds reuse it.
        if (cloneItem == null) {
            cloneItem = new MenuItem2();
            cloneItem.title = getContext().getString(R.string.texture_clone);
            cloneItem.clickCallback = new ResultCallback<TextView, MeshItem>() {
                @Override
                public void onResult(TextView arg1, MeshItem item) {
                    // The clone screen is told whether the layer's map method is anything other
                    // than 0.
                    TextureCloneUI cloneUI = new TextureCloneUI(ctx, item, meshItems, textureStore, layer.getTextureMapMethod() != 0, host);
                    host.getSettings().push(cloneUI);

                }
            };
        }
        if (meshItem.getDrawType() != 0) {
            items.add(cloneItem);
        }
        if (!meshItem.isMeshType0() && !meshItem.isMeshType1()) {
            if (angleItem == null) {
                angleItem = new MenuItem2();
                angleItem.title = getContext().getString(R.string.texture_setangle);
                angleItem.clickCallback = new ResultCallback<TextView, MeshItem>() {
                    @Override
                    public void onResult(TextView arg1, MeshItem item) {
                        TwoPropertyConfig config = new TwoPropertyConfig(ctx.getString(R.string.texture_setangle),
                                ctx.getString(R.string.texture_maxangle), ctx.getString(R.string.texture_minangle),
                                "°", "°", false, 45, 45,  new MySize(180, 180));
                        int textureId = item.getMeshId();
                        EditTwoPropertiesLayout layout = new EditTwoPropertiesLayout(ctx, layer, config);
                        // The track values are read once, when the layout opens. They are the old
                        // values of every AngleChangeAction recorded from this layout.
                        float maxValue = textureStore.getTrackEnd(textureId);
                        float minValue = textureStore.getTrackStart(textureId);
                        layout.setOnClickHideListener(new HideListener() {
                            @Override
                            public void onHide() {
                                host.getSettings().pop();
                            }
                        });
                        // The stored minimum is not positive in practice, so its absolute value is
                        // what the layout shows.
                        layout.setFValue(maxValue, Math.abs(minValue));
                        layout.setChangeListener(new PointChangeListener() {
                            @Override
                            public void onDragStart() {
                            }
                            @Override
                            public void onPointChanged(float max, float min) {
                                // the minimum is shown as a positive value but stored as negative
                                min *= -1;
                                // Clamps max to 0..180 and min to -180..max. For example, max=200
                                // with a shown minimum of 30 gives max=180 and min=-30. max=-10
                                // with a shown minimum of -20 gives max=0, min=20, and then min=0.
                                if (max > 180)  max = 180;
                                if (max < 0) max = 0;
                                if (min < -180) min = -180;
                                if (min > max) min = max;
                                if (max < min) max = min;
                                // Writes to the store on every drag step, so the model updates
                                // live; undo is recorded only once, in onDragEnd.
                                textureStore.setTrackEnd(textureId, max, true);
                                textureStore.setTrackStart(textureId, min, true);
                            }

                            @Override
                            public void onDragEnd(float max, float min) {
                                // Negates and clamps min and max again, then records one undo
                                // entry from the values captured at open to the final values. The
                                // store already holds those final values from onPointChanged.
                                min *= -1;
                                if (max > 180)  max = 180;
                                if (min < -180) min = -180;
                                if (min > max) min = max;
                                if (max < min) max = min;
                                host.getRedoManager().add(new AngleChangeAction(layout, minValue, maxValue,
                                        min, max, textureStore, textureId));
                            }
                        });
                        host.getSettings().push(layout);

                    }
                };;
            }
            items.add(angleItem);
        }

        // For image-like textures (draw type 1), offers alignment, then appends the actions
        // LayerActionFactory builds for the face's draw layer. Those actions are created fresh on
        // each rebuild.
        if (meshItem.getDrawType() == 1) { //贴图
            if (alignItem == null) {
                alignItem = new MenuItem2();
                alignItem.title = getContext().getString(R.string.texturealign);
                final Context context = getContext();
                alignItem.clickCallback = new ResultCallback<TextView, MeshItem>() {
                    @Override
                    public void onResult(TextView arg1, MeshItem item) {
                        // When layer.needsTextureMigration() holds, the layer is first migrated through the confirm
                        // dialog and the alignment view is only shown after that.
                        if (layer.needsTextureMigration()) {
                            showMigrateDialog(new Runnable() {
                                @Override
                                public void run() {
                                    AlignmentUI resizeUI = new AlignmentUI(context, host, layer, item, new Supplier2<Integer>() {
                                        @Override
                                        public Integer get() {
                                            // Read lazily on each call, so AlignmentUI always sees
                                            // the face's current resize type; -1 is returned when
                                            // there is no face.
                                            return item != null ? item.state.resizeType : -1;
                                        }
                                    });
                                    host.getSettings().push(resizeUI);
                                }
                            });
                            return;
                        }
                        AlignmentUI resizeUI = new AlignmentUI(context, host, layer, item, new Supplier2<Integer>() {
                            @Override
                            public Integer get() {
                                return item != null ? item.state.resizeType : -1;
                            }
                        });
                        host.getSettings().push(resizeUI);
                    }
                };
            }
            items.add(alignItem);
            List<MenuItem2> menu = LayerActionFactory.buildTextureMenu(getContext(), meshItem.drawLayer.getLayer());
            items.addAll(menu);
        }
        // A solid-color face gets a new color entry on each rebuild. Its click dispatches action
        // 113 on the layer with the face's color item under "colorModel".
        if (meshItem.getDrawType() == 2) { //颜色
            MenuItem2 colorItem = new MenuItem2();
            colorItem.title = getContext().getString(R.string.color);
            colorItem.clickCallback = new ResultCallback<TextView, MeshItem>() {
                @Override
                public void onResult(TextView arg1, MeshItem item) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("colorModel", item.colorItem);
                    ActionDispatcher.getInstance().dispatch(layer, 113, data);
                }
            };
            items.add(colorItem);
        } else if (meshItem.getDrawType() == 3) {//渐变
            MenuItem2 colorItem = new MenuItem2();
            colorItem.title = getContext().getString(R.string.color);
            colorItem.clickCallback = new ResultCallback<TextView, MeshItem>() {
                @Override
                public void onResult(TextView arg1, MeshItem item) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("color", item.gradientColorItem);
                    data.put("start", item.gradientStartItem);
                    data.put("end", item.gradientEndItem);
                    ActionDispatcher.getInstance().dispatch(layer, 114, data);
                }
            };
            items.add(colorItem);
        }

        // Material, surface and render-face entries are added for every face, whatever its draw
        // type.
        if (materialItem == null) {
            materialItem = new MenuItem2();
            materialItem.title = getContext().getString(R.string.material_type);
            materialItem.clickCallback = new ResultCallback<TextView, MeshItem>() {
                @Override
                public void onResult(TextView arg1, MeshItem item) {
                    showMaterial(item);
                }
            };
        }
        items.add(materialItem);
        if (surfaceItem == null) {
            surfaceItem = new MenuItem2();
            surfaceItem.title = getContext().getString(R.string.texture_surface);
            surfaceItem.clickCallback = new ResultCallback<TextView, MeshItem>() {
                @Override
                public void onResult(TextView arg1, MeshItem item) {
                    showSurface(item);
                }
            };
        }

        items.add(surfaceItem);
        if (renderFaceItem == null) {
            renderFaceItem = new MenuItem2();
            renderFaceItem.title = getContext().getString(R.string.texture_renderface);
            renderFaceItem.clickCallback = new ResultCallback<TextView, MeshItem>() {
                @Override
                public void onResult(TextView arg1, MeshItem item) {
                    showRenderFace(item);
                }
            };
        }
        items.add(renderFaceItem);
        // The shared list is replaced only after the new entries are fully built, so the adapter
        // never sees a half-built menu.
        menuItems.clear();
        menuItems.addAll(items);
        menuAdapter.notifyDataSetChanged();
    }

    public void showMaterial(MeshItem item) {
        Model3DLayer model3DLayer = layer.getModel3D();
        // Settings are applied to the item's second draw (drawNo 2) of its mesh, not to the one tapped.
        item = model3DLayer.resolveFace(item);
        // The screen is keyed by the resolved face's mesh type code, not by the face object.
        MaterialUI materialUI = new MaterialUI(getContext(), item.getMeshTypeCode(), model3DLayer, layer, host);
        host.getSettings().push(materialUI);
    }

    public void showRenderFace(MeshItem item) {
        // Resolves the face the same way as showMaterial before opening the render-face settings.
        item = layer.getModel3D().resolveFace(item);
        RenderFaceUI renderFaceUI = new RenderFaceUI(getContext(), item.getMeshTypeCode(), layer.getModel3D(), layer, host);
        host.getSettings().push(renderFaceUI);
    }

    public void showSurface(MeshItem item) {
        // Unlike the material and render-face screens, the surface property panel is bound to the
        // layer through the host instead of being pushed onto the settings stack.
        item = layer.getModel3D().resolveFace(item);
        Material3DProperty property = new Material3DProperty(getContext(), layer, host, layer.getModel3D(), item.getMeshTypeCode());
        host.bindLayerView(property, layer);
    }

    @Override
    public void onPause() {

    }

    /**
     * Unless layer.isTextureEditing() holds, the view offsets are reset so the model starts facing front while
     * this screen is active.
     */
    @Override
    public void setActive(boolean b) {
        if (!layer.isTextureEditing()) {
            layer.l = 0;
            layer.m = 0;
            layer.setTextureEditing(true);
        }
        // The listener handed to the host re-checks host.hasChanges() and shows or hides the
        // gesture overlay accordingly.
        host.removePlaybackListener(new HideListener() {
            @Override
            public void onHide() {
                if (gestureUI != null) {
                    if (host.hasChanges()) {
                        gestureUI.setVisibility(View.INVISIBLE);
                    } else {
                        gestureUI.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // The layer is hidden while this screen is active, and onDestroy makes it visible again.
        host.setLayerVisible(layer, false);
        if (gestureUI == null) {
            // The overlay is created once and reused across activations; its rotation deltas are
            // fed to moveLayer swapped and negated.
            gestureUI = new Model3DGestureUI(getContext(), host.getTrackContainer(), new Model3DGestureUI.RotationListener() {
                @Override
                public void rotate(float deltaX, float deltaY) {
                    moveLayer(-deltaY, -deltaX);
                }
            }, host);
        }
        // Brought to the front on every activation, so views added to the track container later do
        // not cover it.
        host.getTrackContainer().bringChildToFront(gestureUI);

        // The overlay is shown only while host.hasChanges() is false.
        if (host.hasChanges()) {
            gestureUI.setVisibility(View.INVISIBLE);
        } else {
            gestureUI.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Reverses setActive and the constructor: it deselects the current face, resets the map
        // method to -1, clears the playback listener, ends texture editing, unregisters the
        // clip-stream listener and removes the overlay. It then marks the layer changed and shows
        // it again, and removes the three observers.
        if (selectedItem != null) {
            selectedItem.onTextureChanged();
            selectedItem.initialized = false;
        }
        layer.setTextureMapMethod(-1);
        host.removePlaybackListener(null);
        layer.setTextureEditing(false);
        textureStore.getClipStream().removeListener(refreshListener);
        if (gestureUI != null) {
            host.getTrackContainer().removeView(gestureUI);
            gestureUI = null;
        }
        layer.markChanged(true, 0x20);
        host.setLayerVisible(layer, true);
        NotificationCenter.removeObserver(startPreviewListener);
        NotificationCenter.removeObserver(suckerModeListener);
        NotificationCenter.removeObserver(finishPreviewListener);
    }
    @Override
    public Object getIdentifier() {
        // The layer object identifies this screen on the view stack.
        return layer;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getViewLayoutHeight() {
        return -1;
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public void onResume() {

    }
    /**
     * Thumbnails keyed by face; the map relies on MeshItem's equals and hashCode. It is read and
     * written from both the main thread and worker threads, always while holding its own monitor,
     * and an entry is removed whenever that face's texture changes.
     */
    public Map<MeshItem, Bitmap> thumbnailCache = new HashMap<>();
    /**
     * Binds each face to a row: an "add" group for untextured faces, or a preview thumbnail with a
     * delete button for textured ones. Every row also gets its selection background, a click
     * handler and a name.
     */
    public class TextureMeshAdapter extends com.zhy.adapter.recyclerview.CommonAdapter<MeshItem> {

        public TextureMeshAdapter(Context context) {
            super(context, R.layout.texture_mesh_item, meshItems);
        }

        @Override
        public void convert(CommonViewHolder holder, MeshItem item, int pos) {
            View bkColor = holder.getView(R.id.bkcolor);
            // Each bind registers updateItemListener on the item, so the item's own change
            // callbacks refresh its row.
            item.setCallback(updateItemListener);
            if (item.getDrawType() == 0) {
                holder.setImageBitmap2(R.id.preview, null);
                holder.setVisible(R.id.addgroup, true);
                holder.setVisible(R.id.previewgroup, false);
                bkColor.setSelected(false);
            } else {
                holder.setVisible(R.id.addgroup, false);
                holder.setVisible(R.id.previewgroup, true);
                ImageView imageView = (ImageView)holder.getView(R.id.preview);
                // Only the cache check runs under the lock. On a miss, rendering is handed to a
                // worker, so the lock is never held during renderFace.
                synchronized (thumbnailCache) {
                    if (!thumbnailCache.containsKey(item)) {
                        MyImageView.loadImageAsync(imageView, new MyImageView.ImageLoader() {
                            @Override
                            public void load(CancelToken token, MyImageView.LoadCallback cb) {
                                // A cancelled load returns without ever calling the callback.
                                if (token.checkCancelled())
                                    return;
                                ThreadPools.submitNonNetwork(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap bitmap = loadThumbnail(item);
                                        cb.onLoaded(new BitmapDrawable(bitmap));
                                    }
                                });
                            }
                        });
                    } else {
                        imageView.setImageBitmap(thumbnailCache.get(item));
                    }
                }
                holder.setOnClickListener2(R.id.delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteItem(item);
                    }
                });
            }
            // A row's background is selected exactly when its item is the selected face; this also
            // resets recycled rows.
            if (selectedItem != item) {
                bkColor.setSelected(false);
            } else {
                bkColor.setSelected(true);
            }
            holder.getView(R.id.container).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(item, bkColor);
                }

            });
            // Row label comes from the face's state showName.
            holder.setText2(R.id.showname, item.state.showName);
        }

        /**
         * Returns the cached bitmap if there is one; otherwise renders the face at
         * itemSize×itemSize outside the lock and stores it. Two concurrent misses can both render,
         * and the later put replaces the earlier bitmap.
         */
        public Bitmap loadThumbnail(MeshItem item) {
            synchronized (thumbnailCache) {
                if (thumbnailCache.containsKey(item)) {
                    return thumbnailCache.get(item);
                }
            }
            Bitmap bitmap = layer.getModel3D().renderFace(null, item, itemSize, itemSize, false);
            synchronized (thumbnailCache) {
                thumbnailCache.put(item, bitmap);
            }
            return bitmap;
        }
    }
    //刷新
    public ActionCallback<MeshItem> updateItemListener = new ActionCallback<MeshItem>() {
        @Override
        public void doAction(MeshItem meshItem) {
            // Posts the refresh to the main thread, because refreshItem touches the adapter.
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    refreshItem(meshItem);
                }
            });
        }
    };

    /**
     * Draws menu entries as text; the selected state is worked out per entry from the selected
     * face.
     */
    public class TextMenuAdapter extends com.zhy.adapter.recyclerview.CommonAdapter<MenuItem2> {

        public TextMenuAdapter(Context context) {
            super(context, R.layout.recycleview_text_item, menuItems);
        }

        @Override
        public void convert(CommonViewHolder holder, MenuItem2 item, int pos) {
            holder.setText2(R.id.textview, item.title);
            TextView textView = (TextView) holder.getView(R.id.textview);
            boolean selected = false;
            // The transparent-image and double-side entries are recognized by comparing their
            // titles with string resources and reflect the face's own flags. Any other entry falls
            // back to its selectedPredicate, and is drawn unselected when there is no predicate or
            // no face.
            if (selectedItem != null && TextUtils.equals(item.title, getContext().getString(R.string.meshitem_transpimage))){
                selected = selectedItem.hasTransparentImage();
                textView.setSelected(selected);
            } else if (selectedItem != null && TextUtils.equals(item.title, getContext().getString(R.string.texture_doubleside))){
                selected = selectedItem.isDoubleSide();
                textView.setSelected(selected);
            } else {
                if (item.selectedPredicate != null && selectedItem != null)
                    selected = item.selectedPredicate.Func1(selectedItem);
                textView.setSelected(selected);
            }

            holder.getRootView().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuAction(item, pos, textView);
                }
            });
        }
    }

    /**
     * Needs a selected face; marks the layer changed with flag 1.
     */
    public void setAlignment(int alignment) {
        selectedItem.setResizeType(alignment);
        layer.markChanged(true, 1);
    }
    /**
     * Needs a selected face; marks the layer changed with flag 1, the same flag as setAlignment.
     */
    public void setTextureScale(float factor) {
        selectedItem.setTextureScaleFactor(factor);
        layer.markChanged(true, 1);
    }
    /**
     * Sets the face to a solid color: drops its thumbnail, switches the draw type to 2 while
     * keeping the old value and type, creates the color item, redraws the row, records undo with
     * the color item as the redo value and kind 2, and rebuilds the menu.
     */
    public void applyModeValue(MeshItem mesh, int color) {
        synchronized (thumbnailCache) {
            thumbnailCache.remove(mesh);
        }
        int type = mesh.getDrawType();
        Object oldColor = mesh.setDrawType(layer, 2, null);
        mesh.createColorItem(this.layer, color);
        int pos = meshItems.indexOf(mesh);
        meshAdapter.notifyItemChanged(pos);
        host.getRedoManager().add(new LayerValueAction(this.layer, TextureHome.this, mesh, oldColor, type, mesh.colorItem, 2));
        buildMenuItems(mesh);
    }

    /**
     * Same steps as applyModeValue for draw type 3. The redo value is an array of gradient color,
     * start and end in that order, matching the three items created here.
     */
    public void applyGradient(MeshItem mesh, GradientColor color, PointF start, PointF end) {
        synchronized (thumbnailCache) {
            thumbnailCache.remove(mesh);
        }
        int type = mesh.getDrawType();
        Object oldValue = mesh.setDrawType(layer, 3, null);
        mesh.createGradientColor(this.layer, color);
        mesh.createGradientStart(layer, start);
        mesh.createGradientEnd(layer, end);
        int pos = meshItems.indexOf(mesh);
        meshAdapter.notifyItemChanged(pos);

        Object[] values = new Object[3];
        values[0] = mesh.gradientColorItem;
        values[1] = mesh.gradientStartItem;
        values[2] = mesh.gradientEndItem;
        host.getRedoManager().add(new LayerValueAction(layer, TextureHome.this, mesh, oldValue, type, values, 3));
        buildMenuItems(mesh);
    }

    /**
     * Wraps a loaded resource in an ImageLayer and attaches it to the face. The resource's output
     * size is fitted to the composition canvas, the layer rectangle starts at the origin with that
     * size, the layer's time range is copied from the model layer, and the anchor is set to (0.5,
     * 0.5, 0).
     */
    public BaseLayer addModelTexture(MeshItem meshItem, ResourceHolder holder) {
        int w = holder.getResource().getOutWidth();
        int h = holder.getResource().getOutHeight();
        MySize canvasSize = composition.getSize();
        MySize texSize = BitmapUtils.fitInside(new MySize(w, h), canvasSize.width, canvasSize.height);
        RectF rectF = new RectF(0, 0, texSize.width, texSize.height);
        ImageLayer imageLayer = new ImageLayer(composition, layer.getContainerParent(), holder, rectF, false, null);
        imageLayer.setTimeRange(layer.getInPoint(), layer.getEndTime());
        Point3D hidePivot = new Point3D(0.5d, 0.5d, 0.0d);
        imageLayer.setAnchor(hidePivot, 0.0d, Layer.LayerChangedFrom.Other);
        onLayerAdded(meshItem, imageLayer);
        BaseLayer baseLayer = imageLayer.getRenderer();
        // If the first-draw face of the same mesh is still untextured, it is given a color first
        // with applyModeValue(-1) and the menu is rebuilt for meshItem; the new image is attached
        // after that.
        MeshItem firstItem = findItemById(meshItem.getMeshId());
        if (firstItem != null && firstItem.getDrawType() == 0) {
            applyModeValue(firstItem,-1);
            buildMenuItems(meshItem);
        }
        attachLayerContent(meshItem, baseLayer);
        return baseLayer;
    }

    /**
     * Undo entry for a face's draw-type change. undo restores the old type and value, and perform
     * applies changeKind with newValue. The screen is held weakly, so the redo history does not
     * keep this screen alive; if the screen is gone, the face is still changed but no row is
     * redrawn.
     */
    public static class LayerValueAction extends UserAction {

        public int itemKind;
        public Object oldValue;
        public PointF savedPosition;
        public float savedAnchor;
        public PointF savedScale;
        public MeshItem item;
        public WeakReference<TextureHome> homeRef;
        public Object newValue;
        public Layer layer;
        public int changeKind;
        public LayerValueAction(Layer layer, TextureHome myImage, MeshItem item, Object oldValue, int kind, Object nv, int changeKind) {
            this.itemKind = kind;
            this.oldValue = oldValue;
            this.item = item;
            homeRef = new WeakReference<>(myImage);
            this.layer = layer;
            this.newValue = nv;
            this.changeKind = changeKind;
            // Position, rotation and scale are only snapshotted when layer.hasVolume() holds, and undo
            // restores them under the same condition, so the two calls must agree for the saved
            // fields to be set.
            if (layer.hasVolume()) {
                savedPosition = item.translate.w();
                savedAnchor = item.rotate.w().floatValue();
                savedScale = item.scale.w();
            }
        }

        @Override
        public void perform() {
            // Re-applies the recorded draw type and value, then redraws the row if the screen
            // still exists.
            item.setDrawType(layer, changeKind, newValue);
            TextureHome view = homeRef.get();
            if (view != null) {
                view.refreshItem(item);
            }
        }

        @Override
        public void undo() {
            // Restores the old draw type and value first, then the snapshot taken in the
            // constructor when the layer has volume.
            item.setDrawType(layer, itemKind, oldValue);
            TextureHome view = homeRef.get();
            if (view != null) {
                view.refreshItem(item);
            }
            if (layer.hasVolume()) {
                item.translate.A(savedPosition);
                item.rotate.A(savedAnchor);
                item.scale.A(savedScale);
            }
        }
    }

    public void onLayerAdded(MeshItem meshItem, Layer layer) {

    }

    /**
     * Makes a new layer the face's texture. It drops the thumbnail and passes fresh values
     * (translate 0,0; scale 1,1; rotate 0; all sampler flags) to the face's transform and sampler
     * properties. It then records undo and installs the layer with texture scale factor 1.
     */
    public void attachLayerContent(MeshItem meshItem, BaseLayer baseLayer) {
        synchronized (thumbnailCache) {
            thumbnailCache.remove(meshItem);
        }
        PointF translate = new PointF(0,0);
        PointF scale = new PointF(1, 1);
        float rotate = 0.0f;
        Integer sampleFlags = RenderFlagsZero.FLAG_ALL;
        meshItem.translate.A(translate);
        meshItem.scale.A(scale);
        meshItem.rotate.A(rotate);
        meshItem.textureSampler.A(sampleFlags);
        // The undo entry is built before setLayer, so it captures the face's previous item and
        // draw type as the old values; the redo value is the new renderer with kind 1.
        LayerValueAction action = new LayerValueAction(layer, TextureHome.this, meshItem, meshItem.getItem(), meshItem.getDrawType(), baseLayer, 1);
        meshItem.setTextureScaleFactor(1.0f);
        meshItem.setLayer(layer, baseLayer);
        // Layers of type TextRenderLayer get resize type 4 rather than keeping the default.
        if (baseLayer instanceof com.airbnb.lottie.model.layer.TextRenderLayer) {
            meshItem.setResizeType(4);
        }
        // The row and menu are refreshed only when the face is in the list and the adapter exists,
        // while the undo entry is added in every case.
        int pos = meshItems.indexOf(meshItem);
        if (pos >= 0 && meshAdapter != null) {
            meshAdapter.notifyItemChanged(pos);
            buildMenuItems(meshItem);
        }
        host.getRedoManager().add(action);
    }

    public void addTextLayer(MeshItem meshItem, String text, int colorInt, boolean vertical, ActionCallback<BaseLayer> callback) {
        synchronized (thumbnailCache) {
            thumbnailCache.remove(meshItem);
        }
        // Font size is 24 times the screen density; at density 2.75 it is 66.
        float size = AppUtils.getDensity() * 24.0f;
        DocumentData document = new DocumentData(text, FontNameAndPath.createDefault(), colorInt, size, false);
        // The constructor receives colorInt as the color, and then the fill and stroke colors are
        // set explicitly to black and white.
        document.fillColor = Color.BLACK;
        document.strokeColor = Color.WHITE;
        document.isVerticalText = vertical;
        // Text is laid out asynchronously. The layer is only built in the completion callback,
        // because its rectangle comes from the laid-out document bound.
        TextBuilder.getInstance().layoutTextAsync(document, new HideListener() {
            @Override
            public void onHide() {
                // Follows the same steps as addModelTexture: layer sized to the document bound,
                // centered anchor, time range copied, empty first-draw face colored, content
                // attached. The caller's callback runs last.
                com.airbnb.lottie.model.layer.TextLayer textLayer = new com.airbnb.lottie.model.layer.TextLayer(composition, layer.getContainerParent(), document, layer.getInPoint(), layer.getEndTime());
                Rect bound = document.getBound();
                textLayer.setLayerRect(new RectF(0, 0, bound.width(), bound.height()), false);
                Point3D hidePivot = new Point3D(0.5d, 0.5d, 0.0d);
                textLayer.setAnchor(hidePivot, 0.0d, Layer.LayerChangedFrom.Other);
                textLayer.setTimeRange(layer.getInPoint(), layer.getEndTime());
                onLayerAdded(meshItem, textLayer);
                BaseLayer baseLayer = textLayer.getRenderer();
                MeshItem firstItem = findItemById(meshItem.getMeshId());
                if (firstItem != null &&  firstItem.getDrawType() == 0) {
                    applyModeValue(firstItem, -1);
                    buildMenuItems(meshItem);
                }
                attachLayerContent(meshItem, baseLayer);
                callback.doAction(baseLayer);
            }
        });
    }

    /**
     * Undo entry for the angle limits. First is the track end (maximum) and Second is the track
     * start (minimum); the caller passes the minimum before the maximum in each pair. The layout
     * is held weakly and, when it is still alive, shows the minimum negated, so a stored start of
     * -30 appears as 30.
     */
    public static class AngleChangeAction extends UserAction {

        public WeakReference<EditTwoPropertiesLayout> layoutRef;
        public float newFirst;
        public float newSecond;
        public float oldFirst;
        public float oldSecond;
        public int itemId;
        public TimelineHost store;
        public AngleChangeAction(EditTwoPropertiesLayout layout, float oldSecond, float oldFirst, float newSecond,
                                 float newFirst, TimelineHost store, int itemId) {
            this.itemId = itemId;
            this.layoutRef = new WeakReference<>(layout);
            this.store = store;
            this.oldFirst = oldFirst;
            this.oldSecond = oldSecond;
            this.newFirst = newFirst;
            this.newSecond = newSecond;
        }

        @Override
        public void perform() {
            // Writes end before start, the same order onPointChanged uses.
            store.setTrackEnd(itemId, newFirst, true);
            store.setTrackStart(itemId, newSecond, true);
            EditTwoPropertiesLayout layout = layoutRef.get();
            if (layout != null) {
                layout.setFValue(newFirst, newSecond * -1);
            }
        }

        @Override
        public void undo() {
            // For example, oldFirst=90 and oldSecond=-30 restore end 90 and start -30, and the
            // layout, if still alive, shows 90 and 30.
            store.setTrackEnd(itemId, oldFirst, true);
            store.setTrackStart(itemId, oldSecond, true);
            EditTwoPropertiesLayout layout = layoutRef.get();
            if (layout != null) {
                layout.setFValue(oldFirst, oldSecond * -1);
            }
        }
    }
}
