/*
 * Gives final, typed references to the views of the uv_method layout: six SafeImageViews, six
 * matching-numbered TextViews, six ConstraintLayouts, a HorizontalScrollView, a hide button and a
 * title. inflate builds the tree, attaches it to the parent only on request, and passes the root
 * to bind. bind resolves twenty-one required children in alphabetical order of their ID names,
 * then either builds the binding from the root and all of them or throws, naming the first ID it
 * could not find. The object is never changed after the constructor.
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

public final class UvMethodBinding implements ViewBinding {
  /**
   * bind casts its argument to ConstraintLayout as its final step, after all twenty-one lookups,
   * so a root of another class fails late with ClassCastException.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * add2Image through add7Image come from the IDs add2 through add7 and must each be declared as
   * SafeImageView for the casts in bind.
   */
  @NonNull
  public final SafeImageView add2Image;

  @NonNull
  public final SafeImageView add3Image;

  @NonNull
  public final SafeImageView add4Image;

  @NonNull
  public final SafeImageView add5Image;

  @NonNull
  public final SafeImageView add6Image;

  @NonNull
  public final SafeImageView add7Image;

  /**
   * Read from the ID container and cast to HorizontalScrollView.
   */
  @NonNull
  public final HorizontalScrollView container;

  /**
   * cylindrical, planeX, planeY, planeZ, spherical and triPlanar are all cast to ConstraintLayout,
   * so each layout entry must use that class.
   */
  @NonNull
  public final ConstraintLayout cylindrical;

  /**
   * Bound from hide_bt; search the layout by that ID.
   */
  @NonNull
  public final SafeImageView hideButton;

  /**
   * planeX, planeY and planeZ come from the lowercase IDs planex, planey and planez.
   */
  @NonNull
  public final ConstraintLayout planeX;

  @NonNull
  public final ConstraintLayout planeY;

  @NonNull
  public final ConstraintLayout planeZ;

  /**
   * showName2 through showName7 are read from showname2 through showname7.
   */
  @NonNull
  public final TextView showName2;

  @NonNull
  public final TextView showName3;

  @NonNull
  public final TextView showName4;

  @NonNull
  public final TextView showName5;

  @NonNull
  public final TextView showName6;

  @NonNull
  public final TextView showName7;

  @NonNull
  public final ConstraintLayout spherical;

  /**
   * Read from title_textview.
   */
  @NonNull
  public final TextView titleTextView;

  /**
   * Read from triPlanar, the last ID in alphabetical order and so the last one checked.
   */
  @NonNull
  public final ConstraintLayout triPlanar;

  /**
   * Arguments are positional and several share a type, so swapping two ConstraintLayouts or two
   * TextViews compiles but stores the wrong view.
   */
  public UvMethodBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView add2Image,
      @NonNull SafeImageView add3Image, @NonNull SafeImageView add4Image,
      @NonNull SafeImageView add5Image, @NonNull SafeImageView add6Image,
      @NonNull SafeImageView add7Image, @NonNull HorizontalScrollView container,
      @NonNull ConstraintLayout cylindrical, @NonNull SafeImageView hideButton,
      @NonNull ConstraintLayout planeX, @NonNull ConstraintLayout planeY,
      @NonNull ConstraintLayout planeZ, @NonNull TextView showName2, @NonNull TextView showName3,
      @NonNull TextView showName4, @NonNull TextView showName5, @NonNull TextView showName6,
      @NonNull TextView showName7, @NonNull ConstraintLayout spherical,
      @NonNull TextView titleTextView, @NonNull ConstraintLayout triPlanar) {
    this.rootView = rootView;
    this.add2Image = add2Image;
    this.add3Image = add3Image;
    this.add4Image = add4Image;
    this.add5Image = add5Image;
    this.add6Image = add6Image;
    this.add7Image = add7Image;
    this.container = container;
    this.cylindrical = cylindrical;
    this.hideButton = hideButton;
    this.planeX = planeX;
    this.planeY = planeY;
    this.planeZ = planeZ;
    this.showName2 = showName2;
    this.showName3 = showName3;
    this.showName4 = showName4;
    this.showName5 = showName5;
    this.showName6 = showName6;
    this.showName7 = showName7;
    this.spherical = spherical;
    this.titleTextView = titleTextView;
    this.triPlanar = triPlanar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root given to the constructor, the top of the tree every other field points
    // into.
    return rootView;
  }

  @NonNull
  public static UvMethodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so a non-null parent only supplies layout parameters; the
    // addView below does the attaching, and true with a null parent throws NullPointerException
    // there.
    View root = inflater.inflate(R.layout.uv_method, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UvMethodBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    // id lives outside the block so the error path still holds the ID of the failed lookup; the
    // String named missingId after the block does not clash with the label, since labels use their
    // own namespace.
    missingId: {
      id = R.id.add2;
      // findChildViewById searches below the root; a view of another class under this ID throws
      // ClassCastException before the null check.
      SafeImageView add2Image = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (add2Image == null) {
        break missingId;
      }

      id = R.id.add3;
      SafeImageView add3Image = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (add3Image == null) {
        break missingId;
      }

      id = R.id.add4;
      SafeImageView add4Image = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (add4Image == null) {
        break missingId;
      }

      id = R.id.add5;
      SafeImageView add5Image = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (add5Image == null) {
        break missingId;
      }

      id = R.id.add6;
      SafeImageView add6Image = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (add6Image == null) {
        break missingId;
      }

      id = R.id.add7;
      SafeImageView add7Image = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (add7Image == null) {
        break missingId;
      }

      id = R.id.container;
      HorizontalScrollView container = (HorizontalScrollView) ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.cylindrical;
      ConstraintLayout cylindrical = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (cylindrical == null) {
        break missingId;
      }

      id = R.id.hide_bt;
      SafeImageView hideButton = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (hideButton == null) {
        break missingId;
      }

      id = R.id.planex;
      ConstraintLayout planeX = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (planeX == null) {
        break missingId;
      }

      id = R.id.planey;
      ConstraintLayout planeY = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (planeY == null) {
        break missingId;
      }

      id = R.id.planez;
      ConstraintLayout planeZ = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (planeZ == null) {
        break missingId;
      }

      id = R.id.showname2;
      TextView showName2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (showName2 == null) {
        break missingId;
      }

      id = R.id.showname3;
      TextView showName3 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (showName3 == null) {
        break missingId;
      }

      id = R.id.showname4;
      TextView showName4 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (showName4 == null) {
        break missingId;
      }

      id = R.id.showname5;
      TextView showName5 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (showName5 == null) {
        break missingId;
      }

      id = R.id.showname6;
      TextView showName6 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (showName6 == null) {
        break missingId;
      }

      id = R.id.showname7;
      TextView showName7 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (showName7 == null) {
        break missingId;
      }

      id = R.id.spherical;
      ConstraintLayout spherical = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (spherical == null) {
        break missingId;
      }

      id = R.id.title_textview;
      TextView titleTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.triPlanar;
      ConstraintLayout triPlanar = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (triPlanar == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups returned views.
      return new UvMethodBinding((ConstraintLayout) rootView, add2Image, add3Image, add4Image,
          add5Image, add6Image, add7Image, container, cylindrical, hideButton, planeX, planeY,
          planeZ, showName2, showName3, showName4, showName5, showName6, showName7, spherical,
          titleTextView, triPlanar);
    }
    // getResourceName returns the package:type/entry form; with both planey and showname5 missing,
    // planey is checked first, so the message ends in id/planey.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
