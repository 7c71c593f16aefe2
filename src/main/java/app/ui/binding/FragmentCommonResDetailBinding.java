/*
 * Holds typed references to the views of the fragment_common_res_detail layout so callers can
 * reach them without their own lookups. Callers either pass an inflater to inflate, which builds
 * the tree detached, optionally adds it to the parent and hands it to bind, or pass an existing
 * tree to bind directly. bind looks up each required view by ID in a fixed order. It stops at the
 * first absent one and throws a NullPointerException naming that ID; otherwise it builds the
 * binding through the constructor. The root view must be a ConstraintLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import app.view2.ViewFinder;

import com.google.android.exoplayer2.ui.PlayerView;
import com.elrirel.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import layout.common.views.MyImageView;

/**
 * Every field is final and set once in the constructor; bind stores the root view in both root and
 * contentRoot.
 */
public final class FragmentCommonResDetailBinding implements ViewBinding {
  /**
   * The ConstraintLayout at the top of the tree; when built through bind it is the very same
   * object as contentRoot.
   */
  @NonNull
  public final ConstraintLayout root;

  /**
   * Bound from R.id.back5. Several field names here differ from their IDs, so search by ID when
   * editing the layout.
   */
  @NonNull
  public final ImageView backButton;

  @NonNull
  public final FrameLayout bannerContainer;

  /**
   * Each detail value (duration, filesize, format, fps, ratio, size) has a TextView and a
   * LinearLayout container, and bind requires both.
   */
  @NonNull
  public final TextView duration;

  @NonNull
  public final LinearLayout durationContainer;

  @NonNull
  public final LinearLayout favContainer;

  @NonNull
  public final TextView favText;

  @NonNull
  public final TextView filesize;

  @NonNull
  public final LinearLayout filesizeContainer;

  @NonNull
  public final TextView format;

  @NonNull
  public final LinearLayout formatContainer;

  @NonNull
  public final TextView fps;

  @NonNull
  public final LinearLayout fpsContainer;

  /**
   * Not looked up by ID: bind fills it with rootView itself, cast to ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout contentRoot;

  /**
   * Bound from R.id.imageView60. The view with that ID must be a MyImageView, not just any
   * ImageView.
   */
  @NonNull
  public final MyImageView coverImage;

  /**
   * Bound from R.id.imageView61.
   */
  @NonNull
  public final ImageView overlayImage;

  /**
   * Bound from R.id.like; likeContainer comes from R.id.likecontainer and likeCount from
   * R.id.likecount.
   */
  @NonNull
  public final ImageView likeIcon;

  @NonNull
  public final LinearLayout likeContainer;

  @NonNull
  public final TextView likeCount;

  /**
   * Bound from R.id.list.
   */
  @NonNull
  public final PullLoadMoreRecyclerView recyclerList;

  /**
   * Bound from R.id.make2.
   */
  @NonNull
  public final TextView makeText;

  @NonNull
  public final ImageView playVideoButton;

  @NonNull
  public final TextView ratio;

  @NonNull
  public final LinearLayout ratioContainer;

  /**
   * Bound from R.id.report2.
   */
  @NonNull
  public final TextView reportText;

  @NonNull
  public final ImageView shareIcon;

  @NonNull
  public final LinearLayout shareContainer;

  @NonNull
  public final TextView shareTitle;

  @NonNull
  public final TextView sizeText;

  @NonNull
  public final LinearLayout sizeContainer;

  /**
   * Bound from the ID of the same name, as are textView177 and textView293.
   */
  @NonNull
  public final TextView textView143;

  @NonNull
  public final TextView textView177;

  @NonNull
  public final TextView textView293;

  /**
   * Bound from R.id.title2.
   */
  @NonNull
  public final TextView title;

  @NonNull
  public final ConstraintLayout totalDescContainer;

  /**
   * Bound from R.id.userimage; a CircleImageView from the hdodenhof library.
   */
  @NonNull
  public final CircleImageView userAvatar;

  @NonNull
  public final ConstraintLayout videoContainer;

  /**
   * Bound from R.id.videoView but typed as an ExoPlayer PlayerView, so the layout must declare
   * that class under this ID.
   */
  @NonNull
  public final PlayerView videoPlayer;

  @NonNull
  public final ConstraintLayout videoMaterialContainer;

