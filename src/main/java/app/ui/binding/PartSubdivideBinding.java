/*
 * Gives typed access to the views of the part_subdivide layout: a hide button, one
 * SeekBarWithAddAndMinus and four text views. inflate creates the layout and passes its root to
 * bind. bind resolves six child ids in order and throws on the first absent one. When all are
 * present it builds the binding with the root cast to ConstraintLayout.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;

import layout.common.SafeImageView;
import layout.common.SeekBarWithAddAndMinus;

public final class PartSubdivideBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final SafeImageView hideBt4;

  @NonNull
  public final SeekBarWithAddAndMinus seekBarWithAddAndMinus1;

  @NonNull
  public final TextView textView192;

  @NonNull
  public final TextView textView203;

  @NonNull
  public final TextView textView204;

  @NonNull
  public final TextView textView213;

  public PartSubdivideBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView hideBt4,
      @NonNull SeekBarWithAddAndMinus seekBarWithAddAndMinus1, @NonNull TextView textView192,
      @NonNull TextView textView203, @NonNull TextView textView204, @NonNull TextView textView213) {
    // Only stores references; the @NonNull annotations are not checked at run time, so passing
    // views by hand skips the checks made in bind.
    this.rootView = rootView;
    this.hideBt4 = hideBt4;
    this.seekBarWithAddAndMinus1 = seekBarWithAddAndMinus1;
    this.textView192 = textView192;
    this.textView203 = textView203;
    this.textView204 = textView204;
    this.textView213 = textView213;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartSubdivideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflated root, not the parent, is returned and searched by
    // bind, while the parent still supplies its layout params.
    View root = inflater.inflate(R.layout.part_subdivide, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PartSubdivideBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the first view that was not found.
    int id;
    missingId: {
      id = R.id.hide_bt4;
      SafeImageView hideBt4 = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (hideBt4 == null) {
        break missingId;
      }

      // Same id name as a view in part_face_adjust, but the lookup searches only under this root.
      id = R.id.seekBarWithAddAndMinus1;
      SeekBarWithAddAndMinus seekBarWithAddAndMinus1 = (SeekBarWithAddAndMinus) ViewBindings.findChildViewById(rootView, id);
      if (seekBarWithAddAndMinus1 == null) {
        break missingId;
      }

      id = R.id.textView192;
      TextView textView192 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView192 == null) {
        break missingId;
      }

      id = R.id.textView203;
      TextView textView203 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView203 == null) {
        break missingId;
      }

      id = R.id.textView204;
      TextView textView204 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView204 == null) {
        break missingId;
      }

      id = R.id.textView213;
      TextView textView213 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView213 == null) {
        break missingId;
      }

      // Reached only if all six lookups succeeded; the root cast happens here and throws
      // ClassCastException if the root is not a ConstraintLayout.
      return new PartSubdivideBinding((ConstraintLayout) rootView, hideBt4, seekBarWithAddAndMinus1,
          textView192, textView203, textView204, textView213);
    }
    // Names the id recorded at the failed step; for example, a missing textView203 gives a message
    // ending in its package:id/textView203 name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
