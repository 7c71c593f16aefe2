/*
 * Connects the acceleration_ui layout to typed code. inflate builds the view tree and passes its
 * root to bind, which finds the one required editor child and wraps it together with the root. If
 * the lookup fails, bind throws a NullPointerException that names the ID resource it was looking
 * for.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;

import layout.common.valueedit.FloatArrayUnityValueObjectEditor;

/**
 * Holds a single required acceleration view inside a ConstraintLayout root.
 */
public final class AccelerationBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FloatArrayUnityValueObjectEditor acceleration;

  public AccelerationBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatArrayUnityValueObjectEditor acceleration) {
    this.rootView = rootView;
    this.acceleration = acceleration;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccelerationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccelerationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here makes the inflater return the layout's own root. Attaching through the
    // inflater would return the parent instead, which bind would then try to cast. The parent
    // still supplies layout parameters, and it must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.acceleration_ui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AccelerationBinding bind(@NonNull View rootView) {
    int id;
    // id is set before the lookup, so after a break it still holds the ID of the view that was not
    // found, for the error message.
    missingId: {
      id = R.id.acceleration;
      FloatArrayUnityValueObjectEditor acceleration =
          (FloatArrayUnityValueObjectEditor) ViewBindings.findChildViewById(rootView, id);
      if (acceleration == null) {
        break missingId;
      }

      return new AccelerationBinding((ConstraintLayout) rootView, acceleration);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
