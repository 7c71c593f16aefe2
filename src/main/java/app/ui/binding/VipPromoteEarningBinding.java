/*
 * Binds the vip_promote_earning_fragment layout: an included sub-layout wrapped in its own
 * CancelTabBinding, a pull-to-load list and two text views. inflate builds the tree and passes its
 * root to bind. bind resolves each required child by ID and throws, naming the first one that is
 * absent. The nested binding is created during that same pass, before the remaining lookups.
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

public final class VipPromoteEarningBinding implements ViewBinding {
  /**
   * Holds the binding built over the included view, not the view itself. Its children are reached
   * through this object's own fields.
   */
  public final CancelTabBinding includedBinding;

  public final PullLoadMoreRecyclerView list;

  public final TextView textView249;

  public final TextView textView250;

  public final ConstraintLayout root;

  public VipPromoteEarningBinding(@NonNull ConstraintLayout root,
      @NonNull CancelTabBinding includedBinding, @NonNull PullLoadMoreRecyclerView list,
      @NonNull TextView textView249, @NonNull TextView textView250) {
    this.root = root;
    this.includedBinding = includedBinding;
    this.list = list;
    this.textView249 = textView249;
    this.textView250 = textView250;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static VipPromoteEarningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the call returns the layout's root rather than parent. When
    // attachToParent is true, parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.vip_promote_earning_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VipPromoteEarningBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.include;
      // Kept as a plain View because it is only the root handed to CancelTabBinding.bind. The
      // local name includedBinding refers to this view, while the field of the same name holds the
      // nested binding.
      View includedBinding = ViewFinder.findViewRecursive(rootView, id);
      if (includedBinding == null) {
        break missingId;
      }
      // Anything CancelTabBinding.bind throws propagates unchanged, before list and the text views
      // are checked.
      CancelTabBinding binding_includedBinding = CancelTabBinding.bind(includedBinding);

      id = R.id.list;
      PullLoadMoreRecyclerView list = ViewFinder.findViewRecursive(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.textView249;
      TextView textView249 = ViewFinder.findViewRecursive(rootView, id);
      if (textView249 == null) {
        break missingId;
      }

      id = R.id.textView250;
      TextView textView250 = ViewFinder.findViewRecursive(rootView, id);
      if (textView250 == null) {
        break missingId;
      }

      // The nested binding, not the raw included view, is passed to the constructor.
      return new VipPromoteEarningBinding((ConstraintLayout) rootView, binding_includedBinding,
          list, textView249, textView250);
    }
    // Reached only by a break. getResourceName turns the numeric id into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
