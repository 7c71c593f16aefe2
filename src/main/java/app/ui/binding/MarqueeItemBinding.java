/*
 * Binds the marquee_item layout: a ConstraintLayout root with a text label and an underline view.
 * bind looks up the label, then the underline, and throws a NullPointerException naming the first
 * missing ID. inflate creates the tree, optionally attaches it, and delegates to bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import app.view2.ViewFinder;

import com.elrirel.R;

public final class MarqueeItemBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  /**
   * Bound from R.id.textView286.
   */
  @NonNull
  public final TextView label;

  /**
   * Typed as plain View, so any view class carrying R.id.underlineView satisfies the lookup.
   */
  @NonNull
  public final View underlineView;

  public MarqueeItemBinding(@NonNull ConstraintLayout root, @NonNull TextView label,
      @NonNull View underlineView) {
    this.root = root;
    this.label = label;
    this.underlineView = underlineView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static MarqueeItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment, which suits a standalone item.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MarqueeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.marquee_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MarqueeItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.textView286;
      TextView label = ViewFinder.findViewRecursive(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.underlineView;
      View underlineView = ViewFinder.findViewRecursive(rootView, id);
      if (underlineView == null) {
        break missingId;
      }

      // Casting rootView requires the layout root to be a ConstraintLayout, or ClassCastException
      // is thrown here.
      return new MarqueeItemBinding((ConstraintLayout) rootView, label, underlineView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
