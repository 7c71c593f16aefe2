/*
 * Gives typed, final references to the views of the fade_effect_ui layout so callers skip repeated
 * ID lookups. inflate builds the tree from that layout, adds it to the parent only when asked, and
 * passes the new root to bind. bind looks up eight required children in alphabetical order of
 * their ID names, then either builds the binding from the root plus those children or throws,
 * naming the first ID it could not find.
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

public final class FadeEffectBinding implements ViewBinding {
  /**
   * Top of the tree; bind casts the view it receives to ConstraintLayout only after every child
   * lookup succeeds, so a root of another type fails there with ClassCastException.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Bound from the ID hide_bt3; search the layout by that ID, not by the field name.
   */
  @NonNull
  public final SafeImageView hideButton3;

  /**
   * seekBar2 and seekBar4 come from seekBarWithAddAndMinus2 and seekBarWithAddAndMinus4.
   */
  @NonNull
  public final SeekBarWithAddAndMinus seekBar2;

  @NonNull
  public final SeekBarWithAddAndMinus seekBar4;

  @NonNull
  public final TextView textView106;

  @NonNull
  public final TextView textView178;

  @NonNull
  public final TextView textView179;

  @NonNull
  public final TextView textView180;

  @NonNull
  public final TextView titleTextView2;

  public FadeEffectBinding(@NonNull ConstraintLayout rootView,
      @NonNull SafeImageView hideButton3, @NonNull SeekBarWithAddAndMinus seekBar2,
      @NonNull SeekBarWithAddAndMinus seekBar4, @NonNull TextView textView106,
      @NonNull TextView textView178, @NonNull TextView textView179, @NonNull TextView textView180,
      @NonNull TextView titleTextView2) {
    this.rootView = rootView;
    this.hideButton3 = hideButton3;
    this.seekBar2 = seekBar2;
    this.seekBar4 = seekBar4;
    this.textView106 = textView106;
    this.textView178 = textView178;
    this.textView179 = textView179;
    this.textView180 = textView180;
    this.titleTextView2 = titleTextView2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FadeEffectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attaching is requested, so a non-null parent
    // only supplies layout parameters and the single addView below does the attaching; true with a
    // null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fade_effect_ui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FadeEffectBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    // id is declared outside the block so the error path still holds the ID of the failed lookup;
    // labels and variables use separate namespaces, so the later String named missingId does not
    // clash with this label.
    missingId: {
      id = R.id.hide_bt3;
      // findChildViewById searches below the root; a view of another class under this ID makes the
      // cast throw ClassCastException before the null check.
      SafeImageView hideButton3 = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (hideButton3 == null) {
        break missingId;
      }

      id = R.id.seekBarWithAddAndMinus2;
      SeekBarWithAddAndMinus seekBar2 = (SeekBarWithAddAndMinus) ViewBindings.findChildViewById(rootView, id);
      if (seekBar2 == null) {
        break missingId;
      }

      id = R.id.seekBarWithAddAndMinus4;
      SeekBarWithAddAndMinus seekBar4 = (SeekBarWithAddAndMinus) ViewBindings.findChildViewById(rootView, id);
      if (seekBar4 == null) {
        break missingId;
      }

      id = R.id.textView106;
      TextView textView106 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView106 == null) {
        break missingId;
      }

      id = R.id.textView178;
      TextView textView178 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView178 == null) {
        break missingId;
      }

      id = R.id.textView179;
      TextView textView179 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView179 == null) {
        break missingId;
      }

      id = R.id.textView180;
      TextView textView180 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView180 == null) {
        break missingId;
      }

      id = R.id.title_textview2;
      TextView titleTextView2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleTextView2 == null) {
        break missingId;
      }

      return new FadeEffectBinding((ConstraintLayout) rootView, hideButton3, seekBar2, seekBar4,
          textView106, textView178, textView179, textView180, titleTextView2);
    }
    // getResourceName returns the package:type/entry form, so a missing textView179 gives a
    // message ending in id/textView179.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
