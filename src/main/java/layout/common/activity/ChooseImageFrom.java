/*
 * Shows a transparent-background activity listing image and media sources, and returns the chosen
 * item to its caller with result code 7003 and either an "imageUrl" string or a "resid" long.
 * Callers start it with launch, which keeps no editor reference, or with launchForAE, which stores
 * the EditorView in a static weak reference that the editor options read. readExtras enables the
 * options before the layout is wired. When no option applies, the picker opens directly and the
 * activity closes once the fragment back stack empties. Resource building runs on ThreadPools'
 * non-network pool, and finishing runs on the main thread.
 */
package layout.common.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.elrirel.MyBaseActivity;
import com.elrirel.R;
import com.elrirel.data.maker_entity.ItemIsStringOrVideo;
import com.elrirel.utils.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.config.MakerHub;

import app.callback.ActionCallback;

import layout.ae.goods.data.AECommonResource;
import layout.ae.ui.cutmp3.MusicCutItem;

import callbacks.EditorView;

import analytics.AnalyticsTracker;

import ae.melvinor.ResourceHolder;

import app.calvivo.ResourceManageHelper;

import app.dialog3.SearchLauncher;

import app.util2.AppLogger;
import app.util2.ThreadPools;

import app.ae.audioselect.ResourceUtils;

import app.catalog.MyPublishFragmentFactory;

import app.resource2.CommonResourceHelper;

import app.async.HideListener;

import app.album.ImagePicker;

import app.ui.BackHandlerFragment;
import app.ui.Refreshable;
import app.ui.StatusBarUtils;

public class ChooseImageFrom extends MyBaseActivity {

    /**
     * The result for this code carries a picked frame list, either as Base64 JSON under "pics" or
     * as a file path under "framepath"; see onActivityResult.
     */
    public final int pickRequestCode = 10110;
    public boolean clipVideo = false;
    public boolean showNet = true;
    /**
     * Static and weak, so the hook passes from the launching call to this activity without keeping
     * its target alive. If the reference is cleared, the matching option does nothing.
     */
    public static WeakReference<HideListener> stickerRef;
    public boolean showAddedRes = false;
    public boolean showVideo = false;
    public boolean isAE = false;
    public boolean showAudio = false;
    public boolean showSticker = true;

    /**
     * Set by launchForAE, and set to null by launch and by both finish helpers, so a later plain
     * launch cannot reach an earlier editor.
     */
    public static WeakReference<EditorView> workspaceRef;
    /**
     * Target file for a camera photo, named with the creation time in milliseconds under the app
     * images directory; it is returned as the URL for request 7001.
     */
    public String photoPath;

    /**
     * Enables video, editor mode and audio, plus the added-resources entry when showadd is true;
     * the result goes to the workspace's activity under requestCode. A failure while starting is
     * logged and shown as a retry toast.
     */
    public static void launchForAE(EditorView workspace, int requestCode, boolean showadd) {
        try {
            Intent intent = new Intent(workspace.getActivity(), ChooseImageFrom.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("addedres", showadd);
            bundle.putBoolean("showvideo", true);
            bundle.putBoolean("isAE", true);
            bundle.putBoolean("audio", true);
            intent.putExtras(bundle);
            workspaceRef = new WeakReference<>(workspace);
            workspace.getActivity().startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            AppLogger.error("ChooseImageFrom", e);
            Toast.makeText(workspace.getActivity(), workspace.getActivity().getText(R.string.exception_retry), Toast.LENGTH_SHORT).show();
        }

    }

    public interface ImageSourceListener {

        public void onImageSelected(String imageUrl);

        public void onImageFailed(String errorMsg);
    }

    /**
     * Returns silently when MakerHub has no current activity. The listener is handed to that
     * activity, which receives the result under request code 1. providedNet is stored inverted
     * (true as 0, false as 1) to match readExtras.
     */
    public static void launch(Context context, boolean providedNet, boolean showsticker, ImageSourceListener listener) {
        MyBaseActivity activity = MakerHub.getActivity();
        if (activity == null) {
            return;
        }

        try {
            workspaceRef = null;
            activity.setImageCallback(listener);
            Intent intent = new Intent(activity, ChooseImageFrom.class);
            Bundle bundle = new Bundle();
            bundle.putInt("showNet", providedNet ? 0 : 1);
            bundle.putBoolean("showSticker", showsticker);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, 1);
        } catch (Exception e) {
            AppLogger.error("ChooseImageFrom", e);
            Toast.makeText(context, context.getText(R.string.exception_retry), Toast.LENGTH_SHORT).show();
        }

    }


