/*
 * Wraps the curve_value_editor layout and exposes its ConstraintLayout root plus nineteen required
 * descendants (containers, text views, images, a spinner, a guideline and three groups) as public
 * final fields. inflate creates the tree, adds it to the parent only when attachToParent is true,
 * and then calls bind. bind resolves every view by id in a fixed order and stops at the first one
 * that is absent, turning that id into its resource name for the exception message. A binding
 * therefore exists only when every field refers to a found view.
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

import com.elrirel.R;

import viewsupport.LayoutBinding;
import app.view2.ViewFinder;

public final class CurveValueEditorBinding2 implements LayoutBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout backContainer;

  @NonNull
  public final TextView constValue;

  @NonNull
  public final FrameLayout constValueContainer;

  /**
   * A ConstraintLayout Group applies its own visibility to every view it references, so changing
   * this group, curveValueGroup or randomValueGroup switches a whole set of views at once instead
   * of one by one.
   */
  @NonNull
  public final Group constValueGroup;

  /**
   * Bound from R.id.curve_imageView83, while image below comes from R.id.imageView83; both are
   * ImageView, so swapping the two ids would still compile and would bind the wrong view.
   */
  @NonNull
  public final ImageView curveImage;

  @NonNull
  public final FrameLayout curveMiddleContainer;

  @NonNull
  public final Group curveValueGroup;

  @NonNull
  public final TextView firstView;

  @NonNull
  public final FrameLayout firstContainer;

  /**
   * Bound from R.id.guideline10; a Guideline only positions other views and is not drawn, yet bind
   * still fails if it is missing.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ImageView image;

  @NonNull
  public final FrameLayout middleContainer;

  @NonNull
  public final TextView nameView;

  @NonNull
  public final Spinner planetsSpinner;

  @NonNull
  public final Group randomValueGroup;

  @NonNull
  public final TextView secondView;

  @NonNull
  public final FrameLayout secondContainer;

  @NonNull
  public final ConstraintLayout titleContainer;

  @NonNull
  public final ConstraintLayout valueContainer;

  /**
   * Stores each argument in the field of the same position. Six parameters are FrameLayout and
   * four are TextView, so passing two of the same type in the wrong order compiles without error;
   * only argument position ties a view to its field.
   */
  public CurveValueEditorBinding2(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout backContainer, @NonNull TextView constValue,
      @NonNull FrameLayout constValueContainer, @NonNull Group constValueGroup,
      @NonNull ImageView curveImage, @NonNull FrameLayout curveMiddleContainer,
      @NonNull Group curveValueGroup, @NonNull TextView firstView,
      @NonNull FrameLayout firstContainer, @NonNull Guideline guideline, @NonNull ImageView image,
      @NonNull FrameLayout middleContainer, @NonNull TextView nameView,
      @NonNull Spinner planetsSpinner, @NonNull Group randomValueGroup,
      @NonNull TextView secondView, @NonNull FrameLayout secondContainer,
      @NonNull ConstraintLayout titleContainer, @NonNull ConstraintLayout valueContainer) {
    this.rootView = rootView;
    this.backContainer = backContainer;
    this.constValue = constValue;
    this.constValueContainer = constValueContainer;
    this.constValueGroup = constValueGroup;
    this.curveImage = curveImage;
    this.curveMiddleContainer = curveMiddleContainer;
    this.curveValueGroup = curveValueGroup;
    this.firstView = firstView;
    this.firstContainer = firstContainer;
    this.guideline = guideline;
    this.image = image;
    this.middleContainer = middleContainer;
    this.nameView = nameView;
    this.planetsSpinner = planetsSpinner;
    this.randomValueGroup = randomValueGroup;
    this.secondView = secondView;
    this.secondContainer = secondContainer;
    this.titleContainer = titleContainer;
    this.valueContainer = valueContainer;
  }

  @NonNull
  public static CurveValueEditorBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while leaving attachment to the inflater off lets the caller choose
    // attachment separately; when attachToParent is true a null parent makes addView throw.
    View root = inflater.inflate(R.layout.curve_value_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CurveValueEditorBinding2 bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Nineteen lookups run in declaration order, each storing its id before the lookup. For
    // example, if both first and planets_spinner are missing, the loop breaks at first, so the
    // exception names only first and planets_spinner is never checked.
    missingId: {
      id = R.id.back_container;
      FrameLayout backContainer = ViewFinder.findViewRecursive(rootView, id);
      if (backContainer == null) {
        break missingId;
      }

      id = R.id.const_value;
      TextView constValue = ViewFinder.findViewRecursive(rootView, id);
      if (constValue == null) {
        break missingId;
      }

      id = R.id.const_value_container;
      FrameLayout constValueContainer = ViewFinder.findViewRecursive(rootView, id);
      if (constValueContainer == null) {
        break missingId;
      }

      id = R.id.const_value_group;
      Group constValueGroup = ViewFinder.findViewRecursive(rootView, id);
      if (constValueGroup == null) {
        break missingId;
      }

      id = R.id.curve_imageView83;
      ImageView curveImage = ViewFinder.findViewRecursive(rootView, id);
      if (curveImage == null) {
        break missingId;
      }

      id = R.id.curve_middle_container;
      FrameLayout curveMiddleContainer = ViewFinder.findViewRecursive(rootView, id);
      if (curveMiddleContainer == null) {
        break missingId;
      }

      id = R.id.curve_value_group;
      Group curveValueGroup = ViewFinder.findViewRecursive(rootView, id);
      if (curveValueGroup == null) {
        break missingId;
      }

      id = R.id.first;
      TextView firstView = ViewFinder.findViewRecursive(rootView, id);
      if (firstView == null) {
        break missingId;
      }

      id = R.id.first_container;
      FrameLayout firstContainer = ViewFinder.findViewRecursive(rootView, id);
      if (firstContainer == null) {
        break missingId;
      }

      id = R.id.guideline10;
      Guideline guideline = ViewFinder.findViewRecursive(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.imageView83;
      ImageView image = ViewFinder.findViewRecursive(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.middle_container;
      FrameLayout middleContainer = ViewFinder.findViewRecursive(rootView, id);
      if (middleContainer == null) {
        break missingId;
      }

      id = R.id.name;
      TextView nameView = ViewFinder.findViewRecursive(rootView, id);
      if (nameView == null) {
        break missingId;
      }

      id = R.id.planets_spinner;
      Spinner planetsSpinner = ViewFinder.findViewRecursive(rootView, id);
      if (planetsSpinner == null) {
        break missingId;
      }

      id = R.id.random_value_group;
      Group randomValueGroup = ViewFinder.findViewRecursive(rootView, id);
      if (randomValueGroup == null) {
        break missingId;
      }

      id = R.id.second;
      TextView secondView = ViewFinder.findViewRecursive(rootView, id);
      if (secondView == null) {
        break missingId;
      }

      id = R.id.second_container;
      FrameLayout secondContainer = ViewFinder.findViewRecursive(rootView, id);
      if (secondContainer == null) {
        break missingId;
      }

      id = R.id.title_container;
      ConstraintLayout titleContainer = ViewFinder.findViewRecursive(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.value_container;
      ConstraintLayout valueContainer = ViewFinder.findViewRecursive(rootView, id);
      if (valueContainer == null) {
        break missingId;
      }

      // The root is cast only after all nineteen lookups succeed; a root that is not a
      // ConstraintLayout throws ClassCastException here instead of the missing-view exception.
      return new CurveValueEditorBinding2((ConstraintLayout) rootView, backContainer, constValue,
          constValueContainer, constValueGroup, curveImage, curveMiddleContainer, curveValueGroup,
          firstView, firstContainer, guideline, image, middleContainer, nameView, planetsSpinner,
          randomValueGroup, secondView, secondContainer, titleContainer, valueContainer);
    }
    // getResourceName converts the numeric id into its full resource name so the message is
    // readable; an id unknown to these resources makes this call throw instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
