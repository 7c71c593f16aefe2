/*
 * Binds the scene render properties panel. inflate builds the panel from its layout resource, and
 * bind finds the two BoolValueView editors, the hide image and the title text by ID under the
 * root, then hands them to the constructor. A missing view stops bind at that lookup and throws
 * with its resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

import layout.common.SafeImageView;
import layout.common.valueedit.BoolValueView;

public final class SceneRenderPropsBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final BoolValueView dithering;

  @NonNull
  public final BoolValueView globalAntialiasing;

  @NonNull
  public final SafeImageView hideBt;

  @NonNull
  public final TextView title_textview;

  public SceneRenderPropsBinding(@NonNull ConstraintLayout root,
      @NonNull BoolValueView dithering, @NonNull BoolValueView globalAntialiasing,
      @NonNull SafeImageView hideBt, @NonNull TextView title_textview) {
    this.root = root;
    this.dithering = dithering;
    this.globalAntialiasing = globalAntialiasing;
    this.hideBt = hideBt;
    this.title_textview = title_textview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  /**
   * The parent only supplies layout parameters during inflation and receives the root only when
   * attachToParent is true, in which case it must be non-null.
   */
  @NonNull
  public static SceneRenderPropsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.scene_render_props, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SceneRenderPropsBinding bind(@NonNull View rootView) {
    // Holds the ID of the current lookup so the error path after the block can report which one
    // failed.
    int id;
    missingId: {
      id = R.id.dithering;
      BoolValueView dithering = (BoolValueView) ViewBindings.findChildViewById(rootView, id);
      if (dithering == null) {
        break missingId;
      }

      id = R.id.global_antialiasing;
      BoolValueView globalAntialiasing = (BoolValueView) ViewBindings.findChildViewById(rootView, id);
      if (globalAntialiasing == null) {
        break missingId;
      }

      id = R.id.hide_bt;
      SafeImageView hideBt = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (hideBt == null) {
        break missingId;
      }

      id = R.id.title_textview;
      TextView title_textview = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (title_textview == null) {
        break missingId;
      }

      // rootView is cast here and must be a ConstraintLayout, and it is stored only in the root
      // field.
      return new SceneRenderPropsBinding((ConstraintLayout) rootView, dithering,
          globalAntialiasing, hideBt, title_textview);
    }
    // The first missing ID in lookup order is the one named, even if later views are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