    public final void readExtras(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing key reads as 0, so showNet defaults to true and only an explicit 1 turns
            // it off.
            int _n = bundle.getInt("showNet");
            if (_n == 1) {
                showNet = false;
            } else {
                showNet = true;
            }
            clipVideo = bundle.getBoolean("clipVideo");
            showAddedRes = bundle.getBoolean("addedres");
            showVideo = bundle.getBoolean("showvideo");
            isAE = bundle.getBoolean("isAE");
            showAudio = bundle.getBoolean("audio");

            // Defaults to true when the key is absent, so launchForAE callers also get the sticker
            // entry; the other flags default to false.
            showSticker = bundle.getBoolean("showSticker", true);
        }


    }


    public int getFragmentContainerId() {
        return R.id.choose_image_fragment_container;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras must be read before the views are configured, because every visibility choice
        // below depends on them.
        readExtras(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.top_base_black));
        setContentView(R.layout.view_optional_picture);

        // The transparent window background shows the calling screen around the option list, and a
        // tap on the outer container closes the activity.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        String imagesDir = FileUtils.getImagesDir(this);
        photoPath = FileUtils.joinFilePath(imagesDir, File.separator + "photo"
                + System.currentTimeMillis() + ".jpeg");
        findViewById(R.id.optional_picture_dialog_container)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        ((TextView) findViewById(R.id.titletext)).setText(R.string.imagesource);
        ((TextView) findViewById(R.id.picture_Gallery)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AnalyticsTracker.INSTANCE.sendUiAction("选择相册", "制作");
                pickImage("ChooseImageFrom", 7002);
            }
        });
        ((TextView) findViewById(R.id.picture_Net)).setVisibility(View.GONE);

        // Each optional entry is wired only when its flag is set and is hidden otherwise. The
        // video flag controls two entries: video material and workspace video.
        View stickerView = (TextView) findViewById(R.id.picture_sticker);
        if (showSticker) {
            stickerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickSticker();
                }
            });
        } else {
            stickerView.setVisibility(View.GONE);
        }

        View addview = (TextView) findViewById(R.id.addedresources);
        if (showAddedRes) {
            addview.setVisibility(View.VISIBLE);
            addview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectAddedResource();
                }
            });
        } else {
            addview.setVisibility(View.GONE);
        }

        View audioview = (TextView) findViewById(R.id.audio);
        if (showAudio) {
            audioview.setVisibility(View.VISIBLE);
            audioview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectAudio();
                }
            });
        } else {
            audioview.setVisibility(View.GONE);
        }

        View videoview = (TextView) findViewById(R.id.video);

        if (showVideo) {
            findViewById(R.id.videomaterial).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    pickVideoMaterial();
                }
            });
            videoview.setVisibility(View.VISIBLE);
            videoview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    pickWorkspaceResource();
                }
            });
        } else {
            findViewById(R.id.videomaterial).setVisibility(View.GONE);
            videoview.setVisibility(View.GONE);
        }

        // With no optional entry, the list and backdrop are hidden and the picker opens at once.
        // The listener closes the activity when the back stack count returns to zero, for example
        // after the user backs out of the picker.
        if (hasNoOptions()) {
            findViewById(R.id.optional_picture_container).setVisibility(View.GONE);
            findViewById(R.id.optional_picture_dialog_container).setBackgroundColor(0);
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (finishWhenEmpty && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        finish();
                    }
                }
            });
            finishWhenEmpty = true;
            pickImage("ChooseImageFrom", 7002);

        }
    }

    public void pickVideoMaterial() {
        // Lists published resources of the green-screen type in this activity's fragment
        // container; a pick goes to importVideoResource.
        MyPublishFragmentFactory.showMyPublishFragment(getFragmentContainerId(), this, false, SearchLauncher.getGreenScreenType(), new ActionCallback<AECommonResource>() {
            @Override
            public void doAction(final AECommonResource res) {
                importVideoResource(res);
            }
        });
    }

    public void importVideoResource(final AECommonResource res) {
        // Once checkAndBuy calls back, the first cached file of the resource is returned as the
        // URL; if there are no cached files, the activity stays open.
        CommonResourceHelper.INSTANCE.checkAndBuy(res, false, ChooseImageFrom.this, false, new ActionCallback<String>() {
            @Override
            public void doAction(String s) {
                List<String> paths = ResourceUtils.INSTANCE.listCachedFiles(res);
                if (paths.size() > 0) {
                    AppLogger.log("import", "import video :%s", paths.get(0));
                    finishWithUrl(paths.get(0));
                }
            }
        }, true, null);

    }

    /**
     * Read by the back stack listener from onCreate and set to true only in the no-options mode.
     */
    public boolean finishWhenEmpty = false;

    public final boolean hasNoOptions() {
        return !showSticker && !showVideo && !showAudio && !showAddedRes;
    }

    /**
     * Acts only in editor mode. The editor is checked before the picker opens and again on the
     * worker thread, because the weak reference can be cleared while the user picks. A null holder
     * leaves the activity open.
     */
    public void pickWorkspaceResource() {
        if (isAE) {
            final EditorView ws = getWorkspace();
            if (ws == null) {
                AppLogger.log("ChooseImageFrom", "workspace is null");
                return;
            }
            ImagePicker.openVideoPicker(getFragmentContainerId(), this, getString(R.string.chooseresource), true, new ActionCallback<List<ItemIsStringOrVideo>>() {
                @Override
                public void doAction(final List<ItemIsStringOrVideo> urls) {
                    ThreadPools.submitNonNetwork(new Runnable() {
                        @Override
                        public void run() {
                            final EditorView ws = getWorkspace();
                            if (ws != null) {
                                final ResourceHolder holder = ws.getEffectsController().createFromItems(urls);

                                if (holder != null) {
                                    ThreadPools.postOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            finishWithResId(holder.getId());
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns null when no editor was passed or the editor has been collected.
     */
    public EditorView getWorkspace() {
        if (workspaceRef != null) {
            return workspaceRef.get();
        }
        return null;
    }

    /**
     * Opens the editor's resource manager in the fragment container and returns the chosen
     * holder's id; a null holder is ignored.
     */
    public void selectAddedResource() {
        final EditorView ws = getWorkspace();
        if (ws != null) {
            ResourceManageHelper.addResourceManageFragmentWithSelect(R.id.choose_image_fragment_container, this, ws, ws.getEffectsController(), new ActionCallback<ResourceHolder>() {
                @Override
                public void doAction(ResourceHolder holder) {
                    if (holder != null) {
                        finishWithResId(holder.getId());
                    }
                }
            });
        } else {
            AppLogger.log("ChooseImageFrom", "workspace is null");
        }
    }

    /**
     * Applies the music cut directly to the editor and finishes without setResult, so the caller
     * gets the default RESULT_CANCELED with no data.
     */
    public void selectAudio() {
        final EditorView ws = getWorkspace();
        if (ws != null) {
            ws.pickMusic(this, R.id.choose_image_fragment_container, new ActionCallback<MusicCutItem>() {
                @Override
                public void doAction(MusicCutItem musicCutItem) {
                    ws.applyMusicCut(musicCutItem);
                    finish();
                }
            });
        } else {
            AppLogger.log("ChooseImageFrom", "workspace is null on select audio");

        }
    }

    /**
     * Notifies the sticker listener and closes without result data. If the reference is missing or
     * cleared, the tap does nothing.
     */
    public void pickSticker() {
        if (stickerRef != null) {
            HideListener l = stickerRef.get();
            if (l != null) {
                l.onHide();
                finish();
            }

        }


    }

    /**
     * 选择图片
     */
    public void pickImage(final String fromActivity, final int requestCode) {
        // In editor mode the picked items become one resource holder, built off the main thread
        // and returned by id; otherwise only the first item's URL is returned. A null or empty
        // list, or an empty URL, leaves the activity open.
        if (isAE) {
            ImagePicker.openPickerTrim(getFragmentContainerId(), this, getString(R.string.chooseresource), true, new ActionCallback<List<ItemIsStringOrVideo>>() {
                @Override
                public void doAction(final List<ItemIsStringOrVideo> urls) {
                    final EditorView ws = getWorkspace();
                    if (ws != null) {

                        ThreadPools.submitNonNetwork(new Runnable() {
                            @Override
                            public void run() {
                                final ResourceHolder holder = ws.getEffectsController().createFromItems(urls);

                                if (holder != null) {
                                    ThreadPools.postOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            finishWithResId(holder.getId());
                                        }
                                    });
                                }
                            }
                        });

                    }
                }
            });
        } else {
            ImagePicker.openPickerTrim(getFragmentContainerId(), this, getString(R.string.chooseresource), false, new ActionCallback<List<ItemIsStringOrVideo>>() {
                @Override
                public void doAction(List<ItemIsStringOrVideo> urls) {
                    String url = "";
                    if (urls != null && urls.size() > 0) {
                        url = urls.get(0).getmUrl();
                    }
                    if (!TextUtils.isEmpty(url)) {
                        final String urlCopy = url;
                        // Posting to the main thread keeps finishing there, whichever thread
                        // delivers the picker callback.
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                finishWithUrl(urlCopy);
                            }
                        });
                    }

                }
            });
        }

    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == pickRequestCode) {
            if (data == null) {
                AppLogger.log("ChooseImageFrom", "data is null");
                return;
            }
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                AppLogger.log("ChooseImageFrom", "bundle is null");
                return;
            }
            // The Base64 "pics" text takes precedence. The "framepath" file is read only when pics
            // is empty, and a read failure leaves content null, so nothing is created.
            String picStr = bundle.getString("pics");
            String content = null;
            if (!TextUtils.isEmpty(picStr)) {
                content = new String(Base64.decode(picStr, Base64.DEFAULT));
            } else {
                String framePath = bundle.getString("framepath");
                if (FileUtils.isReadableFile(framePath)) {
                    try {
                        content = FileUtils.readFileText(framePath);
                    } catch (Exception e) {
                        AppLogger.error("ChooseImageFrom", e);
                    }
                }
            }
            if (!TextUtils.isEmpty(content)) {
                EditorView ws = getWorkspace();
                if (ws != null) {
                    final String contentCopy = content;
                    ThreadPools.submitNonNetwork(new Runnable() {
                        @Override
                        public void run() {
                            // The text must be a JSON array of ItemIsStringOrVideo parsed by
                            // fastjson. The holder is built on the worker thread and its id is
                            // returned on the main thread; a null holder is only logged.
                            ArrayList<ItemIsStringOrVideo> list = (ArrayList<ItemIsStringOrVideo>) com.alibaba.fastjson.JSON.parseArray(contentCopy, ItemIsStringOrVideo.class);
                            final ResourceHolder holder = ws.getEffectsController().createFromItems(list);
                            if (holder != null) {
                                ThreadPools.postOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishWithResId(holder.getId());
                                    }
                                });
                            } else {
                                AppLogger.log("ChooseImageFrom", "failed to create res for " + contentCopy);
                            }
                        }
                    });

                }
            }
            return;
        }

        // Canceled results are ignored; any other result code returns photoPath as the URL.
        if (requestCode == 7001) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }
            // 7001 表示拍照

            finishWithUrl(photoPath);
            return;
        }

    }

    /**
     * Both finish helpers use result code 7003 and null the static editor reference before
     * closing, so the next launch starts without it.
     */
    public void finishWithUrl(String url) {
        AppLogger.log("ChooseImageFrom", "set result url:%s", url);
        Intent backintent = new Intent();
        Bundle bd = new Bundle();
        bd.putString("imageUrl", url);
        backintent.putExtras(bd);
        setResult(7003, backintent);
        workspaceRef = null;
        finish();
    }

    /**
     * The caller reads a long under "resid" instead of a URL.
     */
    public void finishWithResId(long resId) {
        AppLogger.log("ChooseImageFrom", "set result id:%d", resId);
        Intent backintent = new Intent();
        Bundle bd = new Bundle();
        bd.putLong("resid", resId);
        backintent.putExtras(bd);
        setResult(7003, backintent);
        workspaceRef = null;
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes first to backHandlerFragment. Without a special fragment, the activity closes.
        // Otherwise a top BackHandlerFragment decides the return value, and a Refreshable top
        // fragment is refreshed before the key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (backHandlerFragment != null && backHandlerFragment.handleBackPressed()) {
                return true;
            }

            if (!hasSpecialFragment()) {
                finish();
                return true;
            } else {
                Fragment fragment = getTopFragment();
                if (fragment != null && fragment instanceof BackHandlerFragment) {
                    return ((BackHandlerFragment) fragment).handleBackPressed();
                }
                if (fragment != null && fragment instanceof Refreshable) {
                    ((Refreshable) fragment).refresh();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
