/*
 * Binds the gradient_color_unit layout, whose ConstraintLayout root holds one LinearGradientView.
 * inflate builds the tree and passes the root to bind. bind finds the gradient view below the root
 * and returns the pair, or throws naming gradient_view when it is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

import layout.common.views.LinearGradientView;

public final class GradientColorUnitBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LinearGradientView gradientView;

  public GradientColorUnitBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearGradientView gradientView) {
    this.rootView = rootView;
    this.gradientView = gradientView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GradientColorUnitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while leaving attachToRoot false lets it shape layout params without
    // attaching. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.gradient_color_unit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GradientColorUnitBinding bind(@NonNull View rootView) {
    // The required view is looked up; if it is missing the block is left with its id.
    int id;
    missingId: {
      id = R.id.gradient_view;
      LinearGradientView gradientView = ViewBindings.findChildViewById(rootView, id);
      if (gradientView == null) {
        break missingId;
      }

      // The root is cast only after the child is found, so a root of another type that does
      // contain gradient_view fails here with ClassCastException.
      return new GradientColorUnitBinding((ConstraintLayout) rootView, gradientView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
