/*
 * Binds the textview layout, a ConstraintLayout root holding one TextView found under R.id.name.
 * The single-argument inflate delegates to the three-argument form, which inflates the layout and
 * calls bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;

import viewsupport.LayoutBinding;
import app.view2.ViewFinder;

/**
 * View binding for textview.xml layout.
 */
public final class TextViewBinding implements LayoutBinding {
    @NonNull
    public final ConstraintLayout root;
    
    @NonNull
    public final TextView nameText;

    public TextViewBinding(
        @NonNull ConstraintLayout root,
        @NonNull TextView nameText
    ) {
        this.root = root;
        this.nameText = nameText;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * Inflates without a parent and does not attach, so the layout attributes on the root in the
     * XML are not resolved against any parent.
     */
    @NonNull
    public static TextViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TextViewBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // attachToRoot is false so a given parent can still supply layout parameters;
        // attachToParent with a null parent fails at addView.
        View root = inflater.inflate(R.layout.textview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws a NullPointerException naming R.id.name if it is missing, and throws
     * ClassCastException if the root is not a ConstraintLayout.
     */
    @NonNull
    public static TextViewBinding bind(@NonNull View rootView) {
        int id;
        
        id = R.id.name;
        TextView nameText = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (nameText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        return new TextViewBinding(
            (ConstraintLayout) rootView,
            nameText
        );
    }
}
