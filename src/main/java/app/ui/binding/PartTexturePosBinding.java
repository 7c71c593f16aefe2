/*
 * Gives typed access to the views of the part_texture_pos layout. inflate builds the tree from
 * that layout, and bind resolves thirty-three child ids under its root, handing the root and every
 * found view to the constructor. Lookup runs in one fixed order and stops at the first absent id,
 * reporting it by resource name in a NullPointerException, so no binding exists with an unresolved
 * field. Several fields differ from the ids they come from, such as hideButton from hide_bt4 and
 * text196 from textView196, so searching the layout by field name alone can miss the entry. The
 * root must be a ConstraintLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

import layout.common.SafeImageView;
import layout.common.SeekBarWithAddAndMinus;

public final class PartTexturePosBinding implements ViewBinding {
  /**
   * The root view itself; every other field is a descendant found under it by id in bind.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Bound from the id hide_bt4; its declared type is SafeImageView, so a view of another class
   * with that id makes the typed lookup in bind fail with ClassCastException.
   */
  @NonNull
  public final SafeImageView hideButton;

  @NonNull
  public final HorizontalScrollView horizontalScrollView3;

  @NonNull
  public final Group rangeGroup;

  @NonNull
  public final SeekBarWithAddAndMinus rotateseekbar;

  @NonNull
  public final Group rotationGroup;

  /**
   * This and the fields suffixed 1 to 3 share one type and are told apart only by id, from
   * seekBarWithAddAndMinus to seekBarWithAddAndMinus3.
   */
  @NonNull
  public final SeekBarWithAddAndMinus seekBarWithAddAndMinus;

  @NonNull
  public final SeekBarWithAddAndMinus seekBarWithAddAndMinus1;

  @NonNull
  public final SeekBarWithAddAndMinus seekBarWithAddAndMinus2;

  @NonNull
  public final SeekBarWithAddAndMinus seekBarWithAddAndMinus3;

  @NonNull
  public final TextView textView190;

  @NonNull
  public final TextView textView191;

  @NonNull
  public final TextView textView193;

  /**
   * Fields prefixed text, such as this one, come from ids prefixed textView, so text196 is bound
   * from textView196; fields prefixed textView keep the id unchanged.
   */
  @NonNull
  public final TextView text196;

  @NonNull
  public final TextView text197;

  @NonNull
  public final TextView text198;

  @NonNull
  public final TextView text199;

  @NonNull
  public final TextView text200;

  @NonNull
  public final TextView text201;

  @NonNull
  public final TextView textView203;

  @NonNull
  public final TextView textView204;

  @NonNull
  public final TextView textView207;

  @NonNull
  public final TextView textView208;

  @NonNull
  public final TextView textView209;

  @NonNull
  public final TextView textView210;

  @NonNull
  public final TextView text211;

  @NonNull
  public final TextView textView212;

  @NonNull
  public final TextView text214;

  @NonNull
  public final TextView textView215;

  @NonNull
  public final TextView textView217;

  @NonNull
  public final TextView textView218;

  @NonNull
  public final TextView text219;

  @NonNull
  public final TextView text220;

  /**
   * Looked up last in bind, so its id is reported as missing only when every other id resolved.
   */
  @NonNull
  public final SeekBarWithAddAndMinus xrotateseekbar;

  /**
   * Takes the views in the same order bind looks them up. Many parameters share a type, TextView
   * and SeekBarWithAddAndMinus above all, so swapping two arguments of one type still compiles and
   * binds the wrong view to a field without any error.
   */
  public PartTexturePosBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView hideButton,
      @NonNull HorizontalScrollView horizontalScrollView3, @NonNull Group rangeGroup,
      @NonNull SeekBarWithAddAndMinus rotateseekbar, @NonNull Group rotationGroup,
      @NonNull SeekBarWithAddAndMinus seekBarWithAddAndMinus,
      @NonNull SeekBarWithAddAndMinus seekBarWithAddAndMinus1,
      @NonNull SeekBarWithAddAndMinus seekBarWithAddAndMinus2,
      @NonNull SeekBarWithAddAndMinus seekBarWithAddAndMinus3, @NonNull TextView textView190,
      @NonNull TextView textView191, @NonNull TextView textView193, @NonNull TextView text196,
      @NonNull TextView text197, @NonNull TextView text198, @NonNull TextView text199,
      @NonNull TextView text200, @NonNull TextView text201, @NonNull TextView textView203,
      @NonNull TextView textView204, @NonNull TextView textView207, @NonNull TextView textView208,
      @NonNull TextView textView209, @NonNull TextView textView210, @NonNull TextView text211,
      @NonNull TextView textView212, @NonNull TextView text214, @NonNull TextView textView215,
      @NonNull TextView textView217, @NonNull TextView textView218, @NonNull TextView text219,
      @NonNull TextView text220, @NonNull SeekBarWithAddAndMinus xrotateseekbar) {
    this.rootView = rootView;
    this.hideButton = hideButton;
    this.horizontalScrollView3 = horizontalScrollView3;
    this.rangeGroup = rangeGroup;
    this.rotateseekbar = rotateseekbar;
    this.rotationGroup = rotationGroup;
    this.seekBarWithAddAndMinus = seekBarWithAddAndMinus;
    this.seekBarWithAddAndMinus1 = seekBarWithAddAndMinus1;
    this.seekBarWithAddAndMinus2 = seekBarWithAddAndMinus2;
    this.seekBarWithAddAndMinus3 = seekBarWithAddAndMinus3;
    this.textView190 = textView190;
    this.textView191 = textView191;
    this.textView193 = textView193;
    this.text196 = text196;
    this.text197 = text197;
    this.text198 = text198;
    this.text199 = text199;
    this.text200 = text200;
    this.text201 = text201;
    this.textView203 = textView203;
    this.textView204 = textView204;
    this.textView207 = textView207;
    this.textView208 = textView208;
    this.textView209 = textView209;
    this.textView210 = textView210;
    this.text211 = text211;
    this.textView212 = textView212;
    this.text214 = text214;
    this.textView215 = textView215;
    this.textView217 = textView217;
    this.textView218 = textView218;
    this.text219 = text219;
    this.text220 = text220;
    this.xrotateseekbar = xrotateseekbar;
  }

  /**
   * Returns the same ConstraintLayout given to the constructor, not a copy or a child.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartTexturePosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.part_texture_pos, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root is attached, so a missing id throws with the new view already
    // inside parent.
    return bind(root);
  }

  /**
   * Walks the thirty-three ids in a fixed order, keeping each found view in a local, and builds
   * the binding only after the last one, xrotateseekbar, resolves. Example: if textView190 and
   * textView220 are both absent, the walk breaks at textView190, and only that id is named in the
   * exception.
   */
  @NonNull
  public static PartTexturePosBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with its id still in "id".
    int id;
    missingId: {
      // Being first, hide_bt4 is the id reported whenever it is absent, whatever else is missing.
      id = R.id.hide_bt4;
      SafeImageView hideButton = ViewBindings.findChildViewById(rootView, id);
      if (hideButton == null) {
        break missingId;
      }

      id = R.id.horizontalScrollView3;
      HorizontalScrollView horizontalScrollView3 = ViewBindings.findChildViewById(rootView, id);
      if (horizontalScrollView3 == null) {
        break missingId;
      }

      id = R.id.range_group;
      Group rangeGroup = ViewBindings.findChildViewById(rootView, id);
      if (rangeGroup == null) {
        break missingId;
      }

      id = R.id.rotateseekbar;
      SeekBarWithAddAndMinus rotateseekbar = ViewBindings.findChildViewById(rootView, id);
      if (rotateseekbar == null) {
        break missingId;
      }

      id = R.id.rotation_group;
      Group rotationGroup = ViewBindings.findChildViewById(rootView, id);
      if (rotationGroup == null) {
        break missingId;
      }

      // The four seekbar ids are resolved unsuffixed first, then 1, 2 and 3, which is also the
      // order in which a missing one among them is found.
      id = R.id.seekBarWithAddAndMinus;
      SeekBarWithAddAndMinus seekBarWithAddAndMinus = ViewBindings.findChildViewById(rootView, id);
      if (seekBarWithAddAndMinus == null) {
        break missingId;
      }

      id = R.id.seekBarWithAddAndMinus1;
      SeekBarWithAddAndMinus seekBarWithAddAndMinus1 = ViewBindings.findChildViewById(rootView, id);
      if (seekBarWithAddAndMinus1 == null) {
        break missingId;
      }

      id = R.id.seekBarWithAddAndMinus2;
      SeekBarWithAddAndMinus seekBarWithAddAndMinus2 = ViewBindings.findChildViewById(rootView, id);
      if (seekBarWithAddAndMinus2 == null) {
        break missingId;
      }

      id = R.id.seekBarWithAddAndMinus3;
      SeekBarWithAddAndMinus seekBarWithAddAndMinus3 = ViewBindings.findChildViewById(rootView, id);
      if (seekBarWithAddAndMinus3 == null) {
        break missingId;
      }

      id = R.id.textView190;
      TextView textView190 = ViewBindings.findChildViewById(rootView, id);
      if (textView190 == null) {
        break missingId;
      }

      id = R.id.textView191;
      TextView textView191 = ViewBindings.findChildViewById(rootView, id);
      if (textView191 == null) {
        break missingId;
      }

      id = R.id.textView193;
      TextView textView193 = ViewBindings.findChildViewById(rootView, id);
      if (textView193 == null) {
        break missingId;
      }

      // From here the local name and the id diverge: the id is textView196, while the variable and
      // field are text196.
      id = R.id.textView196;
      TextView text196 = ViewBindings.findChildViewById(rootView, id);
      if (text196 == null) {
        break missingId;
      }

      id = R.id.textView197;
      TextView text197 = ViewBindings.findChildViewById(rootView, id);
      if (text197 == null) {
        break missingId;
      }

      id = R.id.textView198;
      TextView text198 = ViewBindings.findChildViewById(rootView, id);
      if (text198 == null) {
        break missingId;
      }

      id = R.id.textView199;
      TextView text199 = ViewBindings.findChildViewById(rootView, id);
      if (text199 == null) {
        break missingId;
      }

      id = R.id.textView200;
      TextView text200 = ViewBindings.findChildViewById(rootView, id);
      if (text200 == null) {
        break missingId;
      }

      id = R.id.textView201;
      TextView text201 = ViewBindings.findChildViewById(rootView, id);
      if (text201 == null) {
        break missingId;
      }

      id = R.id.textView203;
      TextView textView203 = ViewBindings.findChildViewById(rootView, id);
      if (textView203 == null) {
        break missingId;
      }

      id = R.id.textView204;
      TextView textView204 = ViewBindings.findChildViewById(rootView, id);
      if (textView204 == null) {
        break missingId;
      }

      id = R.id.textView207;
      TextView textView207 = ViewBindings.findChildViewById(rootView, id);
      if (textView207 == null) {
        break missingId;
      }

      id = R.id.textView208;
      TextView textView208 = ViewBindings.findChildViewById(rootView, id);
      if (textView208 == null) {
        break missingId;
      }

      id = R.id.textView209;
      TextView textView209 = ViewBindings.findChildViewById(rootView, id);
      if (textView209 == null) {
        break missingId;
      }

      id = R.id.textView210;
      TextView textView210 = ViewBindings.findChildViewById(rootView, id);
      if (textView210 == null) {
        break missingId;
      }

      // Same split as above: the id textView211 fills the field text211, between the unchanged
      // textView210 and textView212.
      id = R.id.textView211;
      TextView text211 = ViewBindings.findChildViewById(rootView, id);
      if (text211 == null) {
        break missingId;
      }

      id = R.id.textView212;
      TextView textView212 = ViewBindings.findChildViewById(rootView, id);
      if (textView212 == null) {
        break missingId;
      }

      id = R.id.textView214;
      TextView text214 = ViewBindings.findChildViewById(rootView, id);
      if (text214 == null) {
        break missingId;
      }

      id = R.id.textView215;
      TextView textView215 = ViewBindings.findChildViewById(rootView, id);
      if (textView215 == null) {
        break missingId;
      }

      id = R.id.textView217;
      TextView textView217 = ViewBindings.findChildViewById(rootView, id);
      if (textView217 == null) {
        break missingId;
      }

      id = R.id.textView218;
      TextView textView218 = ViewBindings.findChildViewById(rootView, id);
      if (textView218 == null) {
        break missingId;
      }

      id = R.id.textView219;
      TextView text219 = ViewBindings.findChildViewById(rootView, id);
      if (text219 == null) {
        break missingId;
      }

      id = R.id.textView220;
      TextView text220 = ViewBindings.findChildViewById(rootView, id);
      if (text220 == null) {
        break missingId;
      }

      // After this check every local is non-null, which is what allows the construction below.
      id = R.id.xrotateseekbar;
      SeekBarWithAddAndMinus xrotateseekbar = ViewBindings.findChildViewById(rootView, id);
      if (xrotateseekbar == null) {
        break missingId;
      }

      // The cast applies to the root only, after all children resolved; a root of another type
      // throws ClassCastException here instead of the missing-id exception.
      return new PartTexturePosBinding((ConstraintLayout) rootView, hideButton, horizontalScrollView3,
          rangeGroup, rotateseekbar, rotationGroup, seekBarWithAddAndMinus, seekBarWithAddAndMinus1,
          seekBarWithAddAndMinus2, seekBarWithAddAndMinus3, textView190, textView191, textView193,
          text196, text197, text198, text199, text200, text201,
          textView203, textView204, textView207, textView208, textView209, textView210, text211,
          textView212, text214, textView215, textView217, textView218, text219,
          text220, xrotateseekbar);
    }
    // getResourceName yields the id's package:type/entry form, so a missing hide_bt4 is reported
    // as "<package>:id/hide_bt4".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing stops bind from returning a binding with any unresolved field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
