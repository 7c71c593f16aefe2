/*
 * Binds the slide_value_editor layout: a ConstraintLayout root holding containers, two guidelines,
 * three images and the name and value texts. bind looks up eleven views by ID in a fixed order and
 * throws a NullPointerException naming the first one that is missing. inflate builds the tree,
 * optionally attaches it, then delegates to bind. getRoot comes after bind in the source, but like
 * the other bindings it simply returns the root field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import androidx.viewbinding.ViewBinding;
import app.view2.ViewFinder;

import com.elrirel.R;

public final class SlideValueEditorBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final FrameLayout backContainer;

  /**
   * Guidelines are required just like the visible views, so removing one from the layout makes
   * bind throw even though a Guideline draws nothing.
   */
  @NonNull
  public final Guideline guideline10;

  @NonNull
  public final Guideline guideline4;

  @NonNull
  public final FrameLayout hideContentContainer;

  /**
   * imageView74, imageView78 and imageView80 are bound from IDs of the same names.
   */
  @NonNull
  public final ImageView imageView74;

  @NonNull
  public final ImageView imageView78;

  @NonNull
  public final ImageView imageView80;

  @NonNull
  public final TextView name;

  @NonNull
  public final ConstraintLayout titleContainer;

  @NonNull
  public final TextView value;

  @NonNull
  public final ConstraintLayout valueContainer;

  /**
   * Arguments are stored as given; bind passes rootView, cast to ConstraintLayout, as root.
   */
  public SlideValueEditorBinding(@NonNull ConstraintLayout root,
      @NonNull FrameLayout backContainer, @NonNull Guideline guideline10,
      @NonNull Guideline guideline4, @NonNull FrameLayout hideContentContainer,
      @NonNull ImageView imageView74, @NonNull ImageView imageView78, @NonNull ImageView imageView80,
      @NonNull TextView name, @NonNull ConstraintLayout titleContainer, @NonNull TextView value,
      @NonNull ConstraintLayout valueContainer) {
    this.root = root;
    this.backContainer = backContainer;
    this.guideline10 = guideline10;
    this.guideline4 = guideline4;
    this.hideContentContainer = hideContentContainer;
    this.imageView74 = imageView74;
    this.imageView78 = imageView78;
    this.imageView80 = imageView80;
    this.name = name;
    this.titleContainer = titleContainer;
    this.value = value;
    this.valueContainer = valueContainer;
  }

  @NonNull
  public static SlideValueEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so parent only supplies layout params; parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.slide_value_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SlideValueEditorBinding bind(@NonNull View rootView) {
    // Holds the ID of the current lookup so the code after the block can name it when a view is
    // missing.
    int id;
    missingId: {
      id = R.id.back_container;
      FrameLayout backContainer = ViewFinder.findViewRecursive(rootView, id);
      if (backContainer == null) {
        break missingId;
      }

      // Order matters only for the message: if several views are missing, the first one in this
      // sequence is reported.
      id = R.id.guideline10;
      Guideline guideline10 = ViewFinder.findViewRecursive(rootView, id);
      if (guideline10 == null) {
        break missingId;
      }

      id = R.id.guideline4;
      Guideline guideline4 = ViewFinder.findViewRecursive(rootView, id);
      if (guideline4 == null) {
        break missingId;
      }

      id = R.id.hide_content_container;
      FrameLayout hideContentContainer = ViewFinder.findViewRecursive(rootView, id);
      if (hideContentContainer == null) {
        break missingId;
      }

      id = R.id.imageView74;
      ImageView imageView74 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView74 == null) {
        break missingId;
      }

      id = R.id.imageView78;
      ImageView imageView78 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView78 == null) {
        break missingId;
      }

      id = R.id.imageView80;
      ImageView imageView80 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView80 == null) {
        break missingId;
      }

      // The name and value TextViews each sit under their own required ConstraintLayout container.
      id = R.id.name;
      TextView name = ViewFinder.findViewRecursive(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.title_container;
      ConstraintLayout titleContainer = ViewFinder.findViewRecursive(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewFinder.findViewRecursive(rootView, id);
      if (value == null) {
        break missingId;
      }

      id = R.id.value_container;
      ConstraintLayout valueContainer = ViewFinder.findViewRecursive(rootView, id);
      if (valueContainer == null) {
        break missingId;
      }

      // Casts rootView only after all eleven lookups have passed, so a root other than
      // ConstraintLayout throws ClassCastException here rather than the missing-ID exception.
      return new SlideValueEditorBinding((ConstraintLayout) rootView, backContainer, guideline10,
          guideline4, hideContentContainer, imageView74, imageView78, imageView80, name,
          titleContainer, value, valueContainer);
    }
    // getResourceName returns the full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Overrides the ViewBinding method with the narrower ConstraintLayout return type, so callers
   * need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }
}