  public FragmentCommonResDetailBinding(@NonNull ConstraintLayout root,
      @NonNull ImageView backButton, @NonNull FrameLayout bannerContainer,
      @NonNull TextView duration, @NonNull LinearLayout durationContainer,
      @NonNull LinearLayout favContainer, @NonNull TextView favText, @NonNull TextView filesize,
      @NonNull LinearLayout filesizeContainer, @NonNull TextView format,
      @NonNull LinearLayout formatContainer, @NonNull TextView fps,
      @NonNull LinearLayout fpsContainer, @NonNull ConstraintLayout contentRoot,
      @NonNull MyImageView coverImage, @NonNull ImageView overlayImage, @NonNull ImageView likeIcon,
      @NonNull LinearLayout likeContainer, @NonNull TextView likeCount,
      @NonNull PullLoadMoreRecyclerView recyclerList, @NonNull TextView makeText,
      @NonNull ImageView playVideoButton, @NonNull TextView ratio,
      @NonNull LinearLayout ratioContainer, @NonNull TextView reportText,
      @NonNull ImageView shareIcon, @NonNull LinearLayout shareContainer,
      @NonNull TextView shareTitle, @NonNull TextView sizeText, @NonNull LinearLayout sizeContainer,
      @NonNull TextView textView143, @NonNull TextView textView177, @NonNull TextView textView293,
      @NonNull TextView title, @NonNull ConstraintLayout totalDescContainer,
      @NonNull CircleImageView userAvatar, @NonNull ConstraintLayout videoContainer,
      @NonNull PlayerView videoPlayer, @NonNull ConstraintLayout videoMaterialContainer) {
    this.root = root;
    this.backButton = backButton;
    this.bannerContainer = bannerContainer;
    this.duration = duration;
    this.durationContainer = durationContainer;
    this.favContainer = favContainer;
    this.favText = favText;
    this.filesize = filesize;
    this.filesizeContainer = filesizeContainer;
    this.format = format;
    this.formatContainer = formatContainer;
    this.fps = fps;
    this.fpsContainer = fpsContainer;
    this.contentRoot = contentRoot;
    this.coverImage = coverImage;
    this.overlayImage = overlayImage;
    this.likeIcon = likeIcon;
    this.likeContainer = likeContainer;
    this.likeCount = likeCount;
    this.recyclerList = recyclerList;
    this.makeText = makeText;
    this.playVideoButton = playVideoButton;
    this.ratio = ratio;
    this.ratioContainer = ratioContainer;
    this.reportText = reportText;
    this.shareIcon = shareIcon;
    this.shareContainer = shareContainer;
    this.shareTitle = shareTitle;
    this.sizeText = sizeText;
    this.sizeContainer = sizeContainer;
    this.textView143 = textView143;
    this.textView177 = textView177;
    this.textView293 = textView293;
    this.title = title;
    this.totalDescContainer = totalDescContainer;
    this.userAvatar = userAvatar;
    this.videoContainer = videoContainer;
    this.videoPlayer = videoPlayer;
    this.videoMaterialContainer = videoMaterialContainer;
  }

