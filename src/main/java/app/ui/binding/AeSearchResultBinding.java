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

/**
 * Holds the views of fragment_ae_search_result; container and rootView are the same object.
 */
public final class AeSearchResultBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final SafeImageView backBt4;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final PullLoadMoreRecyclerView itemlist;

  @NonNull
  public final TextView textView130;

  public AeSearchResultBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView backBt4,
      @NonNull FrameLayout bannerContainer, @NonNull ConstraintLayout container,
      @NonNull PullLoadMoreRecyclerView itemlist, @NonNull TextView textView130) {
    this.rootView = rootView;
    this.backBt4 = backBt4;
    this.bannerContainer = bannerContainer;
    this.container = container;
    this.itemlist = itemlist;
    this.textView130 = textView130;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AeSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and then added by hand, so the view is attached to the parent at most
    // once.
    View root = inflater.inflate(R.layout.fragment_ae_search_result, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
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
      SafeImageView backBt4 = ViewBindings.findChildViewById(rootView, id);
      if (backBt4 == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      // The container is the root itself, so no lookup is done and it can never be reported as
      // missing.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.itemlist;
      PullLoadMoreRecyclerView itemlist = ViewBindings.findChildViewById(rootView, id);
      if (itemlist == null) {
        break missingId;
      }

      id = R.id.textView130;
      TextView textView130 = ViewBindings.findChildViewById(rootView, id);
      if (textView130 == null) {
        break missingId;
      }

      // The root is cast again for the rootView field; both fields refer to one view.
      return new AeSearchResultBinding((ConstraintLayout) rootView, backBt4, bannerContainer,
          container, itemlist, textView130);
    }
    // The id holds the first required view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
