/*
 * Binds the glb_texture layout. inflate creates the tree from the layout resource and passes its
 * root to bind, which collects eight children into final fields: a hide button and its container,
 * a horizontal scroll view, a RecyclerView and four text views. The root is kept only as rootView.
 * A missing child makes bind throw, naming the first absent id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

import layout.common.SafeImageView;

public final class GlbTextureBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final SafeImageView hide;

  @NonNull
  public final LinearLayout hideContainer;

  @NonNull
  public final HorizontalScrollView scrollView;

  @NonNull
  public final RecyclerView nodesList;

  @NonNull
  public final TextView textView261;

  @NonNull
  public final TextView textView262;

  @NonNull
  public final TextView textView263;

  @NonNull
  public final TextView textView44;

  public GlbTextureBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView hide,
      @NonNull LinearLayout hideContainer, @NonNull HorizontalScrollView scrollView,
      @NonNull RecyclerView nodesList, @NonNull TextView textView261,
      @NonNull TextView textView262, @NonNull TextView textView263, @NonNull TextView textView44) {
    this.rootView = rootView;
    this.hide = hide;
    this.hideContainer = hideContainer;
    this.scrollView = scrollView;
    this.nodesList = nodesList;
    this.textView261 = textView261;
    this.textView262 = textView262;
    this.textView263 = textView263;
    this.textView44 = textView44;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GlbTextureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only to supply layout params; attaching happens after inflation and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.glb_texture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GlbTextureBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    missingId: {
      // findChildViewById searches within each child of the root in turn, so an id placed on the
      // root itself is not found. If two children share an id, the one found under the earlier
      // child wins.
      id = R.id.hide;
      SafeImageView hide = ViewBindings.findChildViewById(rootView, id);
      if (hide == null) {
        break missingId;
      }

      id = R.id.hide_container;
      LinearLayout hideContainer = ViewBindings.findChildViewById(rootView, id);
      if (hideContainer == null) {
        break missingId;
      }

      id = R.id.horizontalScrollView4;
      HorizontalScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.nodes_list;
      RecyclerView nodesList = ViewBindings.findChildViewById(rootView, id);
      if (nodesList == null) {
        break missingId;
      }

      // If several of the text views are absent, the exception names only the earliest in this
      // sequence, textView261 before textView44.
      id = R.id.textView261;
      TextView textView261 = ViewBindings.findChildViewById(rootView, id);
      if (textView261 == null) {
        break missingId;
      }

      id = R.id.textView262;
      TextView textView262 = ViewBindings.findChildViewById(rootView, id);
      if (textView262 == null) {
        break missingId;
      }

      id = R.id.textView263;
      TextView textView263 = ViewBindings.findChildViewById(rootView, id);
      if (textView263 == null) {
        break missingId;
      }

      id = R.id.textView44;
      TextView textView44 = ViewBindings.findChildViewById(rootView, id);
      if (textView44 == null) {
        break missingId;
      }

      // The four TextView parameters share a type, so their order must match the constructor's or
      // the fields swap without a compile error.
      return new GlbTextureBinding((ConstraintLayout) rootView, hide, hideContainer, scrollView,
          nodesList, textView261, textView262, textView263, textView44);
    }
    // For a layout lacking the scroll view, id is horizontalScrollView4 and the message ends in
    // id/horizontalScrollView4.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
