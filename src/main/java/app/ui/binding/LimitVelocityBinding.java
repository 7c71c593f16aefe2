/*
 * Binds the limit_velocity layout, a ConstraintLayout holding three
 * FloatArrayUnityValueObjectEditor views for damping, drag and max velocity. inflate builds the
 * tree detached, optionally adds it to a parent, then calls bind. bind looks up each editor in
 * turn and throws a NullPointerException naming the first absent ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import app.view2.ViewFinder;

import com.elrirel.R;

import layout.common.valueedit.FloatArrayUnityValueObjectEditor;

public final class LimitVelocityBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final FloatArrayUnityValueObjectEditor damping;

  @NonNull
  public final FloatArrayUnityValueObjectEditor drag;

  @NonNull
  public final FloatArrayUnityValueObjectEditor maxVelocity;

  public LimitVelocityBinding(@NonNull ConstraintLayout root,
      @NonNull FloatArrayUnityValueObjectEditor damping,
      @NonNull FloatArrayUnityValueObjectEditor drag,
      @NonNull FloatArrayUnityValueObjectEditor maxVelocity) {
    this.root = root;
    this.damping = damping;
    this.drag = drag;
    this.maxVelocity = maxVelocity;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  /**
   * Builds a standalone tree with no parent, so the root's layout_ attributes from the XML are not
   * turned into layout params and nothing is attached.
   */
  @NonNull
  public static LimitVelocityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LimitVelocityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used here only to build layout params; it must be non-null when attachToParent is
    // true, because addView is then called on it.
    View root = inflater.inflate(R.layout.limit_velocity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LimitVelocityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run damping, drag, max_velocity; if more than one is missing, only the first in
      // that order is reported.
      id = R.id.damping;
      FloatArrayUnityValueObjectEditor damping = ViewFinder.findViewRecursive(rootView, id);
      if (damping == null) {
        break missingId;
      }

      id = R.id.drag;
      FloatArrayUnityValueObjectEditor drag = ViewFinder.findViewRecursive(rootView, id);
      if (drag == null) {
        break missingId;
      }

      id = R.id.max_velocity;
      FloatArrayUnityValueObjectEditor maxVelocity = ViewFinder.findViewRecursive(rootView, id);
      if (maxVelocity == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; bind on any other root throws
      // ClassCastException after all three lookups succeed.
      return new LimitVelocityBinding((ConstraintLayout) rootView, damping, drag, maxVelocity);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
