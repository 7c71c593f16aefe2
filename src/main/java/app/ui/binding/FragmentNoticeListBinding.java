/*
 * Gives typed access to the loading indicator, back button, filter, list and message containers,
 * their red image views, the expandable recycler view and several text views of the
 * fragment_notice_list layout. inflate creates the layout and passes its root to bind. bind
 * resolves sixteen child ids in a fixed order and throws on the first one that is absent. Only a
 * complete set of views reaches the constructor, which just stores them. rootLayout is not looked
 * up: it is the root itself, so it and rootView name the same object.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;
import com.wang.avi.AVLoadingIndicatorView;

import layout.common.SafeImageView;

import pokercc.android.expandablerecyclerview.ExpandableRecyclerView;

public final class FragmentNoticeListBinding implements ViewBinding {
  /**
   * The view that getRoot returns and the one every lookup in bind searches under.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AVLoadingIndicatorView aviLoading;

  @NonNull
  public final SafeImageView backBt11;

  @NonNull
  public final ConstraintLayout filterContainer;

  /**
   * Same object as rootView, because bind casts the root instead of finding a child, so changes
   * made through either field affect one view.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ConstraintLayout listContainer;

  @NonNull
  public final ConstraintLayout myMessageContainer;

  @NonNull
  public final ImageView myMessageContainerRed;

  @NonNull
  public final ConstraintLayout notifyContainer;

  @NonNull
  public final ImageView notifyContainerRed;

  @NonNull
  public final ExpandableRecyclerView recyclerView;

  @NonNull
  public final TextView textView287;

  @NonNull
  public final TextView textView288;

  @NonNull
  public final TextView textView289;

  @NonNull
  public final TextView textView290;

  @NonNull
  public final TextView textView292;

  @NonNull
  public final ConstraintLayout unreadContainer;

  @NonNull
  public final ImageView unreadContainerRed;

  public FragmentNoticeListBinding(@NonNull ConstraintLayout rootView,
      @NonNull AVLoadingIndicatorView aviLoading, @NonNull SafeImageView backBt11,
      @NonNull ConstraintLayout filterContainer, @NonNull ConstraintLayout rootLayout,
      @NonNull ConstraintLayout listContainer, @NonNull ConstraintLayout myMessageContainer,
      @NonNull ImageView myMessageContainerRed, @NonNull ConstraintLayout notifyContainer,
      @NonNull ImageView notifyContainerRed, @NonNull ExpandableRecyclerView recyclerView,
      @NonNull TextView textView287, @NonNull TextView textView288, @NonNull TextView textView289,
      @NonNull TextView textView290, @NonNull TextView textView292,
      @NonNull ConstraintLayout unreadContainer, @NonNull ImageView unreadContainerRed) {
    // Only stores references; no null or type check happens here, so a caller that skips bind must
    // itself pass views that meet the @NonNull contracts.
    this.rootView = rootView;
    this.aviLoading = aviLoading;
    this.backBt11 = backBt11;
    this.filterContainer = filterContainer;
    this.rootLayout = rootLayout;
    this.listContainer = listContainer;
    this.myMessageContainer = myMessageContainer;
    this.myMessageContainerRed = myMessageContainerRed;
    this.notifyContainer = notifyContainer;
    this.notifyContainerRed = notifyContainerRed;
    this.recyclerView = recyclerView;
    this.textView287 = textView287;
    this.textView288 = textView288;
    this.textView289 = textView289;
    this.textView290 = textView290;
    this.textView292 = textView292;
    this.unreadContainer = unreadContainer;
    this.unreadContainerRed = unreadContainerRed;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the view passed to bind; this is the view a caller attaches to a parent or uses as
    // fragment content.
    return rootView;
  }

  @NonNull
  public static FragmentNoticeListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the parent only supplies layout params and the returned view is
    // the new root, not the parent; bind would otherwise search the parent's tree.
    View root = inflater.inflate(R.layout.fragment_notice_list, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNoticeListBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the first view that was not found.
    int id;
    missingId: {
      // Lookups run in field order, so when several views are absent only the first in this
      // sequence, avi_loading before back_bt11 and so on, appears in the exception.
      id = R.id.avi_loading;
      // Each cast assumes the layout gives this id a compatible view class; a mismatch throws
      // ClassCastException here instead of the missing-view exception below.
      AVLoadingIndicatorView aviLoading = (AVLoadingIndicatorView) ViewBindings.findChildViewById(rootView, id);
      if (aviLoading == null) {
        break missingId;
      }

      id = R.id.back_bt11;
      SafeImageView backBt11 = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (backBt11 == null) {
        break missingId;
      }

      id = R.id.filter_container;
      ConstraintLayout filterContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (filterContainer == null) {
        break missingId;
      }

      // No lookup and no null check: this step can never jump to the failure path, though the cast
      // throws ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.list_container;
      ConstraintLayout listContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.my_message_container;
      ConstraintLayout myMessageContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (myMessageContainer == null) {
        break missingId;
      }

      id = R.id.my_message_container_red;
      ImageView myMessageContainerRed = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (myMessageContainerRed == null) {
        break missingId;
      }

      id = R.id.notify_container;
      ConstraintLayout notifyContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (notifyContainer == null) {
        break missingId;
      }

      id = R.id.notify_container_red;
      ImageView notifyContainerRed = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (notifyContainerRed == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      ExpandableRecyclerView recyclerView = (ExpandableRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.textView287;
      TextView textView287 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView287 == null) {
        break missingId;
      }

      id = R.id.textView288;
      TextView textView288 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView288 == null) {
        break missingId;
      }

      id = R.id.textView289;
      TextView textView289 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView289 == null) {
        break missingId;
      }

      id = R.id.textView290;
      TextView textView290 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView290 == null) {
        break missingId;
      }

      id = R.id.textView292;
      TextView textView292 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView292 == null) {
        break missingId;
      }

      id = R.id.unread_container;
      ConstraintLayout unreadContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (unreadContainer == null) {
        break missingId;
      }

      // Last required id; getting past this check means all sixteen looked-up children exist.
      id = R.id.unread_container_red;
      ImageView unreadContainerRed = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (unreadContainerRed == null) {
        break missingId;
      }

      // The root goes in twice, once cast as rootView and once as rootLayout, which is why the two
      // fields are the same view.
      return new FragmentNoticeListBinding((ConstraintLayout) rootView, aviLoading, backBt11,
          filterContainer, rootLayout, listContainer, myMessageContainer, myMessageContainerRed,
          notifyContainer, notifyContainerRed, recyclerView, textView287, textView288, textView289,
          textView290, textView292, unreadContainer, unreadContainerRed);
    }
    // Reads the name of the id recorded at the failed step; for example, if filter_container is
    // absent the message ends with its package:id/filter_container name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
