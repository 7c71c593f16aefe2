/*
 * A ViewStack screen that edits the 3D settings of one layer: a main switch turns 3D on or off, a
 * light toggle writes to layer.C, and the texture, depth and material entries open further
 * editors. Membership gates the main switch and the texture and depth entries. The main
 * constructor stores the layer and host, then initViews inflates the layout, binds listeners,
 * syncs both toggles to the layer's current state and subscribes to layer.C so outside changes
 * redraw the light toggle. onDestroy disposes that subscription. User changes are recorded in the
 * host's redo manager. Programmatic updates detach the listener first, so a replayed undo or redo
 * never records itself again.
 */
package layout.ae.ui.texteditlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.AdjustmentLayer;
import com.elrirel.R;
import com.elrirel.data.TYUserPublicInfo;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.utils.UserAction;

import java.util.ArrayList;
import java.util.List;

import layout.ae.textmotion.TextMotionCompatibilityException;
import layout.ae.ui.modeltexture.MaterialUI;

import app.apprentice.UserDataLayer;
import app.apprentice.VideoTipDialog;
import app.apprentice.RegisterLoginLauncher;
import app.ui.language.LanguageUtils;
import callbacks.EditorView;
import app.async.HideListener;
import app.ui.PropertyChangeAction;
import app.callback.ActionCallback;
import callback.ResultCallback;

/**
 * 3D模型特效图层设置控件
 */

public class Layer3DLayout extends FrameLayout implements ViewStack.Screen {
    /**
     * Editor that supplies the redo manager, the activity and the settings stack that
     * openMaterialUI pushes onto.
     */
    public EditorView host;
    public Layer layer;
    /**
     * Only passed on, to the login launcher and to VideoTipDialog.show.
     */
    public int layerId;

    public HorizontalScrollView menuScroll;
    public LinearLayout lightSwitchLayout;
    public ToggleButton lightToggle;

    public ImageView hideButton;
    public TextView titleView;
    public TextView colorText;
    public TextView depthText;
    public ToggleButton checkSwitch;
    public FrameLayout assistView;
    public FragmentActivity activity;
    /**
     * Handle returned by layer.C.a in initViews and disposed in onDestroy; it stays null when no
     * layer was given.
     */
    public com.airbnb.lottie.model.SubscriptionHandle lightSubscription;
    public RelativeLayout textureContainer;
    public RelativeLayout thicknessContainer;
    public HideListener hideListener;
    /**
     * Receives depth and texture clicks once membership is confirmed; it may be null and is
     * checked before each call.
     */
    public AnimationClickListener animationListener;
    /**
     * Light toggle handler: it writes the checked state into layer.C and records one undo entry
     * per real change.
     */
    public CompoundButton.OnCheckedChangeListener lightCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // A value equal to layer.C.w() is ignored, so no empty undo entry is recorded.
            if (layer.C.w() == b) return;

