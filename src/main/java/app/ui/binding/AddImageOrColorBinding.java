/*
 * Holds typed references to the views of the add_image_or_color layout, so callers can reach them
 * without doing their own lookups. A binding is made in one of two ways: inflate creates the
 * layout and passes the new view to bind, or a caller passes bind a view that already holds that
 * layout. bind looks up twenty-two children by id in a fixed order. It either builds the binding
 * or throws on the first id it cannot find. getRoot then returns the top-level ConstraintLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.elrirel.R;

import layout.common.SafeImageView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * @see  layout/add_image_or_color.xml
 */
public final class AddImageOrColorBinding implements ViewBinding {
    /**
     * The top-level view the layout was bound from. It is the same object bind received, cast to
     * ConstraintLayout, and it is what getRoot returns.
     */
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout root;

    /**
     * Every view field is final and is set once by the constructor, so a binding keeps pointing at
     * the views of the one layout instance it was built from. Binding a different instance means
     * calling bind again.
     */
    @NonNull
    public final SafeImageView addImage;

    @NonNull
    public final SafeImageView addImage1;

    /**
     * A ConstraintLayout Group draws nothing itself. It holds a set of referenced ids, so changing
     * the visibility of addGroup or addGroup1 applies to every view it references in the layout.
     */
    @NonNull
    public final Group addGroup;

    @NonNull
    public final Group addGroup1;

    @NonNull
    public final FrameLayout bkColor;

    @NonNull
    public final FrameLayout bkColor1;

    @NonNull
    public final ConstraintLayout container;

    @NonNull
    public final ConstraintLayout container1;

    @NonNull
    public final SafeImageView delete;

    @NonNull
    public final SafeImageView delete1;

    @NonNull
    public final FrameLayout frameLayout29;

    @NonNull
    public final FrameLayout frameLayout30;

    @NonNull
    public final SafeImageView hide;

    @NonNull
    public final LinearLayout hideContainer;

    @NonNull
    public final RecyclerView menusAction;

    @NonNull
    public final SafeImageView preview;

    @NonNull
    public final SafeImageView preview1;

    @NonNull
    public final Group previewGroup;

    @NonNull
    public final Group previewGroup1;

    @NonNull
    public final TextView showName;

    @NonNull
    public final TextView showName1;

    @NonNull
    public final TextView textView44;

    public AddImageOrColorBinding(@NonNull ConstraintLayout root,
            @NonNull SafeImageView addImage, @NonNull SafeImageView addImage1,
            @NonNull Group addGroup, @NonNull Group addGroup1, @NonNull FrameLayout bkColor,
            @NonNull FrameLayout bkColor1, @NonNull ConstraintLayout container,
            @NonNull ConstraintLayout container1, @NonNull SafeImageView delete,
            @NonNull SafeImageView delete1, @NonNull FrameLayout frameLayout29,
            @NonNull FrameLayout frameLayout30, @NonNull SafeImageView hide,
            @NonNull LinearLayout hideContainer, @NonNull RecyclerView menusAction,
            @NonNull SafeImageView preview, @NonNull SafeImageView preview1,
            @NonNull Group previewGroup, @NonNull Group previewGroup1,
            @NonNull TextView showName, @NonNull TextView showName1,
            @NonNull TextView textView44) {
       this.root = root;
       this.addImage = addImage;
       this.addImage1 = addImage1;
       this.addGroup = addGroup;
       this.addGroup1 = addGroup1;
       this.bkColor = bkColor;
       this.bkColor1 = bkColor1;
       this.container = container;
       this.container1 = container1;
       this.delete = delete;
       this.delete1 = delete1;
       this.frameLayout29 = frameLayout29;
       this.frameLayout30 = frameLayout30;
       this.hide = hide;
       this.hideContainer = hideContainer;
       this.menusAction = menusAction;
       this.preview = preview;
       this.preview1 = preview1;
       this.previewGroup = previewGroup;
       this.previewGroup1 = previewGroup1;
       this.showName = showName;
       this.showName1 = showName1;
       this.textView44 = textView44;
}

