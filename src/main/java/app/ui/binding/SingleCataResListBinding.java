/*
 * Binds the fragment_single_cata_a_e_res_list layout: two pull-to-load lists, a search bar, a
 * banner frame, a horizontal strip of ConstraintLayout sections, and their image and text views,
 * all exposed as final fields. inflate creates the tree and hands its root to bind. bind resolves
 * each required child by ID in a fixed order and fails on the first one that is absent, throwing
 * with that ID's resource name. Only after every lookup succeeds does it call the constructor,
 * which stores the views without further checks.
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

import com.elrirel.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import androidx.viewbinding.ViewBinding;
import app.view2.ViewFinder;
import layout.common.SafeImageView;

public final class SingleCataResListBinding implements ViewBinding {
  /**
   * Found at R.id.audio_itemlist. It is a separate view from itemList, which bind looks up at
   * R.id.itemlist.
   */
  public final PullLoadMoreRecyclerView audioItemList;

  public final ConstraintLayout audioEffect;

  /**
   * Must be the SafeImageView class from layout.common, because bind's typed assignment rejects a
   * plain ImageView carrying this ID.
   */
  public final SafeImageView backButton;

  public final FrameLayout bannerContainer;

  public final ConstraintLayout effect;

  public final ConstraintLayout font;

  /**
   * Holds the same object as root, because bind casts rootView itself instead of looking up a
   * child. Changes made through either field affect one view.
   */
  public final ConstraintLayout rootLayout;

  public final ConstraintLayout greenScreen;

  public final ConstraintLayout ibl;

  public final ImageView imageView51;

  public final ImageView imageView52;

  public final ImageView imageView53;

  public final ImageView imageView54;

  public final ImageView imageView56;

  public final ImageView imageView57;

  public final ImageView imageView58;

  public final ImageView imageView581;

  public final ImageView imageView5811;

  public final ImageView imageView58111;

  public final ImageView imageView581111;

  public final ImageView imageView5811111;

  public final PullLoadMoreRecyclerView itemList;

  public final ConstraintLayout particle;

  public final ConstraintLayout pure3dModel;

  public final ConstraintLayout searchContainer;

  /**
   * Typed as the appcompat SearchView, so the layout must declare that class under searchView2; a
   * framework android.widget.SearchView with that ID would fail the cast in bind.
   */
  public final SearchView searchView;

  public final ConstraintLayout shape;

  public final ConstraintLayout sticker;

  public final ConstraintLayout template;

  public final TextView textView132;

  public final TextView textView133;

  public final TextView textView135;

  public final TextView textView136;

  public final TextView textView138;

  public final TextView textView139;

  public final TextView textView1391;

  public final TextView textView13911;

  public final TextView textView139111;

  public final TextView textView1391111;

  public final TextView textView13911111;

  public final TextView textView140;

  public final TextView textView81;

  public final ConstraintLayout transition;

  /**
   * Looked up last in bind, so its presence is checked only after every other child has been
   * found.
   */
  public final HorizontalScrollView types;

  public final ConstraintLayout root;

  /**
   * Assigns each argument to its field without checking anything. bind supplies the arguments in
   * lookup order and passes the same view for root and rootLayout.
   */
  public SingleCataResListBinding(@NonNull ConstraintLayout root,
      @NonNull PullLoadMoreRecyclerView audioItemList, @NonNull ConstraintLayout audioEffect,
      @NonNull SafeImageView backButton, @NonNull FrameLayout bannerContainer,
      @NonNull ConstraintLayout effect, @NonNull ConstraintLayout font,
      @NonNull ConstraintLayout rootLayout, @NonNull ConstraintLayout greenScreen,
      @NonNull ConstraintLayout ibl, @NonNull ImageView imageView51, @NonNull ImageView imageView52,
      @NonNull ImageView imageView53, @NonNull ImageView imageView54, @NonNull ImageView imageView56,
      @NonNull ImageView imageView57, @NonNull ImageView imageView58, @NonNull ImageView imageView581,
      @NonNull ImageView imageView5811, @NonNull ImageView imageView58111,
      @NonNull ImageView imageView581111, @NonNull ImageView imageView5811111,
      @NonNull PullLoadMoreRecyclerView itemList, @NonNull ConstraintLayout particle,
      @NonNull ConstraintLayout pure3dModel, @NonNull ConstraintLayout searchContainer,
      @NonNull SearchView searchView, @NonNull ConstraintLayout shape,
      @NonNull ConstraintLayout sticker, @NonNull ConstraintLayout template,
      @NonNull TextView textView132, @NonNull TextView textView133, @NonNull TextView textView135,
      @NonNull TextView textView136, @NonNull TextView textView138, @NonNull TextView textView139,
      @NonNull TextView textView1391, @NonNull TextView textView13911,
      @NonNull TextView textView139111, @NonNull TextView textView1391111,
      @NonNull TextView textView13911111, @NonNull TextView textView140, @NonNull TextView textView81,
      @NonNull ConstraintLayout transition, @NonNull HorizontalScrollView types) {
    this.root = root;
    this.audioItemList = audioItemList;
    this.audioEffect = audioEffect;
    this.backButton = backButton;
    this.bannerContainer = bannerContainer;
    this.effect = effect;
    this.font = font;
    this.rootLayout = rootLayout;
    this.greenScreen = greenScreen;
    this.ibl = ibl;
    this.imageView51 = imageView51;
    this.imageView52 = imageView52;
    this.imageView53 = imageView53;
    this.imageView54 = imageView54;
    this.imageView56 = imageView56;
    this.imageView57 = imageView57;
    this.imageView58 = imageView58;
    this.imageView581 = imageView581;
    this.imageView5811 = imageView5811;
    this.imageView58111 = imageView58111;
    this.imageView581111 = imageView581111;
    this.imageView5811111 = imageView5811111;
    this.itemList = itemList;
    this.particle = particle;
    this.pure3dModel = pure3dModel;
    this.searchContainer = searchContainer;
    this.searchView = searchView;
    this.shape = shape;
    this.sticker = sticker;
    this.template = template;
    this.textView132 = textView132;
    this.textView133 = textView133;
    this.textView135 = textView135;
    this.textView136 = textView136;
    this.textView138 = textView138;
    this.textView139 = textView139;
    this.textView1391 = textView1391;
    this.textView13911 = textView13911;
    this.textView139111 = textView139111;
    this.textView1391111 = textView1391111;
    this.textView13911111 = textView13911111;
    this.textView140 = textView140;
    this.textView81 = textView81;
    this.transition = transition;
    this.types = types;
  }

  /**
   * Returns the outermost view of the inflated layout, the one to hand to whatever hosts it. It is
   * the same object as rootLayout.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static SingleCataResListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout's root rather than parent, which is
    // what bind casts to ConstraintLayout. When attachToParent is true, parent must be non-null,
    // or addView throws.
    View root = inflater.inflate(R.layout.fragment_single_cata_a_e_res_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SingleCataResListBinding bind(@NonNull View rootView) {
    // Always updated just before a lookup, so after a break it identifies the child that was
    // missing.
    int id;
    // Any lookup that returns null breaks out of this block to the error path. Falling through to
    // the return means every required child exists.
    missingId: {
      id = R.id.audio_itemlist;
      // findViewRecursive's result is assigned directly to a typed variable. A view with the right
      // ID but the wrong class therefore throws ClassCastException here instead of being reported
      // as missing.
      PullLoadMoreRecyclerView audioItemList = ViewFinder.findViewRecursive(rootView, id);
      if (audioItemList == null) {
        break missingId;
      }

      id = R.id.audioeffect;
      ConstraintLayout audioEffect = ViewFinder.findViewRecursive(rootView, id);
      if (audioEffect == null) {
        break missingId;
      }

      id = R.id.back_bt7;
      SafeImageView backButton = ViewFinder.findViewRecursive(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      // The banner slot is checked like every other child, so a layout without bannerContainer
      // cannot be bound even if nothing is ever shown in it.
      id = R.id.bannerContainer;
      FrameLayout bannerContainer = ViewFinder.findViewRecursive(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.effect;
      ConstraintLayout effect = ViewFinder.findViewRecursive(rootView, id);
      if (effect == null) {
        break missingId;
      }

      id = R.id.font;
      ConstraintLayout font = ViewFinder.findViewRecursive(rootView, id);
      if (font == null) {
        break missingId;
      }

      // No lookup happens here and id is left unchanged. If rootView is not a ConstraintLayout,
      // this cast throws ClassCastException, which happens only after the six lookups above have
      // succeeded.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.greenscreen;
      ConstraintLayout greenScreen = ViewFinder.findViewRecursive(rootView, id);
      if (greenScreen == null) {
        break missingId;
      }

      id = R.id.ibl;
      ConstraintLayout ibl = ViewFinder.findViewRecursive(rootView, id);
      if (ibl == null) {
        break missingId;
      }

      // Every image and text view below sets id before its own lookup. A missing imageView581111,
      // for example, makes the exception name R.id.imageView581111 rather than a neighbouring ID.
      id = R.id.imageView51;
      ImageView imageView51 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView51 == null) {
        break missingId;
      }

      id = R.id.imageView52;
      ImageView imageView52 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView52 == null) {
        break missingId;
      }

      id = R.id.imageView53;
      ImageView imageView53 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView53 == null) {
        break missingId;
      }

      id = R.id.imageView54;
      ImageView imageView54 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView54 == null) {
        break missingId;
      }

      id = R.id.imageView56;
      ImageView imageView56 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView56 == null) {
        break missingId;
      }

      id = R.id.imageView57;
      ImageView imageView57 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView57 == null) {
        break missingId;
      }

      id = R.id.imageView58;
      ImageView imageView58 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView58 == null) {
        break missingId;
      }

      id = R.id.imageView581;
      ImageView imageView581 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView581 == null) {
        break missingId;
      }

      id = R.id.imageView5811;
      ImageView imageView5811 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView5811 == null) {
        break missingId;
      }

      id = R.id.imageView58111;
      ImageView imageView58111 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView58111 == null) {
        break missingId;
      }

      id = R.id.imageView581111;
      ImageView imageView581111 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView581111 == null) {
        break missingId;
      }

      id = R.id.imageView5811111;
      ImageView imageView5811111 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView5811111 == null) {
        break missingId;
      }

      // Second list view, resolved separately from audioItemList. Both must be present even if the
      // hosting screen only shows one at a time.
      id = R.id.itemlist;
      PullLoadMoreRecyclerView itemList = ViewFinder.findViewRecursive(rootView, id);
      if (itemList == null) {
        break missingId;
      }

      id = R.id.particle;
      ConstraintLayout particle = ViewFinder.findViewRecursive(rootView, id);
      if (particle == null) {
        break missingId;
      }

      id = R.id.pure3dmodel;
      ConstraintLayout pure3dModel = ViewFinder.findViewRecursive(rootView, id);
      if (pure3dModel == null) {
        break missingId;
      }

      id = R.id.search_container;
      ConstraintLayout searchContainer = ViewFinder.findViewRecursive(rootView, id);
      if (searchContainer == null) {
        break missingId;
      }

      // The ID is searchView2 while the field is searchView. The error message uses the ID's
      // resource name, so a search for the field name will not match the text of the exception.
      id = R.id.searchView2;
      SearchView searchView = ViewFinder.findViewRecursive(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.shape;
      ConstraintLayout shape = ViewFinder.findViewRecursive(rootView, id);
      if (shape == null) {
        break missingId;
      }

      id = R.id.sticker;
      ConstraintLayout sticker = ViewFinder.findViewRecursive(rootView, id);
      if (sticker == null) {
        break missingId;
      }

      id = R.id.template;
      ConstraintLayout template = ViewFinder.findViewRecursive(rootView, id);
      if (template == null) {
        break missingId;
      }

      id = R.id.textView132;
      TextView textView132 = ViewFinder.findViewRecursive(rootView, id);
      if (textView132 == null) {
        break missingId;
      }

      id = R.id.textView133;
      TextView textView133 = ViewFinder.findViewRecursive(rootView, id);
      if (textView133 == null) {
        break missingId;
      }

      id = R.id.textView135;
      TextView textView135 = ViewFinder.findViewRecursive(rootView, id);
      if (textView135 == null) {
        break missingId;
      }

      id = R.id.textView136;
      TextView textView136 = ViewFinder.findViewRecursive(rootView, id);
      if (textView136 == null) {
        break missingId;
      }

      id = R.id.textView138;
      TextView textView138 = ViewFinder.findViewRecursive(rootView, id);
      if (textView138 == null) {
        break missingId;
      }

      id = R.id.textView139;
      TextView textView139 = ViewFinder.findViewRecursive(rootView, id);
      if (textView139 == null) {
        break missingId;
      }

      id = R.id.textView1391;
      TextView textView1391 = ViewFinder.findViewRecursive(rootView, id);
      if (textView1391 == null) {
        break missingId;
      }

      id = R.id.textView13911;
      TextView textView13911 = ViewFinder.findViewRecursive(rootView, id);
      if (textView13911 == null) {
        break missingId;
      }

      id = R.id.textView139111;
      TextView textView139111 = ViewFinder.findViewRecursive(rootView, id);
      if (textView139111 == null) {
        break missingId;
      }

      id = R.id.textView1391111;
      TextView textView1391111 = ViewFinder.findViewRecursive(rootView, id);
      if (textView1391111 == null) {
        break missingId;
      }

      id = R.id.textView13911111;
      TextView textView13911111 = ViewFinder.findViewRecursive(rootView, id);
      if (textView13911111 == null) {
        break missingId;
      }

      id = R.id.textView140;
      TextView textView140 = ViewFinder.findViewRecursive(rootView, id);
      if (textView140 == null) {
        break missingId;
      }

      id = R.id.textView81;
      TextView textView81 = ViewFinder.findViewRecursive(rootView, id);
      if (textView81 == null) {
        break missingId;
      }

      id = R.id.transition;
      ConstraintLayout transition = ViewFinder.findViewRecursive(rootView, id);
      if (transition == null) {
        break missingId;
      }

      // Final check. Passing it means all required children were found and the constructor can
      // run.
      id = R.id.types;
      HorizontalScrollView types = ViewFinder.findViewRecursive(rootView, id);
      if (types == null) {
        break missingId;
      }

      // root and rootLayout both receive the cast rootView. Many parameters share a type, so a
      // swapped argument would still compile; the order here must follow the constructor's
      // parameter list exactly.
      return new SingleCataResListBinding((ConstraintLayout) rootView, audioItemList, audioEffect, backButton, bannerContainer, effect, font, rootLayout, greenScreen, ibl, imageView51, imageView52, imageView53, imageView54, imageView56, imageView57, imageView58, imageView581, imageView5811, imageView58111, imageView581111, imageView5811111, itemList, particle, pure3dModel, searchContainer, searchView, shape, sticker, template, textView132, textView133, textView135, textView136, textView138, textView139, textView1391, textView13911, textView139111, textView1391111, textView13911111, textView140, textView81, transition, types);
    }
    // Reached only by a break. getResourceName converts the stored numeric id into its
    // package:type/entry name for the message, and the exception is thrown before any binding
    // object is created.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
