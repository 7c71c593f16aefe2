/*
 * Holds typed references to the views of one inflated layout so callers can reach them without
 * doing their own lookups. inflate builds the view tree, using the parent only for layout
 * parameters. It can then attach the tree and hands it to bind. bind looks up every required child
 * by ID. It either builds the holder or throws, naming the first ID it could not find. Every field
 * is final and set once in the constructor, so a holder keeps pointing at the tree it was bound
 * to.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerView;
import com.elrirel.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class PageBuyBinding implements ViewBinding {

  /**
   * Outermost layout, which getRoot returns. bind passes the same cast root view for both this
   * field and container, so the two reference one object.
   */
  @NonNull public final ConstraintLayout root;

  @NonNull public final ImageView back;

  @NonNull public final FrameLayout bannerContainer;

  /**
   * Found by lookup under the ID constraintLayout, so unlike root and container it is a separate
   * descendant view.
   */
  @NonNull public final ConstraintLayout constraintLayout;

  @NonNull public final TextView desc;

  @NonNull public final TextView editProj;

  /**
   * Same object as root, because bind does no lookup for it and reuses the root view.
   */
  @NonNull public final ConstraintLayout container;

  @NonNull public final ImageView like;

  @NonNull public final LinearLayout likeContainer;

  @NonNull public final TextView likeCount;

  @NonNull public final TextView make;

  @NonNull public final ImageView playVideo;

  @NonNull public final ProgressBar progressBar;

  @NonNull public final TextView reject;

  @NonNull public final TextView report;

  @NonNull public final TextView setToEmoji;

  @NonNull public final ImageView share;

  @NonNull public final LinearLayout shareContainer;

  @NonNull public final TextView shareTitle;

  @NonNull public final TextView title;

  @NonNull public final CircleImageView userImage;

  @NonNull public final PlayerView videoView;

  /**
   * Stores each view as given, with no checks of its own. When called from bind, every argument
   * has already been checked non-null.
   */
  public PageBuyBinding(
      @NonNull ConstraintLayout root,
      @NonNull ImageView back,
      @NonNull FrameLayout bannerContainer,
      @NonNull ConstraintLayout constraintLayout,
      @NonNull TextView desc,
      @NonNull TextView editProj,
      @NonNull ConstraintLayout container,
      @NonNull ImageView like,
      @NonNull LinearLayout likeContainer,
      @NonNull TextView likeCount,
      @NonNull TextView make,
      @NonNull ImageView playVideo,
      @NonNull ProgressBar progressBar,
      @NonNull TextView reject,
      @NonNull TextView report,
      @NonNull TextView setToEmoji,
      @NonNull ImageView share,
      @NonNull LinearLayout shareContainer,
      @NonNull TextView shareTitle,
      @NonNull TextView title,
      @NonNull CircleImageView userImage,
      @NonNull PlayerView videoView) {
    this.root = root;
    this.back = back;
    this.bannerContainer = bannerContainer;
    this.constraintLayout = constraintLayout;
    this.desc = desc;
    this.editProj = editProj;
    this.container = container;
    this.like = like;
    this.likeContainer = likeContainer;
    this.likeCount = likeCount;
    this.make = make;
    this.playVideo = playVideo;
    this.progressBar = progressBar;
    this.reject = reject;
    this.report = report;
    this.setToEmoji = setToEmoji;
    this.share = share;
    this.shareContainer = shareContainer;
    this.shareTitle = shareTitle;
    this.title = title;
    this.userImage = userImage;
    this.videoView = videoView;
  }

  /**
   * Satisfies ViewBinding with the outermost layout. When the holder is built by bind, this is the
   * same object as container.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static PageBuyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToRoot false gives the root the parent's layout parameters without
    // adding it. Attachment therefore happens only through the explicit addView below.
    View root = inflater.inflate(R.layout.fragment_a_e_template_buy_page, parent, false);
    // parent is dereferenced only on this branch, so a null parent is accepted when attachToParent
    // is false.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups run on the inflated root rather than on parent, so views elsewhere in parent are
    // never matched.
    return bind(root);
  }

  @NonNull
  public static PageBuyBinding bind(@NonNull View rootView) {
    // Set just before each lookup, so at a break it holds the resource ID of the view that was not
    // found.
    int id;
    // Labeled block: each found view falls through to the next lookup, and the first null breaks
    // out to the error path. Lookup order therefore decides which ID is reported when several are
    // missing.
    missingId: {
      id = R.id.back;
      // findChildViewById searches the root's children and their descendants, not the root itself.
      // It returns null rather than throwing when nothing matches.
      ImageView back = (ImageView)ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      FrameLayout bannerContainer = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = (ConstraintLayout)ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.desc;
      TextView desc = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.edit_proj;
      TextView editProj = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (editProj == null) {
        break missingId;
      }

      // No lookup here: the root itself is used and id is not updated. A root that is not a
      // ConstraintLayout fails with ClassCastException instead of the missing-view message.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.like;
      ImageView like = (ImageView)ViewBindings.findChildViewById(rootView, id);
      if (like == null) {
        break missingId;
      }

      id = R.id.likecontainer;
      LinearLayout likeContainer = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
      if (likeContainer == null) {
        break missingId;
      }

      id = R.id.likecount;
      TextView likeCount = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (likeCount == null) {
        break missingId;
      }

      id = R.id.make;
      TextView make = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (make == null) {
        break missingId;
      }

      // From here on some ID names differ from field names (playvideo2, progressBar3, settoemoji,
      // likecontainer), so searching the layout by field name will not find these views.
      id = R.id.playvideo2;
      ImageView playVideo = (ImageView)ViewBindings.findChildViewById(rootView, id);
      if (playVideo == null) {
        break missingId;
      }

      id = R.id.progressBar3;
      ProgressBar progressBar = (ProgressBar)ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.reject;
      TextView reject = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (reject == null) {
        break missingId;
      }

      id = R.id.report;
      TextView report = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (report == null) {
        break missingId;
      }

      id = R.id.settoemoji;
      TextView setToEmoji = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (setToEmoji == null) {
        break missingId;
      }

      id = R.id.share;
      ImageView share = (ImageView)ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.share_container;
      LinearLayout shareContainer = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
      if (shareContainer == null) {
        break missingId;
      }

      id = R.id.sharetitle;
      TextView shareTitle = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (shareTitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.userimage;
      CircleImageView userImage = (CircleImageView)ViewBindings.findChildViewById(rootView, id);
      if (userImage == null) {
        break missingId;
      }

      id = R.id.videoView;
      PlayerView videoView = (PlayerView)ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // container fills both the first and the seventh constructor parameter, which is what makes
      // root and container the same object.
      return new PageBuyBinding(container, back, bannerContainer,
          constraintLayout, desc, editProj, container, like, likeContainer, likeCount, make,
          playVideo, progressBar, reject, report, setToEmoji, share, shareContainer, shareTitle,
          title, userImage, videoView);
    }
    // getResourceName turns the saved ID into its package:type/entry name. For example, if back
    // through edit_proj are found but like is absent, id still equals R.id.like and the message
    // names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException carrying that name, so a layout lacking
    // any required ID fails at bind time rather than on first use of the field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
