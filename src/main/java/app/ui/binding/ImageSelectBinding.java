/*
 * Binds the fragment_image_select layout: inflate builds the view tree and hands its root to bind.
 * bind finds the one required RecyclerView and wraps it together with the root LinearLayout, or
 * throws naming the id that was not found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

public final class ImageSelectBinding implements ViewBinding {

    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final RecyclerView gridview;

    public ImageSelectBinding(@NonNull LinearLayout rootLayout,
            @NonNull RecyclerView gridview) {
        this.rootLayout = rootLayout;
        this.gridview = gridview;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootLayout;
    }

    @NonNull
    public static ImageSelectBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach set to false lets the inflater take layout params from parent
        // without adding the view. When attachToParent is true, parent must be non-null or addView
        // throws.
        View root = inflater.inflate(R.layout.fragment_image_select, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ImageSelectBinding bind(@NonNull View rootView) {
        int id;
        // A break skips the return and falls to the throw below, with id still holding the id that
        // was just looked up.
        missingId: {
            id = R.id.gridview;
            RecyclerView gridview = ViewBindings.findChildViewById(rootView, id);
            if (gridview == null) {
                break missingId;
            }

            return new ImageSelectBinding((LinearLayout) rootView, gridview);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
