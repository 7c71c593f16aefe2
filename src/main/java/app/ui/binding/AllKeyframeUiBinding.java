/*
 * Gives typed access to the eight child views of the all_keyframe_ui layout and to its
 * ConstraintLayout root. inflate creates the layout and passes it to bind. bind looks up each
 * child by id in turn and builds the binding, or throws NullPointerException naming the first id
 * it cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * @see  layout/all_keyframe_ui.xml
 */
public final class AllKeyframeUiBinding implements ViewBinding {
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout root;

    @NonNull
    public final TextView copyText;

    @NonNull
    public final TextView deleteText;

    @NonNull
    public final ImageView imageView86;

    /**
     * This field is typed ConstraintLayout, and bind casts the view with id linearLayout20 to that
     * type, so the layout must declare it as a ConstraintLayout.
     */
    @NonNull
    public final ConstraintLayout linearLayout20;

    @NonNull
    public final TextView moveLeft;

    @NonNull
    public final TextView moveRight;

    @NonNull
    public final TextView pasteText;

    @NonNull
    public final TextView pasteText2;

    /**
     * Stores the nine arguments in order with no checks. moveLeft, moveRight, pasteText and
     * pasteText2 are all TextViews, so swapping two of them compiles but wires the wrong view.
     */
    public AllKeyframeUiBinding(@NonNull ConstraintLayout root, @NonNull TextView copyText,
            @NonNull TextView deleteText, @NonNull ImageView imageView86,
            @NonNull ConstraintLayout linearLayout20, @NonNull TextView moveLeft,
            @NonNull TextView moveRight, @NonNull TextView pasteText,
            @NonNull TextView pasteText2) {
       this.root = root;
       this.copyText = copyText;
       this.deleteText = deleteText;
       this.imageView86 = imageView86;
       this.linearLayout20 = linearLayout20;
       this.moveLeft = moveLeft;
       this.moveRight = moveRight;
       this.pasteText = pasteText;
       this.pasteText2 = pasteText2;
}

    @NonNull
    public static AllKeyframeUiBinding bind(@NonNull View rootView) {
        int id;
        // A null from any lookup breaks out of this block to the throw, with id still holding that
        // lookup's id. For example, if copy_text is present but delete_text is missing, the
        // message names delete_text.
        missingId: {
        id = R.id.copy_text;
        TextView copyText = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(copyText == null) {
                       break missingId;
        }

       id = R.id.delete_text;
        TextView deleteText = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(deleteText == null) {
                       break missingId;
        }

       id = R.id.imageView86;
        // Cast as a plain ImageView, so any ImageView subclass declared under imageView86 is
        // accepted.
        ImageView imageView86 = (ImageView) ViewBindings.findChildViewById(rootView,id);
        if(imageView86 == null) {
                       break missingId;
        }

       id = R.id.linearLayout20;
        ConstraintLayout linearLayout20 = (ConstraintLayout) ViewBindings.findChildViewById(rootView,id);
        if(linearLayout20 == null) {
                       break missingId;
        }

       id = R.id.moveleft;
        TextView moveLeft = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(moveLeft == null) {
                       break missingId;
        }

       id = R.id.moveright;
        TextView moveRight = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(moveRight == null) {
                       break missingId;
        }

       id = R.id.paste_text;
        TextView pasteText = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(pasteText == null) {
                       break missingId;
        }

       id = R.id.paste_text2;
        TextView pasteText2 = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(pasteText2 == null) {
                       break missingId;
        }

       // The root comes from casting rootView, not from a lookup, so the layout's top element must
       // be a ConstraintLayout.
       ConstraintLayout root = (ConstraintLayout) rootView;
        return new AllKeyframeUiBinding(root,
        copyText,
        deleteText,
        imageView86,
        linearLayout20,
        moveLeft,
        moveRight,
        pasteText,
        pasteText2);
        }

       throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static AllKeyframeUiBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflated without attaching, so the layout params come from root. Attaching happens only
        // when attachToRoot is set, and then root must be non-null.
        View v = inflater.inflate(R.layout.all_keyframe_ui, root, false);
        if (attachToRoot) {
            root.addView(v);
        }
        return bind(v);
    }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }
}
