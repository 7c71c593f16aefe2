/*
 * Holds typed references to the views of the fragment_resource_selector layout, from a loading
 * indicator and item list to search and navigation controls. inflate builds the tree and passes
 * its root to bind. bind finds each child by id, reuses the root itself for constraintLayout2, and
 * constructs the binding only when all eight lookups succeed. A missing id aborts with a
 * NullPointerException naming it.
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

import com.elrirel.R;
import com.wang.avi.AVLoadingIndicatorView;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import layout.common.SafeImageView;

public final class FragmentResourceSelectorBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AVLoadingIndicatorView loadingIndicator;

  /**
   * Looked up by id back_bt5. Several fields here are named apart from their ids (loadingIndicator
   * from avi_loading, searchButton from imageView50, itemList from itemlist, nextButton from next,
   * searchView from searchView2).
   */
  @NonNull
  public final SafeImageView backButton;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final ConstraintLayout constraintLayout2;

  @NonNull
  public final ImageView searchButton;

  @NonNull
  public final PullLoadMoreRecyclerView itemList;

  @NonNull
  public final TextView nextButton;

  /**
   * This is the androidx.appcompat SearchView, not android.widget.SearchView; a layout using the
   * platform class under searchView2 fails the cast in bind.
   */
  @NonNull
  public final SearchView searchView;

  @NonNull
  public final TextView title;

  public FragmentResourceSelectorBinding(@NonNull ConstraintLayout rootView,
      @NonNull AVLoadingIndicatorView loadingIndicator, @NonNull SafeImageView backButton,
      @NonNull FrameLayout bannerContainer, @NonNull ConstraintLayout constraintLayout2,
      @NonNull ImageView searchButton, @NonNull PullLoadMoreRecyclerView itemList,
      @NonNull TextView nextButton, @NonNull SearchView searchView, @NonNull TextView title) {
    this.rootView = rootView;
    this.loadingIndicator = loadingIndicator;
    this.backButton = backButton;
    this.bannerContainer = bannerContainer;
    this.constraintLayout2 = constraintLayout2;
    this.searchButton = searchButton;
    this.itemList = itemList;
    this.nextButton = nextButton;
    this.searchView = searchView;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentResourceSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflater returns the new root, not parent; a given parent
    // still supplies its layout params.
    View root = inflater.inflate(R.layout.fragment_resource_selector, parent, false);
    // Requires a non-null parent when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentResourceSelectorBinding bind(@NonNull View rootView) {
    // id tracks the lookup in progress, and breaking out of the labeled block leaves it set to the
    // missing view's id for the message below. Lookups run in alphabetical id order, so only the
    // first missing view is reported.
    int id;
    missingId: {
      id = R.id.avi_loading;
      AVLoadingIndicatorView loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.back_bt5;
      SafeImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      // The root view is also exposed as constraintLayout2.
      ConstraintLayout constraintLayout2 = (ConstraintLayout) rootView;

      // Reached only after the root cast above succeeded. A root that is not a ConstraintLayout
      // throws ClassCastException before imageView50 or any later view is checked.
      id = R.id.imageView50;
      ImageView searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.itemlist;
      // The list type comes from the pullloadmorerecyclerview library; the view under itemlist
      // must be that class or a subclass of it.
      PullLoadMoreRecyclerView itemList = ViewBindings.findChildViewById(rootView, id);
      if (itemList == null) {
        break missingId;
      }

      id = R.id.next;
      TextView nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.searchView2;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // constraintLayout2 is passed twice, as rootView and as the constraintLayout2 field, so both
      // fields reference the same view.
      return new FragmentResourceSelectorBinding(constraintLayout2, loadingIndicator, backButton,
          bannerContainer, constraintLayout2, searchButton, itemList, nextButton, searchView, title);
    }
    // For example, a layout lacking back_bt5 yields a message ending in its resource name,
    // id/back_bt5 after the package prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
