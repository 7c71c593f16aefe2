/*
 * Binds single_edit_item. inflate builds the tree from that layout and passes its root to bind,
 * which finds two image buttons, a SwipePicker with its container, an add container and two text
 * views, then returns a binding whose fields expose them. The root is cast rather than looked up.
 * A missing child aborts bind with a NullPointerException naming that id.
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
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

import layout.common.SafeImageView;

import one.xcorp.widget.swipepicker.SwipePicker;

public final class SingleEditItemBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final SafeImageView add;

  @NonNull
  public final ConstraintLayout addContainer;

  @NonNull
  public final SwipePicker picker;

  @NonNull
  public final ConstraintLayout pickerContainer;

  @NonNull
  public final SafeImageView reduce;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView unit;

  public SingleEditItemBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView add,
      @NonNull ConstraintLayout addContainer, @NonNull SwipePicker picker,
      @NonNull ConstraintLayout pickerContainer, @NonNull SafeImageView reduce,
      @NonNull TextView title, @NonNull TextView unit) {
    this.rootView = rootView;
    this.add = add;
    this.addContainer = addContainer;
    this.picker = picker;
    this.pickerContainer = pickerContainer;
    this.reduce = reduce;
    this.title = title;
    this.unit = unit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SingleEditItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached so bind receives its root; attachToParent true requires a
    // non-null parent for addView.
    View root = inflater.inflate(R.layout.single_edit_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SingleEditItemBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    missingId: {
      // add and reduce share the SafeImageView type, and add is checked first, so a layout lacking
      // both reports add.
      id = R.id.add;
      SafeImageView add = ViewBindings.findChildViewById(rootView, id);
      if (add == null) {
        break missingId;
      }

      id = R.id.add_container;
      ConstraintLayout addContainer = ViewBindings.findChildViewById(rootView, id);
      if (addContainer == null) {
        break missingId;
      }

      // The cast at assignment throws ClassCastException if the layout places a view other than a
      // SwipePicker under picker.
      id = R.id.picker;
      SwipePicker picker = ViewBindings.findChildViewById(rootView, id);
      if (picker == null) {
        break missingId;
      }

      id = R.id.picker_container;
      ConstraintLayout pickerContainer = ViewBindings.findChildViewById(rootView, id);
      if (pickerContainer == null) {
        break missingId;
      }

      id = R.id.reduce;
      SafeImageView reduce = ViewBindings.findChildViewById(rootView, id);
      if (reduce == null) {
        break missingId;
      }

      // The id is spelled title in the layout, and this lookup only works if the spelling
      // matches.
      id = R.id.titile;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.unit;
      TextView unit = ViewBindings.findChildViewById(rootView, id);
      if (unit == null) {
        break missingId;
      }

      // add and reduce, addContainer and pickerContainer, and title and unit are same-typed pairs,
      // so their argument order must match the constructor exactly.
      return new SingleEditItemBinding((ConstraintLayout) rootView, add, addContainer, picker,
          pickerContainer, reduce, title, unit);
    }
    // id holds the failed lookup, and getResourceName turns it into package:id/name; when the unit
    // label is absent the message ends in id/unit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
