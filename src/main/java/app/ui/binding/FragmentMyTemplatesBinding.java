/*
 * Wraps the view tree of the my-templates fragment layout so code can reach its child views
 * through final fields instead of repeated lookups. Callers either use inflate, which builds the
 * tree from R.layout.fragment_my_templates and hands it to bind, or call bind directly on a tree
 * they already have. bind resolves each required child by id in a fixed order. It stops at the
 * first child it cannot find and throws a NullPointerException naming that id, so a returned
 * binding never holds a null view. Once built, the binding only holds view references and keeps no
 * other state.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elrirel.R;

import layout.common.SafeImageView;

/**
 * Implements ViewBinding, whose getRoot contract lets generic fragment code get the top view
 * without knowing this concrete type.
 */
public final class FragmentMyTemplatesBinding implements ViewBinding {
  /**
   * Same object as rootView: bind fills it by casting the root rather than by looking up an id, so
   * it is never searched for and can never be reported missing.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ConstraintLayout audioEffect;

  /**
   * Looked up under R.id.back_bt2 and typed as the project's SafeImageView, so the view with that
   * id in the layout must be of that class or the lookup fails with ClassCastException.
   */
  @NonNull
  public final SafeImageView backButton;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final ConstraintLayout effect;

  @NonNull
  public final ConstraintLayout font;

  @NonNull
  public final ConstraintLayout greenScreen;

  @NonNull
  public final ConstraintLayout ibl;

  @NonNull
  public final ImageView image51;

  @NonNull
  public final ImageView image52;

  @NonNull
  public final ImageView image53;

  @NonNull
  public final ImageView image54;

  @NonNull
  public final ImageView image55;

  @NonNull
  public final ImageView image57;

  @NonNull
  public final ImageView image58;

  @NonNull
  public final ImageView image581;

  @NonNull
  public final ImageView image5811;

  @NonNull
  public final ImageView image58111;

  @NonNull
  public final ImageView image581111;

  @NonNull
  public final ImageView image5811111;

  @NonNull
  public final ConstraintLayout particle;

  @NonNull
  public final ConstraintLayout pure3dModel;

  @NonNull
  public final ConstraintLayout searchContainer;

  /**
   * Bound from R.id.searchView2 and typed as the androidx.appcompat SearchView, not the platform
   * android.widget one, so code working with it must use that same class.
   */
  @NonNull
  public final SearchView searchView;

  @NonNull
  public final ConstraintLayout shape;

  @NonNull
  public final ConstraintLayout sticker;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ConstraintLayout template;

  @NonNull
  public final TextView text132;

  @NonNull
  public final TextView text133;

  @NonNull
  public final TextView text135;

  @NonNull
  public final TextView text136;

  @NonNull
  public final TextView text138;

  @NonNull
  public final TextView text139;

  @NonNull
  public final TextView text1391;

  @NonNull
  public final TextView text13911;

  @NonNull
  public final TextView text139111;

  @NonNull
  public final TextView text1391111;

  @NonNull
  public final TextView text13911111;

  @NonNull
  public final TextView text81;

  @NonNull
  public final TextView text92;

  @NonNull
  public final ConstraintLayout transition;

  /**
   * Bound from R.id.types; the field name does not follow the layout id.
   */
  @NonNull
  public final HorizontalScrollView typeScroll;

  @NonNull
  public final ViewPager viewPager;

