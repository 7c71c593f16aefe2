/*
 * Binds the activity_video_editor layout to typed fields for a video editor screen. inflate builds
 * the view tree and passes its root to bind, which looks up each required child by id in a fixed
 * order and hands them all to the constructor. The root RelativeLayout is held twice, as
 * rootLayout and rootRelativeLayout. Lookup stops at the first id that is not found and throws a
 * NullPointerException naming it, so an instance returned by bind has every field pointing into
 * the same inflated tree. Instances only hold references and do no work of their own.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;
import com.wang.avi.AVLoadingIndicatorView;

import layout.aftereffects.ai.AiFloatingInputView;
import layout.ae.ui.view.ThinPlayProgressBar;
import layout.common.SafeImageView;
import layout.common.ZoomableRelativeLayout;
import layout.maker.myseekbar.MyVerticalSeekBar;

/**
 * Fields are public and final, so callers read the views directly; the references never change
 * after construction, even if the view tree is later modified.
 */
public final class VideoEditorBinding implements ViewBinding {

    /**
     * The layout root returned by getRoot. bind passes the same object as rootRelativeLayout, so
     * for a bound instance the two fields are identical.
     */
    @NonNull
    public final RelativeLayout rootLayout;

    /**
     * Looked up under Video_Editor_fragment_container, whose casing differs from the field name.
     */
    @NonNull
    public final FrameLayout videoEditorFragmentContainer;

    /**
     * Bound from activity_content; like every looked-up field, it is found by id within rootView's
     * tree, not by its position.
     */
    @NonNull
    public final ConstraintLayout activityContent;

    /**
     * First of eleven SafeImageView fields. The compiler cannot tell them apart, so only the id
     * each one is bound from distinguishes them.
     */
    @NonNull
    public final SafeImageView addLayer;

    @NonNull
    public final AiFloatingInputView aiFloatingInput;

    @NonNull
    public final SafeImageView animationBtnHelp;

    @NonNull
    public final TextView animationBtnOk;

    @NonNull
    public final Button animationRedo;

    @NonNull
    public final RelativeLayout animationTop;

    @NonNull
    public final Button animationUndo;

    /**
     * Bound from the id animationtop; the Label suffix exists only in the field name.
     */
    @NonNull
    public final TextView animationtopLabel;

    @NonNull
    public final ConstraintLayout assistContainer1;

    @NonNull
    public final RelativeLayout assistView;

    /**
     * A separate view from assistView with its own id, assist_view_placeholder; both must be
     * present for bind to succeed.
     */
    @NonNull
    public final RelativeLayout assistViewPlaceholder;

    /**
     * From the com.wang.avi library, bound under avi_loading.
     */
    @NonNull
    public final AVLoadingIndicatorView aviLoading;

    @NonNull
    public final FrameLayout bannerContainer;

    @NonNull
    public final SafeImageView below;

    @NonNull
    public final SafeImageView blankTop;

    @NonNull
    public final RelativeLayout bottomContainer;

    @NonNull
    public final FrameLayout bottomSpace;

    @NonNull
    public final ImageButton btnCancel;

    @NonNull
    public final SafeImageView btnHelp;

    /**
     * Typed FrameLayout although named like a button; the layout must declare a FrameLayout or
     * subclass under btn_ok.
     */
    @NonNull
    public final FrameLayout btnOk;

    @NonNull
    public final TextView btnSetting;

    @NonNull
    public final ConstraintLayout contentRootContainer;

    @NonNull
    public final SafeImageView handReset;

    @NonNull
    public final SafeImageView iconVideoPlay;

    @NonNull
    public final ZoomableRelativeLayout imageRelativeLayout;

    @NonNull
    public final LinearLayout linearLayout26;

    @NonNull
    public final LinearLayout linearLayout27;

    @NonNull
    public final SafeImageView littleHand;

    @NonNull
    public final LinearLayout menuContainer;

