/*
 * Wraps the fragment_product_share_record layout, exposing its root, a back image, a banner
 * container, a pull-to-load list and a label. inflate creates and optionally attaches the tree
 * before calling bind, and bind fills every field or throws with the name of the first missing id.
 * containerLayout is not looked up: it is the root itself, so it and rootView always refer to the
 * same object, which getRoot also returns.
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

import com.elrirel.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import viewsupport.LayoutBinding;
import app.view2.ViewFinder;

public final class ProductShareRecordBinding implements LayoutBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView backView;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final ConstraintLayout containerLayout;

  /**
   * Bound from R.id.itemlist; label below is bound from R.id.textView96.
   */
  @NonNull
  public final PullLoadMoreRecyclerView itemList;

  @NonNull
  public final TextView label;

  public ProductShareRecordBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView backView, @NonNull FrameLayout bannerContainer,
      @NonNull ConstraintLayout containerLayout, @NonNull PullLoadMoreRecyclerView itemList,
      @NonNull TextView label) {
    this.rootView = rootView;
    this.backView = backView;
    this.bannerContainer = bannerContainer;
    this.containerLayout = containerLayout;
    this.itemList = itemList;
    this.label = label;
  }

  @NonNull
  public static ProductShareRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    View root = inflater.inflate(R.layout.fragment_product_share_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProductShareRecordBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run back, bannerContainer, itemlist, textView96; a break leaves id at the failed
    // step, so a missing itemlist is reported even if textView96 is also absent.
    missingId: {
      id = R.id.back;
      ImageView backView = ViewFinder.findViewRecursive(rootView, id);
      if (backView == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      FrameLayout bannerContainer = ViewFinder.findViewRecursive(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      // The root is cast here, between lookups, so a root that is not a ConstraintLayout throws
      // ClassCastException after back and bannerContainer succeed and before itemlist is checked.
      ConstraintLayout containerLayout = (ConstraintLayout) rootView;

      id = R.id.itemlist;
      PullLoadMoreRecyclerView itemList = ViewFinder.findViewRecursive(rootView, id);
      if (itemList == null) {
        break missingId;
      }

      id = R.id.textView96;
      TextView label = ViewFinder.findViewRecursive(rootView, id);
      if (label == null) {
        break missingId;
      }

      return new ProductShareRecordBinding((ConstraintLayout) rootView, backView, bannerContainer,
          containerLayout, itemList, label);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
