/*
 * Holds final, typed references to the views of the particle_velocity_ui layout. inflate creates
 * that tree, optionally attaches it, and hands the root to bind, which resolves eight required
 * children by ID in alphabetical order of their ID names. If every lookup succeeds, the
 * constructor stores the root and the eight children. Otherwise bind stops at the first missing ID
 * and throws with that ID's resource name, so no partly filled binding is ever returned.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;

import layout.ae.ui.particle.AccelerationUI;
import layout.ae.ui.particle.LimitVelocityUI;
import layout.common.SafeImageView;
import layout.common.valueedit.SlideValueEditor;

public final class ParticleVelocityBinding implements ViewBinding {
  /**
   * bind casts its argument to ConstraintLayout as the last step, so a root of another class
   * passes every lookup and then fails with ClassCastException.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * The cast in bind needs the layout to declare AccelerationUI under the ID acceleration; any
   * other class throws ClassCastException.
   */
  @NonNull
  public final AccelerationUI acceleration;

  @NonNull
  public final ScrollView containerscroll;

  @NonNull
  public final SafeImageView hide;

  /**
   * hideContainer, itemContainer, maxVelocity and startSpeedRange are read from hide_container,
   * item_container, max_velocity and start_speed_range.
   */
  @NonNull
  public final LinearLayout hideContainer;

  /**
   * Also a ConstraintLayout, but it is found as a descendant, so it is never the same view as
   * rootView.
   */
  @NonNull
  public final ConstraintLayout itemContainer;

  @NonNull
  public final LimitVelocityUI maxVelocity;

  @NonNull
  public final SlideValueEditor startSpeedRange;

  @NonNull
  public final TextView textView44;

  public ParticleVelocityBinding(@NonNull ConstraintLayout rootView,
      @NonNull AccelerationUI acceleration, @NonNull ScrollView containerscroll,
      @NonNull SafeImageView hide, @NonNull LinearLayout hideContainer,
      @NonNull ConstraintLayout itemContainer, @NonNull LimitVelocityUI maxVelocity,
      @NonNull SlideValueEditor startSpeedRange, @NonNull TextView textView44) {
    this.rootView = rootView;
    this.acceleration = acceleration;
    this.containerscroll = containerscroll;
    this.hide = hide;
    this.hideContainer = hideContainer;
    this.itemContainer = itemContainer;
    this.maxVelocity = maxVelocity;
    this.startSpeedRange = startSpeedRange;
    this.textView44 = textView44;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParticleVelocityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes layout parameters here; attaching is left to the addView
    // below, and passing true with a null parent throws NullPointerException there.
    View root = inflater.inflate(R.layout.particle_velocity_ui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticleVelocityBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    // id sits outside the block so the ID of the failed lookup is still known after the break.
    missingId: {
      id = R.id.acceleration;
      // findChildViewById looks only below the root, so the ID must belong to a descendant, never
      // to the root itself.
      AccelerationUI acceleration = (AccelerationUI) ViewBindings.findChildViewById(rootView, id);
      if (acceleration == null) {
        break missingId;
      }

      id = R.id.containerscroll;
      ScrollView containerscroll = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (containerscroll == null) {
        break missingId;
      }

      id = R.id.hide;
      SafeImageView hide = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (hide == null) {
        break missingId;
      }

      id = R.id.hide_container;
      LinearLayout hideContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (hideContainer == null) {
        break missingId;
      }

      id = R.id.item_container;
      ConstraintLayout itemContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (itemContainer == null) {
        break missingId;
      }

      id = R.id.max_velocity;
      LimitVelocityUI maxVelocity = (LimitVelocityUI) ViewBindings.findChildViewById(rootView, id);
      if (maxVelocity == null) {
        break missingId;
      }

      id = R.id.start_speed_range;
      SlideValueEditor startSpeedRange = (SlideValueEditor) ViewBindings.findChildViewById(rootView, id);
      if (startSpeedRange == null) {
        break missingId;
      }

      id = R.id.textView44;
      TextView textView44 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView44 == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned views.
      return new ParticleVelocityBinding((ConstraintLayout) rootView, acceleration,
          containerscroll, hide, hideContainer, itemContainer, maxVelocity, startSpeedRange,
          textView44);
    }
    // Lookups run in alphabetical ID order, so when both hide and max_velocity are missing, hide
    // is checked first and the message ends in id/hide.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
