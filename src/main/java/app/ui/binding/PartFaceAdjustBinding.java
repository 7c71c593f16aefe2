/*
 * Gives typed access to the views of the part_face_adjust layout: a hide button, a horizontal
 * scroll view, four SeekBarWithAddAndMinus controls and seventeen text views. inflate creates the
 * layout and passes its root to bind. bind looks up twenty-three child ids one after another and
 * stops at the first absent one, throwing an exception that names it. Only when every lookup
 * succeeds does bind call the constructor, which stores the views in fields that callers read
 * directly.
 */
package app.ui.binding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;

import layout.common.SafeImageView;
import layout.common.SeekBarWithAddAndMinus;

public final class PartFaceAdjustBinding implements ViewBinding {
  /**
   * The root that getRoot returns; bind requires it to be a ConstraintLayout and searches beneath
   * it for every other field.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final SafeImageView hideBt4;

  @NonNull
  public final HorizontalScrollView horizontalScrollView3;

  /**
   * The four seek bars share one type, told apart only by id, from seekBarWithAddAndMinus without
   * a suffix through seekBarWithAddAndMinus3; reading the wrong field still compiles.
   */
  @NonNull
  public final SeekBarWithAddAndMinus seekBarWithAddAndMinus;

  @NonNull
  public final SeekBarWithAddAndMinus seekBarWithAddAndMinus1;

  @NonNull
  public final SeekBarWithAddAndMinus seekBarWithAddAndMinus2;

  @NonNull
  public final SeekBarWithAddAndMinus seekBarWithAddAndMinus3;

  /**
   * The seventeen text views likewise share a type, and each field is bound to the id of the same
   * name in bind.
   */
  @NonNull
  public final TextView textView190;

  @NonNull
  public final TextView textView191;

  @NonNull
  public final TextView textView192;

  @NonNull
  public final TextView textView194;

  @NonNull
  public final TextView textView195;

  @NonNull
  public final TextView textView196;

  @NonNull
  public final TextView textView197;

  @NonNull
  public final TextView textView198;

  @NonNull
  public final TextView textView199;

  @NonNull
  public final TextView textView200;

  @NonNull
  public final TextView textView201;

  @NonNull
  public final TextView textView202;

  @NonNull
  public final TextView textView203;

  @NonNull
  public final TextView textView204;

  @NonNull
  public final TextView textView205;

  @NonNull
  public final TextView textView206;

  @NonNull
  public final TextView textView213;

