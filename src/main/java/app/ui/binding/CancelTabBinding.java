/*
 * Binds an already inflated view whose root is a RelativeLayout, finding a cancel image button and
 * a tab text view. No inflate method is offered, so callers supply the root themselves. The root
 * is also exposed as parentLayout.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elrirel.R;

public final class CancelTabBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ImageButton cancelButton;

  @NonNull
  public final TextView tabMe;

  @NonNull
  public final RelativeLayout parentLayout;

  public CancelTabBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton cancelButton,
      @NonNull TextView tabMe, @NonNull RelativeLayout parentLayout) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.tabMe = tabMe;
    this.parentLayout = parentLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CancelTabBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The IDs are checked in order, and id keeps the one being checked, so the thrown message
      // names the first view that was not found.
      id = R.id.btn_cancel;
      ImageButton cancelButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.tab_me;
      TextView tabMe = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tabMe == null) {
        break missingId;
      }

      // parentLayout is the root itself rather than a looked-up child, so parentLayout and
      // rootView are the same object.
      RelativeLayout parentLayout = (RelativeLayout) rootView;

      return new CancelTabBinding((RelativeLayout) rootView, cancelButton, tabMe, parentLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