    /**
     * Looked up under move_bottomcontainer; the field name splits bottom and container, while the
     * id does not.
     */
    @NonNull
    public final SafeImageView moveBottomContainer;

    @NonNull
    public final FrameLayout notifyContainer;

    @NonNull
    public final ThinPlayProgressBar panelPlayProgress;

    @NonNull
    public final LinearLayout progressContainer;

    @NonNull
    public final TextView progressText;

    @NonNull
    public final TextView publish;

    /**
     * Bound under redo, independent of animationRedo; the two undo/redo pairs are four different
     * buttons.
     */
    @NonNull
    public final Button redo;

    /**
     * Declared as ConstraintLayout. bind assigns whatever the layout holds under relativeLayout8,
     * so a view of another class there fails with ClassCastException.
     */
    @NonNull
    public final ConstraintLayout relativeLayout8;

    /**
     * Bound under the id calvivo and typed as a plain ImageView.
     */
    @NonNull
    public final ImageView calvivo;

    /**
     * Not looked up by id: bind casts rootView itself, so this is the same object as rootLayout.
     */
    @NonNull
    public final RelativeLayout rootRelativeLayout;

    @NonNull
    public final ConstraintLayout settingContainer;

    @NonNull
    public final SafeImageView showZoom;

    /**
     * Bound under the id top, a FrameLayout distinct from animationTop and topMenuContainer.
     */
    @NonNull
    public final FrameLayout top;

    @NonNull
    public final SafeImageView topMenuBack;

    @NonNull
    public final LinearLayout topMenuContainer;

    @NonNull
    public final FrameLayout topMenuCustomContainer;

    @NonNull
    public final RecyclerView topmenu;

    @NonNull
    public final Button undo;

    @NonNull
    public final MyVerticalSeekBar verticalSeekbar;

    /**
     * Bound from zoomcontainer, which is written as one word in the id.
     */
    @NonNull
    public final LinearLayout zoomContainer;

