/*
 * Binds the shadow_option_ui layout, a ConstraintLayout root holding two Switch views, text views,
 * a hide button and a RelativeLayout, to final fields. inflate creates the tree and passes its
 * root to bind, which resolves each child by id in order and throws a NullPointerException naming
 * the first missing one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

import layout.common.SafeImageView;

public final class ShadowOptionUiBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Found by the id hide_bt, not by a name matching this field.
   */
  @NonNull
  public final SafeImageView hideButton;

  /**
   * The binding sets no checked state or listener on either switch; their state comes from the
   * layout until other code changes it.
   */
  @NonNull
  public final Switch switch1;

  @NonNull
  public final Switch switch2;

  @NonNull
  public final TextView textView251;

  @NonNull
  public final TextView textView252;

  @NonNull
  public final TextView titleTextview;

  @NonNull
  public final RelativeLayout top;

  public ShadowOptionUiBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView hideButton,
      @NonNull Switch switch1, @NonNull Switch switch2, @NonNull TextView textView251,
      @NonNull TextView textView252, @NonNull TextView titleTextview, @NonNull RelativeLayout top) {
    this.rootView = rootView;
    this.hideButton = hideButton;
    this.switch1 = switch1;
    this.switch2 = switch2;
    this.textView251 = textView251;
    this.textView252 = textView252;
    this.titleTextview = titleTextview;
    this.top = top;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The root is inflated without attaching, so parent only supplies layout params; a true
   * attachToParent then needs a non-null parent for addView.
   */
  @NonNull
  public static ShadowOptionUiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.shadow_option_ui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup sets id before searching, so on a null result the break leaves id identifying that
   * view; later ids are not checked. The root must be a ConstraintLayout or the cast in the return
   * throws ClassCastException.
   */
  @NonNull
  public static ShadowOptionUiBinding bind(@NonNull View rootView) {
    int id;
    missingId:
    {
      id = R.id.hide_bt;
      SafeImageView hideButton = ViewBindings.findChildViewById(rootView, id);
      if (hideButton == null) {
        break missingId;
      }

      id = R.id.switch1;
      Switch switch1 = ViewBindings.findChildViewById(rootView, id);
      if (switch1 == null) {
        break missingId;
      }

      id = R.id.switch2;
      Switch switch2 = ViewBindings.findChildViewById(rootView, id);
      if (switch2 == null) {
        break missingId;
      }

      id = R.id.textView251;
      TextView textView251 = ViewBindings.findChildViewById(rootView, id);
      if (textView251 == null) {
        break missingId;
      }

      id = R.id.textView252;
      TextView textView252 = ViewBindings.findChildViewById(rootView, id);
      if (textView252 == null) {
        break missingId;
      }

      id = R.id.title_textview;
      TextView titleTextview = ViewBindings.findChildViewById(rootView, id);
      if (titleTextview == null) {
        break missingId;
      }

      id = R.id.top;
      RelativeLayout top = ViewBindings.findChildViewById(rootView, id);
      if (top == null) {
        break missingId;
      }

      return new ShadowOptionUiBinding((ConstraintLayout) rootView, hideButton, switch1, switch2,
          textView251, textView252, titleTextview, top);
    }
    // getResourceName gives the qualified name of the missing id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
