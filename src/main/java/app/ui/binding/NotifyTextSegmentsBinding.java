/*
 * Binds the notify_text_segements layout: a ConstraintLayout root with three TextViews found under
 * R.id.center, R.id.left and R.id.right. inflate creates the tree and calls bind. bind looks up
 * each ID in turn, throws a NullPointerException naming the first one that is missing, and then
 * builds the binding.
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
 * View binding for notify_text_segements.xml layout.
 */
public final class NotifyTextSegmentsBinding implements LayoutBinding {
    @NonNull
    public final ConstraintLayout root;
    @NonNull
    public final TextView centerText;
    @NonNull
    public final TextView left;
    @NonNull
    public final TextView right;

    /**
     * Only stores the four references; it checks nothing.
     */
    public NotifyTextSegmentsBinding(
        @NonNull ConstraintLayout root,
        @NonNull TextView centerText,
        @NonNull TextView left,
        @NonNull TextView right
    ) {
        this.root = root;
        this.centerText = centerText;
        this.left = left;
        this.right = right;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull
    public static NotifyTextSegmentsBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // attachToRoot stays false so the parent can supply layout parameters; attachToParent with
        // a null parent fails at addView.
        View root = inflater.inflate(R.layout.notify_text_segements, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NotifyTextSegmentsBinding bind(@NonNull View rootView) {
        int id;
        
        // The shared id variable makes each message name the ID that failed; if R.id.center is
        // absent, the left and right lookups are never reached.
        id = R.id.center;
        TextView centerText = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (centerText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.left;
        TextView left = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (left == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.right;
        TextView right = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (right == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        // A root that is not a ConstraintLayout fails here with ClassCastException, after all
        // three lookups have passed.
        return new NotifyTextSegmentsBinding(
            (ConstraintLayout) rootView,
            centerText,
            left,
            right
        );
    }
}
