/*
 * Binds the custom_view_value_editor layout. inflate builds the view tree from that resource and
 * hands its root to bind. bind looks up nine required child views by id and packs them, with the
 * root, into one holder whose fields are all final. Callers then read views straight from the
 * fields. bind either returns a fully populated instance or throws; it never returns a partial
 * one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

public final class CustomViewValueEditorBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout backContainer;

  @NonNull
  public final FrameLayout hideContentContainer;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final ImageView secondImage;

  @NonNull
  public final ImageView thirdImage;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView textView269;

  @NonNull
  public final ConstraintLayout titleContainer;

  @NonNull
  public final FrameLayout valueContainer;

  /**
   * Stores the references as given, with no checks of its own. bind is the path that proves each
   * view was found in the layout, so a direct caller must pass non-null views in the declared
   * order itself.
   */
  public CustomViewValueEditorBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout backContainer, @NonNull FrameLayout hideContentContainer,
      @NonNull ImageView firstImage, @NonNull ImageView secondImage, @NonNull ImageView thirdImage,
      @NonNull TextView name, @NonNull TextView textView269,
      @NonNull ConstraintLayout titleContainer, @NonNull FrameLayout valueContainer) {
    this.rootView = rootView;
    this.backContainer = backContainer;
    this.hideContentContainer = hideContentContainer;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.thirdImage = thirdImage;
    this.name = name;
    this.textView269 = textView269;
    this.titleContainer = titleContainer;
    this.valueContainer = valueContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomViewValueEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater size the root with layout params
    // suited to parent while deferring attachment. Because the next branch dereferences parent,
    // parent may be null only when attachToParent is false.
    View root = inflater.inflate(R.layout.custom_view_value_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Whether or not the root was attached, bind applies the same required-view checks.
    return bind(root);
  }

  @NonNull
  public static CustomViewValueEditorBinding bind(@NonNull View rootView) {
    // Each lookup assigns id before searching, so when one fails and control breaks out of the
    // labelled block, id still holds the first missing view's resource.
    int id;
    missingId: {
      id = R.id.back_container;
      // findChildViewById searches the root's descendants. If a view with this id exists but has a
      // different type, the cast throws ClassCastException instead of reaching the missing-view
      // path.
      FrameLayout backContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (backContainer == null) {
        break missingId;
      }

      id = R.id.hide_content_container;
      FrameLayout hideContentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (hideContentContainer == null) {
        break missingId;
      }

      // firstImage, secondImage and thirdImage are bound to imageView74, imageView78 and
      // imageView84, in that order. Swapping ids here compiles cleanly but silently changes which
      // image each field refers to.
      id = R.id.imageView74;
      ImageView firstImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = R.id.imageView78;
      ImageView secondImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = R.id.imageView84;
      ImageView thirdImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (thirdImage == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.textView269;
      TextView textView269 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView269 == null) {
        break missingId;
      }

      id = R.id.title_container;
      ConstraintLayout titleContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.value_container;
      FrameLayout valueContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (valueContainer == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed. The root itself must be a ConstraintLayout, or
      // this cast throws.
      return new CustomViewValueEditorBinding((ConstraintLayout) rootView, backContainer,
          hideContentContainer, firstImage, secondImage, thirdImage, name, textView269,
          titleContainer, valueContainer);
    }
    // getResourceName turns the numeric id into its package:type/entry form. A failure on
    // R.id.name, for example, yields a message ending in id/name, which points straight at the
    // layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
