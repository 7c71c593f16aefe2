/*
 * Binds the material type selection screen: inflate builds the view tree from a layout resource
 * and hands its root to bind. bind looks up thirty-seven child views by id, checks that each one
 * is present, and passes them with the root to the constructor. The resulting object exposes every
 * child as a public final field, so callers read views directly without their own lookups. Binding
 * is all-or-nothing: the first child id that cannot be found throws a NullPointerException naming
 * that id, and no binding is returned. When bind builds the object, rootLayout and rootView hold
 * the same root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

import layout.common.SafeImageView;

/**
 * 素材类型选择页面 ViewBinding
 */
public final class MaterialTypeSelectBinding implements ViewBinding {
    /**
     * Root of the inflated tree, returned by getRoot; when built through bind, it is the view
     * given to bind, cast to ConstraintLayout.
     */
    @NonNull
    public final ConstraintLayout rootLayout;

    /**
     * Container fields are read from ids ending in _container, except that audioEffectContainer
     * comes from audioeffect_container and bannerContainer from the id bannerContainer; renaming a
     * field does not rename the id it is read from.
     */
    @NonNull
    public final ConstraintLayout animationContainer;
    @NonNull
    public final ConstraintLayout audioEffectContainer;
    @NonNull
    public final SafeImageView backButton;
    @NonNull
    public final FrameLayout bannerContainer;
    @NonNull
    public final ConstraintLayout effectContainer;
    @NonNull
    public final ConstraintLayout filterContainer;
    @NonNull
    public final ConstraintLayout fontContainer;
    /**
     * Holds the same ConstraintLayout as rootLayout when bind builds the object, because bind
     * passes one reference for both parameters. It is a different thing from bind's own parameter
     * of this name, which is a plain View.
     */
    @NonNull
    public final ConstraintLayout rootView;
    @NonNull
    public final ConstraintLayout greencutContainer;
    /**
     * Like the textView fields further down, each imageView field is tied to the id with the
     * identical name; the numbers are not consecutive, so each field name must match an existing
     * id exactly.
     */
    @NonNull
    public final ImageView imageView53;
    @NonNull
    public final ImageView imageView54;
    @NonNull
    public final ImageView imageView55;
    @NonNull
    public final ImageView imageView56;
    @NonNull
    public final ImageView imageView57;
    @NonNull
    public final ImageView imageView58;
    @NonNull
    public final ImageView imageView59;
    @NonNull
    public final ImageView imageView60;
    @NonNull
    public final ImageView imageView61;
    @NonNull
    public final ImageView imageView62;
    @NonNull
    public final ImageView imageView65;
    @NonNull
    public final ImageView imageView69;
    @NonNull
    public final ConstraintLayout model3dContainer;
    @NonNull
    public final ConstraintLayout shapeContainer;
    @NonNull
    public final ConstraintLayout stickerContainer;
    @NonNull
    public final ConstraintLayout templateContainer;
    @NonNull
    public final TextView textView141;
    @NonNull
    public final TextView textView142;
    @NonNull
    public final TextView textView143;
    @NonNull
    public final TextView textView144;
    @NonNull
    public final TextView textView145;
    @NonNull
    public final TextView textView146;
    @NonNull
    public final TextView textView147;
    @NonNull
    public final TextView textView150;
    @NonNull
    public final TextView textView151;
    @NonNull
    public final TextView textView152;
    @NonNull
    public final TextView textView153;
    @NonNull
    public final TextView textView155;
    @NonNull
    public final ConstraintLayout transitionContainer;

