/*
 * Binds the media_value layout: an image inside a frame container, plus two text views for a label
 * and a value. Both inflate overloads end in bind, which finds the four children in turn and wraps
 * them with the ConstraintLayout root. The one-argument overload inflates with no parent and never
 * attaches. The first child that cannot be found stops the search and is named in a
 * NullPointerException.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;

import layout.common.SafeImageView;

public final class MediaValueBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final SafeImageView firstImage;

  @NonNull
  public final FrameLayout firstContainer;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView value;

  public MediaValueBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView firstImage,
      @NonNull FrameLayout firstContainer, @NonNull TextView label, @NonNull TextView value) {
    this.rootView = rootView;
    this.firstImage = firstImage;
    this.firstContainer = firstContainer;
    this.label = label;
    this.value = value;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediaValueBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root gets no layout parameters from a parent. Because
    // attachToParent is false, the null parent is never used by addView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediaValueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false is passed so the inflater returns the layout root. Attaching here would return
    // the parent instead.
    View root = inflater.inflate(R.layout.media_value, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediaValueBinding bind(@NonNull View rootView) {
    // id is updated before every lookup, so on a break it holds the first ID that was not found.
    // For example, it is first_container when only the image was found.
    int id;
    missingId: {
      id = R.id.first;
      SafeImageView firstImage = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = R.id.first_container;
      FrameLayout firstContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (firstContainer == null) {
        break missingId;
      }

      id = R.id.textView268;
      TextView label = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.textView269;
      TextView value = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      return new MediaValueBinding((ConstraintLayout) rootView, firstImage, firstContainer, label,
          value);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
