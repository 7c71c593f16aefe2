/*
 * Gives typed access to the two relative layouts and the two text views of the transition_move
 * layout. The root here is a LinearLayout. inflate creates the layout and passes its root to bind,
 * which resolves the four child ids in order and throws on the first absent one; otherwise it
 * builds the binding.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrirel.R;

public final class TransitionMoveBinding implements ViewBinding {
  /**
   * Typed as LinearLayout, and getRoot returns that type, so callers get layout methods without a
   * cast.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final RelativeLayout downlayerLy;

  @NonNull
  public final TextView moveleft;

  @NonNull
  public final TextView moveright;

  @NonNull
  public final RelativeLayout uplayerLy;

  public TransitionMoveBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout downlayerLy, @NonNull TextView moveleft, @NonNull TextView moveright,
      @NonNull RelativeLayout uplayerLy) {
    this.rootView = rootView;
    this.downlayerLy = downlayerLy;
    this.moveleft = moveleft;
    this.moveright = moveright;
    this.uplayerLy = uplayerLy;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TransitionMoveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the new root is returned instead of the parent, so bind searches the
    // right tree and the parent only lends its layout params.
    View root = inflater.inflate(R.layout.transition_move, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TransitionMoveBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the first view that was not found.
    int id;
    missingId: {
      // Checked first, so if downlayer_ly is absent the message names it even when later views are
      // missing too.
      id = R.id.downlayer_ly;
      RelativeLayout downlayerLy = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (downlayerLy == null) {
        break missingId;
      }

      id = R.id.moveleft;
      TextView moveleft = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (moveleft == null) {
        break missingId;
      }

      id = R.id.moveright;
      TextView moveright = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (moveright == null) {
        break missingId;
      }

      id = R.id.uplayer_ly;
      RelativeLayout uplayerLy = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (uplayerLy == null) {
        break missingId;
      }

      // The root cast happens only after all four children were found; a root of another type then
      // throws ClassCastException here.
      return new TransitionMoveBinding((LinearLayout) rootView, downlayerLy, moveleft, moveright,
          uplayerLy);
    }
    // Turns the id of the failed step into its package:id/entry name; a missing moveright yields a
    // message ending in its moveright name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
