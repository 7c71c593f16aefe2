/*
 * Wraps the commonres_package_ui layout so callers reach its root and three child views through
 * typed final fields. inflate builds the view tree, attaches it to the parent only when asked, and
 * passes it to bind. bind looks up each child by id and either returns a filled binding or throws,
 * naming the first id it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import viewsupport.LayoutBinding;
import app.view2.ViewFinder;
import layout.common.SafeImageView;

public final class CommonResPackageBinding implements LayoutBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Bound from R.id.hide_bt2, and shopView below is bound from R.id.shop, so field names do not
   * match ids one to one.
   */
  @NonNull
  public final SafeImageView hideButton;

  @NonNull
  public final PullLoadMoreRecyclerView list;

  @NonNull
  public final TextView shopView;

  public CommonResPackageBinding(@NonNull ConstraintLayout rootView,
      @NonNull SafeImageView hideButton, @NonNull PullLoadMoreRecyclerView list,
      @NonNull TextView shopView) {
    this.rootView = rootView;
    this.hideButton = hideButton;
    this.list = list;
    this.shopView = shopView;
  }

  @NonNull
  public static CommonResPackageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false so the inflater never attaches the view itself; attaching
    // happens only in the branch below, where parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.commonres_package_ui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommonResPackageBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each step writes its id before the lookup, so a break leaves id set to the missing view;
    // checks run in this order, so if list and shop are both absent only list is reported.
    missingId: {
      id = R.id.hide_bt2;
      SafeImageView hideButton = ViewFinder.findViewRecursive(rootView, id);
      if (hideButton == null) {
        break missingId;
      }

      id = R.id.list;
      PullLoadMoreRecyclerView list = ViewFinder.findViewRecursive(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.shop;
      TextView shopView = ViewFinder.findViewRecursive(rootView, id);
      if (shopView == null) {
        break missingId;
      }

      return new CommonResPackageBinding((ConstraintLayout) rootView, hideButton, list, shopView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
