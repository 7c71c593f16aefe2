/*
 * Holds direct references to the views of the tool page layout so callers can reach them without
 * repeated lookups. inflate creates the view tree from the layout resource and hands its root to
 * bind. bind looks up each required child by ID in a fixed order and passes all of them, plus the
 * root, to the constructor. If any lookup returns null, bind stops at that point and throws with
 * the resource name of the missing ID. The instance keeps no other state, and every field is final
 * and set once in the constructor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gongwen.marqueen.MarqueeView;
import com.elrirel.R;

import layout.common.myBanner.BannerM;
import layout.common.views.RoundRectImageView;

/**
 * Each public field is one view from a single bound view tree, and calling bind on another tree
 * yields a separate instance.
 */
public final class FragmentToolPageBinding implements ViewBinding {
  /**
   * Top of the inflated tree, returned by getRoot; bind fills it by casting the view it receives,
   * so that view must be a ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout actions_container;

  @NonNull
  public final BannerM bmBanner;

  @NonNull
  public final ConstraintLayout bottom_region;

  @NonNull
  public final ConstraintLayout cutoutButton;

  @NonNull
  public final ConstraintLayout feedbackButton;

  @NonNull
  public final FrameLayout fragment_container;

  /**
   * Despite its name this is not a child image: bind stores the root layout here, so it is the
   * same object as rootView, and any change made through either field shows on both.
   */
  @NonNull
  public final ConstraintLayout imageView;

  @NonNull
  public final ImageView imageView35;

  @NonNull
  public final ImageView imageView36;

  @NonNull
  public final ImageView imageView37;

  @NonNull
  public final ImageView imageView51;

  @NonNull
  public final ImageView imageView52;

  /**
   * Declared as RoundRectImageView rather than ImageView, so bind casts the found view to that
   * type and throws ClassCastException if the layout uses another class for this ID.
   */
  @NonNull
  public final RoundRectImageView imageView70;

  @NonNull
  public final ImageView imageView71;

  @NonNull
  public final RoundRectImageView imageView72;

  @NonNull
  public final ImageView imageView73;

  @NonNull
  public final ImageView imageView_t23d;

  @NonNull
  public final ImageView imageView_wm;

  @NonNull
  public final ConstraintLayout makeGifButton;

  @NonNull
  public final ConstraintLayout makeVideoButton;

  @NonNull
  public final ConstraintLayout materialCenterButton;

  @NonNull
  public final ConstraintLayout publishButton;

  @NonNull
  public final ConstraintLayout watermarkButton;

  @NonNull
  public final MarqueeView simpleMarqueeView;

  @NonNull
  public final ConstraintLayout model3dButton;

  @NonNull
  public final TextView textView132;

  @NonNull
  public final TextView textView134;

  @NonNull
  public final TextView textView136;

  @NonNull
  public final TextView textView137;

  @NonNull
  public final TextView textView138;

  @NonNull
  public final TextView textView139;

  @NonNull
  public final TextView textView140;

  @NonNull
  public final TextView textView_t23d;

  @NonNull
  public final TextView textView_wm;

  @NonNull
  public final ConstraintLayout helpButton;

