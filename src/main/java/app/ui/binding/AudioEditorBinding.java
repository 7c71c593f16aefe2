/*
 * Binds the fragment_audio_editor layout into eleven final fields. inflate creates the tree and
 * delegates to bind, which checks nine children in a fixed order and then builds the binding. The
 * root itself serves as both rootView and container. bind either returns a fully populated object
 * or throws, so callers can use every field without null checks.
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
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elrirel.R;

import layout.common.SafeImageView;

public final class AudioEditorBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final SafeImageView backButton;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ConstraintLayout searchContainer;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final TextView shopLabel;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView label;

  @NonNull
  public final ViewPager viewPager;

  public AudioEditorBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView backButton,
      @NonNull FrameLayout bannerContainer, @NonNull ConstraintLayout container,
      @NonNull ImageView icon, @NonNull ConstraintLayout searchContainer,
      @NonNull SearchView searchView, @NonNull TextView shopLabel, @NonNull TabLayout tabLayout,
      @NonNull TextView label, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.bannerContainer = bannerContainer;
    this.container = container;
    this.icon = icon;
    this.searchContainer = searchContainer;
    this.searchView = searchView;
    this.shopLabel = shopLabel;
    this.tabLayout = tabLayout;
    this.label = label;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // bind needs the layout's own root, so the layout is inflated unattached and added by hand; a
    // null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.fragment_audio_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AudioEditorBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    // Lookup order decides which id is reported: if both the tab layout and the view pager are
    // absent, only tabLayout appears in the exception.
    missingId: {
      id = R.id.back_bt8;
      SafeImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      // No lookup is made for container; it aliases the root, and the cast fails with
      // ClassCastException for a root of another type.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.imageView64;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.search_container;
      ConstraintLayout searchContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.searchView2;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.shop;
      TextView shopLabel = ViewBindings.findChildViewById(rootView, id);
      if (shopLabel == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.textView81;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Arguments are positional, and shopLabel and label are both TextViews, so swapping them
      // here would compile and quietly assign each view to the other field.
      return new AudioEditorBinding((ConstraintLayout) rootView, backButton, bannerContainer,
          container, icon, searchContainer, searchView, shopLabel, tabLayout, label,
          viewPager);
    }
    // Reached only through a break, so id holds the lookup that returned null; getResourceName
    // turns it into package:id/name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