  /**
   * The view bind received, cast to ConstraintLayout; getRoot returns it.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Parameters are positional and do not follow the field order: container comes seventh, after
   * font, which is where bind passes it. Adding or moving a view means changing this list and the
   * call in bind together, because most parameters share a type and a swap would still compile
   * while binding the wrong widgets.
   */
  public FragmentMyTemplatesBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout audioEffect, @NonNull SafeImageView backButton,
      @NonNull FrameLayout bannerContainer, @NonNull ConstraintLayout effect,
      @NonNull ConstraintLayout font, @NonNull ConstraintLayout container,
      @NonNull ConstraintLayout greenScreen, @NonNull ConstraintLayout ibl,
      @NonNull ImageView image51, @NonNull ImageView image52, @NonNull ImageView image53,
      @NonNull ImageView image54, @NonNull ImageView image55, @NonNull ImageView image57,
      @NonNull ImageView image58, @NonNull ImageView image581, @NonNull ImageView image5811,
      @NonNull ImageView image58111, @NonNull ImageView image581111,
      @NonNull ImageView image5811111, @NonNull ConstraintLayout particle,
      @NonNull ConstraintLayout pure3dModel, @NonNull ConstraintLayout searchContainer,
      @NonNull SearchView searchView, @NonNull ConstraintLayout shape,
      @NonNull ConstraintLayout sticker, @NonNull TabLayout tabLayout,
      @NonNull ConstraintLayout template, @NonNull TextView text132, @NonNull TextView text133,
      @NonNull TextView text135, @NonNull TextView text136, @NonNull TextView text138,
      @NonNull TextView text139, @NonNull TextView text1391, @NonNull TextView text13911,
      @NonNull TextView text139111, @NonNull TextView text1391111,
      @NonNull TextView text13911111, @NonNull TextView text81, @NonNull TextView text92,
      @NonNull ConstraintLayout transition, @NonNull HorizontalScrollView typeScroll,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.container = container;
    this.audioEffect = audioEffect;
    this.backButton = backButton;
    this.bannerContainer = bannerContainer;
    this.effect = effect;
    this.font = font;
    this.greenScreen = greenScreen;
    this.ibl = ibl;
    this.image51 = image51;
    this.image52 = image52;
    this.image53 = image53;
    this.image54 = image54;
    this.image55 = image55;
    this.image57 = image57;
    this.image58 = image58;
    this.image581 = image581;
    this.image5811 = image5811;
    this.image58111 = image58111;
    this.image581111 = image581111;
    this.image5811111 = image5811111;
    this.particle = particle;
    this.pure3dModel = pure3dModel;
    this.searchContainer = searchContainer;
    this.searchView = searchView;
    this.shape = shape;
    this.sticker = sticker;
    this.tabLayout = tabLayout;
    this.template = template;
    this.text132 = text132;
    this.text133 = text133;
    this.text135 = text135;
    this.text136 = text136;
    this.text138 = text138;
    this.text139 = text139;
    this.text1391 = text1391;
    this.text13911 = text13911;
    this.text139111 = text139111;
    this.text1391111 = text1391111;
    this.text13911111 = text13911111;
    this.text81 = text81;
    this.text92 = text92;
    this.transition = transition;
    this.typeScroll = typeScroll;
    this.viewPager = viewPager;
  }

  /**
   * Returns the stored root, which is the same ConstraintLayout as container when the binding
   * comes from bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMyTemplatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still passes parent, so the inflater can give the root
    // layout params of the parent's type before any attaching happens.
    View root = inflater.inflate(R.layout.fragment_my_templates, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root has been attached, so a missing view throws with the root already
    // added to parent.
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout, because it is cast both for container and for the root
   * field.
   */
  @NonNull
  public static FragmentMyTemplatesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // Setting id before each lookup is what makes the error name the right view; if the
      // assignment came after the null check, a break would report the id of the previous lookup.
      id = R.id.audioeffect;
      // findChildViewById returns null when no view under the root has the id, and its result is
      // cast to the declared variable type, so a view of another class fails with
      // ClassCastException rather than giving null.
      ConstraintLayout audioEffect = ViewBindings.findChildViewById(rootView, id);
      if (audioEffect == null) {
        break missingId;
      }

      id = R.id.back_bt2;
      SafeImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.effect;
      ConstraintLayout effect = ViewBindings.findChildViewById(rootView, id);
      if (effect == null) {
        break missingId;
      }

      id = R.id.font;
      ConstraintLayout font = ViewBindings.findChildViewById(rootView, id);
      if (font == null) {
        break missingId;
      }

      // The root is taken as container with a cast instead of a lookup, so no null check follows;
      // if the root is not a ConstraintLayout, this throws ClassCastException here, but only after
      // the first five lookups have passed.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.greenscreen;
      ConstraintLayout greenScreen = ViewBindings.findChildViewById(rootView, id);
      if (greenScreen == null) {
        break missingId;
      }

      id = R.id.ibl;
      ConstraintLayout ibl = ViewBindings.findChildViewById(rootView, id);
      if (ibl == null) {
        break missingId;
      }

      id = R.id.imageView51;
      ImageView image51 = ViewBindings.findChildViewById(rootView, id);
      if (image51 == null) {
        break missingId;
      }

      id = R.id.imageView52;
      ImageView image52 = ViewBindings.findChildViewById(rootView, id);
      if (image52 == null) {
        break missingId;
      }

      id = R.id.imageView53;
      ImageView image53 = ViewBindings.findChildViewById(rootView, id);
      if (image53 == null) {
        break missingId;
      }

      id = R.id.imageView54;
      ImageView image54 = ViewBindings.findChildViewById(rootView, id);
      if (image54 == null) {
        break missingId;
      }

      id = R.id.imageView55;
      ImageView image55 = ViewBindings.findChildViewById(rootView, id);
      if (image55 == null) {
        break missingId;
      }

      id = R.id.imageView57;
      ImageView image57 = ViewBindings.findChildViewById(rootView, id);
      if (image57 == null) {
        break missingId;
      }

      id = R.id.imageView58;
      ImageView image58 = ViewBindings.findChildViewById(rootView, id);
      if (image58 == null) {
        break missingId;
      }

      id = R.id.imageView581;
      ImageView image581 = ViewBindings.findChildViewById(rootView, id);
      if (image581 == null) {
        break missingId;
      }

      id = R.id.imageView5811;
      ImageView image5811 = ViewBindings.findChildViewById(rootView, id);
      if (image5811 == null) {
        break missingId;
      }

      id = R.id.imageView58111;
      ImageView image58111 = ViewBindings.findChildViewById(rootView, id);
      if (image58111 == null) {
        break missingId;
      }

      id = R.id.imageView581111;
      ImageView image581111 = ViewBindings.findChildViewById(rootView, id);
      if (image581111 == null) {
        break missingId;
      }

      id = R.id.imageView5811111;
      ImageView image5811111 = ViewBindings.findChildViewById(rootView, id);
      if (image5811111 == null) {
        break missingId;
      }

      id = R.id.particle;
      ConstraintLayout particle = ViewBindings.findChildViewById(rootView, id);
      if (particle == null) {
        break missingId;
      }

      id = R.id.pure3dmodel;
      ConstraintLayout pure3dModel = ViewBindings.findChildViewById(rootView, id);
      if (pure3dModel == null) {
        break missingId;
      }

      id = R.id.search_container;
      ConstraintLayout searchContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchContainer == null) {
        break missingId;
      }

      // Like back_bt2 and types, this id differs from its field name, so search the layout by the
      // id shown here, not by the field.
      id = R.id.searchView2;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.shape;
      ConstraintLayout shape = ViewBindings.findChildViewById(rootView, id);
      if (shape == null) {
        break missingId;
      }

      id = R.id.sticker;
      ConstraintLayout sticker = ViewBindings.findChildViewById(rootView, id);
      if (sticker == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.template;
      ConstraintLayout template = ViewBindings.findChildViewById(rootView, id);
      if (template == null) {
        break missingId;
      }

      id = R.id.textView132;
      TextView text132 = ViewBindings.findChildViewById(rootView, id);
      if (text132 == null) {
        break missingId;
      }

      id = R.id.textView133;
      TextView text133 = ViewBindings.findChildViewById(rootView, id);
      if (text133 == null) {
        break missingId;
      }

      id = R.id.textView135;
      TextView text135 = ViewBindings.findChildViewById(rootView, id);
      if (text135 == null) {
        break missingId;
      }

      id = R.id.textView136;
      TextView text136 = ViewBindings.findChildViewById(rootView, id);
      if (text136 == null) {
        break missingId;
      }

      id = R.id.textView138;
      TextView text138 = ViewBindings.findChildViewById(rootView, id);
      if (text138 == null) {
        break missingId;
      }

      id = R.id.textView139;
      TextView text139 = ViewBindings.findChildViewById(rootView, id);
      if (text139 == null) {
        break missingId;
      }

      id = R.id.textView1391;
      TextView text1391 = ViewBindings.findChildViewById(rootView, id);
      if (text1391 == null) {
        break missingId;
      }

      id = R.id.textView13911;
      TextView text13911 = ViewBindings.findChildViewById(rootView, id);
      if (text13911 == null) {
        break missingId;
      }

      id = R.id.textView139111;
      TextView text139111 = ViewBindings.findChildViewById(rootView, id);
      if (text139111 == null) {
        break missingId;
      }

      id = R.id.textView1391111;
      TextView text1391111 = ViewBindings.findChildViewById(rootView, id);
      if (text1391111 == null) {
        break missingId;
      }

      id = R.id.textView13911111;
      TextView text13911111 = ViewBindings.findChildViewById(rootView, id);
      if (text13911111 == null) {
        break missingId;
      }

      id = R.id.textView81;
      TextView text81 = ViewBindings.findChildViewById(rootView, id);
      if (text81 == null) {
        break missingId;
      }

      id = R.id.textView92;
      TextView text92 = ViewBindings.findChildViewById(rootView, id);
      if (text92 == null) {
        break missingId;
      }

      id = R.id.transition;
      ConstraintLayout transition = ViewBindings.findChildViewById(rootView, id);
      if (transition == null) {
        break missingId;
      }

      id = R.id.types;
      HorizontalScrollView typeScroll = ViewBindings.findChildViewById(rootView, id);
      if (typeScroll == null) {
        break missingId;
      }

      // Last lookup; any new required view must come before the return and have its own id
      // assignment and null check.
      id = R.id.viewPager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Reached only after all lookups succeeded, so every argument is non-null, which is what
      // backs the @NonNull on each field.
      return new FragmentMyTemplatesBinding((ConstraintLayout) rootView, audioEffect, backButton,
          bannerContainer, effect, font, container, greenScreen, ibl, image51, image52, image53,
          image54, image55, image57, image58, image581, image5811, image58111, image581111,
          image5811111, particle, pure3dModel, searchContainer, searchView, shape, sticker,
          tabLayout, template, text132, text133, text135, text136, text138, text139, text1391,
          text13911, text139111, text1391111, text13911111, text81, text92, transition, typeScroll,
          viewPager);
    }
    // For example, if the layout has no view with R.id.font, the first four lookups succeed and
    // the fifth breaks with id equal to R.id.font. getResourceName then turns that id into its
    // full package:type/entry name, which is appended to "Missing required view with ID: ".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so neither bind nor inflate declares it and callers are not
    // forced to handle it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
