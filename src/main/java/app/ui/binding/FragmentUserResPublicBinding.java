/*
 * Exposes the views of the fragment_user_res_public layout, among them a ViewPager, a TabLayout
 * and several text and image views, as final fields. inflate builds the tree and hands the root to
 * bind, which finds each child by id, reuses the root as container, and constructs the binding.
 * Several fields carry names that differ from the ids they are found by. The first missing id
 * stops binding with a NullPointerException.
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
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elrirel.R;
import com.elrirel.utils.CircularImage;

import layout.common.SafeImageView;

public final class FragmentUserResPublicBinding implements ViewBinding {
  /**
   * Root returned by getRoot; container is the same object.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Found by the id back_bt9, not by a name matching this field, so a search of the layout for the
   * field name finds nothing.
   */
  @NonNull
  public final SafeImageView backButton;

  @NonNull
  public final FrameLayout bannerContainer;

  /**
   * Set to the root itself, not looked up, so it always equals rootView.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView imageView;

  /**
   * Held only as a reference; nothing here connects it to tabLayout or sets an adapter, so that
   * wiring must happen where the binding is used.
   */
  @NonNull
  public final ViewPager pager;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * label226, label227 and label234 are found through the ids textView226, textView227 and
   * textView234, while the textView fields keep their id names.
   */
  @NonNull
  public final TextView label226;

  @NonNull
  public final TextView label227;

  @NonNull
  public final TextView textView228;

  @NonNull
  public final TextView textView229;

  @NonNull
  public final TextView textView230;

  @NonNull
  public final TextView textView231;

  @NonNull
  public final TextView label234;

  /**
   * Found through the id unlogin_userPic.
   */
  @NonNull
  public final CircularImage userPic;

  public FragmentUserResPublicBinding(@NonNull ConstraintLayout rootView,
      @NonNull SafeImageView backButton, @NonNull FrameLayout bannerContainer,
      @NonNull ConstraintLayout container, @NonNull ImageView imageView, @NonNull ViewPager pager,
      @NonNull TabLayout tabLayout, @NonNull TextView label226, @NonNull TextView label227,
      @NonNull TextView textView228, @NonNull TextView textView229, @NonNull TextView textView230,
      @NonNull TextView textView231, @NonNull TextView label234,
      @NonNull CircularImage userPic) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.bannerContainer = bannerContainer;
    this.container = container;
    this.imageView = imageView;
    this.pager = pager;
    this.tabLayout = tabLayout;
    this.label226 = label226;
    this.label227 = label227;
    this.textView228 = textView228;
    this.textView229 = textView229;
    this.textView230 = textView230;
    this.textView231 = textView231;
    this.label234 = label234;
    this.userPic = userPic;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The root is inflated detached, with parent used only for layout params, and is added by hand
   * when attachToParent is true; that case needs a non-null parent.
   */
  @NonNull
  public static FragmentUserResPublicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_user_res_public, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order and each one sets id first, so after a break id names the first
   * view that was not found. Casting the root to ConstraintLayout throws ClassCastException if the
   * root has another type.
   */
  @NonNull
  public static FragmentUserResPublicBinding bind(@NonNull View rootView) {
    int id;
    missingId:
    {
      id = R.id.back_bt9;
      SafeImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      // The root view itself is exposed as this field.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.imageView39;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.textView226;
      TextView label226 = ViewBindings.findChildViewById(rootView, id);
      if (label226 == null) {
        break missingId;
      }

      id = R.id.textView227;
      TextView label227 = ViewBindings.findChildViewById(rootView, id);
      if (label227 == null) {
        break missingId;
      }

      id = R.id.textView228;
      TextView textView228 = ViewBindings.findChildViewById(rootView, id);
      if (textView228 == null) {
        break missingId;
      }

      id = R.id.textView229;
      TextView textView229 = ViewBindings.findChildViewById(rootView, id);
      if (textView229 == null) {
        break missingId;
      }

      id = R.id.textView230;
      TextView textView230 = ViewBindings.findChildViewById(rootView, id);
      if (textView230 == null) {
        break missingId;
      }

      id = R.id.textView231;
      TextView textView231 = ViewBindings.findChildViewById(rootView, id);
      if (textView231 == null) {
        break missingId;
      }

      id = R.id.textView234;
      TextView label234 = ViewBindings.findChildViewById(rootView, id);
      if (label234 == null) {
        break missingId;
      }

      id = R.id.unlogin_userPic;
      CircularImage userPic = ViewBindings.findChildViewById(rootView, id);
      if (userPic == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the root fills both rootView and container.
      return new FragmentUserResPublicBinding((ConstraintLayout) rootView, backButton, bannerContainer,
          container, imageView, pager, tabLayout, label226, label227, textView228,
          textView229, textView230, textView231, label234, userPic);
    }
    // The id of the failed lookup is turned into its qualified resource name, and a
    // NullPointerException is thrown rather than returning null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
