/*
 * Holds typed references to the views of the particle_space_mode layout. Most are value editors
 * whose names fall under the prefixes cone, cubic, cylinder, hemisphere, mesh, point and sphere,
 * and each prefix has its own Group. The rest are a shape editor, a fill toggle, a scroll
 * container, a hide control, an item container and a text view. inflate builds the tree and hands
 * its root to bind. bind resolves all 38 child views by id in alphabetical id order and constructs
 * the binding only when every lookup succeeds; otherwise it throws a NullPointerException naming
 * the first missing id.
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
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

import layout.common.SafeImageView;
import layout.common.valueedit.BoolValueView;
import layout.common.valueedit.ModelValueEditor;
import layout.common.valueedit.SlideValueEditor;

public final class ParticleSpaceModeBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final SlideValueEditor coneAngle;

  @NonNull
  public final SlideValueEditor coneDirectionRandom;

  /**
   * One of three BoolValueView fields, along with fillOnStart and meshUseNormDir. The other
   * editors are SlideValueEditor, except meshShape, which is a ModelValueEditor.
   */
  @NonNull
  public final BoolValueView coneEmitFromBase;

  /**
   * A ConstraintLayout Group is a helper that applies its visibility to the views whose ids it
   * references. Which views those are is set in the layout, not here.
   */
  @NonNull
  public final Group coneGroup;

  @NonNull
  public final SlideValueEditor coneHeightRange;

  @NonNull
  public final SlideValueEditor coneRadius;

  @NonNull
  public final SlideValueEditor coneRadiusRange;

  @NonNull
  public final SlideValueEditor cubicDepth;

  @NonNull
  public final SlideValueEditor cubicDirection;

  @NonNull
  public final Group cubicGroup;

  @NonNull
  public final SlideValueEditor cubicHeight;

  @NonNull
  public final SlideValueEditor cubicWidth;

  @NonNull
  public final SlideValueEditor cylinderDirectionRandom;

  @NonNull
  public final Group cylinderGroup;

  @NonNull
  public final SlideValueEditor cylinderHeight;

  @NonNull
  public final SlideValueEditor cylinderRadius;

  @NonNull
  public final SlideValueEditor cylinderRadiusRange;

  @NonNull
  public final BoolValueView fillOnStart;

  @NonNull
  public final SlideValueEditor hemisphereDirectionRandom;

  @NonNull
  public final Group hemisphereGroup;

  @NonNull
  public final SlideValueEditor hemisphereRadius;

  @NonNull
  public final SlideValueEditor hemisphereRadiusRange;

  @NonNull
  public final SafeImageView hide;

  @NonNull
  public final LinearLayout hideContainer;

  /**
   * A nested ConstraintLayout that is looked up below the root by the id item_container.
   */
  @NonNull
  public final ConstraintLayout itemContainer;

  @NonNull
  public final SlideValueEditor meshDirection;

  @NonNull
  public final Group meshGroup;

  @NonNull
  public final ModelValueEditor meshShape;

  @NonNull
  public final BoolValueView meshUseNormDir;

  @NonNull
  public final SlideValueEditor pointDirection;

  @NonNull
  public final Group pointGroup;

  /**
   * bind only requires that a ScrollView with the id scroll_container exists somewhere under the
   * root, not where it sits.
   */
  @NonNull
  public final ScrollView scrollContainer;

  /**
   * Bound to the id shape, which sorts between scroll_container and sphere_direction_random, so it
   * is checked after all mesh and point views.
   */
  @NonNull
  public final SlideValueEditor shape;

  @NonNull
  public final SlideValueEditor sphereDirectionRandom;

  @NonNull
  public final Group sphereGroup;

  @NonNull
  public final SlideValueEditor sphereRadius;

  @NonNull
  public final SlideValueEditor sphereRadiusRange;

  /**
   * Bound to the id textView44 with the same spelling. It is the last lookup, so it is checked
   * only if all 37 others were found.
   */
  @NonNull
  public final TextView textView44;

  /**
   * Assigns each argument to its field and checks nothing. Most parameters share the type
   * SlideValueEditor, so a caller passing views positionally must match this order exactly; a swap
   * would still compile.
   */
  public ParticleSpaceModeBinding(@NonNull ConstraintLayout rootView,
      @NonNull SlideValueEditor coneAngle, @NonNull SlideValueEditor coneDirectionRandom,
      @NonNull BoolValueView coneEmitFromBase, @NonNull Group coneGroup,
      @NonNull SlideValueEditor coneHeightRange, @NonNull SlideValueEditor coneRadius,
      @NonNull SlideValueEditor coneRadiusRange, @NonNull SlideValueEditor cubicDepth,
      @NonNull SlideValueEditor cubicDirection, @NonNull Group cubicGroup,
      @NonNull SlideValueEditor cubicHeight, @NonNull SlideValueEditor cubicWidth,
      @NonNull SlideValueEditor cylinderDirectionRandom, @NonNull Group cylinderGroup,
      @NonNull SlideValueEditor cylinderHeight, @NonNull SlideValueEditor cylinderRadius,
      @NonNull SlideValueEditor cylinderRadiusRange, @NonNull BoolValueView fillOnStart,
      @NonNull SlideValueEditor hemisphereDirectionRandom, @NonNull Group hemisphereGroup,
      @NonNull SlideValueEditor hemisphereRadius, @NonNull SlideValueEditor hemisphereRadiusRange,
      @NonNull SafeImageView hide, @NonNull LinearLayout hideContainer,
      @NonNull ConstraintLayout itemContainer, @NonNull SlideValueEditor meshDirection,
      @NonNull Group meshGroup, @NonNull ModelValueEditor meshShape,
      @NonNull BoolValueView meshUseNormDir, @NonNull SlideValueEditor pointDirection,
      @NonNull Group pointGroup, @NonNull ScrollView scrollContainer,
      @NonNull SlideValueEditor shape, @NonNull SlideValueEditor sphereDirectionRandom,
      @NonNull Group sphereGroup, @NonNull SlideValueEditor sphereRadius,
      @NonNull SlideValueEditor sphereRadiusRange, @NonNull TextView textView44) {
    this.rootView = rootView;
    this.coneAngle = coneAngle;
    this.coneDirectionRandom = coneDirectionRandom;
    this.coneEmitFromBase = coneEmitFromBase;
    this.coneGroup = coneGroup;
    this.coneHeightRange = coneHeightRange;
    this.coneRadius = coneRadius;
    this.coneRadiusRange = coneRadiusRange;
    this.cubicDepth = cubicDepth;
    this.cubicDirection = cubicDirection;
    this.cubicGroup = cubicGroup;
    this.cubicHeight = cubicHeight;
    this.cubicWidth = cubicWidth;
    this.cylinderDirectionRandom = cylinderDirectionRandom;
    this.cylinderGroup = cylinderGroup;
    this.cylinderHeight = cylinderHeight;
    this.cylinderRadius = cylinderRadius;
    this.cylinderRadiusRange = cylinderRadiusRange;
    this.fillOnStart = fillOnStart;
    this.hemisphereDirectionRandom = hemisphereDirectionRandom;
    this.hemisphereGroup = hemisphereGroup;
    this.hemisphereRadius = hemisphereRadius;
    this.hemisphereRadiusRange = hemisphereRadiusRange;
    this.hide = hide;
    this.hideContainer = hideContainer;
    this.itemContainer = itemContainer;
    this.meshDirection = meshDirection;
    this.meshGroup = meshGroup;
    this.meshShape = meshShape;
    this.meshUseNormDir = meshUseNormDir;
    this.pointDirection = pointDirection;
    this.pointGroup = pointGroup;
    this.scrollContainer = scrollContainer;
    this.shape = shape;
    this.sphereDirectionRandom = sphereDirectionRandom;
    this.sphereGroup = sphereGroup;
    this.sphereRadius = sphereRadius;
    this.sphereRadiusRange = sphereRadiusRange;
    this.textView44 = textView44;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParticleSpaceModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so that the returned view is the new root rather than
    // parent. A non-null parent still lends its layout params, and attaching happens through
    // addView below.
    View root = inflater.inflate(R.layout.particle_space_mode, parent, false);
    // attachToParent true with a null parent fails at addView, so that combination requires a
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticleSpaceModeBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup. On failure the break leaves it holding the id that was
    // not found, which the message below names.
    int id;
    // Each lookup either stores a view in a local or breaks out. No binding is built if any lookup
    // fails, and the views found before the failure stay unused.
    missingId: {
      id = R.id.cone_angle;
      // findChildViewById is generic, so the cast to SlideValueEditor happens at this assignment;
      // a view of an unrelated type under cone_angle throws ClassCastException instead of taking
      // the missing-id path.
      SlideValueEditor coneAngle = ViewBindings.findChildViewById(rootView, id);
      if (coneAngle == null) {
        break missingId;
      }

      id = R.id.cone_direction_random;
      SlideValueEditor coneDirectionRandom = ViewBindings.findChildViewById(rootView, id);
      if (coneDirectionRandom == null) {
        break missingId;
      }

      id = R.id.cone_emit_from_base;
      BoolValueView coneEmitFromBase = ViewBindings.findChildViewById(rootView, id);
      if (coneEmitFromBase == null) {
        break missingId;
      }

      id = R.id.cone_group;
      // Groups are looked up like any other child, so a layout without cone_group fails bind even
      // if every cone editor is present.
      Group coneGroup = ViewBindings.findChildViewById(rootView, id);
      if (coneGroup == null) {
        break missingId;
      }

      id = R.id.cone_height_range;
      SlideValueEditor coneHeightRange = ViewBindings.findChildViewById(rootView, id);
      if (coneHeightRange == null) {
        break missingId;
      }

      id = R.id.cone_radius;
      SlideValueEditor coneRadius = ViewBindings.findChildViewById(rootView, id);
      if (coneRadius == null) {
        break missingId;
      }

      id = R.id.cone_radius_range;
      SlideValueEditor coneRadiusRange = ViewBindings.findChildViewById(rootView, id);
      if (coneRadiusRange == null) {
        break missingId;
      }

      // The cubic views follow the cone block because the lookups keep alphabetical id order. With
      // both cone_radius and cubic_depth absent, only cone_radius is reported.
      id = R.id.cubic_depth;
      SlideValueEditor cubicDepth = ViewBindings.findChildViewById(rootView, id);
      if (cubicDepth == null) {
        break missingId;
      }

      id = R.id.cubic_direction;
      SlideValueEditor cubicDirection = ViewBindings.findChildViewById(rootView, id);
      if (cubicDirection == null) {
        break missingId;
      }

      id = R.id.cubic_group;
      Group cubicGroup = ViewBindings.findChildViewById(rootView, id);
      if (cubicGroup == null) {
        break missingId;
      }

      id = R.id.cubic_height;
      SlideValueEditor cubicHeight = ViewBindings.findChildViewById(rootView, id);
      if (cubicHeight == null) {
        break missingId;
      }

      id = R.id.cubic_width;
      SlideValueEditor cubicWidth = ViewBindings.findChildViewById(rootView, id);
      if (cubicWidth == null) {
        break missingId;
      }

      // Example: with cylinder_height missing, the cylinder_direction_random and cylinder_group
      // lookups succeed. id then becomes cylinder_height, the null check breaks out, and the
      // message names cylinder_height; cylinder_radius and every later id are never looked up.
      id = R.id.cylinder_direction_random;
      SlideValueEditor cylinderDirectionRandom = ViewBindings.findChildViewById(rootView, id);
      if (cylinderDirectionRandom == null) {
        break missingId;
      }

      id = R.id.cylinder_group;
      Group cylinderGroup = ViewBindings.findChildViewById(rootView, id);
      if (cylinderGroup == null) {
        break missingId;
      }

      id = R.id.cylinder_height;
      SlideValueEditor cylinderHeight = ViewBindings.findChildViewById(rootView, id);
      if (cylinderHeight == null) {
        break missingId;
      }

      id = R.id.cylinder_radius;
      SlideValueEditor cylinderRadius = ViewBindings.findChildViewById(rootView, id);
      if (cylinderRadius == null) {
        break missingId;
      }

      id = R.id.cylinder_radius_range;
      SlideValueEditor cylinderRadiusRange = ViewBindings.findChildViewById(rootView, id);
      if (cylinderRadiusRange == null) {
        break missingId;
      }

      // fill_on_start sorts between the cylinder and hemisphere ids, so this lone BoolValueView is
      // checked between those two blocks.
      id = R.id.fill_on_start;
      BoolValueView fillOnStart = ViewBindings.findChildViewById(rootView, id);
      if (fillOnStart == null) {
        break missingId;
      }

      id = R.id.hemisphere_direction_random;
      SlideValueEditor hemisphereDirectionRandom = ViewBindings.findChildViewById(rootView, id);
      if (hemisphereDirectionRandom == null) {
        break missingId;
      }

      id = R.id.hemisphere_group;
      Group hemisphereGroup = ViewBindings.findChildViewById(rootView, id);
      if (hemisphereGroup == null) {
        break missingId;
      }

      id = R.id.hemisphere_radius;
      SlideValueEditor hemisphereRadius = ViewBindings.findChildViewById(rootView, id);
      if (hemisphereRadius == null) {
        break missingId;
      }

      id = R.id.hemisphere_radius_range;
      SlideValueEditor hemisphereRadiusRange = ViewBindings.findChildViewById(rootView, id);
      if (hemisphereRadiusRange == null) {
        break missingId;
      }

      // hide comes before hide_container in id order. Both must be present, and the view under
      // hide must be a SafeImageView or a subclass of it.
      id = R.id.hide;
      SafeImageView hide = ViewBindings.findChildViewById(rootView, id);
      if (hide == null) {
        break missingId;
      }

      id = R.id.hide_container;
      LinearLayout hideContainer = ViewBindings.findChildViewById(rootView, id);
      if (hideContainer == null) {
        break missingId;
      }

      id = R.id.item_container;
      ConstraintLayout itemContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemContainer == null) {
        break missingId;
      }

      id = R.id.mesh_direction;
      SlideValueEditor meshDirection = ViewBindings.findChildViewById(rootView, id);
      if (meshDirection == null) {
        break missingId;
      }

      id = R.id.mesh_group;
      Group meshGroup = ViewBindings.findChildViewById(rootView, id);
      if (meshGroup == null) {
        break missingId;
      }

      // The only ModelValueEditor in the binding; the view under mesh_shape must be that class or
      // a subclass of it.
      id = R.id.mesh_shape;
      ModelValueEditor meshShape = ViewBindings.findChildViewById(rootView, id);
      if (meshShape == null) {
        break missingId;
      }

      id = R.id.mesh_use_norm_dir;
      BoolValueView meshUseNormDir = ViewBindings.findChildViewById(rootView, id);
      if (meshUseNormDir == null) {
        break missingId;
      }

      id = R.id.point_direction;
      SlideValueEditor pointDirection = ViewBindings.findChildViewById(rootView, id);
      if (pointDirection == null) {
        break missingId;
      }

      id = R.id.point_group;
      Group pointGroup = ViewBindings.findChildViewById(rootView, id);
      if (pointGroup == null) {
        break missingId;
      }

      id = R.id.scroll_container;
      ScrollView scrollContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollContainer == null) {
        break missingId;
      }

      id = R.id.shape;
      SlideValueEditor shape = ViewBindings.findChildViewById(rootView, id);
      if (shape == null) {
        break missingId;
      }

      id = R.id.sphere_direction_random;
      SlideValueEditor sphereDirectionRandom = ViewBindings.findChildViewById(rootView, id);
      if (sphereDirectionRandom == null) {
        break missingId;
      }

      id = R.id.sphere_group;
      Group sphereGroup = ViewBindings.findChildViewById(rootView, id);
      if (sphereGroup == null) {
        break missingId;
      }

      id = R.id.sphere_radius;
      SlideValueEditor sphereRadius = ViewBindings.findChildViewById(rootView, id);
      if (sphereRadius == null) {
        break missingId;
      }

      id = R.id.sphere_radius_range;
      SlideValueEditor sphereRadiusRange = ViewBindings.findChildViewById(rootView, id);
      if (sphereRadiusRange == null) {
        break missingId;
      }

      // This is the last lookup; getting past this check means all 38 child views were found.
      id = R.id.textView44;
      TextView textView44 = ViewBindings.findChildViewById(rootView, id);
      if (textView44 == null) {
        break missingId;
      }

      // The root cast happens only here, after all lookups. A root that is not a ConstraintLayout,
      // even with every child present, throws ClassCastException rather than the missing-view
      // exception.
      return new ParticleSpaceModeBinding((ConstraintLayout) rootView, coneAngle,
          coneDirectionRandom, coneEmitFromBase, coneGroup, coneHeightRange, coneRadius,
          coneRadiusRange, cubicDepth, cubicDirection, cubicGroup, cubicHeight, cubicWidth,
          cylinderDirectionRandom, cylinderGroup, cylinderHeight, cylinderRadius,
          cylinderRadiusRange, fillOnStart, hemisphereDirectionRandom, hemisphereGroup,
          hemisphereRadius, hemisphereRadiusRange, hide, hideContainer, itemContainer,
          meshDirection, meshGroup, meshShape, meshUseNormDir, pointDirection, pointGroup,
          scrollContainer, shape, sphereDirectionRandom, sphereGroup, sphereRadius,
          sphereRadiusRange, textView44);
    }
    // getResourceName turns the numeric id into package:type/entry form. For example, a missing
    // sphere_radius gives a message ending in id/sphere_radius after the package prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
