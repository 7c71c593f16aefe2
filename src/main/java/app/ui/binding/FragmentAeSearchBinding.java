/*
 * Gives typed access to the views of the fragment_ae_search layout, so callers skip repeated id
 * lookups and casts. inflate builds the view tree from that layout resource, optionally adds it to
 * a parent, and then hands the root to bind. bind looks up each required child by id in a fixed
 * order, casts the root to ConstraintLayout and passes every view to the constructor. A binding
 * object exists only when every child id resolves; otherwise bind throws a NullPointerException
 * naming the first id that failed.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;
import com.paulrybitskyi.persistentsearchview.PersistentSearchView;

public final class FragmentAeSearchBinding implements ViewBinding {
  /**
   * Root of the bound layout, returned by getRoot; bind also stores this same object in
   * frameLayout8, so both fields always refer to one ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView animationEffect;

  @NonNull
  public final TextView audioeffect;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final TextView effect;

  @NonNull
  public final TextView font;

  /**
   * Not a looked-up child: it is the root view itself, so changing its layout params or children
   * changes rootView too.
   */
  @NonNull
  public final ConstraintLayout frameLayout8;

  @NonNull
  public final TextView greenCut;

  @NonNull
  public final TextView ibl;

  @NonNull
  public final TextView model3d;

  @NonNull
  public final TextView particle;

  @NonNull
  public final ConstraintLayout restypecontainer;

  @NonNull
  public final PersistentSearchView searchView2;

  @NonNull
  public final TextView shapeMask;

  @NonNull
  public final TextView sticker;

  @NonNull
  public final TextView template;

  @NonNull
  public final TextView textView131;

  @NonNull
  public final TextView transferFilter;

  /**
   * Stores the given views as they are, with no lookup or check; bind is the path that takes all
   * of them from one inflated tree, so direct callers must keep that consistency themselves.
   */
  public FragmentAeSearchBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView animationEffect, @NonNull TextView audioeffect,
      @NonNull FrameLayout bannerContainer, @NonNull TextView effect, @NonNull TextView font,
      @NonNull ConstraintLayout frameLayout8, @NonNull TextView greenCut, @NonNull TextView ibl,
      @NonNull TextView model3d, @NonNull TextView particle,
      @NonNull ConstraintLayout restypecontainer, @NonNull PersistentSearchView searchView2,
      @NonNull TextView shapeMask, @NonNull TextView sticker, @NonNull TextView template,
      @NonNull TextView textView131, @NonNull TextView transferFilter) {
    this.rootView = rootView;
    this.animationEffect = animationEffect;
    this.audioeffect = audioeffect;
    this.bannerContainer = bannerContainer;
    this.effect = effect;
    this.font = font;
    this.frameLayout8 = frameLayout8;
    this.greenCut = greenCut;
    this.ibl = ibl;
    this.model3d = model3d;
    this.particle = particle;
    this.restypecontainer = restypecontainer;
    this.searchView2 = searchView2;
    this.shapeMask = shapeMask;
    this.sticker = sticker;
    this.template = template;
    this.textView131 = textView131;
    this.transferFilter = transferFilter;
  }

  /**
   * Fulfils ViewBinding by returning the stored root, so code that works with any ViewBinding can
   * reach the top view.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The layout is inflated with attachToRoot false, so the LayoutInflater still uses parent to
   * build the root's layout params but does not attach it; the root is then added by hand only
   * when attachToParent is true. A true flag therefore needs a non-null parent, because addView is
   * called on it.
   */
  @NonNull
  public static FragmentAeSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_ae_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Before each search, the id being looked up is written to id, so when a lookup returns null the
   * break leaves id naming exactly that view; lookups run in declaration order and the first miss
   * stops the rest. The root is cast to ConstraintLayout, so a root of another type fails with
   * ClassCastException, not the missing-id error.
   */
  @NonNull
  public static FragmentAeSearchBinding bind(@NonNull View rootView) {
    int id;
    // Any break leaves this labeled block, skips the return and falls through to the error path;
    // the return at its end is the only normal exit.
    missingId:
    {
      id = R.id.animation_effect;
      TextView animationEffect = ViewBindings.findChildViewById(rootView, id);
      if (animationEffect == null) {
        break missingId;
      }

      id = R.id.audioeffect;
      TextView audioeffect = ViewBindings.findChildViewById(rootView, id);
      if (audioeffect == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.effect;
      TextView effect = ViewBindings.findChildViewById(rootView, id);
      if (effect == null) {
        break missingId;
      }

      id = R.id.font;
      TextView font = ViewBindings.findChildViewById(rootView, id);
      if (font == null) {
        break missingId;
      }

      // The root view itself is exposed as this field.
      ConstraintLayout frameLayout8 = (ConstraintLayout) rootView;

      id = R.id.green_cut;
      TextView greenCut = ViewBindings.findChildViewById(rootView, id);
      if (greenCut == null) {
        break missingId;
      }

      id = R.id.ibl;
      TextView ibl = ViewBindings.findChildViewById(rootView, id);
      if (ibl == null) {
        break missingId;
      }

      id = R.id.model3d;
      TextView model3d = ViewBindings.findChildViewById(rootView, id);
      if (model3d == null) {
        break missingId;
      }

      id = R.id.particle;
      TextView particle = ViewBindings.findChildViewById(rootView, id);
      if (particle == null) {
        break missingId;
      }

      id = R.id.restypecontainer;
      ConstraintLayout restypecontainer = ViewBindings.findChildViewById(rootView, id);
      if (restypecontainer == null) {
        break missingId;
      }

      id = R.id.searchView2;
      PersistentSearchView searchView2 = ViewBindings.findChildViewById(rootView, id);
      if (searchView2 == null) {
        break missingId;
      }

      id = R.id.shape_mask;
      TextView shapeMask = ViewBindings.findChildViewById(rootView, id);
      if (shapeMask == null) {
        break missingId;
      }

      id = R.id.sticker;
      TextView sticker = ViewBindings.findChildViewById(rootView, id);
      if (sticker == null) {
        break missingId;
      }

      id = R.id.template;
      TextView template = ViewBindings.findChildViewById(rootView, id);
      if (template == null) {
        break missingId;
      }

      id = R.id.textView131;
      TextView textView131 = ViewBindings.findChildViewById(rootView, id);
      if (textView131 == null) {
        break missingId;
      }

      id = R.id.transfer_filter;
      TextView transferFilter = ViewBindings.findChildViewById(rootView, id);
      if (transferFilter == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded; the root is passed twice, once as rootView and
      // once as frameLayout8.
      return new FragmentAeSearchBinding((ConstraintLayout) rootView, animationEffect, audioeffect,
          bannerContainer, effect, font, frameLayout8, greenCut, ibl, model3d, particle,
          restypecontainer, searchView2, shapeMask, sticker, template, textView131, transferFilter);
    }
    // getResourceName turns the numeric id left by the failed lookup into its qualified resource
    // name, which makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing, not returning null, means callers of bind and inflate never get a partly bound
    // object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
