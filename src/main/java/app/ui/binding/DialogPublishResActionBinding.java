/*
 * Holds typed references to the views of the dialog_publish_res_action layout: a ConstraintLayout
 * root and sixteen TextViews. Callers either call inflate, which builds the view tree and hands
 * its root to bind, or call bind directly on a tree they already have. bind looks up each TextView
 * under the root by id and passes them all to the constructor, so an instance exists only once
 * every view was found. The first missing id aborts with a NullPointerException that names it. The
 * fields are final and set once, so a binding stays tied to the tree it was built from.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

public final class DialogPublishResActionBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final TextView createdTime;

  @NonNull
  public final TextView delete;

  @NonNull
  public final TextView edit;

  @NonNull
  public final TextView editAndUpload;

  @NonNull
  public final TextView editGoodsInfo;

  /**
   * Looked up by the id liston. Several fields here differ from their ids in spelling or casing
   * (rejectReason from rejectreason, tradeDetail from tradedetail), so search the layout by the id
   * spelling.
   */
  @NonNull
  public final TextView listOn;

  @NonNull
  public final TextView listOn2;

  @NonNull
  public final TextView reject;

  @NonNull
  public final TextView reject2;

  @NonNull
  public final TextView reject3;

  @NonNull
  public final TextView rejectReason;

  @NonNull
  public final TextView share;

  @NonNull
  public final TextView tradeDetail;

  @NonNull
  public final TextView upload;

  @NonNull
  public final TextView use;

  /**
   * Only assigns fields and checks nothing, so the non-null promise of the fields rests on bind,
   * which calls this only after every lookup succeeded.
   */
  public DialogPublishResActionBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView cancel, @NonNull TextView createdTime, @NonNull TextView delete,
      @NonNull TextView edit, @NonNull TextView editAndUpload, @NonNull TextView editGoodsInfo,
      @NonNull TextView listOn, @NonNull TextView listOn2, @NonNull TextView reject,
      @NonNull TextView reject2, @NonNull TextView reject3, @NonNull TextView rejectReason,
      @NonNull TextView share, @NonNull TextView tradeDetail, @NonNull TextView upload,
      @NonNull TextView use) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.createdTime = createdTime;
    this.delete = delete;
    this.edit = edit;
    this.editAndUpload = editAndUpload;
    this.editGoodsInfo = editGoodsInfo;
    this.listOn = listOn;
    this.listOn2 = listOn2;
    this.reject = reject;
    this.reject2 = reject2;
    this.reject3 = reject3;
    this.rejectReason = rejectReason;
    this.share = share;
    this.tradeDetail = tradeDetail;
    this.upload = upload;
    this.use = use;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPublishResActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attachToParent is true. With true, inflate would
    // return parent rather than the new root, and bind would then search the wrong tree. A
    // non-null parent still supplies layout params for the root, and attaching is left to the
    // addView below.
    View root = inflater.inflate(R.layout.dialog_publish_res_action, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPublishResActionBinding bind(@NonNull View rootView) {
    // id always holds the last id looked up, so when a lookup fails and control breaks out of the
    // labeled block, it names the view that was missing.
    int id;
    // Lookups run in alphabetical order of the id names. If several views are missing, only the
    // first in this order is reported and later ones are not checked.
    missingId: {
      id = R.id.cancel;
      // findChildViewById is generic, so its result is cast to TextView at this assignment; a view
      // of an unrelated type under this id throws ClassCastException here instead of taking the
      // missing-id path.
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.created_time;
      TextView createdTime = ViewBindings.findChildViewById(rootView, id);
      if (createdTime == null) {
        break missingId;
      }

      id = R.id.delete;
      TextView delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.edit;
      TextView edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.edit_and_upload;
      TextView editAndUpload = ViewBindings.findChildViewById(rootView, id);
      if (editAndUpload == null) {
        break missingId;
      }

      id = R.id.edit_goods_info;
      TextView editGoodsInfo = ViewBindings.findChildViewById(rootView, id);
      if (editGoodsInfo == null) {
        break missingId;
      }

      id = R.id.liston;
      TextView listOn = ViewBindings.findChildViewById(rootView, id);
      if (listOn == null) {
        break missingId;
      }

      id = R.id.liston2;
      TextView listOn2 = ViewBindings.findChildViewById(rootView, id);
      if (listOn2 == null) {
        break missingId;
      }

      id = R.id.reject;
      TextView reject = ViewBindings.findChildViewById(rootView, id);
      if (reject == null) {
        break missingId;
      }

      id = R.id.reject2;
      TextView reject2 = ViewBindings.findChildViewById(rootView, id);
      if (reject2 == null) {
        break missingId;
      }

      id = R.id.reject3;
      TextView reject3 = ViewBindings.findChildViewById(rootView, id);
      if (reject3 == null) {
        break missingId;
      }

      id = R.id.rejectreason;
      TextView rejectReason = ViewBindings.findChildViewById(rootView, id);
      if (rejectReason == null) {
        break missingId;
      }

      id = R.id.share;
      TextView share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.tradedetail;
      TextView tradeDetail = ViewBindings.findChildViewById(rootView, id);
      if (tradeDetail == null) {
        break missingId;
      }

      id = R.id.upload;
      TextView upload = ViewBindings.findChildViewById(rootView, id);
      if (upload == null) {
        break missingId;
      }

      id = R.id.use;
      TextView use = ViewBindings.findChildViewById(rootView, id);
      if (use == null) {
        break missingId;
      }

      // Casting rootView requires the root to be a ConstraintLayout; any other root type throws
      // ClassCastException even when all sixteen views exist.
      return new DialogPublishResActionBinding((ConstraintLayout) rootView, cancel, createdTime,
          delete, edit, editAndUpload, editGoodsInfo, listOn, listOn2, reject, reject2, reject3,
          rejectReason, share, tradeDetail, upload, use);
    }
    // Example: if created_time is absent, id still holds R.id.created_time from the step before
    // the break, and the message ends with its full resource name in package:id/created_time form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