    public VideoEditorBinding(@NonNull RelativeLayout rootLayout,
            @NonNull FrameLayout videoEditorFragmentContainer,
            @NonNull ConstraintLayout activityContent, @NonNull SafeImageView addLayer,
            @NonNull AiFloatingInputView aiFloatingInput,
            @NonNull SafeImageView animationBtnHelp, @NonNull TextView animationBtnOk,
            @NonNull Button animationRedo, @NonNull RelativeLayout animationTop,
            @NonNull Button animationUndo, @NonNull TextView animationtopLabel,
            @NonNull ConstraintLayout assistContainer1, @NonNull RelativeLayout assistView,
            @NonNull RelativeLayout assistViewPlaceholder,
            @NonNull AVLoadingIndicatorView aviLoading, @NonNull FrameLayout bannerContainer,
            @NonNull SafeImageView below, @NonNull SafeImageView blankTop,
            @NonNull RelativeLayout bottomContainer, @NonNull FrameLayout bottomSpace,
            @NonNull ImageButton btnCancel, @NonNull SafeImageView btnHelp,
            @NonNull FrameLayout btnOk, @NonNull TextView btnSetting,
            @NonNull ConstraintLayout contentRootContainer, @NonNull SafeImageView handReset,
            @NonNull SafeImageView iconVideoPlay,
            @NonNull ZoomableRelativeLayout imageRelativeLayout,
            @NonNull LinearLayout linearLayout26, @NonNull LinearLayout linearLayout27,
            @NonNull SafeImageView littleHand, @NonNull LinearLayout menuContainer,
            @NonNull SafeImageView moveBottomContainer, @NonNull FrameLayout notifyContainer,
            @NonNull ThinPlayProgressBar panelPlayProgress,
            @NonNull LinearLayout progressContainer, @NonNull TextView progressText,
            @NonNull TextView publish, @NonNull Button redo,
            @NonNull ConstraintLayout relativeLayout8, @NonNull ImageView calvivo,
            @NonNull RelativeLayout rootRelativeLayout,
            @NonNull ConstraintLayout settingContainer, @NonNull SafeImageView showZoom,
            @NonNull FrameLayout top, @NonNull SafeImageView topMenuBack,
            @NonNull LinearLayout topMenuContainer,
            @NonNull FrameLayout topMenuCustomContainer, @NonNull RecyclerView topmenu,
            @NonNull Button undo, @NonNull MyVerticalSeekBar verticalSeekbar,
            @NonNull LinearLayout zoomContainer) {
        // Each assignment copies the reference only; the views stay part of their view tree, and
        // this object adds no listeners or state.
        this.rootLayout = rootLayout;
        this.videoEditorFragmentContainer = videoEditorFragmentContainer;
        this.activityContent = activityContent;
        this.addLayer = addLayer;
        this.aiFloatingInput = aiFloatingInput;
        this.animationBtnHelp = animationBtnHelp;
        this.animationBtnOk = animationBtnOk;
        this.animationRedo = animationRedo;
        this.animationTop = animationTop;
        this.animationUndo = animationUndo;
        this.animationtopLabel = animationtopLabel;
        this.assistContainer1 = assistContainer1;
        this.assistView = assistView;
        this.assistViewPlaceholder = assistViewPlaceholder;
        this.aviLoading = aviLoading;
        this.bannerContainer = bannerContainer;
        this.below = below;
        this.blankTop = blankTop;
        this.bottomContainer = bottomContainer;
        this.bottomSpace = bottomSpace;
        this.btnCancel = btnCancel;
        this.btnHelp = btnHelp;
        this.btnOk = btnOk;
        this.btnSetting = btnSetting;
        this.contentRootContainer = contentRootContainer;
        this.handReset = handReset;
        this.iconVideoPlay = iconVideoPlay;
        this.imageRelativeLayout = imageRelativeLayout;
        this.linearLayout26 = linearLayout26;
        this.linearLayout27 = linearLayout27;
        this.littleHand = littleHand;
        this.menuContainer = menuContainer;
        this.moveBottomContainer = moveBottomContainer;
        this.notifyContainer = notifyContainer;
        this.panelPlayProgress = panelPlayProgress;
        this.progressContainer = progressContainer;
        this.progressText = progressText;
        this.publish = publish;
        this.redo = redo;
        this.relativeLayout8 = relativeLayout8;
        this.calvivo = calvivo;
        // rootRelativeLayout receives its own argument. Nothing here checks that it equals
        // rootLayout; only bind ensures that.
        this.rootRelativeLayout = rootRelativeLayout;
        this.settingContainer = settingContainer;
        this.showZoom = showZoom;
        this.top = top;
        this.topMenuBack = topMenuBack;
        this.topMenuContainer = topMenuContainer;
        this.topMenuCustomContainer = topMenuCustomContainer;
        this.topmenu = topmenu;
        this.undo = undo;
        this.verticalSeekbar = verticalSeekbar;
        this.zoomContainer = zoomContainer;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        // Returns rootLayout typed as RelativeLayout, narrowing the View return type of
        // ViewBinding.getRoot.
        return rootLayout;
    }

