/*
 * Binds the unity_style_view_value_editor layout. inflate expands it, and bind resolves ten
 * required children, including a CheckBox, a plain mask View, three images and several containers,
 * into a holder whose fields are all final. Several ids match those in
 * CustomViewValueEditorBinding, such as back_container, hide_content_container, name and
 * title_container. The image mapping differs: here imageView78 is the first image. Binding returns
 * a complete holder or throws, naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

public final class UnityStyleValueEditorBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout backContainer;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final FrameLayout hideContentContainer;

  @NonNull
  public final ConstraintLayout hidenContainer;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final ImageView secondImage;

  @NonNull
  public final ImageView thirdImage;

  /**
   * Typed only as View, so the layout may use any view class at this id without the lookup failing
   * a cast.
   */
  @NonNull
  public final View mask;

  @NonNull
  public final TextView name;

  @NonNull
  public final ConstraintLayout titleContainer;

  /**
   * Eleven positional arguments, three of them ImageView and three ConstraintLayout including the
   * root. Swapping same-typed arguments compiles but binds the wrong views.
   */
  public UnityStyleValueEditorBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout backContainer, @NonNull CheckBox checkBox,
      @NonNull FrameLayout hideContentContainer, @NonNull ConstraintLayout hidenContainer,
      @NonNull ImageView firstImage, @NonNull ImageView secondImage,
      @NonNull ImageView thirdImage, @NonNull View mask, @NonNull TextView name,
      @NonNull ConstraintLayout titleContainer) {
    this.rootView = rootView;
    this.backContainer = backContainer;
    this.checkBox = checkBox;
    this.hideContentContainer = hideContentContainer;
    this.hidenContainer = hidenContainer;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.thirdImage = thirdImage;
    this.mask = mask;
    this.name = name;
    this.titleContainer = titleContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UnityStyleValueEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the root gets parent-appropriate layout params. Attachment is
    // left to the next step.
    View root = inflater.inflate(R.layout.unity_style_view_value_editor, parent, false);
    if (attachToParent) {
      // parent must be non-null here, since it is dereferenced whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UnityStyleValueEditorBinding bind(@NonNull View rootView) {
    // Reassigned before every lookup, so after a break it names the first missing child.
    int id;
    missingId: {
      id = R.id.back_container;
      FrameLayout backContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (backContainer == null) {
        break missingId;
      }

      // The layout id checkBox2 differs from the field name checkBox, and hiden_container maps to
      // hidenContainer, spelled as the id is.
      id = R.id.checkBox2;
      CheckBox checkBox = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.hide_content_container;
      FrameLayout hideContentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (hideContentContainer == null) {
        break missingId;
      }

      id = R.id.hiden_container;
      ConstraintLayout hidenContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (hidenContainer == null) {
        break missingId;
      }

      // firstImage, secondImage and thirdImage come from imageView78, imageView81 and imageView82.
      // In CustomViewValueEditorBinding, imageView78 is the second image instead.
      id = R.id.imageView78;
      ImageView firstImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = R.id.imageView81;
      ImageView secondImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = R.id.imageView82;
      ImageView thirdImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (thirdImage == null) {
        break missingId;
      }

      id = R.id.mask;
      // No cast is applied, so any view found under this id is accepted; only its absence fails.
      View mask = ViewBindings.findChildViewById(rootView, id);
      if (mask == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.title_container;
      ConstraintLayout titleContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      // Reached only when all ten lookups are non-null. Casting the root last means a root of the
      // wrong type is reported only after every child was found.
      return new UnityStyleValueEditorBinding((ConstraintLayout) rootView, backContainer, checkBox,
          hideContentContainer, hidenContainer, firstImage, secondImage, thirdImage, mask, name,
          titleContainer);
    }
    // Resolves the id to its package:type/entry name for a readable exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
