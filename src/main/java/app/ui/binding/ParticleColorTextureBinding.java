/*
 * Wraps the particle_color_texture layout: its ConstraintLayout root and thirteen required
 * descendants, several of them value editor views, are held as public final fields. inflate
 * creates the tree, attaches it only when asked, and calls bind. bind searches the root for each
 * id in a fixed order, keeps the last tried id in one variable, and uses that id to build the
 * message when a view is missing. Either every field is set or the call throws, so callers never
 * see a partly bound instance.
 */
package app.ui.binding;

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

import viewsupport.LayoutBinding;
import app.view2.ViewFinder;
import layout.ae.ui.particle.ColorParamUnityValueEditor;
import layout.ae.ui.particle.ModifyParamCheckUnityValueEditor;
import layout.common.SafeImageView;
import layout.common.valueedit.ResourceValueEditor;
import layout.common.valueedit.SlideValueEditor;
import layout.common.valueedit.TwoColorValueEditor;

public final class ParticleColorTextureBinding implements LayoutBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Bound from R.id.color; other editors follow the same pattern, with opaqueEditor from
   * R.id.opaque and hideImage from R.id.hide.
   */
  @NonNull
  public final TwoColorValueEditor colorEditor;

  @NonNull
  public final ConstraintLayout colorContainer;

  @NonNull
  public final ColorParamUnityValueEditor colorOverLifetime;

  @NonNull
  public final SafeImageView hideImage;

  @NonNull
  public final LinearLayout hideContainer;

  @NonNull
  public final ConstraintLayout itemContainer;

  @NonNull
  public final SlideValueEditor opaqueEditor;

  @NonNull
  public final ConstraintLayout opaqueContainer;

  @NonNull
  public final ModifyParamCheckUnityValueEditor opaqueOverLifetime;

  /**
   * resEditor and resMaskEditor share the type ResourceValueEditor and differ only by id (R.id.res
   * and R.id.res_mask), so the compiler cannot catch the two being swapped in bind or the
   * constructor.
   */
  @NonNull
  public final ResourceValueEditor resEditor;

  @NonNull
  public final ResourceValueEditor resMaskEditor;

  @NonNull
  public final ScrollView scrollContainer;

  /**
   * Bound from R.id.textView44; the field name does not come from the id.
   */
  @NonNull
  public final TextView label;

  /**
   * Each argument is copied into the field at the same position; the fourteen parameters include
   * three ConstraintLayout and two ResourceValueEditor, so argument order alone decides which view
   * lands in which field.
   */
  public ParticleColorTextureBinding(@NonNull ConstraintLayout rootView,
      @NonNull TwoColorValueEditor colorEditor, @NonNull ConstraintLayout colorContainer,
      @NonNull ColorParamUnityValueEditor colorOverLifetime,
      @NonNull SafeImageView hideImage, @NonNull LinearLayout hideContainer,
      @NonNull ConstraintLayout itemContainer, @NonNull SlideValueEditor opaqueEditor,
      @NonNull ConstraintLayout opaqueContainer,
      @NonNull ModifyParamCheckUnityValueEditor opaqueOverLifetime,
      @NonNull ResourceValueEditor resEditor, @NonNull ResourceValueEditor resMaskEditor,
      @NonNull ScrollView scrollContainer, @NonNull TextView label) {
    this.rootView = rootView;
    this.colorEditor = colorEditor;
    this.colorContainer = colorContainer;
    this.colorOverLifetime = colorOverLifetime;
    this.hideImage = hideImage;
    this.hideContainer = hideContainer;
    this.itemContainer = itemContainer;
    this.opaqueEditor = opaqueEditor;
    this.opaqueContainer = opaqueContainer;
    this.opaqueOverLifetime = opaqueOverLifetime;
    this.resEditor = resEditor;
    this.resMaskEditor = resMaskEditor;
    this.scrollContainer = scrollContainer;
    this.label = label;
  }

  @NonNull
  public static ParticleColorTextureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is inflated unattached; if attachToParent is true, parent must be non-null for the
    // addView below.
    View root = inflater.inflate(R.layout.particle_color_texture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticleColorTextureBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Thirteen lookups in this order; id is updated before each lookup, so after a break it holds
    // the id that failed. If opaque and res are both absent, the message names opaque because it
    // is checked first.
    missingId: {
      id = R.id.color;
      TwoColorValueEditor colorEditor = ViewFinder.findViewRecursive(rootView, id);
      if (colorEditor == null) {
        break missingId;
      }

      id = R.id.color_container;
      ConstraintLayout colorContainer = ViewFinder.findViewRecursive(rootView, id);
      if (colorContainer == null) {
        break missingId;
      }

      id = R.id.color_over_lifetime;
      ColorParamUnityValueEditor colorOverLifetime = ViewFinder.findViewRecursive(rootView, id);
      if (colorOverLifetime == null) {
        break missingId;
      }

      id = R.id.hide;
      SafeImageView hideImage = ViewFinder.findViewRecursive(rootView, id);
      if (hideImage == null) {
        break missingId;
      }

      id = R.id.hide_container;
      LinearLayout hideContainer = ViewFinder.findViewRecursive(rootView, id);
      if (hideContainer == null) {
        break missingId;
      }

      id = R.id.item_container;
      ConstraintLayout itemContainer = ViewFinder.findViewRecursive(rootView, id);
      if (itemContainer == null) {
        break missingId;
      }

      id = R.id.opaque;
      SlideValueEditor opaqueEditor = ViewFinder.findViewRecursive(rootView, id);
      if (opaqueEditor == null) {
        break missingId;
      }

      id = R.id.opaque_container;
      ConstraintLayout opaqueContainer = ViewFinder.findViewRecursive(rootView, id);
      if (opaqueContainer == null) {
        break missingId;
      }

      id = R.id.opaque_over_lifetime;
      // The lookup result is assigned to the declared field type; a null result, not the type, is
      // what triggers the break.
      ModifyParamCheckUnityValueEditor opaqueOverLifetime = ViewFinder.findViewRecursive(rootView, id);
      if (opaqueOverLifetime == null) {
        break missingId;
      }

      id = R.id.res;
      ResourceValueEditor resEditor = ViewFinder.findViewRecursive(rootView, id);
      if (resEditor == null) {
        break missingId;
      }

      id = R.id.res_mask;
      ResourceValueEditor resMaskEditor = ViewFinder.findViewRecursive(rootView, id);
      if (resMaskEditor == null) {
        break missingId;
      }

      id = R.id.scroll_container;
      ScrollView scrollContainer = ViewFinder.findViewRecursive(rootView, id);
      if (scrollContainer == null) {
        break missingId;
      }

      id = R.id.textView44;
      TextView label = ViewFinder.findViewRecursive(rootView, id);
      if (label == null) {
        break missingId;
      }

      // The cast of rootView runs only after every child is found, so a root that is not a
      // ConstraintLayout throws ClassCastException rather than the missing-view exception.
      return new ParticleColorTextureBinding((ConstraintLayout) rootView, colorEditor,
          colorContainer, colorOverLifetime, hideImage, hideContainer, itemContainer,
          opaqueEditor, opaqueContainer, opaqueOverLifetime, resEditor, resMaskEditor,
          scrollContainer, label);
    }
    // The id left from the failed step is turned into its resource name for the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