    /**
     * Copies the thirty-nine views into fields and checks none of them; the non-null guarantee
     * comes only from bind. Parameters are positional and many share a type (thirteen
     * ConstraintLayouts, twelve ImageViews, twelve TextViews), so a swapped argument compiles but
     * wires the wrong view to a field. The order here must keep matching the call at the end of
     * bind.
     */
    public MaterialTypeSelectBinding(
            @NonNull ConstraintLayout rootLayout, @NonNull ConstraintLayout animationContainer, @NonNull ConstraintLayout audioEffectContainer, @NonNull SafeImageView backButton, @NonNull FrameLayout bannerContainer, @NonNull ConstraintLayout effectContainer, @NonNull ConstraintLayout filterContainer, @NonNull ConstraintLayout fontContainer, @NonNull ConstraintLayout rootView, @NonNull ConstraintLayout greencutContainer, @NonNull ImageView imageView53, @NonNull ImageView imageView54, @NonNull ImageView imageView55, @NonNull ImageView imageView56, @NonNull ImageView imageView57, @NonNull ImageView imageView58, @NonNull ImageView imageView59, @NonNull ImageView imageView60, @NonNull ImageView imageView61, @NonNull ImageView imageView62, @NonNull ImageView imageView65, @NonNull ImageView imageView69, @NonNull ConstraintLayout model3dContainer, @NonNull ConstraintLayout shapeContainer, @NonNull ConstraintLayout stickerContainer, @NonNull ConstraintLayout templateContainer, @NonNull TextView textView141, @NonNull TextView textView142, @NonNull TextView textView143, @NonNull TextView textView144, @NonNull TextView textView145, @NonNull TextView textView146, @NonNull TextView textView147, @NonNull TextView textView150, @NonNull TextView textView151, @NonNull TextView textView152, @NonNull TextView textView153, @NonNull TextView textView155, @NonNull ConstraintLayout transitionContainer) {
        this.rootLayout = rootLayout;
        this.animationContainer = animationContainer;
        this.audioEffectContainer = audioEffectContainer;
        this.backButton = backButton;
        this.bannerContainer = bannerContainer;
        this.effectContainer = effectContainer;
        this.filterContainer = filterContainer;
        this.fontContainer = fontContainer;
        this.rootView = rootView;
        this.greencutContainer = greencutContainer;
        this.imageView53 = imageView53;
        this.imageView54 = imageView54;
        this.imageView55 = imageView55;
        this.imageView56 = imageView56;
        this.imageView57 = imageView57;
        this.imageView58 = imageView58;
        this.imageView59 = imageView59;
        this.imageView60 = imageView60;
        this.imageView61 = imageView61;
        this.imageView62 = imageView62;
        this.imageView65 = imageView65;
        this.imageView69 = imageView69;
        this.model3dContainer = model3dContainer;
        this.shapeContainer = shapeContainer;
        this.stickerContainer = stickerContainer;
        this.templateContainer = templateContainer;
        this.textView141 = textView141;
        this.textView142 = textView142;
        this.textView143 = textView143;
        this.textView144 = textView144;
        this.textView145 = textView145;
        this.textView146 = textView146;
        this.textView147 = textView147;
        this.textView150 = textView150;
        this.textView151 = textView151;
        this.textView152 = textView152;
        this.textView153 = textView153;
        this.textView155 = textView155;
        this.transitionContainer = transitionContainer;
    }

