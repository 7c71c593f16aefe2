/*
 * Binds a layout built from a ConstraintLayout root, a Guideline, two ImageViews, three TextViews
 * and a CircleProgressBar from an external progress-bar library. Only bind is offered, so the tree
 * must already be inflated by the caller. bind looks up seven IDs in order, throws a
 * NullPointerException naming the first one that is absent, and casts the root last.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.elrirel.R;

import viewsupport.LayoutBinding;
import app.view2.ViewFinder;

/**
 * View binding for a layout with a circular progress bar and status texts.
 */
public final class StatusProgressBinding implements LayoutBinding {
    @NonNull
    public final ConstraintLayout root;
    /**
     * Found under R.id.guideline12; it is a Guideline, so it positions other children and shows
     * nothing.
     */
    @NonNull
    public final Guideline guideline;
    @NonNull
    public final ImageView imageView;
    /**
     * Found under R.id.maintitle2, while subtitleText comes from R.id.subtitle2 and statusText
     * from R.id.status.
     */
    @NonNull
    public final TextView titleText;
    /**
     * Found under R.id.progressBar and must be the library's CircleProgressBar, not an Android
     * ProgressBar, or the cast in bind throws.
     */
    @NonNull
    public final CircleProgressBar progressBar;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final TextView subtitleText;
    /**
     * Found under R.id.svgview2 and typed only as ImageView, so any ImageView subclass in the
     * layout fits.
     */
    @NonNull
    public final ImageView svgView;

    /**
     * Only assigns the eight references and runs no checks.
     */
    public StatusProgressBinding(
        @NonNull ConstraintLayout root,
        @NonNull Guideline guideline,
        @NonNull ImageView imageView,
        @NonNull TextView titleText,
        @NonNull CircleProgressBar progressBar,
        @NonNull TextView statusText,
        @NonNull TextView subtitleText,
        @NonNull ImageView svgView
    ) {
        this.root = root;
        this.guideline = guideline;
        this.imageView = imageView;
        this.titleText = titleText;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.subtitleText = subtitleText;
        this.svgView = svgView;
    }

    /**
     * Each step sets id, looks the view up and throws if the result is null, so the message names
     * the failing lookup. Example: if R.id.maintitle2 is missing, the guideline and
     * R.id.imageView62 are found, the third step throws, and the remaining four IDs are not
     * checked.
     */
    @NonNull
    public static StatusProgressBinding bind(@NonNull View rootView) {
        int id;
        
        id = R.id.guideline12;
        Guideline guideline = (Guideline) ViewFinder.findViewRecursive(rootView, id);
        if (guideline == null) {
            // getResourceName throws Resources.NotFoundException instead if the ID is not a known
            // resource.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.imageView62;
        ImageView imageView = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (imageView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.maintitle2;
        TextView titleText = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.progressBar;
        CircleProgressBar progressBar = (CircleProgressBar) ViewFinder.findViewRecursive(rootView, id);
        if (progressBar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.status;
        TextView statusText = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (statusText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.subtitle2;
        TextView subtitleText = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (subtitleText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.svgview2;
        ImageView svgView = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (svgView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        // The root cast runs only after all seven lookups have passed, so a root of the wrong
        // class fails with ClassCastException here.
        return new StatusProgressBinding(
            (ConstraintLayout) rootView,
            guideline,
            imageView,
            titleText,
            progressBar,
            statusText,
            subtitleText,
            svgView
        );
    }
}
