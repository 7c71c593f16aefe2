/*
 * Wraps the fragment_ae_search_result layout. inflate builds the view tree and hands its root to
 * bind, which finds the back button, banner frame, list and label among the root's descendants and
 * stores them in final fields for callers to use directly. The root is cast to ConstraintLayout
 * and also serves as container. When a required child is absent, bind throws instead of returning
 * a partial binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import layout.common.SafeImageView;

public final class AeSearchResultBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final SafeImageView backButton;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final PullLoadMoreRecyclerView itemList;

  @NonNull
  public final TextView label;

  public AeSearchResultBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView backButton,
      @NonNull FrameLayout bannerContainer, @NonNull ConstraintLayout container,
      @NonNull PullLoadMoreRecyclerView itemList, @NonNull TextView label) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.bannerContainer = bannerContainer;
    this.container = container;
    this.itemList = itemList;
    this.label = label;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AeSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root rather than parent, and bind
    // needs that root; parent still supplies layout params. When attachToParent is true, parent
    // must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_ae_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AeSearchResultBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    missingId: {
      id = R.id.back_bt4;
      SafeImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      // container is the same object as rootView, so both fields name one view; the cast throws
      // ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.itemlist;
      PullLoadMoreRecyclerView itemList = ViewBindings.findChildViewById(rootView, id);
      // itemList is checked before label, so a layout lacking both reports only itemlist.
      if (itemList == null) {
        break missingId;
      }

      id = R.id.textView130;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      return new AeSearchResultBinding((ConstraintLayout) rootView, backButton, bannerContainer,
          container, itemList, label);
    }
    // getResourceName gives the package:type/entry form, so a missing banner frame yields a
    // message ending in id/bannerContainer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