    /**
     * Returns rootLayout, not rootView; the two are the same object when the binding came from
     * bind.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootLayout;
    }

    /**
     * Inflates with the parent supplied but with attach set to false, so the inflater returns the
     * layout's own root rather than parent, and that root is the view bind must receive. The
     * parent is still used to create layout params for the root. When attachToParent is true, the
     * root is added to parent explicitly before its children are bound.
     */
    @NonNull
    public static MaterialTypeSelectBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_material_type_select, parent, false);
        if (attachToParent) {
            // bind is given root, not parent, so its lookups see the same views whether or not the
            // root was attached here.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Resolves each required child in turn through ViewBindings.findChildViewById, which yields
     * null when no view with that id is found. Each null becomes a NullPointerException whose
     * message carries the id's full resource name from getResourceName. Because the checks run one
     * after another, a layout lacking both shape_container and textView150 reports only
     * shape_container, the earlier lookup.
     */
    @NonNull
    public static MaterialTypeSelectBinding bind(@NonNull View rootView) {
        // 根布局作为容器，通过ID查找子视图
        ConstraintLayout animationContainer = ViewBindings.findChildViewById(rootView, R.id.animation_container);
        if (animationContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.animation_container));
        }
        
        // The id is spelled audioeffect_container, all lower case, while the field it fills is
        // audioEffectContainer.
        ConstraintLayout audioeffectContainer = ViewBindings.findChildViewById(rootView, R.id.audioeffect_container);
        if (audioeffectContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.audioeffect_container));
        }
        
        // The id back_bt5 must resolve to a SafeImageView and ends up in the backButton field; the
        // local variable keeps the id's spelling, but the field does not.
        SafeImageView backBt5 = ViewBindings.findChildViewById(rootView, R.id.back_bt5);
        if (backBt5 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.back_bt5));
        }
        
        FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, R.id.bannerContainer);
        if (bannerContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.bannerContainer));
        }
        
        ConstraintLayout effectContainer = ViewBindings.findChildViewById(rootView, R.id.effect_container);
        if (effectContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.effect_container));
        }
        
        ConstraintLayout filterContainer = ViewBindings.findChildViewById(rootView, R.id.filter_container);
        if (filterContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.filter_container));
        }
        
        ConstraintLayout fontContainer = ViewBindings.findChildViewById(rootView, R.id.font_container);
        if (fontContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.font_container));
        }

        // The root cast sits between the font and greencut lookups, so a root that is not a
        // ConstraintLayout throws ClassCastException only after the first seven children were
        // found. The cast is done once, and this one reference is later passed for both rootLayout
        // and rootView.
        ConstraintLayout rootLayout = (ConstraintLayout) rootView;
        
        ConstraintLayout greencutContainer = ViewBindings.findChildViewById(rootView, R.id.greencut_container);
        if (greencutContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.greencut_container));
        }
        
        // Each ImageView id must exist in the layout, even though the numbering has gaps (53 to
        // 62, then 65 and 69). Adding or removing one means editing the field, the constructor
        // parameter and assignment, this lookup and the final call together.
        ImageView imageView53 = ViewBindings.findChildViewById(rootView, R.id.imageView53);
        if (imageView53 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imageView53));
        }
        
        ImageView imageView54 = ViewBindings.findChildViewById(rootView, R.id.imageView54);
        if (imageView54 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imageView54));
        }
        
        ImageView imageView55 = ViewBindings.findChildViewById(rootView, R.id.imageView55);
        if (imageView55 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imageView55));
        }
        
        ImageView imageView56 = ViewBindings.findChildViewById(rootView, R.id.imageView56);
        if (imageView56 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imageView56));
        }
        
        ImageView imageView57 = ViewBindings.findChildViewById(rootView, R.id.imageView57);
        if (imageView57 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imageView57));
        }
        
        ImageView imageView58 = ViewBindings.findChildViewById(rootView, R.id.imageView58);
        if (imageView58 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imageView58));
        }
        
        ImageView imageView59 = ViewBindings.findChildViewById(rootView, R.id.imageView59);
        if (imageView59 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imageView59));
        }
        
        ImageView imageView60 = ViewBindings.findChildViewById(rootView, R.id.imageView60);
        if (imageView60 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imageView60));
        }
        
        ImageView imageView61 = ViewBindings.findChildViewById(rootView, R.id.imageView61);
        if (imageView61 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imageView61));
        }
        
        ImageView imageView62 = ViewBindings.findChildViewById(rootView, R.id.imageView62);
        if (imageView62 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imageView62));
        }
        
        ImageView imageView65 = ViewBindings.findChildViewById(rootView, R.id.imageView65);
        if (imageView65 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imageView65));
        }
        
        ImageView imageView69 = ViewBindings.findChildViewById(rootView, R.id.imageView69);
        if (imageView69 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imageView69));
        }
        
        ConstraintLayout model3dContainer = ViewBindings.findChildViewById(rootView, R.id.model3d_container);
        if (model3dContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.model3d_container));
        }
        
        ConstraintLayout shapeContainer = ViewBindings.findChildViewById(rootView, R.id.shape_container);
        if (shapeContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.shape_container));
        }
        
        ConstraintLayout stickerContainer = ViewBindings.findChildViewById(rootView, R.id.sticker_container);
        if (stickerContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.sticker_container));
        }
        
        ConstraintLayout templateContainer = ViewBindings.findChildViewById(rootView, R.id.template_container);
        if (templateContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.template_container));
        }
        
        // TextView ids run 141 to 147, 150 to 153, then 155; as with the images, each one is
        // required, and the absence of any one stops binding.
        TextView textView141 = ViewBindings.findChildViewById(rootView, R.id.textView141);
        if (textView141 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.textView141));
        }
        
        TextView textView142 = ViewBindings.findChildViewById(rootView, R.id.textView142);
        if (textView142 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.textView142));
        }
        
        TextView textView143 = ViewBindings.findChildViewById(rootView, R.id.textView143);
        if (textView143 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.textView143));
        }
        
        TextView textView144 = ViewBindings.findChildViewById(rootView, R.id.textView144);
        if (textView144 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.textView144));
        }
        
        TextView textView145 = ViewBindings.findChildViewById(rootView, R.id.textView145);
        if (textView145 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.textView145));
        }
        
        TextView textView146 = ViewBindings.findChildViewById(rootView, R.id.textView146);
        if (textView146 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.textView146));
        }
        
        TextView textView147 = ViewBindings.findChildViewById(rootView, R.id.textView147);
        if (textView147 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.textView147));
        }
        
        TextView textView150 = ViewBindings.findChildViewById(rootView, R.id.textView150);
        if (textView150 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.textView150));
        }
        
        TextView textView151 = ViewBindings.findChildViewById(rootView, R.id.textView151);
        if (textView151 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.textView151));
        }
        
        TextView textView152 = ViewBindings.findChildViewById(rootView, R.id.textView152);
        if (textView152 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.textView152));
        }
        
        TextView textView153 = ViewBindings.findChildViewById(rootView, R.id.textView153);
        if (textView153 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.textView153));
        }
        
        TextView textView155 = ViewBindings.findChildViewById(rootView, R.id.textView155);
        if (textView155 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.textView155));
        }
        
        // This is the last lookup. Reaching the constructor call below means all thirty-seven
        // children were non-null, and that is what backs the NonNull annotations on the fields.
        ConstraintLayout transitionContainer = ViewBindings.findChildViewById(rootView, R.id.transition_container);
        if (transitionContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.transition_container));
        }

        // Arguments follow the constructor's parameter order exactly. rootLayout appears twice, in
        // the first and ninth positions, and fills both rootLayout and rootView. backBt5 and
        // audioeffectContainer fill backButton and audioEffectContainer.
        return new MaterialTypeSelectBinding(rootLayout, animationContainer, audioeffectContainer, backBt5, bannerContainer, effectContainer, filterContainer, fontContainer, rootLayout, greencutContainer, imageView53, imageView54, imageView55, imageView56, imageView57, imageView58, imageView59, imageView60, imageView61, imageView62, imageView65, imageView69, model3dContainer, shapeContainer, stickerContainer, templateContainer, textView141, textView142, textView143, textView144, textView145, textView146, textView147, textView150, textView151, textView152, textView153, textView155, transitionContainer);
    }
}