    @NonNull
    public static AddImageOrColorBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so that, after a break, the throw below can still
        // name the view whose lookup failed.
        int id;
        // Each lookup that returns null breaks out of this block, which skips the return and falls
        // through to the throw. The lookups run in the order listed, so when several views are
        // missing only the first one in this order is reported.
        missingId: {
        id = R.id.add;
        // findChildViewById searches the children of rootView for the id and returns null when it
        // is absent. The cast assumes a SafeImageView sits there; a view of another type raises
        // ClassCastException instead of the missing-view error.
        SafeImageView addImage = (SafeImageView) ViewBindings.findChildViewById(rootView,id);
        if(addImage == null) {
                       break missingId;
        }

       id = R.id.add1;
        SafeImageView addImage1 = (SafeImageView) ViewBindings.findChildViewById(rootView,id);
        if(addImage1 == null) {
                       break missingId;
        }

       id = R.id.addgroup;
        Group addGroup = (Group) ViewBindings.findChildViewById(rootView,id);
        if(addGroup == null) {
                       break missingId;
        }

       id = R.id.addgroup1;
        Group addGroup1 = (Group) ViewBindings.findChildViewById(rootView,id);
        if(addGroup1 == null) {
                       break missingId;
        }

       id = R.id.bkcolor;
        FrameLayout bkColor = (FrameLayout) ViewBindings.findChildViewById(rootView,id);
        if(bkColor == null) {
                       break missingId;
        }

       id = R.id.bkcolor1;
        FrameLayout bkColor1 = (FrameLayout) ViewBindings.findChildViewById(rootView,id);
        if(bkColor1 == null) {
                       break missingId;
        }

       id = R.id.container;
        ConstraintLayout container = (ConstraintLayout) ViewBindings.findChildViewById(rootView,id);
        if(container == null) {
                       break missingId;
        }

       id = R.id.container1;
        ConstraintLayout container1 = (ConstraintLayout) ViewBindings.findChildViewById(rootView,id);
        if(container1 == null) {
                       break missingId;
        }

       id = R.id.delete;
        SafeImageView delete = (SafeImageView) ViewBindings.findChildViewById(rootView,id);
        if(delete == null) {
                       break missingId;
        }

       id = R.id.delete1;
        SafeImageView delete1 = (SafeImageView) ViewBindings.findChildViewById(rootView,id);
        if(delete1 == null) {
                       break missingId;
        }

       id = R.id.frameLayout29;
        FrameLayout frameLayout29 = (FrameLayout) ViewBindings.findChildViewById(rootView,id);
        if(frameLayout29 == null) {
                       break missingId;
        }

       id = R.id.frameLayout30;
        FrameLayout frameLayout30 = (FrameLayout) ViewBindings.findChildViewById(rootView,id);
        if(frameLayout30 == null) {
                       break missingId;
        }

       id = R.id.hide;
        SafeImageView hide = (SafeImageView) ViewBindings.findChildViewById(rootView,id);
        if(hide == null) {
                       break missingId;
        }

       id = R.id.hide_container;
        LinearLayout hideContainer = (LinearLayout) ViewBindings.findChildViewById(rootView,id);
        if(hideContainer == null) {
                       break missingId;
        }

       id = R.id.menusaction;
        RecyclerView menusAction = (RecyclerView) ViewBindings.findChildViewById(rootView,id);
        if(menusAction == null) {
                       break missingId;
        }

       id = R.id.preview;
        SafeImageView preview = (SafeImageView) ViewBindings.findChildViewById(rootView,id);
        if(preview == null) {
                       break missingId;
        }

       id = R.id.preview1;
        SafeImageView preview1 = (SafeImageView) ViewBindings.findChildViewById(rootView,id);
        if(preview1 == null) {
                       break missingId;
        }

       id = R.id.previewgroup;
        Group previewGroup = (Group) ViewBindings.findChildViewById(rootView,id);
        if(previewGroup == null) {
                       break missingId;
        }

       id = R.id.previewgroup1;
        Group previewGroup1 = (Group) ViewBindings.findChildViewById(rootView,id);
        if(previewGroup1 == null) {
                       break missingId;
        }

       id = R.id.showname;
        TextView showName = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(showName == null) {
                       break missingId;
        }

       id = R.id.showname1;
        TextView showName1 = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(showName1 == null) {
                       break missingId;
        }

       id = R.id.textView44;
        TextView textView44 = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(textView44 == null) {
                       break missingId;
        }

       // The root is not looked up by id: rootView is cast directly, so the layout's top element
       // must be a ConstraintLayout. This cast only runs once all twenty-two children have been
       // found.
       ConstraintLayout root = (ConstraintLayout) rootView;
        // Arguments must follow the constructor's parameter order. Many neighbours share a type,
        // such as addImage and addImage1, so swapping two of them still compiles but wires the
        // wrong view to a field.
        return new AddImageOrColorBinding(root,
        addImage,
        addImage1,
        addGroup,
        addGroup1,
        bkColor,
        bkColor1,
        container,
        container1,
        delete,
        delete1,
        frameLayout29,
        frameLayout30,
        hide,
        hideContainer,
        menusAction,
        preview,
        preview1,
        previewGroup,
        previewGroup1,
        showName,
        showName1,
        textView44);
        }

       // Reached only through break missingId. getResourceName turns the numeric id back into its
       // full resource name, so a missing bkcolor1 view gives a message containing bkcolor1 rather
       // than a bare number.
       throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static AddImageOrColorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // The layout is inflated with root as its parent but not attached. This lets the inflater
        // build layout params that suit root, while the attach decision is made below.
        View v = inflater.inflate(R.layout.add_image_or_color, root, false);
        // When attachToRoot is true, root must be non-null, because addView is called on it
        // directly.
        if (attachToRoot) {
            root.addView(v);
        }
        // The new view goes through bind, so a layout missing any required id fails here with the
        // same NullPointerException.
        return bind(v);
    }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the stored root field, which is the view bind was given or the one inflate created.
    return root;
  }
}
