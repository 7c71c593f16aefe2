/*
 * Gives typed access to the views of the fragment_material_center layout: eight layout sections, a
 * back button, a banner container, twelve image views, eleven text views, a tab layout, a
 * horizontal scroll view and a view pager. inflate builds the tree from the resource, can add it
 * to a parent, and delegates to bind. bind runs 38 ID lookups one after another and throws on the
 * first missing one through the missingId helper. The constructor runs last and receives the 38
 * found views plus the root twice. The root is exposed both as root and rootLayout, and getRoot
 * returns the former.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elrirel.R;

import viewsupport.LayoutBinding;
import app.view2.ViewFinder;
import layout.common.SafeImageView;

/**
 * View binding for fragment_material_center.xml layout.
 */
public final class MaterialCenterBinding implements LayoutBinding {
    /**
     * The view passed to bind, cast to ConstraintLayout. It is the same object as rootLayout, so
     * changes made through either field affect one view.
     */
    @NonNull
    public final ConstraintLayout root;
    /**
     * The ConstraintLayout fields in this group come from R.id.audioeffect, effect, font,
     * greenscreen, ibl, particle, pure3dmodel, shape, sticker and transition. Each must really be
     * a ConstraintLayout or the cast in bind throws.
     */
    @NonNull
    public final ConstraintLayout audioEffectLayout;
    /**
     * Found under R.id.back_bt6 and cast to the project's SafeImageView, so a plain ImageView
     * under this ID fails in bind.
     */
    @NonNull
    public final SafeImageView backButton;
    /**
     * Found under R.id.bannerContainer; bind requires it to be a FrameLayout.
     */
    @NonNull
    public final FrameLayout bannerContainer;
    @NonNull
    public final ConstraintLayout effectLayout;
    @NonNull
    public final ConstraintLayout fontLayout;
    /**
     * Not looked up by ID: bind fills it by casting the root itself, so it always equals root.
     */
    @NonNull
    public final ConstraintLayout rootLayout;
    @NonNull
    public final ConstraintLayout greenScreenLayout;
    @NonNull
    public final ConstraintLayout iblLayout;
    /**
     * The iconView fields map to the R.id.imageView IDs with the same digits, for example
     * iconView5821 to R.id.imageView5821. The field prefix differs from the ID prefix, so search
     * by digits when tracing a field into the layout.
     */
    @NonNull
    public final ImageView iconView52;
    @NonNull
    public final ImageView iconView53;
    @NonNull
    public final ImageView iconView531;
    @NonNull
    public final ImageView iconView54;
    @NonNull
    public final ImageView iconView57;
    @NonNull
    public final ImageView iconView58;
    @NonNull
    public final ImageView iconView581;
    @NonNull
    public final ImageView iconView5821;
    @NonNull
    public final ImageView iconView58211;
    @NonNull
    public final ImageView iconView582111;
    @NonNull
    public final ImageView iconView59;
    @NonNull
    public final ImageView iconView69;
    @NonNull
    public final ConstraintLayout particleLayout;
    @NonNull
    public final ConstraintLayout pure3dModelLayout;
    @NonNull
    public final ConstraintLayout shapeLayout;
    @NonNull
    public final ConstraintLayout stickerLayout;
    /**
     * Found under R.id.tabLayout; bind requires a Material Components TabLayout.
     */
    @NonNull
    public final TabLayout tabLayout;
    /**
     * The titleText fields map to the R.id.textView IDs with the same digits, for example
     * titleText1391111 to R.id.textView1391111.
     */
    @NonNull
    public final TextView titleText133;
    @NonNull
    public final TextView titleText135;
    @NonNull
    public final TextView titleText1351;
    @NonNull
    public final TextView titleText136;
    @NonNull
    public final TextView titleText137;
    @NonNull
    public final TextView titleText138;
    @NonNull
    public final TextView titleText139;
    @NonNull
    public final TextView titleText1391;
    @NonNull
    public final TextView titleText13911;
    @NonNull
    public final TextView titleText139111;
    @NonNull
    public final TextView titleText1391111;
    @NonNull
    public final ConstraintLayout transitionLayout;
    /**
     * Found under R.id.types, not under an ID that matches the field name.
     */
    @NonNull
    public final HorizontalScrollView typesScrollView;
    /**
     * Found under R.id.viewPager; bind requires the AndroidX ViewPager class, not ViewPager2.
     */
    @NonNull
    public final ViewPager viewPager;

