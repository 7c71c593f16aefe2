/*
 * Collects the views of the fragment_product_share_item_detail layout into one object. inflate
 * builds the tree and passes its root to bind, which looks up twelve child ids in a fixed order.
 * bind builds the binding only when all of them are found and otherwise throws a
 * NullPointerException naming the first absent id. contentLayout is not looked up, since it is the
 * root itself, so it and rootView hold the same object. The root must be a ConstraintLayout, and
 * the list view is a PullLoadMoreRecyclerView from the library of that name.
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
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

public final class ProductShareItemDetailBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Bound from the id back4, so the field name does not show which layout entry it refers to.
   */
  @NonNull
  public final ImageView imageView;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final ConstraintLayout constraintLayout2;

  @NonNull
  public final ConstraintLayout constraintLayout3;

  /**
   * Holds the same object as rootView; bind assigns the cast root here instead of searching for a
   * child.
   */
  @NonNull
  public final ConstraintLayout contentLayout;

  /**
   * Bound from the id itemlist in lower case; its declared type must match the view in the layout,
   * or the typed lookup in bind throws ClassCastException.
   */
  @NonNull
  public final PullLoadMoreRecyclerView itemList;

  @NonNull
  public final FrameLayout middleline;

  @NonNull
  public final TextView text100;

  @NonNull
  public final TextView textView101;

  @NonNull
  public final TextView textView102;

  @NonNull
  public final TextView text95;

  @NonNull
  public final TextView textView99;

  /**
   * Bound from the id totaluser, the last id bind checks, so it is named as missing only when all
   * others resolved.
   */
  @NonNull
  public final TextView totalUser;

  /**
   * Parameters follow the lookup order in bind, with contentLayout between constraintLayout3 and
   * itemList, and six of them are TextView, so two swapped TextView arguments still compile and
   * bind the wrong views.
   */
  public ProductShareItemDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imageView, @NonNull FrameLayout bannerContainer,
      @NonNull ConstraintLayout constraintLayout2, @NonNull ConstraintLayout constraintLayout3,
      @NonNull ConstraintLayout contentLayout, @NonNull PullLoadMoreRecyclerView itemList,
      @NonNull FrameLayout middleline, @NonNull TextView text100, @NonNull TextView textView101,
      @NonNull TextView textView102, @NonNull TextView text95, @NonNull TextView textView99,
      @NonNull TextView totalUser) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.bannerContainer = bannerContainer;
    this.constraintLayout2 = constraintLayout2;
    this.constraintLayout3 = constraintLayout3;
    this.contentLayout = contentLayout;
    this.itemList = itemList;
    this.middleline = middleline;
    this.text100 = text100;
    this.textView101 = textView101;
    this.textView102 = textView102;
    this.text95 = text95;
    this.textView99 = textView99;
    this.totalUser = totalUser;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProductShareItemDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but false for attaching gives the root layout params of the parent's
    // type, and the explicit add below makes sure it is added at most once.
    View root = inflater.inflate(R.layout.fragment_product_share_item_detail, parent, false);
    // When this is true, parent must be non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProductShareItemDetailBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with its id still in "id".
    int id;
    // Each found view is kept in a local; a null result breaks to the throw with that id still in
    // id, and the return runs only if all twelve ids resolved.
    missingId: {
      id = R.id.back4;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.constraintLayout2;
      ConstraintLayout constraintLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout2 == null) {
        break missingId;
      }

      id = R.id.constraintLayout3;
      ConstraintLayout constraintLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout3 == null) {
        break missingId;
      }

      // This cast runs before the remaining lookups, so a root that is not a ConstraintLayout
      // throws ClassCastException here even if later ids such as itemlist are also missing.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

      id = R.id.itemlist;
      PullLoadMoreRecyclerView itemList = ViewBindings.findChildViewById(rootView, id);
      if (itemList == null) {
        break missingId;
      }

      id = R.id.middleline;
      FrameLayout middleline = ViewBindings.findChildViewById(rootView, id);
      if (middleline == null) {
        break missingId;
      }

      // The id is textView100 while the variable is text100; textView95 below follows the same
      // pattern, unlike textView101 and textView102.
      id = R.id.textView100;
      TextView text100 = ViewBindings.findChildViewById(rootView, id);
      if (text100 == null) {
        break missingId;
      }

      id = R.id.textView101;
      TextView textView101 = ViewBindings.findChildViewById(rootView, id);
      if (textView101 == null) {
        break missingId;
      }

      id = R.id.textView102;
      TextView textView102 = ViewBindings.findChildViewById(rootView, id);
      if (textView102 == null) {
        break missingId;
      }

      id = R.id.textView95;
      TextView text95 = ViewBindings.findChildViewById(rootView, id);
      if (text95 == null) {
        break missingId;
      }

      id = R.id.textView99;
      TextView textView99 = ViewBindings.findChildViewById(rootView, id);
      if (textView99 == null) {
        break missingId;
      }

      id = R.id.totaluser;
      TextView totalUser = ViewBindings.findChildViewById(rootView, id);
      if (totalUser == null) {
        break missingId;
      }

      // rootView is cast again for the root parameter; both casts give the same object already
      // held by contentLayout.
      return new ProductShareItemDetailBinding((ConstraintLayout) rootView, imageView, bannerContainer,
          constraintLayout2, constraintLayout3, contentLayout, itemList, middleline, text100,
          textView101, textView102, text95, textView99, totalUser);
    }
    // getResourceName gives the id's package:type/entry form, so a missing back4 is reported as
    // "<package>:id/back4".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
