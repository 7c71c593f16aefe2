/*
 * Holds typed references to the children of the seekbar_with_title_edittext layout under a
 * ConstraintLayout root: an edit field, a custom seek bar, two labels and a frame container.
 * inflate creates the tree and delegates to bind. bind resolves each child by ID in declaration
 * order and builds the binding only when every child is present. Otherwise it throws, naming the
 * first ID it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

import layout.common.BackEditText;
import layout.common.SeekBarWithAddAndMinus;

public final class SeekbarWithTitleEdittextBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Bound from properties_edittext2.
   */
  @NonNull
  public final BackEditText propertiesEdittext2;

  /**
   * Bound from seekBarWithAddAndMinus1. The field name and the resource ID also differ for
   * textContainer, which comes from textcontainer.
   */
  @NonNull
  public final SeekBarWithAddAndMinus seekBar;

  @NonNull
  public final TextView textView216;

  @NonNull
  public final TextView textView221;

  @NonNull
  public final FrameLayout textContainer;

  public SeekbarWithTitleEdittextBinding(@NonNull ConstraintLayout rootView,
      @NonNull BackEditText propertiesEdittext2, @NonNull SeekBarWithAddAndMinus seekBar,
      @NonNull TextView textView216, @NonNull TextView textView221,
      @NonNull FrameLayout textContainer) {
    this.rootView = rootView;
    this.propertiesEdittext2 = propertiesEdittext2;
    this.seekBar = seekBar;
    this.textView216 = textView216;
    this.textView221 = textView221;
    this.textContainer = textContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SeekbarWithTitleEdittextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A null parent is allowed only when attachToParent is false; with true, addView is called on
    // it and throws.
    View root = inflater.inflate(R.layout.seekbar_with_title_edittext, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SeekbarWithTitleEdittextBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id first, so the code after the block reports exactly the view
    // that broke out. For example, if propertiesEdittext2 is found but the seek bar is absent, the
    // message names seekBarWithAddAndMinus1.
    missingId: {
      id = R.id.properties_edittext2;
      BackEditText propertiesEdittext2 = ViewBindings.findChildViewById(rootView, id);
      if (propertiesEdittext2 == null) {
        break missingId;
      }

      id = R.id.seekBarWithAddAndMinus1;
      SeekBarWithAddAndMinus seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.textView216;
      TextView textView216 = ViewBindings.findChildViewById(rootView, id);
      if (textView216 == null) {
        break missingId;
      }

      id = R.id.textView221;
      TextView textView221 = ViewBindings.findChildViewById(rootView, id);
      if (textView221 == null) {
        break missingId;
      }

      id = R.id.textcontainer;
      FrameLayout textContainer = ViewBindings.findChildViewById(rootView, id);
      if (textContainer == null) {
        break missingId;
      }

      // The root is cast only here, after all five children are found. A root that is not a
      // ConstraintLayout therefore fails with ClassCastException rather than with the missing-view
      // error.
      return new SeekbarWithTitleEdittextBinding((ConstraintLayout) rootView, propertiesEdittext2,
          seekBar, textView216, textView221, textContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
