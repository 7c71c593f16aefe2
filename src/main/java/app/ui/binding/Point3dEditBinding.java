/*
 * Binds the point3d_edit_view layout. bind looks up a hide image, its container, an item
 * container, four SlideValueEditor fields pt1 to pt4 and one text view under the given root, and
 * the constructor stores them with the root as final fields. inflate inflates the layout without
 * attaching it, optionally adds it to the parent, then delegates to bind, so both entry points
 * share one set of checks.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;

import layout.common.SafeImageView;
import layout.common.valueedit.SlideValueEditor;

import androidx.viewbinding.ViewBinding;
import app.view2.ViewFinder;

public final class Point3dEditBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final SafeImageView hide;

  @NonNull
  public final LinearLayout hideContainer;

  @NonNull
  public final ConstraintLayout itemContainer;

  @NonNull
  public final SlideValueEditor pt1;

  @NonNull
  public final SlideValueEditor pt2;

  @NonNull
  public final SlideValueEditor pt3;

  @NonNull
  public final SlideValueEditor pt4;

  @NonNull
  public final TextView textView44;

  public Point3dEditBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView hide,
      @NonNull LinearLayout hideContainer, @NonNull ConstraintLayout itemContainer,
      @NonNull SlideValueEditor pt1, @NonNull SlideValueEditor pt2,
      @NonNull SlideValueEditor pt3, @NonNull SlideValueEditor pt4,
      @NonNull TextView textView44) {
    this.rootView = rootView;
    this.hide = hide;
    this.hideContainer = hideContainer;
    this.itemContainer = itemContainer;
    this.pt1 = pt1;
    this.pt2 = pt2;
    this.pt3 = pt3;
    this.pt4 = pt4;
    this.textView44 = textView44;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Point3dEditBinding bind(@NonNull View view) {
    // id is assigned before each lookup so that, when a lookup returns null and the block is left,
    // the throw below reports exactly that ID. Lookups run in field order, hide first, and stop at
    // the first absent view.
    int id;
    missingId: {
      id = R.id.hide;
      SafeImageView hide = ViewFinder.findViewRecursive(view, id);
      if (hide == null) {
        break missingId;
      }

      id = R.id.hide_container;
      LinearLayout hideContainer = ViewFinder.findViewRecursive(view, id);
      if (hideContainer == null) {
        break missingId;
      }

      id = R.id.item_container;
      ConstraintLayout itemContainer = ViewFinder.findViewRecursive(view, id);
      if (itemContainer == null) {
        break missingId;
      }

      id = R.id.pt1;
      SlideValueEditor pt1 = ViewFinder.findViewRecursive(view, id);
      if (pt1 == null) {
        break missingId;
      }

      id = R.id.pt2;
      SlideValueEditor pt2 = ViewFinder.findViewRecursive(view, id);
      if (pt2 == null) {
        break missingId;
      }

      id = R.id.pt3;
      SlideValueEditor pt3 = ViewFinder.findViewRecursive(view, id);
      if (pt3 == null) {
        break missingId;
      }

      id = R.id.pt4;
      SlideValueEditor pt4 = ViewFinder.findViewRecursive(view, id);
      if (pt4 == null) {
        break missingId;
      }

      id = R.id.textView44;
      TextView textView44 = ViewFinder.findViewRecursive(view, id);
      if (textView44 == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only at this point, after all eight lookups succeed,
      // so a wrong root type raises ClassCastException instead of the missing-ID exception.
      return new Point3dEditBinding((ConstraintLayout) view, hide, hideContainer, itemContainer,
          pt1, pt2, pt3, pt4, textView44);
    }
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static Point3dEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater give the root layout parameters
    // from parent while leaving the adding to the next step. When attachToParent is true, parent
    // must not be null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.point3d_edit_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