  /**
   * When built by bind this returns the same view as contentRoot.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentCommonResDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_common_res_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the tree has been added, so a missing view throws while the tree already
    // sits inside parent.
    return bind(root);
  }

  /**
   * The labeled block missingId is the single failure exit. Each lookup first records its ID in
   * id, and a null result breaks out of the block, so the code after it can name exactly that ID.
   */
  @NonNull
  public static FragmentCommonResDetailBinding bind(@NonNull View rootView) {
    // Declared outside the block so its last value survives the break; after a break it holds the
    // ID of the lookup that failed.
    int id;
    missingId: {
      // Lookups run in this fixed order and the first absent view wins. For example, if both
      // duration and fps are missing, the message names duration only.
      id = R.id.back5;
      ImageView backButton = ViewFinder.findViewRecursive(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      FrameLayout bannerContainer = ViewFinder.findViewRecursive(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewFinder.findViewRecursive(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.duration_container;
      LinearLayout durationContainer = ViewFinder.findViewRecursive(rootView, id);
      if (durationContainer == null) {
        break missingId;
      }

      id = R.id.fav_container;
      LinearLayout favContainer = ViewFinder.findViewRecursive(rootView, id);
      if (favContainer == null) {
        break missingId;
      }

      id = R.id.fav_text;
      TextView favText = ViewFinder.findViewRecursive(rootView, id);
      if (favText == null) {
        break missingId;
      }

      id = R.id.filesize;
      TextView filesize = ViewFinder.findViewRecursive(rootView, id);
      if (filesize == null) {
        break missingId;
      }

      id = R.id.filesize_container;
      LinearLayout filesizeContainer = ViewFinder.findViewRecursive(rootView, id);
      if (filesizeContainer == null) {
        break missingId;
      }

      id = R.id.format;
      TextView format = ViewFinder.findViewRecursive(rootView, id);
      if (format == null) {
        break missingId;
      }

      id = R.id.format_container;
      LinearLayout formatContainer = ViewFinder.findViewRecursive(rootView, id);
      if (formatContainer == null) {
        break missingId;
      }

      id = R.id.fps;
      TextView fps = ViewFinder.findViewRecursive(rootView, id);
      if (fps == null) {
        break missingId;
      }

      id = R.id.fps_container;
      LinearLayout fpsContainer = ViewFinder.findViewRecursive(rootView, id);
      if (fpsContainer == null) {
        break missingId;
      }

      // The root is cast here, between lookups. A root that is not a ConstraintLayout throws
      // ClassCastException at this point, before the later IDs are checked and instead of the
      // missing-ID exception.
      ConstraintLayout contentRoot = (ConstraintLayout) rootView;

      // The lookup result is assigned straight to a typed local. A view that has this ID but a
      // different class fails at this assignment rather than at the null check.
      id = R.id.imageView60;
      MyImageView coverImage = ViewFinder.findViewRecursive(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      id = R.id.imageView61;
      ImageView overlayImage = ViewFinder.findViewRecursive(rootView, id);
      if (overlayImage == null) {
        break missingId;
      }

      id = R.id.like;
      ImageView likeIcon = ViewFinder.findViewRecursive(rootView, id);
      if (likeIcon == null) {
        break missingId;
      }

      id = R.id.likecontainer;
      LinearLayout likeContainer = ViewFinder.findViewRecursive(rootView, id);
      if (likeContainer == null) {
        break missingId;
      }

      id = R.id.likecount;
      TextView likeCount = ViewFinder.findViewRecursive(rootView, id);
      if (likeCount == null) {
        break missingId;
      }

      id = R.id.list;
      PullLoadMoreRecyclerView recyclerList = ViewFinder.findViewRecursive(rootView, id);
      if (recyclerList == null) {
        break missingId;
      }

      id = R.id.make2;
      TextView makeText = ViewFinder.findViewRecursive(rootView, id);
      if (makeText == null) {
        break missingId;
      }

      id = R.id.playvideo;
      ImageView playVideoButton = ViewFinder.findViewRecursive(rootView, id);
      if (playVideoButton == null) {
        break missingId;
      }

      id = R.id.ratio;
      TextView ratio = ViewFinder.findViewRecursive(rootView, id);
      if (ratio == null) {
        break missingId;
      }

      id = R.id.ratio_container;
      LinearLayout ratioContainer = ViewFinder.findViewRecursive(rootView, id);
      if (ratioContainer == null) {
        break missingId;
      }

      id = R.id.report2;
      TextView reportText = ViewFinder.findViewRecursive(rootView, id);
      if (reportText == null) {
        break missingId;
      }

      id = R.id.share;
      ImageView shareIcon = ViewFinder.findViewRecursive(rootView, id);
      if (shareIcon == null) {
        break missingId;
      }

      id = R.id.share_container;
      LinearLayout shareContainer = ViewFinder.findViewRecursive(rootView, id);
      if (shareContainer == null) {
        break missingId;
      }

      id = R.id.sharetitle;
      TextView shareTitle = ViewFinder.findViewRecursive(rootView, id);
      if (shareTitle == null) {
        break missingId;
      }

      id = R.id.size;
      TextView sizeText = ViewFinder.findViewRecursive(rootView, id);
      if (sizeText == null) {
        break missingId;
      }

      id = R.id.size_container;
      LinearLayout sizeContainer = ViewFinder.findViewRecursive(rootView, id);
      if (sizeContainer == null) {
        break missingId;
      }

      id = R.id.textView143;
      TextView textView143 = ViewFinder.findViewRecursive(rootView, id);
      if (textView143 == null) {
        break missingId;
      }

      id = R.id.textView177;
      TextView textView177 = ViewFinder.findViewRecursive(rootView, id);
      if (textView177 == null) {
        break missingId;
      }

      id = R.id.textView293;
      TextView textView293 = ViewFinder.findViewRecursive(rootView, id);
      if (textView293 == null) {
        break missingId;
      }

      id = R.id.title2;
      TextView title = ViewFinder.findViewRecursive(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.total_desc_container;
      ConstraintLayout totalDescContainer = ViewFinder.findViewRecursive(rootView, id);
      if (totalDescContainer == null) {
        break missingId;
      }

      id = R.id.userimage;
      CircleImageView userAvatar = ViewFinder.findViewRecursive(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.video_container;
      ConstraintLayout videoContainer = ViewFinder.findViewRecursive(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      id = R.id.videoView;
      PlayerView videoPlayer = ViewFinder.findViewRecursive(rootView, id);
      if (videoPlayer == null) {
        break missingId;
      }

      id = R.id.videomaterial_container;
      ConstraintLayout videoMaterialContainer = ViewFinder.findViewRecursive(rootView, id);
      if (videoMaterialContainer == null) {
        break missingId;
      }

      // contentRoot is passed twice, as root and as contentRoot, so both fields hold the same
      // ConstraintLayout.
      return new FragmentCommonResDetailBinding(contentRoot, backButton, bannerContainer, duration,
          durationContainer, favContainer, favText, filesize, filesizeContainer, format,
          formatContainer, fps, fpsContainer, contentRoot, coverImage, overlayImage, likeIcon,
          likeContainer, likeCount, recyclerList, makeText, playVideoButton, ratio, ratioContainer,
          reportText, shareIcon, shareContainer, shareTitle, sizeText, sizeContainer, textView143,
          textView177, textView293, title, totalDescContainer, userAvatar, videoContainer,
          videoPlayer, videoMaterialContainer);
    }
    // getResourceName returns the full package:type/entry form, so the message reads like "Missing
    // required view with ID: <package>:id/back5".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
