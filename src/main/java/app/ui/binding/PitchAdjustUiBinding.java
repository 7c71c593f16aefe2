/*
 * Wraps the inflated pitch_adjust_ui layout so callers reach its hide button, seek bar and text
 * views through final fields instead of repeated lookups. inflate builds the view tree and passes
 * it to bind. bind resolves every required child by ID and builds the binding only when all of
 * them are present. Otherwise it throws, naming the first ID in check order that was not found.
 * getRoot returns the layout's outer ConstraintLayout.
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

import androidx.viewbinding.ViewBinding;
import app.view2.ViewFinder;
import layout.common.SafeImageView;
import layout.common.SeekBarWithAddAndMinus;

public final class PitchAdjustUiBinding implements ViewBinding {
  public final SafeImageView hideButton;

  public final SeekBarWithAddAndMinus seekBarWithAddAndMinus;

  public final TextView textView106;

  public final TextView textView179;

  public final TextView textView181;

  public final TextView titleTextView2;

  public final ConstraintLayout root;

  /**
   * Only stores views that bind has already resolved and performs no checks itself, so a direct
   * caller must pass children that really belong to root.
   */
  public PitchAdjustUiBinding(@NonNull ConstraintLayout root, @NonNull SafeImageView hideButton,
      @NonNull SeekBarWithAddAndMinus seekBarWithAddAndMinus, @NonNull TextView textView106,
      @NonNull TextView textView179, @NonNull TextView textView181,
      @NonNull TextView titleTextView2) {
    this.root = root;
    this.hideButton = hideButton;
    this.seekBarWithAddAndMinus = seekBarWithAddAndMinus;
    this.textView106 = textView106;
    this.textView179 = textView179;
    this.textView181 = textView181;
    this.titleTextView2 = titleTextView2;
  }

  @NonNull
  public static PitchAdjustUiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the call return the layout's own root rather than
    // parent, and that root is what bind needs; a non-null parent still supplies layout
    // parameters. When attachToParent is true, parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.pitch_adjust_ui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PitchAdjustUiBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup, so after a break it still holds the ID of the view that
    // was not found.
    int id;
    // Each failed lookup breaks out of this block to the error path below. Reaching the return
    // means all six children were found.
    missingId: {
      id = R.id.hide_bt3;
      // The lookup's result is assigned straight to a typed variable, so a view with this ID but
      // of another class fails with ClassCastException rather than reaching the null check.
      SafeImageView hideButton = ViewFinder.findViewRecursive(rootView, id);
      if (hideButton == null) {
        break missingId;
      }

      id = R.id.seekBarWithAddAndMinus2;
      SeekBarWithAddAndMinus seekBarWithAddAndMinus = ViewFinder.findViewRecursive(rootView, id);
      if (seekBarWithAddAndMinus == null) {
        break missingId;
      }

      id = R.id.textView106;
      TextView textView106 = ViewFinder.findViewRecursive(rootView, id);
      if (textView106 == null) {
        break missingId;
      }

      id = R.id.textView179;
      TextView textView179 = ViewFinder.findViewRecursive(rootView, id);
      if (textView179 == null) {
        break missingId;
      }

      id = R.id.textView181;
      TextView textView181 = ViewFinder.findViewRecursive(rootView, id);
      if (textView181 == null) {
        break missingId;
      }

      id = R.id.title_textview2;
      TextView titleTextView2 = ViewFinder.findViewRecursive(rootView, id);
      if (titleTextView2 == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless rootView is a ConstraintLayout, so bind expects
      // the layout's root, not a child of it.
      return new PitchAdjustUiBinding((ConstraintLayout) rootView, hideButton,
          seekBarWithAddAndMinus, textView106, textView179, textView181, titleTextView2);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so the message names
    // the view instead of giving a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }
}