  /**
   * Many parameters share a type, so the compiler cannot catch two of them swapped; the argument
   * list in bind must keep exactly this order or fields will point at the wrong views.
   */
  public PartFaceAdjustBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView hideBt4,
      @NonNull HorizontalScrollView horizontalScrollView3,
      @NonNull SeekBarWithAddAndMinus seekBarWithAddAndMinus,
      @NonNull SeekBarWithAddAndMinus seekBarWithAddAndMinus1,
      @NonNull SeekBarWithAddAndMinus seekBarWithAddAndMinus2,
      @NonNull SeekBarWithAddAndMinus seekBarWithAddAndMinus3, @NonNull TextView textView190,
      @NonNull TextView textView191, @NonNull TextView textView192, @NonNull TextView textView194,
      @NonNull TextView textView195, @NonNull TextView textView196, @NonNull TextView textView197,
      @NonNull TextView textView198, @NonNull TextView textView199, @NonNull TextView textView200,
      @NonNull TextView textView201, @NonNull TextView textView202, @NonNull TextView textView203,
      @NonNull TextView textView204, @NonNull TextView textView205, @NonNull TextView textView206,
      @NonNull TextView textView213) {
    // Only assignments: no null or type check happens here, so the guarantees of the fields depend
    // on going through bind.
    this.rootView = rootView;
    this.hideBt4 = hideBt4;
    this.horizontalScrollView3 = horizontalScrollView3;
    this.seekBarWithAddAndMinus = seekBarWithAddAndMinus;
    this.seekBarWithAddAndMinus1 = seekBarWithAddAndMinus1;
    this.seekBarWithAddAndMinus2 = seekBarWithAddAndMinus2;
    this.seekBarWithAddAndMinus3 = seekBarWithAddAndMinus3;
    this.textView190 = textView190;
    this.textView191 = textView191;
    this.textView192 = textView192;
    this.textView194 = textView194;
    this.textView195 = textView195;
    this.textView196 = textView196;
    this.textView197 = textView197;
    this.textView198 = textView198;
    this.textView199 = textView199;
    this.textView200 = textView200;
    this.textView201 = textView201;
    this.textView202 = textView202;
    this.textView203 = textView203;
    this.textView204 = textView204;
    this.textView205 = textView205;
    this.textView206 = textView206;
    this.textView213 = textView213;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartFaceAdjustBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root rather than the parent;
    // that root is what bind must search.
    View root = inflater.inflate(R.layout.part_face_adjust, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PartFaceAdjustBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the first view that was not found.
    int id;
    missingId: {
      // The first lookup; if hide_bt4 is absent, id still holds its value when the block is left,
      // so the message names hide_bt4 even if later views are missing too.
      id = R.id.hide_bt4;
      SafeImageView hideBt4 = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (hideBt4 == null) {
        break missingId;
      }

      id = R.id.horizontalScrollView3;
      // If the layout gives this id a different view class, the cast throws ClassCastException
      // rather than the missing-view exception.
      HorizontalScrollView horizontalScrollView3 = (HorizontalScrollView) ViewBindings.findChildViewById(rootView, id);
      if (horizontalScrollView3 == null) {
        break missingId;
      }

      id = R.id.seekBarWithAddAndMinus;
      SeekBarWithAddAndMinus seekBarWithAddAndMinus = (SeekBarWithAddAndMinus) ViewBindings.findChildViewById(rootView, id);
      if (seekBarWithAddAndMinus == null) {
        break missingId;
      }

      id = R.id.seekBarWithAddAndMinus1;
      SeekBarWithAddAndMinus seekBarWithAddAndMinus1 = (SeekBarWithAddAndMinus) ViewBindings.findChildViewById(rootView, id);
      if (seekBarWithAddAndMinus1 == null) {
        break missingId;
      }

      id = R.id.seekBarWithAddAndMinus2;
      SeekBarWithAddAndMinus seekBarWithAddAndMinus2 = (SeekBarWithAddAndMinus) ViewBindings.findChildViewById(rootView, id);
      if (seekBarWithAddAndMinus2 == null) {
        break missingId;
      }

      id = R.id.seekBarWithAddAndMinus3;
      SeekBarWithAddAndMinus seekBarWithAddAndMinus3 = (SeekBarWithAddAndMinus) ViewBindings.findChildViewById(rootView, id);
      if (seekBarWithAddAndMinus3 == null) {
        break missingId;
      }

      id = R.id.textView190;
      TextView textView190 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView190 == null) {
        break missingId;
      }

      id = R.id.textView191;
      TextView textView191 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView191 == null) {
        break missingId;
      }

      // textView192 is also looked up in part_subdivide; R ids are app-wide ints, but each lookup
      // searches only under the root it is given, so the two layouts do not collide.
      id = R.id.textView192;
      TextView textView192 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView192 == null) {
        break missingId;
      }

      id = R.id.textView194;
      TextView textView194 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView194 == null) {
        break missingId;
      }

      id = R.id.textView195;
      TextView textView195 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView195 == null) {
        break missingId;
      }

      id = R.id.textView196;
      TextView textView196 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView196 == null) {
        break missingId;
      }

      id = R.id.textView197;
      TextView textView197 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView197 == null) {
        break missingId;
      }

      id = R.id.textView198;
      TextView textView198 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView198 == null) {
        break missingId;
      }

      id = R.id.textView199;
      TextView textView199 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView199 == null) {
        break missingId;
      }

      id = R.id.textView200;
      TextView textView200 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView200 == null) {
        break missingId;
      }

      id = R.id.textView201;
      TextView textView201 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView201 == null) {
        break missingId;
      }

      id = R.id.textView202;
      TextView textView202 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView202 == null) {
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

      id = R.id.textView205;
      TextView textView205 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView205 == null) {
        break missingId;
      }

      id = R.id.textView206;
      TextView textView206 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView206 == null) {
        break missingId;
      }

      // Last required id; passing this check means all twenty-three children exist.
      id = R.id.textView213;
      TextView textView213 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView213 == null) {
        break missingId;
      }

      // The root is cast only now, after every child was found, so a root that is not a
      // ConstraintLayout fails with ClassCastException at this point.
      return new PartFaceAdjustBinding((ConstraintLayout) rootView, hideBt4, horizontalScrollView3,
          seekBarWithAddAndMinus, seekBarWithAddAndMinus1, seekBarWithAddAndMinus2,
          seekBarWithAddAndMinus3, textView190, textView191, textView192, textView194, textView195,
          textView196, textView197, textView198, textView199, textView200, textView201, textView202,
          textView203, textView204, textView205, textView206, textView213);
    }
    // Turns the id left by the failed step into its package:id/entry name for the message; for
    // example, if textView200 alone is absent, the message ends with its textView200 name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
