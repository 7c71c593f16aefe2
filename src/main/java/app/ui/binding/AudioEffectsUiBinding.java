/*
 * Wraps the view tree of the audio_effects_ui layout so that callers reach each child through a
 * typed final field instead of repeated lookups. inflate creates the tree from the layout
 * resource, can add it to a parent, and passes the root to bind. bind can also be called on its
 * own for a tree inflated elsewhere. bind looks up fourteen children by resource ID and stops with
 * a NullPointerException naming the first ID that is absent; the constructor runs only after every
 * lookup has succeeded. The fields are set once, so a binding stays tied to the tree it was built
 * from.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gauravk.audiovisualizer.visualizer.BarVisualizer;
import com.elrirel.R;

import viewsupport.LayoutBinding;
import app.view2.ViewFinder;
import layout.common.SafeImageView;

/**
 * View binding for audio_effects_ui.xml layout.
 */
public final class AudioEffectsUiBinding implements LayoutBinding {
    /**
     * The view handed to bind, cast to ConstraintLayout; every child field below was found by
     * looking up an ID starting from this view.
     */
    @NonNull
    public final ConstraintLayout root;
    /**
     * Found under R.id.blast. Several field names here differ from their resource IDs, for example
     * hideButton comes from R.id.hide_bt and scrollView from R.id.horizontalScrollView2, so search
     * by ID when matching fields to the layout XML.
     */
    @NonNull
    public final BarVisualizer visualizer;
    @NonNull
    public final TextView fadeText;
    @NonNull
    public final SafeImageView hideButton;
    @NonNull
    public final HorizontalScrollView scrollView;
    @NonNull
    public final ImageView imageView12;
    @NonNull
    public final ImageView imageView4;
    @NonNull
    public final TextView pitchText;
    @NonNull
    public final TextView speedText;
    /**
     * The four titleText fields come from R.id.textView104, textView182, textView183 and
     * textView32, in that order.
     */
    @NonNull
    public final TextView titleText104;
    @NonNull
    public final TextView titleText182;
    @NonNull
    public final TextView titleText183;
    @NonNull
    public final TextView titleText32;
    @NonNull
    public final TextView titleTextView;
    @NonNull
    public final TextView trackBeatText;

    public AudioEffectsUiBinding(
        @NonNull ConstraintLayout root,
        @NonNull BarVisualizer visualizer,
        @NonNull TextView fadeText,
        @NonNull SafeImageView hideButton,
        @NonNull HorizontalScrollView scrollView,
        @NonNull ImageView imageView12,
        @NonNull ImageView imageView4,
        @NonNull TextView pitchText,
        @NonNull TextView speedText,
        @NonNull TextView titleText104,
        @NonNull TextView titleText182,
        @NonNull TextView titleText183,
        @NonNull TextView titleText32,
        @NonNull TextView titleTextView,
        @NonNull TextView trackBeatText
    ) {
        this.root = root;
        this.visualizer = visualizer;
        this.fadeText = fadeText;
        this.hideButton = hideButton;
        this.scrollView = scrollView;
        this.imageView12 = imageView12;
        this.imageView4 = imageView4;
        this.pitchText = pitchText;
        this.speedText = speedText;
        this.titleText104 = titleText104;
        this.titleText182 = titleText182;
        this.titleText183 = titleText183;
        this.titleText32 = titleText32;
        this.titleTextView = titleTextView;
        this.trackBeatText = trackBeatText;
    }

    /**
     * Inflates with attachToRoot false even when a parent is given, so the inflater can still read
     * layout parameters from the parent, and then attaches by hand with addView. If attachToParent
     * is true, parent must not be null, because addView is called on it directly.
     */
    @NonNull
    public static AudioEffectsUiBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        View root = inflater.inflate(R.layout.audio_effects_ui, parent, false);
        if (attachToParent) {
            // The view is added before bind runs, so if bind throws, the inflated view is already
            // in the parent.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each step sets id, looks the view up and throws if the result is null. Because the shared id
     * variable feeds the exception message, the message names the lookup that failed. Example: if
     * the layout lacks R.id.fade, the visualizer is found, the second step throws with the
     * resource name of R.id.fade, and the later IDs are never checked. If a view with the ID
     * exists but has another type, the cast throws ClassCastException instead.
     */
    @NonNull
    public static AudioEffectsUiBinding bind(@NonNull View rootView) {
        int id;
        
        id = R.id.blast;
        BarVisualizer visualizer = (BarVisualizer) ViewFinder.findViewRecursive(rootView, id);
        if (visualizer == null) {
            // getResourceName turns the int ID into its full package:type/entry name for the
            // message; it throws Resources.NotFoundException if the ID is not a known resource.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.fade;
        TextView fadeText = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (fadeText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.hide_bt;
        // The cast requires the project's SafeImageView type; a plain ImageView under this ID
        // would fail here.
        SafeImageView hideButton = (SafeImageView) ViewFinder.findViewRecursive(rootView, id);
        if (hideButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.horizontalScrollView2;
        HorizontalScrollView scrollView = (HorizontalScrollView) ViewFinder.findViewRecursive(rootView, id);
        if (scrollView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.imageView12;
        ImageView imageView12 = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (imageView12 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.imageView4;
        ImageView imageView4 = (ImageView) ViewFinder.findViewRecursive(rootView, id);
        if (imageView4 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.pitch;
        TextView pitchText = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (pitchText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.speed;
        TextView speedText = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (speedText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.textView104;
        TextView titleText104 = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText104 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.textView182;
        TextView titleText182 = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText182 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.textView183;
        TextView titleText183 = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText183 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.textView32;
        TextView titleText32 = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleText32 == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        id = R.id.title_textview;
        TextView titleTextView = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (titleTextView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        // Last lookup; after it every field has a non-null value.
        id = R.id.trackbeat;
        TextView trackBeatText = (TextView) ViewFinder.findViewRecursive(rootView, id);
        if (trackBeatText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        
        // The root is cast only here, after all fourteen lookups have passed, so a root that is
        // not a ConstraintLayout fails with ClassCastException rather than a missing-view error.
        return new AudioEffectsUiBinding(
            (ConstraintLayout) rootView,
            visualizer,
            fadeText,
            hideButton,
            scrollView,
            imageView12,
            imageView4,
            pitchText,
            speedText,
            titleText104,
            titleText182,
            titleText183,
            titleText32,
            titleTextView,
            trackBeatText
        );
    }
}
