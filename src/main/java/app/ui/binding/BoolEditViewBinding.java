/*
 * Gives typed access to the check box, name text and title container of the bool_edit_view layout.
 * inflate builds the layout and passes its root to bind, which looks up each child id in a fixed
 * order. bind either returns a binding whose fields are all set or throws an exception naming the
 * first id it could not find; the constructor only stores what bind hands it.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;

public final class BoolEditViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final CheckBox checkBox4;

  @NonNull
  public final TextView name;

  @NonNull
  public final ConstraintLayout titleContainer;

  public BoolEditViewBinding(@NonNull ConstraintLayout rootView, @NonNull CheckBox checkBox4,
      @NonNull TextView name, @NonNull ConstraintLayout titleContainer) {
    this.rootView = rootView;
    this.checkBox4 = checkBox4;
    this.name = name;
    this.titleContainer = titleContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BoolEditViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false still lets the parent supply layout params but returns the
    // new root rather than the parent, so bind searches the right tree; attaching is done by hand
    // just below.
    View root = inflater.inflate(R.layout.bool_edit_view, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true; otherwise this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BoolEditViewBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the first view that was not found.
    int id;
    missingId: {
      id = R.id.checkBox4;
      CheckBox checkBox4 = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (checkBox4 == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.title_container;
      ConstraintLayout titleContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      return new BoolEditViewBinding((ConstraintLayout) rootView, checkBox4, name,
          titleContainer);
    }
    // getResourceName turns the recorded int into a readable package:type/entry name, so a missing
    // name view is reported by its id name rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
