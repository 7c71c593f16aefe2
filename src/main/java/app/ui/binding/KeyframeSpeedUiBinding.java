/*
 * Binds keyframe_speed_ui. inflate builds the tree and passes its root to bind, which looks up a
 * DrawCubicView, a hide button, two plain handle views, an operation container, a RecyclerView and
 * a set of text and image views, then hands them to the constructor in one positional call. Field
 * declaration order, constructor parameter order and lookup order differ, so each must be matched
 * by name or position on its own. bind never returns a partial object; it throws on the first
 * absent child.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

import layout.ae.ui.view.DrawCubicView;
import layout.common.SafeImageView;

/**
 * Holds the views of keyframe_speed_ui; all eighteen children are required, so a layout variant
 * without any one of them cannot be bound.
 */
public final class KeyframeSpeedUiBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final DrawCubicView cubicView;

  @NonNull
  public final SafeImageView hideButton;

  /**
   * leftHandle and rightHandle are typed as plain View, so bind accepts any view class under the
   * left and right ids.
   */
  @NonNull
  public final View leftHandle;

  @NonNull
  public final ConstraintLayout operContainer;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final View rightHandle;

  @NonNull
  public final TextView textView164;

  @NonNull
  public final TextView textView165;

  @NonNull
  public final TextView textView166;

  @NonNull
  public final TextView textView167;

  @NonNull
  public final TextView textView174;

  @NonNull
  public final TextView titleTextview;

  @NonNull
  public final ImageView xLeft;

  @NonNull
  public final TextView xValueLabel;

  @NonNull
  public final TextView yValueLabel;

  @NonNull
  public final ImageView xRight;

  @NonNull
  public final ImageView yLeft;

  @NonNull
  public final ImageView yRight;

  /**
   * Parameter order puts xRight, yLeft and yRight before xValueLabel and yValueLabel, unlike the
   * field declarations; callers building this directly must follow the parameter list.
   */
  public KeyframeSpeedUiBinding(@NonNull ConstraintLayout rootView,
      @NonNull DrawCubicView cubicView, @NonNull SafeImageView hideButton, @NonNull View leftHandle,
      @NonNull ConstraintLayout operContainer, @NonNull RecyclerView recyclerView,
      @NonNull View rightHandle, @NonNull TextView textView164, @NonNull TextView textView165,
      @NonNull TextView textView166, @NonNull TextView textView167, @NonNull TextView textView174,
      @NonNull TextView titleTextview, @NonNull ImageView xLeft, @NonNull ImageView xRight,
      @NonNull ImageView yLeft, @NonNull ImageView yRight, @NonNull TextView xValueLabel,
      @NonNull TextView yValueLabel) {
    this.rootView = rootView;
    this.cubicView = cubicView;
    this.hideButton = hideButton;
    this.leftHandle = leftHandle;
    this.operContainer = operContainer;
    this.recyclerView = recyclerView;
    this.rightHandle = rightHandle;
    this.textView164 = textView164;
    this.textView165 = textView165;
    this.textView166 = textView166;
    this.textView167 = textView167;
    this.textView174 = textView174;
    this.titleTextview = titleTextview;
    this.xLeft = xLeft;
    this.xRight = xRight;
    this.yLeft = yLeft;
    this.yRight = yRight;
    this.xValueLabel = xValueLabel;
    this.yValueLabel = yValueLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KeyframeSpeedUiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached so bind gets the layout root; with attachToParent true,
    // parent must be non-null.
    View root = inflater.inflate(R.layout.keyframe_speed_ui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KeyframeSpeedUiBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    // Because lookups run in this order, a layout lacking both x_right and x_value reports
    // x_right, the earlier check.
    missingId: {
      // If the root is not a ViewGroup, findChildViewById returns null on this first lookup, so
      // bind throws naming drawCubicView before the later cast is reached.
      id = R.id.drawCubicView;
      DrawCubicView cubicView = ViewBindings.findChildViewById(rootView, id);
      if (cubicView == null) {
        break missingId;
      }

      id = R.id.hide_bt;
      SafeImageView hideButton = ViewBindings.findChildViewById(rootView, id);
      if (hideButton == null) {
        break missingId;
      }

      id = R.id.left;
      View leftHandle = ViewBindings.findChildViewById(rootView, id);
      if (leftHandle == null) {
        break missingId;
      }

      id = R.id.oper_container;
      ConstraintLayout operContainer = ViewBindings.findChildViewById(rootView, id);
      if (operContainer == null) {
        break missingId;
      }

      id = R.id.recyclerView2;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.right;
      View rightHandle = ViewBindings.findChildViewById(rootView, id);
      if (rightHandle == null) {
        break missingId;
      }

      id = R.id.textView164;
      TextView textView164 = ViewBindings.findChildViewById(rootView, id);
      if (textView164 == null) {
        break missingId;
      }

      id = R.id.textView165;
      TextView textView165 = ViewBindings.findChildViewById(rootView, id);
      if (textView165 == null) {
        break missingId;
      }

      id = R.id.textView166;
      TextView textView166 = ViewBindings.findChildViewById(rootView, id);
      if (textView166 == null) {
        break missingId;
      }

      id = R.id.textView167;
      TextView textView167 = ViewBindings.findChildViewById(rootView, id);
      if (textView167 == null) {
        break missingId;
      }

      id = R.id.textView174;
      TextView textView174 = ViewBindings.findChildViewById(rootView, id);
      if (textView174 == null) {
        break missingId;
      }

      id = R.id.title_textview;
      TextView titleTextview = ViewBindings.findChildViewById(rootView, id);
      if (titleTextview == null) {
        break missingId;
      }

      // The four corner lookups each assign to ImageView; the implicit cast at assignment throws
      // ClassCastException if the layout puts another view type under these ids.
      id = R.id.x_left;
      ImageView xLeft = ViewBindings.findChildViewById(rootView, id);
      if (xLeft == null) {
        break missingId;
      }

      id = R.id.x_right;
      ImageView xRight = ViewBindings.findChildViewById(rootView, id);
      if (xRight == null) {
        break missingId;
      }

      id = R.id.y_left;
      ImageView yLeft = ViewBindings.findChildViewById(rootView, id);
      if (yLeft == null) {
        break missingId;
      }

      id = R.id.y_right;
      ImageView yRight = ViewBindings.findChildViewById(rootView, id);
      if (yRight == null) {
        break missingId;
      }

      id = R.id.x_value;
      TextView xValueLabel = ViewBindings.findChildViewById(rootView, id);
      if (xValueLabel == null) {
        break missingId;
      }

      id = R.id.y_value;
      TextView yValueLabel = ViewBindings.findChildViewById(rootView, id);
      if (yValueLabel == null) {
        break missingId;
      }

      // The eight TextView and four ImageView arguments are positional; reordering same-typed
      // ones, for example xRight and yLeft, compiles but binds the wrong view to a field.
      return new KeyframeSpeedUiBinding((ConstraintLayout) rootView, cubicView, hideButton, leftHandle,
          operContainer, recyclerView, rightHandle, textView164, textView165, textView166, textView167,
          textView174, titleTextview, xLeft, xRight, yLeft, yRight, xValueLabel, yValueLabel);
    }
    // The id holds the first of the eighteen lookups that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    // For a layout without title_textview the message reads Missing required view with ID:
    // followed by the package:id/title_textview name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