    /**
     * Only assigns the forty references in the given order and runs no checks. bind passes the
     * same root object for both root and rootLayout; a direct caller should do the same to keep
     * them equal.
     */
    public MaterialCenterBinding(@NonNull ConstraintLayout root,
            @NonNull ConstraintLayout audioEffectLayout,
            @NonNull SafeImageView backButton,
            @NonNull FrameLayout bannerContainer,
            @NonNull ConstraintLayout effectLayout,
            @NonNull ConstraintLayout fontLayout,
            @NonNull ConstraintLayout rootLayout,
            @NonNull ConstraintLayout greenScreenLayout,
            @NonNull ConstraintLayout iblLayout,
            @NonNull ImageView iconView52,
            @NonNull ImageView iconView53,
            @NonNull ImageView iconView531,
            @NonNull ImageView iconView54,
            @NonNull ImageView iconView57,
            @NonNull ImageView iconView58,
            @NonNull ImageView iconView581,
            @NonNull ImageView iconView5821,
            @NonNull ImageView iconView58211,
            @NonNull ImageView iconView582111,
            @NonNull ImageView iconView59,
            @NonNull ImageView iconView69,
            @NonNull ConstraintLayout particleLayout,
            @NonNull ConstraintLayout pure3dModelLayout,
            @NonNull ConstraintLayout shapeLayout,
            @NonNull ConstraintLayout stickerLayout,
            @NonNull TabLayout tabLayout,
            @NonNull TextView titleText133,
            @NonNull TextView titleText135,
            @NonNull TextView titleText1351,
            @NonNull TextView titleText136,
            @NonNull TextView titleText137,
            @NonNull TextView titleText138,
            @NonNull TextView titleText139,
            @NonNull TextView titleText1391,
            @NonNull TextView titleText13911,
            @NonNull TextView titleText139111,
            @NonNull TextView titleText1391111,
            @NonNull ConstraintLayout transitionLayout,
            @NonNull HorizontalScrollView typesScrollView,
            @NonNull ViewPager viewPager) {
        this.root = root;
        this.audioEffectLayout = audioEffectLayout;
        this.backButton = backButton;
        this.bannerContainer = bannerContainer;
        this.effectLayout = effectLayout;
        this.fontLayout = fontLayout;
        this.rootLayout = rootLayout;
        this.greenScreenLayout = greenScreenLayout;
        this.iblLayout = iblLayout;
        this.iconView52 = iconView52;
        this.iconView53 = iconView53;
        this.iconView531 = iconView531;
        this.iconView54 = iconView54;
        this.iconView57 = iconView57;
        this.iconView58 = iconView58;
        this.iconView581 = iconView581;
        this.iconView5821 = iconView5821;
        this.iconView58211 = iconView58211;
        this.iconView582111 = iconView582111;
        this.iconView59 = iconView59;
        this.iconView69 = iconView69;
        this.particleLayout = particleLayout;
        this.pure3dModelLayout = pure3dModelLayout;
        this.shapeLayout = shapeLayout;
        this.stickerLayout = stickerLayout;
        this.tabLayout = tabLayout;
        this.titleText133 = titleText133;
        this.titleText135 = titleText135;
        this.titleText1351 = titleText1351;
        this.titleText136 = titleText136;
        this.titleText137 = titleText137;
        this.titleText138 = titleText138;
        this.titleText139 = titleText139;
        this.titleText1391 = titleText1391;
        this.titleText13911 = titleText13911;
        this.titleText139111 = titleText139111;
        this.titleText1391111 = titleText1391111;
        this.transitionLayout = transitionLayout;
        this.typesScrollView = typesScrollView;
        this.viewPager = viewPager;
    }

