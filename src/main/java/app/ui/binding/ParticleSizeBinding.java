/*
 * Binds the particle_size layout in two stages. inflate expands the resource, then bind resolves
 * seventeen required children by id and packs them, with the root, into one holder whose fields
 * are all final. Most children are value editors of the app's own types, mixed with containers, a
 * scroll view, a hide control and a label. Callers reach every editor through these fields instead
 * of searching the tree again. A single missing child aborts binding with an exception that names
 * the child's id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

import layout.ae.ui.particle.ModifyParamCheckUnityValueEditor;
import layout.common.SafeImageView;
import layout.common.valueedit.SlideValueEditor;

public final class ParticleSizeBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Bound to the layout id hide, not hide_image, so a search for this field's name in the layout
   * file will miss it.
   */
  @NonNull
  public final SafeImageView hideImage;

  @NonNull
  public final LinearLayout hideContainer;

  @NonNull
  public final SlideValueEditor initPos;

  @NonNull
  public final ConstraintLayout itemContainer;

  @NonNull
  public final SlideValueEditor lifetime;

  @NonNull
  public final SlideValueEditor maxCount;

  @NonNull
  public final SlideValueEditor mesh;

  @NonNull
  public final SlideValueEditor rotation;

  @NonNull
  public final ConstraintLayout rotationContainer;

  @NonNull
  public final ModifyParamCheckUnityValueEditor rotationSpeed;

  @NonNull
  public final ScrollView scrollContainer;

  @NonNull
  public final SlideValueEditor shape;

  @NonNull
  public final SlideValueEditor size;

  @NonNull
  public final ConstraintLayout sizeContainer;

  @NonNull
  public final ModifyParamCheckUnityValueEditor sizeOverLifetime;

  @NonNull
  public final SlideValueEditor spawnRate;

  @NonNull
  public final TextView textView44;

  /**
   * Takes eighteen positional arguments in alphabetical order of layout id. Eight of them share
   * the SlideValueEditor type, so swapping two of those still compiles but wires the wrong editor
   * to a field. bind is the only shown caller that keeps the order right.
   */
  public ParticleSizeBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView hideImage,
      @NonNull LinearLayout hideContainer, @NonNull SlideValueEditor initPos,
      @NonNull ConstraintLayout itemContainer, @NonNull SlideValueEditor lifetime,
      @NonNull SlideValueEditor maxCount, @NonNull SlideValueEditor mesh,
      @NonNull SlideValueEditor rotation, @NonNull ConstraintLayout rotationContainer,
      @NonNull ModifyParamCheckUnityValueEditor rotationSpeed, @NonNull ScrollView scrollContainer,
      @NonNull SlideValueEditor shape, @NonNull SlideValueEditor size,
      @NonNull ConstraintLayout sizeContainer,
      @NonNull ModifyParamCheckUnityValueEditor sizeOverLifetime,
      @NonNull SlideValueEditor spawnRate, @NonNull TextView textView44) {
    this.rootView = rootView;
    this.hideImage = hideImage;
    this.hideContainer = hideContainer;
    this.initPos = initPos;
    this.itemContainer = itemContainer;
    this.lifetime = lifetime;
    this.maxCount = maxCount;
    this.mesh = mesh;
    this.rotation = rotation;
    this.rotationContainer = rotationContainer;
    this.rotationSpeed = rotationSpeed;
    this.scrollContainer = scrollContainer;
    this.shape = shape;
    this.size = size;
    this.sizeContainer = sizeContainer;
    this.sizeOverLifetime = sizeOverLifetime;
    this.spawnRate = spawnRate;
    this.textView44 = textView44;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root passed to bind, already cast to ConstraintLayout.
    return rootView;
  }

  @NonNull
  public static ParticleSizeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params; attachToRoot is false so that attachment
    // happens below, and only on request.
    View root = inflater.inflate(R.layout.particle_size, parent, false);
    if (attachToParent) {
      // parent is dereferenced here, so callers must pass a non-null parent whenever
      // attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticleSizeBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so after a break it names the first id that could not be found.
    int id;
    missingId: {
      id = R.id.hide;
      // Lookups search the root's descendants. A view found under this id that is not a
      // SafeImageView fails the cast with ClassCastException rather than taking the missing-id
      // path.
      SafeImageView hideImage = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (hideImage == null) {
        break missingId;
      }

      id = R.id.hide_container;
      LinearLayout hideContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (hideContainer == null) {
        break missingId;
      }

      // The eight SlideValueEditor lookups differ only by id. Adding another editor means adding a
      // field, a constructor parameter and a block here, with the same name in all three places.
      id = R.id.init_pos;
      SlideValueEditor initPos = (SlideValueEditor) ViewBindings.findChildViewById(rootView, id);
      if (initPos == null) {
        break missingId;
      }

      id = R.id.item_container;
      ConstraintLayout itemContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (itemContainer == null) {
        break missingId;
      }

      id = R.id.lifetime;
      SlideValueEditor lifetime = (SlideValueEditor) ViewBindings.findChildViewById(rootView, id);
      if (lifetime == null) {
        break missingId;
      }

      id = R.id.max_count;
      SlideValueEditor maxCount = (SlideValueEditor) ViewBindings.findChildViewById(rootView, id);
      if (maxCount == null) {
        break missingId;
      }

      id = R.id.mesh;
      SlideValueEditor mesh = (SlideValueEditor) ViewBindings.findChildViewById(rootView, id);
      if (mesh == null) {
        break missingId;
      }

      id = R.id.rotation;
      SlideValueEditor rotation = (SlideValueEditor) ViewBindings.findChildViewById(rootView, id);
      if (rotation == null) {
        break missingId;
      }

      id = R.id.rotation_container;
      ConstraintLayout rotationContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (rotationContainer == null) {
        break missingId;
      }

      id = R.id.rotation_speed;
      // rotationSpeed and sizeOverLifetime are the only children cast to
      // ModifyParamCheckUnityValueEditor. The layout must declare that exact type, or a subtype,
      // at these ids.
      ModifyParamCheckUnityValueEditor rotationSpeed = (ModifyParamCheckUnityValueEditor) ViewBindings.findChildViewById(rootView, id);
      if (rotationSpeed == null) {
        break missingId;
      }

      id = R.id.scroll_container;
      ScrollView scrollContainer = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollContainer == null) {
        break missingId;
      }

      id = R.id.shape;
      SlideValueEditor shape = (SlideValueEditor) ViewBindings.findChildViewById(rootView, id);
      if (shape == null) {
        break missingId;
      }

      id = R.id.size;
      SlideValueEditor size = (SlideValueEditor) ViewBindings.findChildViewById(rootView, id);
      if (size == null) {
        break missingId;
      }

      id = R.id.size_container;
      ConstraintLayout sizeContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (sizeContainer == null) {
        break missingId;
      }

      id = R.id.size_over_lifetime;
      ModifyParamCheckUnityValueEditor sizeOverLifetime = (ModifyParamCheckUnityValueEditor) ViewBindings.findChildViewById(rootView, id);
      if (sizeOverLifetime == null) {
        break missingId;
      }

      id = R.id.spawn_rate;
      SlideValueEditor spawnRate = (SlideValueEditor) ViewBindings.findChildViewById(rootView, id);
      if (spawnRate == null) {
        break missingId;
      }

      id = R.id.textView44;
      TextView textView44 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView44 == null) {
        break missingId;
      }

      // Reached only after all seventeen lookups return non-null. The root is cast here, so a root
      // that is not a ConstraintLayout throws only after every child was found.
      return new ParticleSizeBinding((ConstraintLayout) rootView, hideImage, hideContainer, initPos,
          itemContainer, lifetime, maxCount, mesh, rotation, rotationContainer, rotationSpeed,
          scrollContainer, shape, size, sizeContainer, sizeOverLifetime, spawnRate, textView44);
    }
    // The id is resolved to its full package:type/entry name so the exception message identifies
    // the missing view without a numeric lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
