/*
 * Wraps the fragment_a_e_template_lits layout so its root, an inner container, a
 * PullLoadMoreRecyclerView and two text views are reachable through final fields. inflate inflates
 * the layout, adds it to parent when asked and hands the root to bind. bind resolves each child by
 * ID and either builds the binding or throws a NullPointerException naming the missing ID.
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

import androidx.viewbinding.ViewBinding;
import app.view2.ViewFinder;

public final class AeTemplateListBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootCopy;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ConstraintLayout rootCopy2;

  @NonNull
  public final PullLoadMoreRecyclerView itemList;

  @NonNull
  public final TextView textView264;

  @NonNull
  public final TextView textView265;

  public AeTemplateListBinding(@NonNull ConstraintLayout rootCopy,
      @NonNull ConstraintLayout container, @NonNull ConstraintLayout rootCopy2,
      @NonNull PullLoadMoreRecyclerView itemList, @NonNull TextView textView264,
      @NonNull TextView textView265) {
    this.rootCopy = rootCopy;
    this.container = container;
    // bind passes the same root view for rootCopy and rootCopy2, so both fields hold one object.
    this.rootCopy2 = rootCopy2;
    this.itemList = itemList;
    this.textView264 = textView264;
    this.textView265 = textView265;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootCopy;
  }

  @NonNull
  public static AeTemplateListBinding bind(@NonNull View view) {
    int id;
    // Breaking out of this labeled block skips the return and falls to the throw below, with id
    // still holding the ID whose lookup returned null. If itemlist and textView264 are both
    // absent, the message names itemlist because it is checked first.
    missingId: {
      id = R.id.container;
      ConstraintLayout container = ViewFinder.findViewRecursive(view, id);
      if (container == null) {
        break missingId;
      }

      // This cast runs only after container is found, so when container is absent the missing-ID
      // exception comes before any root type mismatch.
      ConstraintLayout rootCopy = (ConstraintLayout) view;

      id = R.id.itemlist;
      PullLoadMoreRecyclerView itemList = ViewFinder.findViewRecursive(view, id);
      if (itemList == null) {
        break missingId;
      }

      id = R.id.textView264;
      TextView textView264 = ViewFinder.findViewRecursive(view, id);
      if (textView264 == null) {
        break missingId;
      }

      id = R.id.textView265;
      TextView textView265 = ViewFinder.findViewRecursive(view, id);
      if (textView265 == null) {
        break missingId;
      }

      return new AeTemplateListBinding((ConstraintLayout) view, container, rootCopy, itemList,
          textView264, textView265);
    }
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static AeTemplateListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_a_e_template_lits, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
