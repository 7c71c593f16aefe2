/*
 * Binds the fragment_receive_resource layout. inflate expands the resource and hands its root to
 * bind. bind resolves fifteen required children by id and builds one holder. The root appears
 * twice, as rootView and as rootLayout, and both fields refer to the same object. The children
 * include a banner container, a cancel button, a RecyclerView item list, several text views and a
 * Guideline. Binding either yields every view or throws, naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

public final class ReceiveResourceBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final ImageButton btnCancel;

  @NonNull
  public final TextView copyIp;

  @NonNull
  public final ConstraintLayout descContainer;

  // The root layout, bound a second time under its own id.
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final FrameLayout frameLayout17;

  /**
   * Although a Guideline only positions siblings inside a ConstraintLayout and draws nothing, it
   * is still a required child: bind throws if it is absent.
   */
  @NonNull
  public final Guideline guideline16;

  @NonNull
  public final RecyclerView itemList;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView serverIp;

  @NonNull
  public final TextView textView107;

  @NonNull
  public final TextView textView108;

  @NonNull
  public final TextView textView109;

  @NonNull
  public final TextView textView110;

  @NonNull
  public final TextView textView116;

  @NonNull
  public final TextView totalStatus;

  /**
   * Takes seventeen positional arguments. bind passes the same ConstraintLayout for both rootView
   * and rootLayout, so anything done through one field is visible through the other.
   */
  public ReceiveResourceBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout bannerContainer, @NonNull ImageButton btnCancel,
      @NonNull TextView copyIp, @NonNull ConstraintLayout descContainer,
      @NonNull ConstraintLayout rootLayout,
      @NonNull FrameLayout frameLayout17, @NonNull Guideline guideline16,
      @NonNull RecyclerView itemList, @NonNull TextView name, @NonNull TextView serverIp,
      @NonNull TextView textView107, @NonNull TextView textView108, @NonNull TextView textView109,
      @NonNull TextView textView110, @NonNull TextView textView116, @NonNull TextView totalStatus) {
    this.rootView = rootView;
    this.bannerContainer = bannerContainer;
    this.btnCancel = btnCancel;
    this.copyIp = copyIp;
    this.descContainer = descContainer;
    this.rootLayout = rootLayout;
    this.frameLayout17 = frameLayout17;
    this.guideline16 = guideline16;
    this.itemList = itemList;
    this.name = name;
    this.serverIp = serverIp;
    this.textView107 = textView107;
    this.textView108 = textView108;
    this.textView109 = textView109;
    this.textView110 = textView110;
    this.textView116 = textView116;
    this.totalStatus = totalStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the object also exposed as rootLayout when the instance came from bind.
    return rootView;
  }

  @NonNull
  public static ReceiveResourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater receives parent only for layout params. Attachment is left to the next step so
    // the caller decides it.
    View root = inflater.inflate(R.layout.fragment_receive_resource, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent is dereferenced here and must therefore be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReceiveResourceBinding bind(@NonNull View rootView) {
    // Set before each lookup, so on a break it holds the resource id of the first child that was
    // not found.
    int id;
    missingId: {
      id = R.id.bannerContainer;
      FrameLayout bannerContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      ImageButton btnCancel = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      // The layout id is copyip, all lower case. The field uses camel case, so the two names
      // differ, and serverip/serverIp and itemlist/itemList follow the same pattern.
      id = R.id.copyip;
      TextView copyIp = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (copyIp == null) {
        break missingId;
      }

      id = R.id.desccontainer;
      ConstraintLayout descContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (descContainer == null) {
        break missingId;
      }

      // The root is cast midway through the lookups, once for both root fields. If the root is not
      // a ConstraintLayout, ClassCastException is thrown here, before the remaining ids are
      // checked.
      ConstraintLayout rootView_ = (ConstraintLayout) rootView;

      id = R.id.frameLayout17;
      FrameLayout frameLayout17 = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (frameLayout17 == null) {
        break missingId;
      }

      id = R.id.guideline16;
      Guideline guideline16 = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (guideline16 == null) {
        break missingId;
      }

      id = R.id.itemlist;
      // Only the view itself is bound. Nothing here sets an adapter or a layout manager on the
      // list.
      RecyclerView itemList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (itemList == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.serverip;
      TextView serverIp = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (serverIp == null) {
        break missingId;
      }

      id = R.id.textView107;
      TextView textView107 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView107 == null) {
        break missingId;
      }

      id = R.id.textView108;
      TextView textView108 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView108 == null) {
        break missingId;
      }

      id = R.id.textView109;
      TextView textView109 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView109 == null) {
        break missingId;
      }

      id = R.id.textView110;
      TextView textView110 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView110 == null) {
        break missingId;
      }

      id = R.id.textView116;
      TextView textView116 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView116 == null) {
        break missingId;
      }

      id = R.id.total_status;
      TextView totalStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (totalStatus == null) {
        break missingId;
      }

      // rootView_ is passed twice, as the root and as rootLayout. Reached only when all fifteen
      // lookups succeed.
      return new ReceiveResourceBinding(rootView_, bannerContainer, btnCancel, copyIp,
          descContainer, rootView_, frameLayout17, guideline16, itemList, name, serverIp,
          textView107, textView108, textView109, textView110, textView116, totalStatus);
    }
    // The numeric id is expanded to package:type/entry, so the exception names the layout entry
    // that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