    /**
     * Returns the same object as rootLayout.
     */
    @NonNull
    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * Inflates with attachToRoot false so the parent can still supply layout parameters, and then
     * adds the view by hand. When attachToParent is true, parent must be non-null, because addView
     * is called on it without a check.
     */
    @NonNull
    public static MaterialCenterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_material_center, parent, false);
        if (attachToParent) {
            // The add happens before bind, so a failing bind leaves the inflated view inside the
            // parent.
            parent.addView(root);
        }
        return bind(root);
    }

    // Builds the exception thrown when a required child view is absent
    private static NullPointerException missingId(@NonNull View rootView, int id) {
        // getResourceName yields the full package:type/entry name; it throws
        // Resources.NotFoundException if the ID is unknown, and that exception then replaces the
        // NullPointerException.
        String resourceName = rootView.getResources().getResourceName(id);
        // The helper returns the exception rather than throwing it, so each call site writes throw
        // and the compiler sees that the branch ends there.
        return new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Each step sets id, looks the view up, and on null throws the exception built by missingId
     * for that same id, so the message names the lookup that failed. Example: if R.id.font is
     * absent, the first four lookups succeed, the fifth throws naming that ID, and the later IDs
     * are never checked. A view that exists under an ID but has the wrong class fails with
     * ClassCastException at that step instead.
     */
    @NonNull
    public static MaterialCenterBinding bind(@NonNull View rootView) {
        int id;
        // First of 38 ID lookups; the sequence follows the order of the constructor parameters.
        id = R.id.audioeffect;
        ConstraintLayout audioEffectLayout = (ConstraintLayout) ViewFinder.findViewRecursive(rootView, id);
        if (audioEffectLayout == null) {
            throw missingId(rootView, id);
        }

        id = R.id.back_bt6;
        SafeImageView backButton = (SafeImageView) ViewFinder.findViewRecursive(rootView, id);
        if (backButton == null) {
            throw missingId(rootView, id);
        }

        id = R.id.bannerContainer;
        FrameLayout bannerContainer = (FrameLayout) ViewFinder.findViewRecursive(rootView, id);
        if (bannerContainer == null) {
            throw missingId(rootView, id);
        }

        id = R.id.effect;
        ConstraintLayout effectLayout = (ConstraintLayout) ViewFinder.findViewRecursive(rootView, id);
        if (effectLayout == null) {
            throw missingId(rootView, id);
        }

        id = R.id.font;
        ConstraintLayout fontLayout = (ConstraintLayout) ViewFinder.findViewRecursive(rootView, id);
        if (fontLayout == null) {
            throw missingId(rootView, id);
        }

        // The root is cast here, midway through the lookups, so a root that is not a
        // ConstraintLayout fails with ClassCastException after the first five lookups have passed
        // and before any later ID is checked.
        ConstraintLayout rootLayout = (ConstraintLayout) rootView;

        id = R.id.greenscreen;
        ConstraintLayout greenScreenLayout = (ConstraintLayout) ViewFinder.findViewRecursive(rootView, id);
        if (greenScreenLayout == null) {
            throw missingId(rootView, id);
        }

        id = R.id.ibl;
        ConstraintLayout iblLayout = (ConstraintLayout) ViewFinder.findViewRecursive(rootView, id);
        if (iblLayout == null) {
            throw missingId(rootView, id);
        }

        // Start of the twelve image lookups; an absent ID here is reported by its imageView
        // resource name, not by the iconView field name.
        id = R.id.imageView52;
        ImageView iconView52 = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (iconView52 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.imageView53;
        ImageView iconView53 = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (iconView53 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.imageView531;
        ImageView iconView531 = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (iconView531 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.imageView54;
        ImageView iconView54 = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (iconView54 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.imageView57;
        ImageView iconView57 = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (iconView57 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.imageView58;
        ImageView iconView58 = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (iconView58 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.imageView581;
        ImageView iconView581 = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (iconView581 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.imageView5821;
        ImageView iconView5821 = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (iconView5821 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.imageView58211;
        ImageView iconView58211 = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (iconView58211 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.imageView582111;
        ImageView iconView582111 = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (iconView582111 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.imageView59;
        ImageView iconView59 = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (iconView59 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.imageView69;
        ImageView iconView69 = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (iconView69 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.particle;
        ConstraintLayout particleLayout = (ConstraintLayout) ViewFinder.findViewRecursive(rootView, id);
        if (particleLayout == null) {
            throw missingId(rootView, id);
        }

        id = R.id.pure3dmodel;
        ConstraintLayout pure3dModelLayout = (ConstraintLayout) ViewFinder.findViewRecursive(rootView, id);
        if (pure3dModelLayout == null) {
            throw missingId(rootView, id);
        }

        id = R.id.shape;
        ConstraintLayout shapeLayout = (ConstraintLayout) ViewFinder.findViewRecursive(rootView, id);
        if (shapeLayout == null) {
            throw missingId(rootView, id);
        }

        id = R.id.sticker;
        ConstraintLayout stickerLayout = (ConstraintLayout) ViewFinder.findViewRecursive(rootView, id);
        if (stickerLayout == null) {
            throw missingId(rootView, id);
        }

        // Cast to TabLayout; a view under this ID of any other class throws ClassCastException
        // here.
        id = R.id.tabLayout;
        TabLayout tabLayout = (TabLayout) ViewFinder.findViewRecursive(rootView, id);
        if (tabLayout == null) {
            throw missingId(rootView, id);
        }

        // Start of the eleven text lookups, reported by their textView resource names.
        id = R.id.textView133;
        TextView titleText133 = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText133 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.textView135;
        TextView titleText135 = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText135 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.textView1351;
        TextView titleText1351 = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText1351 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.textView136;
        TextView titleText136 = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText136 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.textView137;
        TextView titleText137 = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText137 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.textView138;
        TextView titleText138 = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText138 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.textView139;
        TextView titleText139 = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText139 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.textView1391;
        TextView titleText1391 = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText1391 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.textView13911;
        TextView titleText13911 = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText13911 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.textView139111;
        TextView titleText139111 = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText139111 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.textView1391111;
        TextView titleText1391111 = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText1391111 == null) {
            throw missingId(rootView, id);
        }

        id = R.id.transition;
        ConstraintLayout transitionLayout = (ConstraintLayout) ViewFinder.findViewRecursive(rootView, id);
        if (transitionLayout == null) {
            throw missingId(rootView, id);
        }

        id = R.id.types;
        HorizontalScrollView typesScrollView = (HorizontalScrollView) ViewFinder.findViewRecursive(rootView, id);
        if (typesScrollView == null) {
            throw missingId(rootView, id);
        }

        // Last lookup; past this point all 38 children are known to be non-null.
        id = R.id.viewPager;
        ViewPager viewPager = (ViewPager) ViewFinder.findViewRecursive(rootView, id);
        if (viewPager == null) {
            throw missingId(rootView, id);
        }

        // rootView is cast again here and passed as root; rootLayout, cast earlier from the same
        // view, goes in as the seventh argument, so both fields hold one object.
        return new MaterialCenterBinding(
            (ConstraintLayout) rootView,
            audioEffectLayout,
            backButton,
            bannerContainer,
            effectLayout,
            fontLayout,
            rootLayout,
            greenScreenLayout,
            iblLayout,
            iconView52,
            iconView53,
            iconView531,
            iconView54,
            iconView57,
            iconView58,
            iconView581,
            iconView5821,
            iconView58211,
            iconView582111,
            iconView59,
            iconView69,
            particleLayout,
            pure3dModelLayout,
            shapeLayout,
            stickerLayout,
            tabLayout,
            titleText133,
            titleText135,
            titleText1351,
            titleText136,
            titleText137,
            titleText138,
            titleText139,
            titleText1391,
            titleText13911,
            titleText139111,
            titleText1391111,
            transitionLayout,
            typesScrollView,
            viewPager
        );
    }
}
