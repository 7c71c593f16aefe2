/*
 * Binds the texture_method layout, whose root must be a ConstraintLayout, to a hide button and
 * three text views. inflate inflates and optionally attaches the root, then calls bind. bind looks
 * up each child by id, builds the binding only if all are present, and otherwise throws, naming
 * the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

import layout.common.SafeImageView;

public final class TextureMethodBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final SafeImageView hideButton;

    @NonNull
    public final TextView textView213;

    @NonNull
    public final TextView textView222;

    @NonNull
    public final TextView textView223;

    /**
     * The hideButton parameter is filled from the view with id hide_bt4; the three TextViews
     * follow by position, so their order must match bind's call.
     */
    public TextureMethodBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView hideButton,
            @NonNull TextView textView213, @NonNull TextView textView222,
            @NonNull TextView textView223) {
        this.rootView = rootView;
        this.hideButton = hideButton;
        this.textView213 = textView213;
        this.textView222 = textView222;
        this.textView223 = textView223;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TextureMethodBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is done by hand below, so the root that is returned is the inflated layout
        // and not parent.
        View root = inflater.inflate(R.layout.texture_method, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TextureMethodBinding bind(@NonNull View rootView) {
        // Any missing view breaks out with its id for the error message.
        int id;
        missingId: {
            // id is set before each lookup so that, after a break, it names the view that could
            // not be found.
            id = R.id.hide_bt4;
            SafeImageView hideButton = ViewBindings.findChildViewById(rootView, id);
            if (hideButton == null) {
                break missingId;
            }

            id = R.id.textView213;
            TextView textView213 = ViewBindings.findChildViewById(rootView, id);
            if (textView213 == null) {
                break missingId;
            }

            id = R.id.textView222;
            TextView textView222 = ViewBindings.findChildViewById(rootView, id);
            if (textView222 == null) {
                break missingId;
            }

            id = R.id.textView223;
            TextView textView223 = ViewBindings.findChildViewById(rootView, id);
            if (textView223 == null) {
                break missingId;
            }

            return new TextureMethodBinding((ConstraintLayout) rootView, hideButton, textView213,
                    textView222, textView223);
        }
        // Reached only when a lookup returned null; the id is turned into its resource name for
        // the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
