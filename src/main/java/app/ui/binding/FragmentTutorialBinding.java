/*
 * Holds typed references to the views of the fragment_tutorial layout, so callers need not look
 * them up by ID. inflate builds the view tree and hands it to bind. bind looks up each required
 * child by ID in a fixed order and calls the constructor only when all of them are found. The
 * first absent view ends the lookup with a NullPointerException that names it. The root also
 * serves as container, so those two fields point at the same ConstraintLayout.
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

public final class FragmentTutorialBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final SafeImageView backButton;

  @NonNull
  public final TextView textView281;

  @NonNull
  public final TextView textView282;

  @NonNull
  public final TextView textView283;

  @NonNull
  public final TextView textView284;

  @NonNull
  public final TextView textView285;

  /**
   * Parameter order differs from field order: backButton comes before container, and bind passes
   * its arguments by position in this order.
   */
  public FragmentTutorialBinding(@NonNull ConstraintLayout rootView,
      @NonNull SafeImageView backButton, @NonNull ConstraintLayout container,
      @NonNull TextView textView281, @NonNull TextView textView282, @NonNull TextView textView283,
      @NonNull TextView textView284, @NonNull TextView textView285) {
    this.rootView = rootView;
    this.container = container;
    this.backButton = backButton;
    this.textView281 = textView281;
    this.textView282 = textView282;
    this.textView283 = textView283;
    this.textView284 = textView284;
    this.textView285 = textView285;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the inflater take the root's layout
    // parameters from parent. When attachToParent is true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.fragment_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTutorialBinding bind(@NonNull View rootView) {
    int id;
    // id is rewritten before each lookup, so on a break it holds the ID of the view that was not
    // found. For example, if textView283 is absent, the exception names textView283 and the later
    // lookups never run.
    missingId: {
      id = R.id.back_bt10;
      SafeImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      // container is the root itself, not a child. The cast throws ClassCastException if the root
      // is not a ConstraintLayout, and it does so before the remaining lookups run.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.textView281;
      TextView textView281 = ViewBindings.findChildViewById(rootView, id);
      if (textView281 == null) {
        break missingId;
      }

      id = R.id.textView282;
      TextView textView282 = ViewBindings.findChildViewById(rootView, id);
      if (textView282 == null) {
        break missingId;
      }

      id = R.id.textView283;
      TextView textView283 = ViewBindings.findChildViewById(rootView, id);
      if (textView283 == null) {
        break missingId;
      }

      id = R.id.textView284;
      TextView textView284 = ViewBindings.findChildViewById(rootView, id);
      if (textView284 == null) {
        break missingId;
      }

      id = R.id.textView285;
      TextView textView285 = ViewBindings.findChildViewById(rootView, id);
      if (textView285 == null) {
        break missingId;
      }

      return new FragmentTutorialBinding((ConstraintLayout) rootView, backButton, container, textView281,
          textView282, textView283, textView284, textView285);
    }
    // The message carries the full resource name rather than the integer ID, so the log shows
    // which layout entry was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
