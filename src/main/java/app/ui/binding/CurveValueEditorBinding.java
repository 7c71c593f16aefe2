/*
 * Holds typed references to the views of the common_curve_value_editor layout, so callers can
 * reach them without their own id lookups. inflate builds the view tree from that layout and hands
 * its root to bind. bind looks up sixteen child ids under that root and, only if all of them are
 * found, passes them with the root to the constructor. Every field is final and set once, so a
 * binding never changes after it is built. The root must be a ConstraintLayout, because bind casts
 * it, and getRoot returns that same object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

public final class CurveValueEditorBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout backContainer;

  @NonNull
  public final FrameLayout constValueContainer;

  @NonNull
  public final Group constValueGroup;

  @NonNull
  public final FrameLayout curveContainer;

  @NonNull
  public final Group curveValueGroup;

  @NonNull
  public final FrameLayout firstContainer;

  @NonNull
  public final Guideline guideline10;

  @NonNull
  public final ImageView imageView83;

  @NonNull
  public final ImageView imageView831;

  @NonNull
  public final FrameLayout middleContainer;

  /**
   * Bound from the id name, not name_view, so renaming this field does not change which view it
   * refers to.
   */
  @NonNull
  public final TextView nameView;

  @NonNull
  public final Spinner planetsSpinner;

  @NonNull
  public final FrameLayout secondContainer;

  @NonNull
  public final ConstraintLayout titleContainer;

  @NonNull
  public final Group twoValueGroup;

  @NonNull
  public final ConstraintLayout valueContainer;

  public CurveValueEditorBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout backContainer, @NonNull FrameLayout constValueContainer,
      @NonNull Group constValueGroup, @NonNull FrameLayout curveContainer,
      @NonNull Group curveValueGroup, @NonNull FrameLayout firstContainer,
      @NonNull Guideline guideline10, @NonNull ImageView imageView83,
      @NonNull ImageView imageView831, @NonNull FrameLayout middleContainer, @NonNull TextView nameView,
      @NonNull Spinner planetsSpinner, @NonNull FrameLayout secondContainer,
      @NonNull ConstraintLayout titleContainer, @NonNull Group twoValueGroup,
      @NonNull ConstraintLayout valueContainer) {
    this.rootView = rootView;
    this.backContainer = backContainer;
    this.constValueContainer = constValueContainer;
    this.constValueGroup = constValueGroup;
    this.curveContainer = curveContainer;
    this.curveValueGroup = curveValueGroup;
    this.firstContainer = firstContainer;
    this.guideline10 = guideline10;
    this.imageView83 = imageView83;
    this.imageView831 = imageView831;
    this.middleContainer = middleContainer;
    this.nameView = nameView;
    this.planetsSpinner = planetsSpinner;
    this.secondContainer = secondContainer;
    this.titleContainer = titleContainer;
    this.twoValueGroup = twoValueGroup;
    this.valueContainer = valueContainer;
  }

  /**
   * Returns the root passed to the constructor, typed as ConstraintLayout rather than View, so
   * callers need no cast to use layout-specific methods.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CurveValueEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while still giving false lets the inflater create layout params of the
    // parent's type for root without adding it, so the root is added at most once, by the explicit
    // step below.
    View root = inflater.inflate(R.layout.common_curve_value_editor, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is already inside parent when bind runs, so if bind throws, the new view stays
    // attached to parent.
    return bind(root);
  }

  /**
   * Resolves each required id in a fixed order and returns a binding only when all sixteen views
   * are found; otherwise it throws a NullPointerException naming the first id in that order that
   * is absent. Example: if both first_container and name are missing, lookup stops at
   * first_container, and only that id appears in the message.
   */
  @NonNull
  public static CurveValueEditorBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with its id still in "id".
    int id;
    missingId: {
      id = R.id.back_container;
      // The returned type is taken from the variable, so a view of another class carrying this id
      // fails with ClassCastException here rather than with the missing-id message; a null result
      // means no view with this id exists under rootView.
      FrameLayout backContainer = ViewBindings.findChildViewById(rootView, id);
      if (backContainer == null) {
        break missingId;
      }

      id = R.id.const_value_container;
      FrameLayout constValueContainer = ViewBindings.findChildViewById(rootView, id);
      if (constValueContainer == null) {
        break missingId;
      }

      id = R.id.const_value_group;
      Group constValueGroup = ViewBindings.findChildViewById(rootView, id);
      if (constValueGroup == null) {
        break missingId;
      }

      id = R.id.curve_container;
      FrameLayout curveContainer = ViewBindings.findChildViewById(rootView, id);
      if (curveContainer == null) {
        break missingId;
      }

      id = R.id.curve_value_group;
      Group curveValueGroup = ViewBindings.findChildViewById(rootView, id);
      if (curveValueGroup == null) {
        break missingId;
      }

      id = R.id.first_container;
      FrameLayout firstContainer = ViewBindings.findChildViewById(rootView, id);
      if (firstContainer == null) {
        break missingId;
      }

      id = R.id.guideline10;
      Guideline guideline10 = ViewBindings.findChildViewById(rootView, id);
      if (guideline10 == null) {
        break missingId;
      }

      id = R.id.imageView83;
      ImageView imageView83 = ViewBindings.findChildViewById(rootView, id);
      if (imageView83 == null) {
        break missingId;
      }

      id = R.id.imageView831;
      ImageView imageView831 = ViewBindings.findChildViewById(rootView, id);
      if (imageView831 == null) {
        break missingId;
      }

      id = R.id.middle_container;
      FrameLayout middleContainer = ViewBindings.findChildViewById(rootView, id);
      if (middleContainer == null) {
        break missingId;
      }

      id = R.id.name;
      TextView nameView = ViewBindings.findChildViewById(rootView, id);
      if (nameView == null) {
        break missingId;
      }

      id = R.id.planets_spinner;
      Spinner planetsSpinner = ViewBindings.findChildViewById(rootView, id);
      if (planetsSpinner == null) {
        break missingId;
      }

      id = R.id.second_container;
      FrameLayout secondContainer = ViewBindings.findChildViewById(rootView, id);
      if (secondContainer == null) {
        break missingId;
      }

      id = R.id.title_container;
      ConstraintLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.two_value_group;
      Group twoValueGroup = ViewBindings.findChildViewById(rootView, id);
      if (twoValueGroup == null) {
        break missingId;
      }

      id = R.id.value_container;
      ConstraintLayout valueContainer = ViewBindings.findChildViewById(rootView, id);
      if (valueContainer == null) {
        break missingId;
      }

      // Reached only after every lookup returned a view; the cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new CurveValueEditorBinding((ConstraintLayout) rootView, backContainer,
          constValueContainer, constValueGroup, curveContainer, curveValueGroup, firstContainer,
          guideline10, imageView83, imageView831, middleContainer, nameView, planetsSpinner,
          secondContainer, titleContainer, twoValueGroup, valueContainer);
    }
    // getResourceName turns the numeric id into its package:type/entry form, so the message reads
    // like "Missing required view with ID: <package>:id/back_container".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means bind never hands out a binding with an
    // unresolved field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
