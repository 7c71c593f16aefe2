/*
 * Gives typed access to the two LinearGradientView views, their FrameLayout containers and an
 * image view of the two_color_value layout. inflate creates the layout, optionally attaches it,
 * and passes its root to bind. bind resolves five child ids in a fixed order and throws on the
 * first absent one. When all are found, bind builds the binding with the root cast to
 * ConstraintLayout.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;

import layout.common.views.LinearGradientView;

public final class TwoColorValueBinding implements ViewBinding {
  /**
   * The root returned by getRoot; every field below is found beneath it.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * first and second share a type and differ only by id, so mixing them up still compiles.
   */
  @NonNull
  public final LinearGradientView first;

  @NonNull
  public final FrameLayout firstContainer;

  @NonNull
  public final ImageView imageView77;

  @NonNull
  public final LinearGradientView second;

  @NonNull
  public final FrameLayout secondContainer;

  /**
   * Only stores references; no null or type check happens here, so callers outside bind carry
   * those checks themselves.
   */
  public TwoColorValueBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearGradientView first, @NonNull FrameLayout firstContainer,
      @NonNull ImageView imageView77, @NonNull LinearGradientView second,
      @NonNull FrameLayout secondContainer) {
    this.rootView = rootView;
    this.first = first;
    this.firstContainer = firstContainer;
    this.imageView77 = imageView77;
    this.second = second;
    this.secondContainer = secondContainer;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TwoColorValueBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing null with false keeps the overload below from reaching parent.addView, which would
    // throw on a null parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TwoColorValueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the new root, not the parent, and bind
    // searches the right tree.
    View root = inflater.inflate(R.layout.two_color_value, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TwoColorValueBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the first view that was not found.
    int id;
    missingId: {
      id = R.id.first;
      // If the id is bound to a view that is not a LinearGradientView, the cast throws
      // ClassCastException rather than the missing-view exception.
      LinearGradientView first = (LinearGradientView) ViewBindings.findChildViewById(rootView, id);
      if (first == null) {
        break missingId;
      }

      id = R.id.first_container;
      FrameLayout firstContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (firstContainer == null) {
        break missingId;
      }

      id = R.id.imageView77;
      ImageView imageView77 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView77 == null) {
        break missingId;
      }

      id = R.id.second;
      LinearGradientView second = (LinearGradientView) ViewBindings.findChildViewById(rootView, id);
      if (second == null) {
        break missingId;
      }

      id = R.id.second_container;
      FrameLayout secondContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (secondContainer == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed; the root cast throws ClassCastException here
      // if the root is not a ConstraintLayout.
      return new TwoColorValueBinding((ConstraintLayout) rootView, first, firstContainer,
          imageView77, second, secondContainer);
    }
    // Names the id of the failed step, for example a message ending in its second_container name
    // when only that container is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
