/*
 * Binds the nodes_ui layout to typed fields. inflate inflates the layout, attaches it to a parent
 * if asked, and passes the root to bind. bind finds each child view by id, in the same order as
 * the constructor's parameters, and builds the binding only when all of them are found. Otherwise
 * it throws, naming the first missing id. The root must be a ConstraintLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

import layout.common.SafeImageView;

public final class NodesUiBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final TextView glbMaterialText;

    @NonNull
    public final SafeImageView hideImage;

    @NonNull
    public final LinearLayout hideContainer;

    @NonNull
    public final HorizontalScrollView horizontalScrollView4;

    @NonNull
    public final RecyclerView nodesList;

    @NonNull
    public final TextView textView261;

    @NonNull
    public final TextView textView262;

    @NonNull
    public final TextView textView44;

    /**
     * Takes the views by position; bind supplies them, and three of the parameters are adjacent
     * TextViews, so swapping them would still compile.
     */
    public NodesUiBinding(@NonNull ConstraintLayout rootView, @NonNull TextView glbMaterialText,
            @NonNull SafeImageView hideImage, @NonNull LinearLayout hideContainer,
            @NonNull HorizontalScrollView horizontalScrollView4,
            @NonNull RecyclerView nodesList, @NonNull TextView textView261,
            @NonNull TextView textView262, @NonNull TextView textView44) {
        this.rootView = rootView;
        this.glbMaterialText = glbMaterialText;
        this.hideImage = hideImage;
        this.hideContainer = hideContainer;
        this.horizontalScrollView4 = horizontalScrollView4;
        this.nodesList = nodesList;
        this.textView261 = textView261;
        this.textView262 = textView262;
        this.textView44 = textView44;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static NodesUiBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params without the root being attached yet, and the returned
        // view is the layout's own root.
        View root = inflater.inflate(R.layout.nodes_ui, parent, false);
        if (attachToParent) {
            // Attachment happens before binding, so the view stays in parent even if bind throws.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NodesUiBinding bind(@NonNull View rootView) {
        // Any missing view breaks out with its id for the error message.
        int id;
        missingId: {
            // Each assignment to id precedes its lookup, so a break leaves id set to the first
            // absent view's id; the checking order decides which one is reported.
            id = R.id.glb_material_entry;
            TextView glbMaterialText = ViewBindings.findChildViewById(rootView, id);
            if (glbMaterialText == null) {
                break missingId;
            }

            id = R.id.hide;
            SafeImageView hideImage = ViewBindings.findChildViewById(rootView, id);
            if (hideImage == null) {
                break missingId;
            }

            id = R.id.hide_container;
            LinearLayout hideContainer = ViewBindings.findChildViewById(rootView, id);
            if (hideContainer == null) {
                break missingId;
            }

            id = R.id.horizontalScrollView4;
            HorizontalScrollView horizontalScrollView4 = ViewBindings.findChildViewById(rootView, id);
            if (horizontalScrollView4 == null) {
                break missingId;
            }

            id = R.id.nodes_list;
            RecyclerView nodesList = ViewBindings.findChildViewById(rootView, id);
            if (nodesList == null) {
                break missingId;
            }

            id = R.id.textView261;
            TextView textView261 = ViewBindings.findChildViewById(rootView, id);
            if (textView261 == null) {
                break missingId;
            }

            id = R.id.textView262;
            TextView textView262 = ViewBindings.findChildViewById(rootView, id);
            if (textView262 == null) {
                break missingId;
            }

            id = R.id.textView44;
            TextView textView44 = ViewBindings.findChildViewById(rootView, id);
            if (textView44 == null) {
                break missingId;
            }

            // Reached only when all eight child lookups returned non-null views.
            return new NodesUiBinding((ConstraintLayout) rootView, glbMaterialText, hideImage,
                    hideContainer, horizontalScrollView4, nodesList, textView261, textView262,
                    textView44);
        }
        // The numeric id becomes its resource name, giving a message such as one ending in the
        // entry name hide_container when that view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
