/*
 * Binds a view that is already inflated, whose ConstraintLayout root contains textView105; only
 * bind is offered, so callers inflate the layout themselves and pass its root in.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

public final class SingleLabelBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView textView105;

  public SingleLabelBinding(@NonNull ConstraintLayout rootView, @NonNull TextView textView105) {
    this.rootView = rootView;
    this.textView105 = textView105;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SingleLabelBinding bind(@NonNull View rootView) {
    // The required view is looked up; if it is missing the block is left with its id.
    int id;
    missingId: {
      id = R.id.textView105;
      TextView textView105 = ViewBindings.findChildViewById(rootView, id);
      if (textView105 == null) {
        break missingId;
      }

      // The root is cast only after textView105 is found, so bind needs both the child and a
      // ConstraintLayout root.
      return new SingleLabelBinding((ConstraintLayout) rootView, textView105);
    }
    // A missing textView105 leads here, and the message ends in id/textView105.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