            if (b) {
                layer.C.A(Boolean.valueOf(true));
                // The action is given the value held before this change (false when switching on,
                // true when switching off) together with layer.C.
                host.getRedoManager().add(new PropertyChangeAction<Boolean>(Boolean.valueOf(false), layer.C));
            } else {
                layer.C.A(Boolean.valueOf(false));
                host.getRedoManager().add(new PropertyChangeAction<Boolean>(Boolean.valueOf(true), layer.C));
            }

        }
    };

    /**
     * Main 3D switch handler. Turning on needs membership and a successful set3DMode(true);
     * turning off always succeeds. Each accepted change adds a UserAction whose perform and undo
     * replay it.
     */
    public CompoundButton.OnCheckedChangeListener switchCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                // Without membership, checkVipAccess has already started login or shown the tip
                // dialog. The switch is put back to off without firing this listener again.
                if (!checkVipAccess()) {
                    setCheckWithoutUndoRedo(false);
                    return;
                }
                menuScroll.setVisibility(View.VISIBLE);
                // The menu is shown before set3DMode(true) is tried; if it throws
                // TextMotionCompatibilityException, the menu is hidden again, the switch reset and
                // a toast shown, and nothing is added to the undo stack.
                try {
                    layer.set3DMode(true);
                } catch (TextMotionCompatibilityException e) {
                    setCheckWithoutUndoRedo(false);
                    menuScroll.setVisibility(INVISIBLE);
                    Toast.makeText(getContext(), R.string.tm_thickness, Toast.LENGTH_LONG).show();
                    return;
                }

                // The light switch row is offered only for layers that are not AdjustmentLayer, matching the
                // check in initViews.
                if (!(layer instanceof AdjustmentLayer)) {
                    lightSwitchLayout.setVisibility(View.VISIBLE);
                }

                // The entry captures the layer as it was at this moment. Redo and undo call set3D
                // directly rather than set3DMode.
                host.getRedoManager().add(new UserAction() {
                    final Layer targetLayer = layer;

                    @Override
                    public void perform() {
                        targetLayer.set3D(true);
                        // The layer field is public and may now point to another layer; the menu
                        // and switch are only updated while this screen still shows the captured
                        // layer.
                        if (targetLayer == layer) {
                            menuScroll.setVisibility(View.VISIBLE);
                            setCheckWithoutUndoRedo(true);
                        }
                    }

                    @Override
                    public void undo() {
                        targetLayer.set3D(false);
                        if (targetLayer == layer) {
                            menuScroll.setVisibility(View.INVISIBLE);
                            setCheckWithoutUndoRedo(false);
                        }
                    }
                });
            } else {
                // Turning off hides both the menu and the light row before the layer is changed,
                // then records the inverse entry.
                menuScroll.setVisibility(View.INVISIBLE);
                lightSwitchLayout.setVisibility(View.GONE);
                layer.set3DMode(false);
                host.getRedoManager().add(new UserAction() {
                    final Layer targetLayer = layer;

                    @Override
                    public void perform() {
                        targetLayer.set3D(false);
                        if (targetLayer == layer) {
                            menuScroll.setVisibility(View.INVISIBLE);
                            setCheckWithoutUndoRedo(false);
                        }
                    }

                    @Override
                    public void undo() {
                        targetLayer.set3D(true);
                        if (targetLayer == layer) {
                            menuScroll.setVisibility(View.VISIBLE);
                            setCheckWithoutUndoRedo(true);
                        }
                    }
                });
            }
        }
    };

    /**
     * Routes clicks by view id: the hide button calls hideListener, and color_text and depth_text
     * go through the membership gate before reaching animationListener.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.hide_bt) {
                if (hideListener != null)
                    hideListener.onHide();
            } else if (id == R.id.color_text) {
                // Membership gate with three outcomes. A member goes straight to the listener. A
                // non-member who is online is sent to login, and the callback checks membership
                // again. An offline non-member gets the tip dialog.
                if (!UserDataLayer.hasMembership() && EmojiDataLayer.getInstance().isOnline()) {
                    RegisterLoginLauncher.INSTANCE.loginForUser(layerId, activity.getSupportFragmentManager(), new ActionCallback<TYUserPublicInfo>() {
                        @Override
                        public void doAction(TYUserPublicInfo userPublicInfo) {
                            if (UserDataLayer.hasMembership()) {
                                //有会员权限
                                if (animationListener != null)
                                    animationListener.onTextureClick(layer);
                                return;
                            }

                            VideoTipDialog.VideoTipParams videoTipParams = new VideoTipDialog.VideoTipParams();
                            // The tip video is chosen by LanguageUtils.isChineseContext:
                            // texture3d.mp4 for a Chinese context, english_3d.mp4 otherwise.
                            if (LanguageUtils.isChineseContext(getContext())){
                                videoTipParams.videoUrl = "asset:///texture3d.mp4";
                            } else {
                                videoTipParams.videoUrl = "asset:///english_3d.mp4";
                            }

                            videoTipParams.title = activity.getString(R.string.vip_texturetitle);
                            videoTipParams.description = activity.getString(R.string.vip_texturedesc);
                            VideoTipDialog.show(activity.getSupportFragmentManager(), layerId, videoTipParams);
                        }
                    });
                    return;
                }
                // Reached only offline, or after an online non-member has already returned above,
                // so only the tip dialog is left for a non-member.
                if (!UserDataLayer.hasMembership()) {
                    VideoTipDialog.VideoTipParams videoTipParams = new VideoTipDialog.VideoTipParams();
                    if (LanguageUtils.isChineseContext(getContext())){
                        videoTipParams.videoUrl = "asset:///texture3d.mp4";
                    } else {
                        videoTipParams.videoUrl = "asset:///english_3d.mp4";
                    }

                    videoTipParams.title = activity.getString(R.string.vip_texturetitle);
                    videoTipParams.description = activity.getString(R.string.vip_texturedesc);
                    VideoTipDialog.show(activity.getSupportFragmentManager(), layerId, videoTipParams);
                    return;
                }
                if (animationListener != null)
                    animationListener.onTextureClick(layer);
            } else if (id == R.id.depth_text) {
                // Same gate as color_text, but it ends in onDepthClick instead of onTextureClick.
                if (!UserDataLayer.hasMembership() && EmojiDataLayer.getInstance().isOnline()) {
                    RegisterLoginLauncher.INSTANCE.loginForUser(layerId, activity.getSupportFragmentManager(), new ActionCallback<TYUserPublicInfo>() {
                        @Override
                        public void doAction(TYUserPublicInfo userPublicInfo) {
                            if (UserDataLayer.hasMembership()) {
                                //有会员权限
                                if (animationListener != null)
                                    animationListener.onDepthClick(layer);
                                return;
                            }

                            VideoTipDialog.VideoTipParams videoTipParams = new VideoTipDialog.VideoTipParams();
                            if (LanguageUtils.isChineseContext(getContext())){
                                videoTipParams.videoUrl = "asset:///texture3d.mp4";
                            } else {
                                videoTipParams.videoUrl = "asset:///english_3d.mp4";
                            }

                            videoTipParams.title = activity.getString(R.string.vip_texturetitle);
                            videoTipParams.description = activity.getString(R.string.vip_texturedesc);
                            VideoTipDialog.show(activity.getSupportFragmentManager(), layerId, videoTipParams);
                        }
                    });
                    return;
                }
                if (UserDataLayer.hasMembership()) {
                    if (animationListener != null)
                        animationListener.onDepthClick(layer);
                } else {
                    VideoTipDialog.VideoTipParams videoTipParams = new VideoTipDialog.VideoTipParams();
                    if (LanguageUtils.isChineseContext(getContext())){
                        videoTipParams.videoUrl = "asset:///texture3d.mp4";
                    } else {
                        videoTipParams.videoUrl = "asset:///english_3d.mp4";
                    }

                    videoTipParams.title = activity.getString(R.string.vip_texturetitle);
                    videoTipParams.description = activity.getString(R.string.vip_texturedesc);
                    VideoTipDialog.show(activity.getSupportFragmentManager(), layerId, videoTipParams);
                }
            }
        }
    };
    /**
     * Decides whether getButtons includes depthText and colorText. It is still true while
     * initViews runs, so both get the click listener even when the constructor then hides their
     * containers.
     */
    public boolean textButtonsEnabled = true;

    /**
     * The order is required: initViews creates the container fields that setEditorsVisible then
     * changes.
     */
    public Layer3DLayout(FragmentActivity activity, Layer layer, int layerId, EditorView host) {
        super(activity);
        this.activity = activity;
        this.layer = layer;
        this.host = host;
        this.layerId = layerId;
        initViews();
        // For AdjustmentLayer layers the thickness, texture and material-type editors are hidden.
        setEditorsVisible(!(this.layer instanceof AdjustmentLayer));
    }

    /**
     * With layer null, the instanceof test is false, so the editors are shown.
     */
    public Layer3DLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflation constructors have no layer, so initViews only makes the views.
        initViews();
        setEditorsVisible(!(this.layer instanceof AdjustmentLayer));
    }

    /**
     * This constructor skips setEditorsVisible, so the containers keep the visibility given in the
     * layout file.
     */
    public Layer3DLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Always looks up every child view. Binding and syncing to the layer happen only when a layer
     * is present.
     */
    private void initViews() {
        View.inflate(getContext(), R.layout.video_editor_3d_layout, this);
        hideButton = (ImageView) findViewById(R.id.hide_bt);
        titleView = (TextView) findViewById(R.id.title_textview);
        menuScroll = findViewById(R.id.menu_ly);
        textureContainer = findViewById(R.id.texturecontainer);
        thicknessContainer = findViewById(R.id.thicknesscontainer);
        checkSwitch = (ToggleButton) findViewById(R.id.mCheckSwithcButton);
        lightToggle = (ToggleButton) findViewById(R.id.toggle_light);
        lightSwitchLayout = findViewById(R.id.switch_light);
        colorText = (TextView) findViewById(R.id.color_text);
        depthText = (TextView) findViewById(R.id.depth_text);
        assistView = (FrameLayout) findViewById(R.id.assist_view);
        // Without a layer no listeners are bound and no subscription is made, so the buttons stay
        // inert.
        if (layer == null) return;

        // Syncs the switch with the listener detached, so opening the screen triggers no
        // membership check, no set3DMode call and no undo entry.
        setCheckWithoutUndoRedo(layer.is3D());
        if (layer.is3D())
            menuScroll.setVisibility(View.VISIBLE);
        else
            menuScroll.setVisibility(View.INVISIBLE);

        for (View button : getButtons()) {
            button.setOnClickListener(buttonClickListener);
        }

        findViewById(R.id.material).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMaterialUI();
            }
        });

        checkSwitch.setOnCheckedChangeListener(switchCheckListener);

        // The toggle is set before its listener is attached, so the initial value is not recorded
        // as a change.
        lightToggle.setChecked(layer.C.w());
        lightToggle.setOnCheckedChangeListener(lightCheckListener);

        // The callback ignores both arguments and rereads layer.C.w(), so an undo or redo of the
        // light change also redraws the toggle.
        lightSubscription = layer.C.a(new ResultCallback<Boolean, Boolean>() {
            @Override
            public void onResult(Boolean aBoolean, Boolean aBoolean2) {
                setLightUI(layer.C.w());
            }
        });

        // The light row is shown only for a 3D layer that is not an AdjustmentLayer; otherwise it
        // keeps the layout's visibility.
        if (layer.is3D() && !(layer instanceof AdjustmentLayer))
            lightSwitchLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Detaches the listener around setChecked so that a programmatic change never triggers the VIP
     * check, set3DMode or the undo stack.
     */
    private void setCheckWithoutUndoRedo(boolean checked) {
        checkSwitch.setOnCheckedChangeListener(null);
        checkSwitch.setChecked(checked);
        checkSwitch.setOnCheckedChangeListener(switchCheckListener);
    }

    /**
     * Returns true only when the user has membership, and false while login is pending or after
     * the tip dialog is shown. After login, the callback runs the check again, so a user still
     * without membership then sees the tip dialog.
     */
    public final boolean checkVipAccess() {
        if (!UserDataLayer.hasMembership() && EmojiDataLayer.getInstance().isOnline()) {
            RegisterLoginLauncher.INSTANCE.loginForUser(layerId, activity.getSupportFragmentManager(), new ActionCallback<TYUserPublicInfo>() {
                @Override
                public void doAction(TYUserPublicInfo userPublicInfo) {
                    checkVipAccess();
                }
            });
            return false;
        } else if (!UserDataLayer.hasMembership()) {
            VideoTipDialog.VideoTipParams videoTipParams = new VideoTipDialog.VideoTipParams();
            if (LanguageUtils.isChineseContext(getContext())){
                videoTipParams.videoUrl = "asset:///texture3d.mp4";
            } else {
                videoTipParams.videoUrl = "asset:///english_3d.mp4";
            }

            videoTipParams.title = activity.getString(R.string.vip_texturetitle);
            videoTipParams.description = activity.getString(R.string.vip_texturedesc);
            VideoTipDialog.show(activity.getSupportFragmentManager(), layerId, videoTipParams);
            return false;
        }
        return true;
    }

    /**
     * False clears textButtonsEnabled and hides thickness, texture and materialtype. True shows
     * thickness and texture only, leaving materialtype as it was. It must run after initViews.
     */
    public void setEditorsVisible(boolean b) {
        if (!b) {
            textButtonsEnabled = false;

            thicknessContainer.setVisibility(View.GONE);
            textureContainer.setVisibility(View.GONE);
            findViewById(R.id.materialtype).setVisibility(View.GONE);
        } else {
            textButtonsEnabled = true;
            thicknessContainer.setVisibility(View.VISIBLE);
            textureContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The hide button is always first; depthText then colorText are added only while
     * textButtonsEnabled is true.
     */
    public List<View> getButtons() {
        List<View> result = new ArrayList<>();
        result.add(hideButton);
        if (textButtonsEnabled) {
            result.add(depthText);
            result.add(colorText);
        }
        return result;
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public void onPause() {

    }

    /**
     * Disposing stops the layer.C callback from touching this view after it leaves the stack.
     */
    @Override
    public void onDestroy() {
        if (lightSubscription != null)
            lightSubscription.dispose();
    }

    @Override
    public void setActive(boolean isActive) {
        
    }

    @Override
    public Object getIdentifier() {
        // Null when the screen was made by an inflation constructor.
        return layer;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getViewLayoutHeight() {
        // Unlike the flip and order screens, this one asks for the full parent height rather than
        // a fixed height.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void onResume() {

    }

    public void openMaterialUI() {
        MaterialUI materialUI;
        // The -1 and getModel3D() arguments are passed through unchanged to MaterialUI.
        materialUI = new MaterialUI(host.getActivity(),
                -1,
                layer.getModel3D(),
                layer, host);
        // The new MaterialUI goes onto the host's settings stack.
        host.getSettings().push(materialUI);
    }

    /**
     * Detaches the listener around setChecked, so a redraw from the layer.C subscription does not
     * call lightCheckListener.
     */
    public void setLightUI(boolean open) {
        lightToggle.setOnCheckedChangeListener(null);
        lightToggle.setChecked(open);
        lightToggle.setOnCheckedChangeListener(lightCheckListener);
    }

    public void setOnClickHideListener(HideListener listener) {
        this.hideListener = listener;
    }

    public void setiClickAnimationListener(AnimationClickListener listener) {
        this.animationListener = listener;
    }

    /**
     * Callbacks for the depth and texture entries; each receives the layer this screen edits.
     */
    public interface AnimationClickListener {
        void onDepthClick(Layer layer);

        void onTextureClick(Layer layer);
    }
}
