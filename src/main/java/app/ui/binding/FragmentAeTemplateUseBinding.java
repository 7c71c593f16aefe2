/*
 * Wraps the fragment_a_e_template_use layout in an object whose final fields hold its views. The
 * layout holds an ExoPlayer PlayerView, a RecyclerView, a ProgressBar, image and text views and
 * several containers. inflate creates the tree from the layout resource and forwards its root to
 * bind. bind resolves every required child by id in a fixed sequence, reuses the root itself as
 * the imagecontainer view, and builds the binding through the constructor. No view is configured
 * here, and any missing id ends construction with a NullPointerException that names it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerView;
import com.elrirel.R;

public final class FragmentAeTemplateUseBinding implements ViewBinding {
  /**
   * The inflated root; imagecontainer holds the very same object, because bind assigns both from
   * its single argument.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout actionBk;

  @NonNull
  public final LinearLayout actionItems;

  @NonNull
  public final ImageView back;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final ConstraintLayout catalist;

  @NonNull
  public final LinearLayout crop;

  @NonNull
  public final TextView editProj;

  /**
   * Refers to the root view, not to a child, so it is never null and needs no lookup; a layout
   * change that moves the root's role to another view would need bind changed too.
   */
  @NonNull
  public final ConstraintLayout imagecontainer;

  @NonNull
  public final TextView image;

  @NonNull
  public final ImageView imageView41;

  @NonNull
  public final ImageView imageView42;

  @NonNull
  public final ImageView imageView43;

  @NonNull
  public final ImageView imageView431;

  /**
   * Only the reference is held: no adapter or layout manager is set here, so the list shows
   * nothing until code using this binding supplies them.
   */
  @NonNull
  public final RecyclerView imagelist;

  @NonNull
  public final FrameLayout itemlist;

  @NonNull
  public final TextView next;

  @NonNull
  public final ImageView playvideo;

  @NonNull
  public final ProgressBar progressBar3;

  @NonNull
  public final LinearLayout replace;

  @NonNull
  public final LinearLayout reset;

  @NonNull
  public final TextView textView170;

  @NonNull
  public final TextView textView59;

  @NonNull
  public final TextView textView60;

  @NonNull
  public final TextView textView601;

  @NonNull
  public final TextView textView94;

  @NonNull
  public final TextView texts;

  @NonNull
  public final LinearLayout trim;

  @NonNull
  public final ConstraintLayout videoContainer;

  /**
   * ExoPlayer's PlayerView is stored as found; the binding attaches no player, so playback setup
   * and release stay with whoever owns this binding.
   */
  @NonNull
  public final PlayerView videoView;

  /**
   * Assigns each argument to its field unchanged, in the same order as the parameter list; bind
   * passes them in that order, so reordering parameters means updating the call in bind to match.
   */
  public FragmentAeTemplateUseBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout actionBk, @NonNull LinearLayout actionItems, @NonNull ImageView back,
      @NonNull FrameLayout bannerContainer, @NonNull ConstraintLayout catalist,
      @NonNull LinearLayout crop, @NonNull TextView editProj,
      @NonNull ConstraintLayout imagecontainer, @NonNull TextView image,
      @NonNull ImageView imageView41, @NonNull ImageView imageView42, @NonNull ImageView imageView43,
      @NonNull ImageView imageView431, @NonNull RecyclerView imagelist,
      @NonNull FrameLayout itemlist, @NonNull TextView next, @NonNull ImageView playvideo,
      @NonNull ProgressBar progressBar3, @NonNull LinearLayout replace, @NonNull LinearLayout reset,
      @NonNull TextView textView170, @NonNull TextView textView59, @NonNull TextView textView60,
      @NonNull TextView textView601, @NonNull TextView textView94, @NonNull TextView texts,
      @NonNull LinearLayout trim, @NonNull ConstraintLayout videoContainer,
      @NonNull PlayerView videoView) {
    this.rootView = rootView;
    this.actionBk = actionBk;
    this.actionItems = actionItems;
    this.back = back;
    this.bannerContainer = bannerContainer;
    this.catalist = catalist;
    this.crop = crop;
    this.editProj = editProj;
    this.imagecontainer = imagecontainer;
    this.image = image;
    this.imageView41 = imageView41;
    this.imageView42 = imageView42;
    this.imageView43 = imageView43;
    this.imageView431 = imageView431;
    this.imagelist = imagelist;
    this.itemlist = itemlist;
    this.next = next;
    this.playvideo = playvideo;
    this.progressBar3 = progressBar3;
    this.replace = replace;
    this.reset = reset;
    this.textView170 = textView170;
    this.textView59 = textView59;
    this.textView60 = textView60;
    this.textView601 = textView601;
    this.textView94 = textView94;
    this.texts = texts;
    this.trim = trim;
    this.videoContainer = videoContainer;
    this.videoView = videoView;
  }

  /**
   * Returns the root so generic ViewBinding code can place the whole layout, for example as a
   * fragment's content view.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passing parent with attachToRoot false lets the inflater derive the root's layout params from
   * parent without attaching it; attachment happens only through addView when attachToParent is
   * true, and then parent must not be null.
   */
  @NonNull
  public static FragmentAeTemplateUseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_a_e_template_use, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every lookup first records its id, then searches rootView's hierarchy, then breaks on null.
   * For example, if the layout lacked the crop view, the lookups from action_bk through catalist
   * would succeed, id would hold R.id.crop, the break would run, and the message would end in the
   * resource name for id/crop; edit_proj and the later ids would not be checked at all, even if
   * they were also missing.
   */
  @NonNull
  public static FragmentAeTemplateUseBinding bind(@NonNull View rootView) {
    int id;
    // The label marks the block whose early exits all land on the error path below it.
    missingId:
    {
      id = R.id.action_bk;
      FrameLayout actionBk = ViewBindings.findChildViewById(rootView, id);
      if (actionBk == null) {
        break missingId;
      }

      id = R.id.action_items;
      LinearLayout actionItems = ViewBindings.findChildViewById(rootView, id);
      if (actionItems == null) {
        break missingId;
      }

      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.catalist;
      ConstraintLayout catalist = ViewBindings.findChildViewById(rootView, id);
      if (catalist == null) {
        break missingId;
      }

      id = R.id.crop;
      LinearLayout crop = ViewBindings.findChildViewById(rootView, id);
      if (crop == null) {
        break missingId;
      }

      id = R.id.edit_proj;
      TextView editProj = ViewBindings.findChildViewById(rootView, id);
      if (editProj == null) {
        break missingId;
      }

      // The root view itself is exposed as this field.
      ConstraintLayout imagecontainer = (ConstraintLayout) rootView;

      id = R.id.image;
      TextView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.imageView41;
      ImageView imageView41 = ViewBindings.findChildViewById(rootView, id);
      if (imageView41 == null) {
        break missingId;
      }

      id = R.id.imageView42;
      ImageView imageView42 = ViewBindings.findChildViewById(rootView, id);
      if (imageView42 == null) {
        break missingId;
      }

      id = R.id.imageView43;
      ImageView imageView43 = ViewBindings.findChildViewById(rootView, id);
      if (imageView43 == null) {
        break missingId;
      }

      id = R.id.imageView431;
      ImageView imageView431 = ViewBindings.findChildViewById(rootView, id);
      if (imageView431 == null) {
        break missingId;
      }

      id = R.id.imagelist;
      RecyclerView imagelist = ViewBindings.findChildViewById(rootView, id);
      if (imagelist == null) {
        break missingId;
      }

      id = R.id.itemlist;
      FrameLayout itemlist = ViewBindings.findChildViewById(rootView, id);
      if (itemlist == null) {
        break missingId;
      }

      id = R.id.next;
      TextView next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.playvideo;
      ImageView playvideo = ViewBindings.findChildViewById(rootView, id);
      if (playvideo == null) {
        break missingId;
      }

      id = R.id.progressBar3;
      ProgressBar progressBar3 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar3 == null) {
        break missingId;
      }

      id = R.id.replace;
      LinearLayout replace = ViewBindings.findChildViewById(rootView, id);
      if (replace == null) {
        break missingId;
      }

      id = R.id.reset;
      LinearLayout reset = ViewBindings.findChildViewById(rootView, id);
      if (reset == null) {
        break missingId;
      }

      id = R.id.textView170;
      TextView textView170 = ViewBindings.findChildViewById(rootView, id);
      if (textView170 == null) {
        break missingId;
      }

      id = R.id.textView59;
      TextView textView59 = ViewBindings.findChildViewById(rootView, id);
      if (textView59 == null) {
        break missingId;
      }

      id = R.id.textView60;
      TextView textView60 = ViewBindings.findChildViewById(rootView, id);
      if (textView60 == null) {
        break missingId;
      }

      id = R.id.textView601;
      TextView textView601 = ViewBindings.findChildViewById(rootView, id);
      if (textView601 == null) {
        break missingId;
      }

      id = R.id.textView94;
      TextView textView94 = ViewBindings.findChildViewById(rootView, id);
      if (textView94 == null) {
        break missingId;
      }

      id = R.id.texts;
      TextView texts = ViewBindings.findChildViewById(rootView, id);
      if (texts == null) {
        break missingId;
      }

      id = R.id.trim;
      LinearLayout trim = ViewBindings.findChildViewById(rootView, id);
      if (trim == null) {
        break missingId;
      }

      id = R.id.video_container;
      ConstraintLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      id = R.id.videoView;
      PlayerView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view; the root is cast again for the
      // rootView argument and also passed as imagecontainer.
      return new FragmentAeTemplateUseBinding((ConstraintLayout) rootView, actionBk, actionItems,
          back, bannerContainer, catalist, crop, editProj, imagecontainer, image,
          imageView41, imageView42, imageView43, imageView431, imagelist, itemlist, next,
          playvideo, progressBar3, replace, reset, textView170, textView59, textView60, textView601,
          textView94, texts, trim, videoContainer, videoView);
    }
    // id still holds the value assigned just before the failing lookup, and getResourceName
    // converts it into a readable qualified name.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown rather than returning null, so inflate never returns a
    // partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