  /**
   * Only stores the given references and performs no lookups or checks of its own; bind is the
   * path that ensures every argument was found in the layout. Many parameters share a type, so a
   * swapped argument in the call from bind would still compile, and the order there must match
   * this list exactly.
   */
  public FragmentToolPageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout actions_container, @NonNull BannerM bmBanner,
      @NonNull ConstraintLayout bottom_region, @NonNull ConstraintLayout cutoutButton,
      @NonNull ConstraintLayout feedbackButton, @NonNull FrameLayout fragment_container,
      @NonNull ConstraintLayout imageView, @NonNull ImageView imageView35,
      @NonNull ImageView imageView36, @NonNull ImageView imageView37, @NonNull ImageView imageView51,
      @NonNull ImageView imageView52, @NonNull RoundRectImageView imageView70,
      @NonNull ImageView imageView71, @NonNull RoundRectImageView imageView72,
      @NonNull ImageView imageView73, @NonNull ImageView imageView_t23d,
      @NonNull ImageView imageView_wm, @NonNull ConstraintLayout makeGifButton,
      @NonNull ConstraintLayout makeVideoButton, @NonNull ConstraintLayout materialCenterButton,
      @NonNull ConstraintLayout publishButton, @NonNull ConstraintLayout watermarkButton,
      @NonNull MarqueeView simpleMarqueeView, @NonNull ConstraintLayout model3dButton,
      @NonNull TextView textView132, @NonNull TextView textView134, @NonNull TextView textView136,
      @NonNull TextView textView137, @NonNull TextView textView138, @NonNull TextView textView139,
      @NonNull TextView textView140, @NonNull TextView textView_t23d, @NonNull TextView textView_wm,
      @NonNull ConstraintLayout helpButton) {
    this.rootView = rootView;
    this.actions_container = actions_container;
    this.bmBanner = bmBanner;
    this.bottom_region = bottom_region;
    this.cutoutButton = cutoutButton;
    this.feedbackButton = feedbackButton;
    this.fragment_container = fragment_container;
    this.imageView = imageView;
    this.imageView35 = imageView35;
    this.imageView36 = imageView36;
    this.imageView37 = imageView37;
    this.imageView51 = imageView51;
    this.imageView52 = imageView52;
    this.imageView70 = imageView70;
    this.imageView71 = imageView71;
    this.imageView72 = imageView72;
    this.imageView73 = imageView73;
    this.imageView_t23d = imageView_t23d;
    this.imageView_wm = imageView_wm;
    this.makeGifButton = makeGifButton;
    this.makeVideoButton = makeVideoButton;
    this.materialCenterButton = materialCenterButton;
    this.publishButton = publishButton;
    this.watermarkButton = watermarkButton;
    this.simpleMarqueeView = simpleMarqueeView;
    this.model3dButton = model3dButton;
    this.textView132 = textView132;
    this.textView134 = textView134;
    this.textView136 = textView136;
    this.textView137 = textView137;
    this.textView138 = textView138;
    this.textView139 = textView139;
    this.textView140 = textView140;
    this.textView_t23d = textView_t23d;
    this.textView_wm = textView_wm;
    this.helpButton = helpButton;
  }

  /**
   * Satisfies ViewBinding by returning the stored root, which for this layout is also the object
   * held in imageView.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToRoot forced to false so the parent only supplies layout parameters, then
   * adds the root to the parent by hand when asked. This keeps the inflated layout as the root
   * passed to bind, because inflating with attachToRoot true would return the parent instead. When
   * attachToParent is true, parent must be non-null, since addView is called on it directly.
   */
  @NonNull
  public static FragmentToolPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_tool_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any addView, so a missing child is reported only after the root has
    // already joined the parent.
    return bind(root);
  }

  /**
   * Looks up every required child under rootView and returns a fully populated binding, or throws
   * NullPointerException naming the first ID that has no view. Lookups run in the order below, so
   * when several views are missing only the first of them appears in the message. rootView must be
   * the root of this layout and a ConstraintLayout, because it is cast for both rootView and
   * imageView.
   */
  @NonNull
  public static FragmentToolPageBinding bind(@NonNull View rootView) {
    // Set to each ID just before its lookup, so after a break it still holds the ID that failed
    // and the code after the block can name it.
    int id;
    // The labeled block lets every failed lookup jump to the shared error path with one break
    // instead of repeating the throw. Control never falls off the end of the block, because its
    // last statement returns.
    missingId: {
      id = R.id.actions_container;
      ConstraintLayout actions_container = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (actions_container == null) {
        break missingId;
      }

      id = R.id.bm_banner;
      BannerM bmBanner = (BannerM) ViewBindings.findChildViewById(rootView, id);
      if (bmBanner == null) {
        break missingId;
      }

      id = R.id.bottom_region;
      ConstraintLayout bottom_region = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (bottom_region == null) {
        break missingId;
      }

      // The resource ID and the field name differ here and for several later views, for example
      // cutout feeds cutoutButton and tutorial feeds helpButton, so search the layout by ID, not
      // by field name.
      id = R.id.cutout;
      ConstraintLayout cutoutButton = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (cutoutButton == null) {
        break missingId;
      }

      id = R.id.feedback;
      ConstraintLayout feedbackButton = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (feedbackButton == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragment_container = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (fragment_container == null) {
        break missingId;
      }

      // The root layout itself backs this field.
      ConstraintLayout imageView = (ConstraintLayout) rootView;

      id = R.id.imageView35;
      ImageView imageView35 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView35 == null) {
        break missingId;
      }

      id = R.id.imageView36;
      ImageView imageView36 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView36 == null) {
        break missingId;
      }

      id = R.id.imageView37;
      ImageView imageView37 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView37 == null) {
        break missingId;
      }

      id = R.id.imageView51;
      ImageView imageView51 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView51 == null) {
        break missingId;
      }

      id = R.id.imageView52;
      ImageView imageView52 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView52 == null) {
        break missingId;
      }

      id = R.id.imageView70;
      RoundRectImageView imageView70 = (RoundRectImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView70 == null) {
        break missingId;
      }

      id = R.id.imageView71;
      ImageView imageView71 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView71 == null) {
        break missingId;
      }

      id = R.id.imageView72;
      RoundRectImageView imageView72 = (RoundRectImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView72 == null) {
        break missingId;
      }

      id = R.id.imageView73;
      ImageView imageView73 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView73 == null) {
        break missingId;
      }

      id = R.id.imageView_t23d;
      ImageView imageView_t23d = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView_t23d == null) {
        break missingId;
      }

      id = R.id.imageView_wm;
      ImageView imageView_wm = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView_wm == null) {
        break missingId;
      }

      id = R.id.make_gif;
      ConstraintLayout makeGifButton = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (makeGifButton == null) {
        break missingId;
      }

      id = R.id.make_video_container;
      ConstraintLayout makeVideoButton = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (makeVideoButton == null) {
        break missingId;
      }

      id = R.id.material_center;
      ConstraintLayout materialCenterButton = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (materialCenterButton == null) {
        break missingId;
      }

      id = R.id.publish;
      ConstraintLayout publishButton = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (publishButton == null) {
        break missingId;
      }

      id = R.id.removewatermark;
      ConstraintLayout watermarkButton = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (watermarkButton == null) {
        break missingId;
      }

      id = R.id.simpleMarqueeView;
      MarqueeView simpleMarqueeView = (MarqueeView) ViewBindings.findChildViewById(rootView, id);
      if (simpleMarqueeView == null) {
        break missingId;
      }

      id = R.id.text_to_3d;
      ConstraintLayout model3dButton = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (model3dButton == null) {
        break missingId;
      }

      id = R.id.textView132;
      TextView textView132 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView132 == null) {
        break missingId;
      }

      id = R.id.textView134;
      TextView textView134 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView134 == null) {
        break missingId;
      }

      id = R.id.textView136;
      TextView textView136 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView136 == null) {
        break missingId;
      }

      id = R.id.textView137;
      TextView textView137 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView137 == null) {
        break missingId;
      }

      id = R.id.textView138;
      TextView textView138 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView138 == null) {
        break missingId;
      }

      id = R.id.textView139;
      TextView textView139 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView139 == null) {
        break missingId;
      }

      id = R.id.textView140;
      TextView textView140 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView140 == null) {
        break missingId;
      }

      id = R.id.textView_t23d;
      TextView textView_t23d = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView_t23d == null) {
        break missingId;
      }

      id = R.id.textView_wm;
      TextView textView_wm = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView_wm == null) {
        break missingId;
      }

      id = R.id.tutorial;
      ConstraintLayout helpButton = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so every argument is non-null as the
      // constructor's annotations require. The root is cast again here, matching the earlier cast
      // into imageView.
      return new FragmentToolPageBinding((ConstraintLayout) rootView, actions_container, bmBanner,
          bottom_region, cutoutButton, feedbackButton, fragment_container, imageView, imageView35, imageView36,
          imageView37, imageView51, imageView52, imageView70, imageView71, imageView72, imageView73,
          imageView_t23d, imageView_wm, makeGifButton, makeVideoButton, materialCenterButton, publishButton,
          watermarkButton, simpleMarqueeView, model3dButton, textView132, textView134, textView136,
          textView137, textView138, textView139, textView140, textView_t23d, textView_wm, helpButton
          );
    }
    // Turns the numeric ID into its full resource name, of the form package:type/entry, so the
    // message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind and inflate never receive a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
