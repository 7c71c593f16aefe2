/*
 * Binds the action_buttons_dialog layout. inflate builds the tree, and bind looks up nine action
 * text views and a cancel text view, then returns them with the ConstraintLayout root. Lookups run
 * in field order and stop at the first view that is absent, which is then named in a
 * NullPointerException. Callers keep the binding and reach each view through its final field.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;

/**
 * Every field is final and set once by the constructor. bind constructs the binding only after all
 * ten views were found, so no field set through bind is null.
 */
public final class ActionButtonsDialogBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView action1;

  @NonNull
  public final TextView action2;

  @NonNull
  public final TextView action3;

  @NonNull
  public final TextView action4;

  @NonNull
  public final TextView action5;

  @NonNull
  public final TextView action6;

  @NonNull
  public final TextView action7;

  @NonNull
  public final TextView action8;

  @NonNull
  public final TextView action9;

  @NonNull
  public final TextView cancelButton;

  /**
   * The constructor does no lookup or check and stores whatever views it is given.
   */
  public ActionButtonsDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView action1, @NonNull TextView action2, @NonNull TextView action3,
      @NonNull TextView action4, @NonNull TextView action5, @NonNull TextView action6,
      @NonNull TextView action7, @NonNull TextView action8, @NonNull TextView action9,
      @NonNull TextView cancelButton) {
    this.rootView = rootView;
    this.action1 = action1;
    this.action2 = action2;
    this.action3 = action3;
    this.action4 = action4;
    this.action5 = action5;
    this.action6 = action6;
    this.action7 = action7;
    this.action8 = action8;
    this.action9 = action9;
    this.cancelButton = cancelButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionButtonsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout root rather than the parent, which is what
    // bind needs. The separate addView below requires parent to be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.action_buttons_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionButtonsDialogBinding bind(@NonNull View rootView) {
    // id always holds the ID of the lookup in progress. After a break it names the first view that
    // was absent. For example, if action1 to action3 exist but action4 does not, the message names
    // action4 and no later view is searched.
    int id;
    missingId: {
      id = R.id.action1;
      TextView action1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (action1 == null) {
        break missingId;
      }

      id = R.id.action2;
      TextView action2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (action2 == null) {
        break missingId;
      }

      id = R.id.action3;
      TextView action3 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (action3 == null) {
        break missingId;
      }

      id = R.id.action4;
      TextView action4 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (action4 == null) {
        break missingId;
      }

      id = R.id.action5;
      TextView action5 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (action5 == null) {
        break missingId;
      }

      id = R.id.action6;
      TextView action6 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (action6 == null) {
        break missingId;
      }

      id = R.id.action7;
      TextView action7 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (action7 == null) {
        break missingId;
      }

      id = R.id.action8;
      TextView action8 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (action8 == null) {
        break missingId;
      }

      id = R.id.action9;
      TextView action9 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (action9 == null) {
        break missingId;
      }

      // The cancel view is looked up under the ID cancel, not under an ID matching the field name.
      id = R.id.cancel;
      TextView cancelButton = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only at this point, so a root of another type throws
      // ClassCastException instead of the missing-view exception.
      return new ActionButtonsDialogBinding((ConstraintLayout) rootView, action1, action2, action3,
          action4, action5, action6, action7, action8, action9, cancelButton);
    }
    // getResourceName turns the numeric ID into its full resource name for the message. The
    // exception type is NullPointerException even though nothing null is dereferenced.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