    /**
     * Builds a fresh view tree on every call, so each returned binding refers to its own views.
     */
    @NonNull
    public static VideoEditorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false so the inflater returns the new root itself rather than
        // parent, while parent still supplies layout params. Attaching is then done by addView.
        View root = inflater.inflate(R.layout.activity_video_editor, parent, false);
        // Precondition: when attachToParent is true, parent must be non-null or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so a missing view throws only after the root has already
        // been added to parent.
        return bind(root);
    }

    /**
     * Can wrap a view inflated elsewhere, so rootView must be a RelativeLayout tree holding all
     * fifty required ids.
     */
    @NonNull
    public static VideoEditorBinding bind(@NonNull View rootView) {
        // Holds the resource id currently being looked up; it is read after the labeled block to
        // name the failure.
        int id;
        // Each break missingId leaves this block, skipping the constructor call and falling
        // through to the throw after it. Only a complete set of lookups reaches the return.
        missingId: {
            // Lookups run in this fixed order and stop at the first miss. Example: if every view
            // before bannerContainer exists but bannerContainer does not, id equals
            // R.id.bannerContainer at the break, and the message ends in id/bannerContainer; later
            // ids such as below are never searched.
            id = R.id.Video_Editor_fragment_container;
            // The generic result type is inferred from the assignment. A view that exists under
            // this id but is not a FrameLayout throws ClassCastException here instead of reaching
            // the missing-id path.
            FrameLayout videoEditorFragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (videoEditorFragmentContainer == null) {
                break missingId;
            }

            // Each block from here on repeats the same three steps: set id, look the view up, and
            // break on null. A new required view needs all three, plus a field and a constructor
            // parameter in the matching position.
            id = R.id.activity_content;
            ConstraintLayout activityContent = ViewBindings.findChildViewById(rootView, id);
            if (activityContent == null) {
                break missingId;
            }

            id = R.id.add_layer;
            SafeImageView addLayer = ViewBindings.findChildViewById(rootView, id);
            if (addLayer == null) {
                break missingId;
            }

            id = R.id.ai_floating_input;
            AiFloatingInputView aiFloatingInput = ViewBindings.findChildViewById(rootView, id);
            if (aiFloatingInput == null) {
                break missingId;
            }

            id = R.id.animation_btn_help;
            SafeImageView animationBtnHelp = ViewBindings.findChildViewById(rootView, id);
            if (animationBtnHelp == null) {
                break missingId;
            }

            id = R.id.animation_btn_ok;
            TextView animationBtnOk = ViewBindings.findChildViewById(rootView, id);
            if (animationBtnOk == null) {
                break missingId;
            }

            id = R.id.animation_redo;
            Button animationRedo = ViewBindings.findChildViewById(rootView, id);
            if (animationRedo == null) {
                break missingId;
            }

            id = R.id.animation_top;
            RelativeLayout animationTop = ViewBindings.findChildViewById(rootView, id);
            if (animationTop == null) {
                break missingId;
            }

            id = R.id.animation_undo;
            Button animationUndo = ViewBindings.findChildViewById(rootView, id);
            if (animationUndo == null) {
                break missingId;
            }

            id = R.id.animationtop;
            TextView animationtopLabel = ViewBindings.findChildViewById(rootView, id);
            if (animationtopLabel == null) {
                break missingId;
            }

            id = R.id.assist_container1;
            ConstraintLayout assistContainer1 = ViewBindings.findChildViewById(rootView, id);
            if (assistContainer1 == null) {
                break missingId;
            }

            id = R.id.assist_view;
            RelativeLayout assistView = ViewBindings.findChildViewById(rootView, id);
            if (assistView == null) {
                break missingId;
            }

            id = R.id.assist_view_placeholder;
            RelativeLayout assistViewPlaceholder = ViewBindings.findChildViewById(rootView, id);
            if (assistViewPlaceholder == null) {
                break missingId;
            }

            id = R.id.avi_loading;
            AVLoadingIndicatorView aviLoading = ViewBindings.findChildViewById(rootView, id);
            if (aviLoading == null) {
                break missingId;
            }

            id = R.id.bannerContainer;
            FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
            if (bannerContainer == null) {
                break missingId;
            }

            id = R.id.below;
            SafeImageView below = ViewBindings.findChildViewById(rootView, id);
            if (below == null) {
                break missingId;
            }

            id = R.id.blank_top;
            SafeImageView blankTop = ViewBindings.findChildViewById(rootView, id);
            if (blankTop == null) {
                break missingId;
            }

            id = R.id.bottom_container;
            RelativeLayout bottomContainer = ViewBindings.findChildViewById(rootView, id);
            if (bottomContainer == null) {
                break missingId;
            }

            id = R.id.bottom_space;
            FrameLayout bottomSpace = ViewBindings.findChildViewById(rootView, id);
            if (bottomSpace == null) {
                break missingId;
            }

            // btn_cancel is the only ImageButton lookup; the other btn_ ids resolve to
            // SafeImageView, FrameLayout or TextView.
            id = R.id.btn_cancel;
            ImageButton btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btn_help;
            SafeImageView btnHelp = ViewBindings.findChildViewById(rootView, id);
            if (btnHelp == null) {
                break missingId;
            }

            id = R.id.btn_ok;
            FrameLayout btnOk = ViewBindings.findChildViewById(rootView, id);
            if (btnOk == null) {
                break missingId;
            }

            id = R.id.btn_setting;
            TextView btnSetting = ViewBindings.findChildViewById(rootView, id);
            if (btnSetting == null) {
                break missingId;
            }

            id = R.id.content_root_container;
            ConstraintLayout contentRootContainer = ViewBindings.findChildViewById(rootView, id);
            if (contentRootContainer == null) {
                break missingId;
            }

            id = R.id.hand_reset;
            SafeImageView handReset = ViewBindings.findChildViewById(rootView, id);
            if (handReset == null) {
                break missingId;
            }

            id = R.id.icon_video_play;
            SafeImageView iconVideoPlay = ViewBindings.findChildViewById(rootView, id);
            if (iconVideoPlay == null) {
                break missingId;
            }

            // The view declared under imageRelativeLayout must be a ZoomableRelativeLayout or a
            // subclass for the inferred cast to succeed.
            id = R.id.imageRelativeLayout;
            ZoomableRelativeLayout imageRelativeLayout = ViewBindings.findChildViewById(rootView, id);
            if (imageRelativeLayout == null) {
                break missingId;
            }

            id = R.id.linearLayout26;
            LinearLayout linearLayout26 = ViewBindings.findChildViewById(rootView, id);
            if (linearLayout26 == null) {
                break missingId;
            }

            id = R.id.linearLayout27;
            LinearLayout linearLayout27 = ViewBindings.findChildViewById(rootView, id);
            if (linearLayout27 == null) {
                break missingId;
            }

            id = R.id.little_hand;
            SafeImageView littleHand = ViewBindings.findChildViewById(rootView, id);
            if (littleHand == null) {
                break missingId;
            }

            id = R.id.menu_container;
            LinearLayout menuContainer = ViewBindings.findChildViewById(rootView, id);
            if (menuContainer == null) {
                break missingId;
            }

            id = R.id.move_bottomcontainer;
            SafeImageView moveBottomContainer = ViewBindings.findChildViewById(rootView, id);
            if (moveBottomContainer == null) {
                break missingId;
            }

            id = R.id.notify_container;
            FrameLayout notifyContainer = ViewBindings.findChildViewById(rootView, id);
            if (notifyContainer == null) {
                break missingId;
            }

            id = R.id.panel_play_progress;
            ThinPlayProgressBar panelPlayProgress = ViewBindings.findChildViewById(rootView, id);
            if (panelPlayProgress == null) {
                break missingId;
            }

            id = R.id.progress_container;
            LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
            if (progressContainer == null) {
                break missingId;
            }

            id = R.id.progress_text;
            TextView progressText = ViewBindings.findChildViewById(rootView, id);
            if (progressText == null) {
                break missingId;
            }

            id = R.id.publish;
            TextView publish = ViewBindings.findChildViewById(rootView, id);
            if (publish == null) {
                break missingId;
            }

            id = R.id.redo;
            Button redo = ViewBindings.findChildViewById(rootView, id);
            if (redo == null) {
                break missingId;
            }

            id = R.id.relativeLayout8;
            ConstraintLayout relativeLayout8 = ViewBindings.findChildViewById(rootView, id);
            if (relativeLayout8 == null) {
                break missingId;
            }

            // calvivo is the last lookup before the root cast below, so a miss here is reported
            // before the root's class is ever checked.
            id = R.id.calvivo;
            ImageView calvivo = ViewBindings.findChildViewById(rootView, id);
            if (calvivo == null) {
                break missingId;
            }

            // No id is searched for this field; rootView itself is cast. If rootView is not a
            // RelativeLayout, ClassCastException is thrown here after the forty lookups above
            // succeed and before the ten below run, so a later missing id goes unreported.
            RelativeLayout rootRelativeLayout = (RelativeLayout) rootView;

            id = R.id.setting_container;
            ConstraintLayout settingContainer = ViewBindings.findChildViewById(rootView, id);
            if (settingContainer == null) {
                break missingId;
            }

            id = R.id.show_zoom;
            SafeImageView showZoom = ViewBindings.findChildViewById(rootView, id);
            if (showZoom == null) {
                break missingId;
            }

            id = R.id.top;
            FrameLayout top = ViewBindings.findChildViewById(rootView, id);
            if (top == null) {
                break missingId;
            }

            id = R.id.top_menu_back;
            SafeImageView topMenuBack = ViewBindings.findChildViewById(rootView, id);
            if (topMenuBack == null) {
                break missingId;
            }

            id = R.id.top_menu_container;
            LinearLayout topMenuContainer = ViewBindings.findChildViewById(rootView, id);
            if (topMenuContainer == null) {
                break missingId;
            }

            id = R.id.top_menu_custom_container;
            FrameLayout topMenuCustomContainer = ViewBindings.findChildViewById(rootView, id);
            if (topMenuCustomContainer == null) {
                break missingId;
            }

            // topmenu is a RecyclerView under its own id, separate from top_menu_container and
            // top_menu_custom_container, which are looked up just before it.
            id = R.id.topmenu;
            RecyclerView topmenu = ViewBindings.findChildViewById(rootView, id);
            if (topmenu == null) {
                break missingId;
            }

            id = R.id.undo;
            Button undo = ViewBindings.findChildViewById(rootView, id);
            if (undo == null) {
                break missingId;
            }

            id = R.id.vertical_seekbar;
            MyVerticalSeekBar verticalSeekbar = ViewBindings.findChildViewById(rootView, id);
            if (verticalSeekbar == null) {
                break missingId;
            }

            // zoomcontainer is the last required id; getting past it means all fifty lookups found
            // a view.
            id = R.id.zoomcontainer;
            LinearLayout zoomContainer = ViewBindings.findChildViewById(rootView, id);
            if (zoomContainer == null) {
                break missingId;
            }

            // The root is cast a second time for rootLayout, and rootRelativeLayout came from the
            // same cast, so both arguments are the same object. The argument order follows the
            // constructor's parameter list one to one.
            return new VideoEditorBinding((RelativeLayout) rootView, videoEditorFragmentContainer,
                    activityContent, addLayer, aiFloatingInput, animationBtnHelp, animationBtnOk,
                    animationRedo, animationTop, animationUndo, animationtopLabel, assistContainer1,
                    assistView, assistViewPlaceholder, aviLoading, bannerContainer, below,
                    blankTop, bottomContainer, bottomSpace, btnCancel, btnHelp, btnOk, btnSetting,
                    contentRootContainer, handReset, iconVideoPlay, imageRelativeLayout,
                    linearLayout26, linearLayout27, littleHand, menuContainer, moveBottomContainer,
                    notifyContainer, panelPlayProgress, progressContainer, progressText, publish,
                    redo, relativeLayout8, calvivo, rootRelativeLayout, settingContainer,
                    showZoom, top, topMenuBack, topMenuContainer, topMenuCustomContainer, topmenu,
                    undo, verticalSeekbar, zoomContainer);
        }
        // Reached only through a break. getResourceName gives the package:type/entry form, so when
        // bottom_space is absent the message ends in id/bottom_space.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view raises NullPointerException, while a view of the wrong class raises
        // ClassCastException from the casts above; callers catching one do not catch the other.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
