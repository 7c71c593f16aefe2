/*
 * Provides final, typed access to the views of the fragment_send_resource layout: two
 * RecyclerViews, a horizontal scroller, two FrameLayouts, an ImageButton, a nested
 * ConstraintLayout and a set of TextViews. inflate builds the tree from the layout, attaches it to
 * the parent only when asked, and passes the root to bind. bind resolves twenty required children
 * in alphabetical order of their ID names and either returns a binding built from the root and all
 * twenty, or throws at the first missing ID with its resource name. Several field names differ
 * from their layout IDs.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elrirel.R;

public final class SendResourceBinding implements ViewBinding {
  /**
   * bind casts the view it is given to ConstraintLayout only after all twenty lookups pass, so a
   * root of another type fails late with ClassCastException.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Read from the ID action_container_sv.
   */
  @NonNull
  public final HorizontalScrollView actionContainer;

  @NonNull
  public final FrameLayout bannerContainer;

  /**
   * Bound from btn_cancel2, so search the layout for that ID rather than for the field name.
   */
  @NonNull
  public final ImageButton btnBack;

  /**
   * Bound from clearall and typed as TextView; the cast in bind fails if the layout declares a
   * class that is not a TextView.
   */
  @NonNull
  public final TextView btnClear;

  /**
   * deviceList comes from devicelist and sendList from itemlist; both must be RecyclerView for the
   * casts in bind to pass.
   */
  @NonNull
  public final RecyclerView deviceList;

  @NonNull
  public final RecyclerView sendList;

  /**
   * Typed and cast as ConstraintLayout; the layout must declare that class under this ID.
   */
  @NonNull
  public final ConstraintLayout linearLayout17;

  /**
   * btnPickFonts, btnAllWorks, btnPickMedia and btnPickWorks are read from sendallfonts,
   * sendallprojects, sendimageorvideos and sendoneproject.
   */
  @NonNull
  public final TextView btnPickFonts;

  @NonNull
  public final TextView btnAllWorks;

  @NonNull
  public final TextView btnPickMedia;

  @NonNull
  public final TextView btnPickWorks;

  /**
   * Read from the ID seperator, spelled that way in the layout, and typed as FrameLayout.
   */
  @NonNull
  public final FrameLayout separator;

  @NonNull
  public final TextView textView111;

  @NonNull
  public final TextView textView112;

  @NonNull
  public final TextView textView113;

  @NonNull
  public final TextView textView114;

  @NonNull
  public final TextView textView115;

  @NonNull
  public final TextView textView117;

  @NonNull
  public final TextView textView118;

  /**
   * Read from total_status, the last ID checked in bind.
   */
  @NonNull
  public final TextView sentCountText;

  /**
   * Arguments are positional and many share a type, so swapping two TextViews compiles but stores
   * the wrong view in a field.
   */
  public SendResourceBinding(@NonNull ConstraintLayout rootView,
      @NonNull HorizontalScrollView actionContainer, @NonNull FrameLayout bannerContainer,
      @NonNull ImageButton btnBack, @NonNull TextView btnClear,
      @NonNull RecyclerView deviceList, @NonNull RecyclerView sendList,
      @NonNull ConstraintLayout linearLayout17, @NonNull TextView btnPickFonts,
      @NonNull TextView btnAllWorks, @NonNull TextView btnPickMedia,
      @NonNull TextView btnPickWorks, @NonNull FrameLayout separator,
      @NonNull TextView textView111, @NonNull TextView textView112, @NonNull TextView textView113,
      @NonNull TextView textView114, @NonNull TextView textView115, @NonNull TextView textView117,
      @NonNull TextView textView118, @NonNull TextView sentCountText) {
    this.rootView = rootView;
    this.actionContainer = actionContainer;
    this.bannerContainer = bannerContainer;
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.deviceList = deviceList;
    this.sendList = sendList;
    this.linearLayout17 = linearLayout17;
    this.btnPickFonts = btnPickFonts;
    this.btnAllWorks = btnAllWorks;
    this.btnPickMedia = btnPickMedia;
    this.btnPickWorks = btnPickWorks;
    this.separator = separator;
    this.textView111 = textView111;
    this.textView112 = textView112;
    this.textView113 = textView113;
    this.textView114 = textView114;
    this.textView115 = textView115;
    this.textView117 = textView117;
    this.textView118 = textView118;
    this.sentCountText = sentCountText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SendResourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so a non-null parent only supplies layout parameters; the addView
    // below attaches it, and true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_send_resource, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SendResourceBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    // id is declared outside the block so the error path knows which lookup failed; the String
    // named missingId after the block does not clash with this label because labels have their own
    // namespace.
    missingId: {
      id = R.id.action_container_sv;
      // findChildViewById searches below the root; a view of another class under this ID throws
      // ClassCastException rather than reaching the null check.
      HorizontalScrollView actionContainer = (HorizontalScrollView) ViewBindings.findChildViewById(rootView, id);
      if (actionContainer == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      FrameLayout bannerContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.btn_cancel2;
      ImageButton btnBack = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.clearall;
      TextView btnClear = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.devicelist;
      RecyclerView deviceList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (deviceList == null) {
        break missingId;
      }

      id = R.id.itemlist;
      RecyclerView sendList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (sendList == null) {
        break missingId;
      }

      id = R.id.linearLayout17;
      ConstraintLayout linearLayout17 = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout17 == null) {
        break missingId;
      }

      id = R.id.sendallfonts;
      TextView btnPickFonts = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (btnPickFonts == null) {
        break missingId;
      }

      id = R.id.sendallprojects;
      TextView btnAllWorks = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (btnAllWorks == null) {
        break missingId;
      }

      id = R.id.sendimageorvideos;
      TextView btnPickMedia = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (btnPickMedia == null) {
        break missingId;
      }

      id = R.id.sendoneproject;
      TextView btnPickWorks = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (btnPickWorks == null) {
        break missingId;
      }

      id = R.id.seperator;
      FrameLayout separator = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.textView111;
      TextView textView111 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView111 == null) {
        break missingId;
      }

      id = R.id.textView112;
      TextView textView112 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView112 == null) {
        break missingId;
      }

      id = R.id.textView113;
      TextView textView113 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView113 == null) {
        break missingId;
      }

      id = R.id.textView114;
      TextView textView114 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView114 == null) {
        break missingId;
      }

      id = R.id.textView115;
      TextView textView115 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView115 == null) {
        break missingId;
      }

      id = R.id.textView117;
      TextView textView117 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView117 == null) {
        break missingId;
      }

      id = R.id.textView118;
      TextView textView118 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView118 == null) {
        break missingId;
      }

      id = R.id.total_status;
      TextView sentCountText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (sentCountText == null) {
        break missingId;
      }

      // Reached only when all twenty lookups returned views.
      return new SendResourceBinding((ConstraintLayout) rootView, actionContainer, bannerContainer,
          btnBack, btnClear, deviceList, sendList, linearLayout17, btnPickFonts,
          btnAllWorks, btnPickMedia, btnPickWorks, separator, textView111, textView112,
          textView113, textView114, textView115, textView117, textView118, sentCountText);
    }
    // getResourceName yields the package:type/entry form; with both clearall and total_status
    // missing, clearall is checked first, so the message ends in id/clearall.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
