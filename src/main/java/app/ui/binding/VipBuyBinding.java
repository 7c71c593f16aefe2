/*
 * Holds typed references to the views of a second layout, built the same way. inflate creates the
 * tree, can attach it, then calls bind. bind finds one button, twelve numbered text views and one
 * plain view by ID, then passes them with the cast root to the constructor. If any lookup returns
 * null, bind throws naming the first missing ID in lookup order, and no holder is created.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

public final class VipBuyBinding implements ViewBinding {

  /**
   * Set from the root view passed to bind, cast to ConstraintLayout. getRoot returns it.
   */
  @NonNull public final ConstraintLayout rootView;

  @NonNull public final Button button;

  @NonNull public final TextView textView235;

  @NonNull public final TextView textView236;

  @NonNull public final TextView textView237;

  @NonNull public final TextView textView238;

  @NonNull public final TextView textView239;

  @NonNull public final TextView textView240;

  @NonNull public final TextView textView241;

  @NonNull public final TextView textView242;

  @NonNull public final TextView textView243;

  @NonNull public final TextView textView244;

  @NonNull public final TextView textView245;

  @NonNull public final TextView textView246;

  /**
   * Held as a plain View because bind does no cast on its lookup, so any view type with that ID is
   * accepted.
   */
  @NonNull public final View view5;

  /**
   * Assigns the arguments with no null checks of its own. bind calls it only after all fourteen
   * lookups have succeeded.
   */
  public VipBuyBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull Button button,
      @NonNull TextView textView235,
      @NonNull TextView textView236,
      @NonNull TextView textView237,
      @NonNull TextView textView238,
      @NonNull TextView textView239,
      @NonNull TextView textView240,
      @NonNull TextView textView241,
      @NonNull TextView textView242,
      @NonNull TextView textView243,
      @NonNull TextView textView244,
      @NonNull TextView textView245,
      @NonNull TextView textView246,
      @NonNull View view5) {
    this.rootView = rootView;
    this.button = button;
    this.textView235 = textView235;
    this.textView236 = textView236;
    this.textView237 = textView237;
    this.textView238 = textView238;
    this.textView239 = textView239;
    this.textView240 = textView240;
    this.textView241 = textView241;
    this.textView242 = textView242;
    this.textView243 = textView243;
    this.textView244 = textView244;
    this.textView245 = textView245;
    this.textView246 = textView246;
    this.view5 = view5;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VipBuyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false lets the parent supply layout parameters without attaching the view. The
    // addView below is the only attachment.
    View root = inflater.inflate(R.layout.vip_buy_template, parent, false);
    // parent is used only here, so it may be null when attachToParent is false.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups run on the inflated root, not on parent.
    return bind(root);
  }

  @NonNull
  public static VipBuyBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so when the block is left early it holds the ID of the view that
    // was missing.
    int id;
    // Each null result breaks out of this block to the error path and skips the constructor. Order
    // matters only for which missing ID gets reported.
    missingId: {
      id = R.id.button;
      Button button = (Button)ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.textView235;
      TextView textView235 = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (textView235 == null) {
        break missingId;
      }

      id = R.id.textView236;
      TextView textView236 = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (textView236 == null) {
        break missingId;
      }

      id = R.id.textView237;
      TextView textView237 = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (textView237 == null) {
        break missingId;
      }

      id = R.id.textView238;
      TextView textView238 = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (textView238 == null) {
        break missingId;
      }

      id = R.id.textView239;
      TextView textView239 = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (textView239 == null) {
        break missingId;
      }

      id = R.id.textView240;
      TextView textView240 = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (textView240 == null) {
        break missingId;
      }

      id = R.id.textView241;
      TextView textView241 = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (textView241 == null) {
        break missingId;
      }

      id = R.id.textView242;
      TextView textView242 = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (textView242 == null) {
        break missingId;
      }

      id = R.id.textView243;
      TextView textView243 = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (textView243 == null) {
        break missingId;
      }

      id = R.id.textView244;
      TextView textView244 = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (textView244 == null) {
        break missingId;
      }

      id = R.id.textView245;
      TextView textView245 = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (textView245 == null) {
        break missingId;
      }

      id = R.id.textView246;
      TextView textView246 = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (textView246 == null) {
        break missingId;
      }

      id = R.id.view5;
      // No cast, so this lookup succeeds for any view carrying this ID.
      View view5 = ViewBindings.findChildViewById(rootView, id);
      if (view5 == null) {
        break missingId;
      }

      // The root is cast here, after all lookups. A root that is not a ConstraintLayout fails with
      // ClassCastException only once every child has been found.
      return new VipBuyBinding((ConstraintLayout) rootView, button, textView235, textView236,
          textView237, textView238, textView239, textView240, textView241, textView242, textView243,
          textView244, textView245, textView246, view5);
    }
    // Converts the ID saved at the failing lookup to its resource name. For example, if button and
    // textView235 exist but textView236 does not, the message names textView236.
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views surface as a NullPointerException with that name, at bind time rather than
    // when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
