package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrirel.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

/**
 * Holds the views of fragment_record_list: the paged list, the add button (hidden unless a page
 * shows it) and the hint shown over the list.
 */
public final class AppContext4 implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView addButton;

  @NonNull
  public final View hintView;

  @NonNull
  public final PullLoadMoreRecyclerView recyclerView;

  public AppContext4(@NonNull FrameLayout rootView, @NonNull ImageView addButton,
      @NonNull View hintView, @NonNull PullLoadMoreRecyclerView recyclerView) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.hintView = hintView;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppContext4 inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_record_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppContext4 bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.add_button;
      ImageView addButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.hint_view;
      View hintView = ViewBindings.findChildViewById(rootView, id);
      if (hintView == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      PullLoadMoreRecyclerView recyclerView = (PullLoadMoreRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new AppContext4((FrameLayout) rootView, addButton, hintView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
