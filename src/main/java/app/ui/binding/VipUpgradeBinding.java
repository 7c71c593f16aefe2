/*
 * Binds vip_upgrade_template. bind looks up a Button, twelve text views numbered 235 to 246 and a
 * generic view5 under the root, checking each in turn, then passes them with the root cast to
 * ConstraintLayout to the constructor. inflate inflates the layout unattached, adds it to parent
 * on request and returns bind's result, so a binding from either path has every field filled. All
 * fields are final and set only by the constructor.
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

import com.elrirel.R;

import androidx.viewbinding.ViewBinding;
import app.view2.ViewFinder;

public final class VipUpgradeBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final TextView textView235;

  @NonNull
  public final TextView textView236;

  @NonNull
  public final TextView textView237;

  @NonNull
  public final TextView textView238;

  @NonNull
  public final TextView textView239;

  @NonNull
  public final TextView textView240;

  @NonNull
  public final TextView textView241;

  @NonNull
  public final TextView textView242;

  @NonNull
  public final TextView textView243;

  @NonNull
  public final TextView textView244;

  @NonNull
  public final TextView textView245;

  @NonNull
  public final TextView textView246;

  /**
   * view5 is declared as plain View, so the binding exposes no more specific type for it and
   * callers needing one must cast.
   */
  @NonNull
  public final View view5;

  public VipUpgradeBinding(@NonNull ConstraintLayout rootView, @NonNull Button button,
      @NonNull TextView textView235, @NonNull TextView textView236, @NonNull TextView textView237,
      @NonNull TextView textView238, @NonNull TextView textView239, @NonNull TextView textView240,
      @NonNull TextView textView241, @NonNull TextView textView242, @NonNull TextView textView243,
      @NonNull TextView textView244, @NonNull TextView textView245, @NonNull TextView textView246,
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

  /**
   * Returns the same ConstraintLayout the binding was built from, either the view bind received or
   * the one inflate created.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VipUpgradeBinding bind(@NonNull View view) {
    int id;
    // Each lookup below sets id first and breaks to the throw on null, so the exception names the
    // first absent view in the order button, textView235 through textView246, view5. With button
    // present and textView240 absent, no later view is looked up and the message names
    // textView240.
    missingId: {
      id = R.id.button;
      Button button = ViewFinder.findViewRecursive(view, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.textView235;
      TextView textView235 = ViewFinder.findViewRecursive(view, id);
      if (textView235 == null) {
        break missingId;
      }

      id = R.id.textView236;
      TextView textView236 = ViewFinder.findViewRecursive(view, id);
      if (textView236 == null) {
        break missingId;
      }

      id = R.id.textView237;
      TextView textView237 = ViewFinder.findViewRecursive(view, id);
      if (textView237 == null) {
        break missingId;
      }

      id = R.id.textView238;
      TextView textView238 = ViewFinder.findViewRecursive(view, id);
      if (textView238 == null) {
        break missingId;
      }

      id = R.id.textView239;
      TextView textView239 = ViewFinder.findViewRecursive(view, id);
      if (textView239 == null) {
        break missingId;
      }

      id = R.id.textView240;
      TextView textView240 = ViewFinder.findViewRecursive(view, id);
      if (textView240 == null) {
        break missingId;
      }

      id = R.id.textView241;
      TextView textView241 = ViewFinder.findViewRecursive(view, id);
      if (textView241 == null) {
        break missingId;
      }

      id = R.id.textView242;
      TextView textView242 = ViewFinder.findViewRecursive(view, id);
      if (textView242 == null) {
        break missingId;
      }

      id = R.id.textView243;
      TextView textView243 = ViewFinder.findViewRecursive(view, id);
      if (textView243 == null) {
        break missingId;
      }

      id = R.id.textView244;
      TextView textView244 = ViewFinder.findViewRecursive(view, id);
      if (textView244 == null) {
        break missingId;
      }

      id = R.id.textView245;
      TextView textView245 = ViewFinder.findViewRecursive(view, id);
      if (textView245 == null) {
        break missingId;
      }

      id = R.id.textView246;
      TextView textView246 = ViewFinder.findViewRecursive(view, id);
      if (textView246 == null) {
        break missingId;
      }

      id = R.id.view5;
      View view5 = ViewFinder.findViewRecursive(view, id);
      if (view5 == null) {
        break missingId;
      }

      // Only here, with all fourteen children found, is the root cast, so a missing child is
      // reported before any root type mismatch.
      return new VipUpgradeBinding((ConstraintLayout) view, button, textView235, textView236,
          textView237, textView238, textView239, textView240, textView241, textView242, textView243,
          textView244, textView245, textView246, view5);
    }
    // getResourceName can itself throw if id is not a resource of this view's Resources. In normal
    // flow, id always comes from R.id.
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static VipUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with parent supplied but attachToRoot false, so the root gets layout
    // parameters from parent while attaching is left to the addView call below. That call needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.vip_upgrade_template, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
