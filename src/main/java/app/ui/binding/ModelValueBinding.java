/*
 * Binds the model_value layout: an image and a nested ConstraintLayout container, an ImageView
 * icon and a text label, all under a ConstraintLayout root. Either inflate overload ends in bind,
 * which looks up the four children in order and returns them wrapped with the root. A child that
 * cannot be found ends the lookup, and a NullPointerException names its ID.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;

import layout.common.SafeImageView;

public final class ModelValueBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final SafeImageView firstImage;

  @NonNull
  public final ConstraintLayout firstContainer;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView label;

  public ModelValueBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView firstImage,
      @NonNull ConstraintLayout firstContainer, @NonNull ImageView icon, @NonNull TextView label) {
    this.rootView = rootView;
    this.firstImage = firstImage;
    this.firstContainer = firstContainer;
    this.icon = icon;
    this.label = label;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ModelValueBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given and nothing is attached. The caller adds the returned root wherever it is
    // needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ModelValueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so that bind receives the layout's own root. addView then
    // attaches it when asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.model_value, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ModelValueBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.first;
      SafeImageView firstImage = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = R.id.first_container;
      ConstraintLayout firstContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (firstContainer == null) {
        break missingId;
      }

      id = R.id.textView268;
      // The icon is looked up under the ID textView268 and cast to ImageView. The view with that
      // ID in model_value must therefore be an ImageView, or the cast throws ClassCastException.
      ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.textView273;
      TextView label = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      return new ModelValueBinding((ConstraintLayout) rootView, firstImage, firstContainer, icon,
          label);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
