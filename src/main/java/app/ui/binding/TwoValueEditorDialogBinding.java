/*
 * Wraps the two_value_editor_dialog layout: the ConstraintLayout root, three groups, two images,
 * three SingleValueItemUI items, an item container and two text views, held as public final
 * fields. inflate builds the tree, adds it to the parent only if attachToParent is true, and calls
 * bind. bind looks up eleven ids in a fixed order, keeps the id of the current step in one
 * variable, and when a lookup returns null converts that id to its resource name and throws. A
 * binding is built only after every lookup succeeds.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.elrirel.R;

import viewsupport.LayoutBinding;
import app.view2.ViewFinder;
import layout.common.valueedit.SingleValueItemUI;

public final class TwoValueEditorDialogBinding implements LayoutBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Bound from R.id.group_1, while group2 and group3 come from R.id.group2 and R.id.group3 without
   * the underscore; the field names hide that difference.
   */
  @NonNull
  public final Group group1;

  @NonNull
  public final Group group2;

  @NonNull
  public final Group group3;

  @NonNull
  public final ImageView imageView76;

  @NonNull
  public final ImageView imageView85;

  /**
   * item0, item1 and item2 are bound from R.id.item_0, R.id.item_1 and R.id.item_2 and share one
   * type, so their order in bind and in the constructor is what keeps each item on its own view.
   */
  @NonNull
  public final SingleValueItemUI item0;

  @NonNull
  public final SingleValueItemUI item1;

  @NonNull
  public final SingleValueItemUI item2;

  @NonNull
  public final ConstraintLayout itemContainer;

  @NonNull
  public final TextView textView267;

  @NonNull
  public final TextView textView274;

  /**
   * Copies each argument to the field at the same position; with three Group, three
   * SingleValueItemUI, two ImageView and two TextView parameters, a reordered call still compiles.
   */
  public TwoValueEditorDialogBinding(@NonNull ConstraintLayout rootView, @NonNull Group group1,
      @NonNull Group group2, @NonNull Group group3, @NonNull ImageView imageView76,
      @NonNull ImageView imageView85, @NonNull SingleValueItemUI item0,
      @NonNull SingleValueItemUI item1, @NonNull SingleValueItemUI item2,
      @NonNull ConstraintLayout itemContainer, @NonNull TextView textView267,
      @NonNull TextView textView274) {
    this.rootView = rootView;
    this.group1 = group1;
    this.group2 = group2;
    this.group3 = group3;
    this.imageView76 = imageView76;
    this.imageView85 = imageView85;
    this.item0 = item0;
    this.item1 = item1;
    this.item2 = item2;
    this.itemContainer = itemContainer;
    this.textView267 = textView267;
    this.textView274 = textView274;
  }

  @NonNull
  public static TwoValueEditorDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent must be non-null when attachToParent is true, since addView is called on it without a
    // check.
    View root = inflater.inflate(R.layout.two_value_editor_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TwoValueEditorDialogBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Eleven lookups in declaration order, with id updated before each one. If group3 and item_1
    // are both missing, the break happens at group3, so only group3 appears in the message and
    // item_1 is never searched.
    missingId: {
      id = R.id.group_1;
      Group group1 = ViewFinder.findViewRecursive(rootView, id);
      if (group1 == null) {
        break missingId;
      }

      id = R.id.group2;
      Group group2 = ViewFinder.findViewRecursive(rootView, id);
      if (group2 == null) {
        break missingId;
      }

      id = R.id.group3;
      Group group3 = ViewFinder.findViewRecursive(rootView, id);
      if (group3 == null) {
        break missingId;
      }

      id = R.id.imageView76;
      ImageView imageView76 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView76 == null) {
        break missingId;
      }

      id = R.id.imageView85;
      ImageView imageView85 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView85 == null) {
        break missingId;
      }

      id = R.id.item_0;
      SingleValueItemUI item0 = ViewFinder.findViewRecursive(rootView, id);
      if (item0 == null) {
        break missingId;
      }

      id = R.id.item_1;
      SingleValueItemUI item1 = ViewFinder.findViewRecursive(rootView, id);
      if (item1 == null) {
        break missingId;
      }

      id = R.id.item_2;
      SingleValueItemUI item2 = ViewFinder.findViewRecursive(rootView, id);
      if (item2 == null) {
        break missingId;
      }

      id = R.id.item_container;
      ConstraintLayout itemContainer = ViewFinder.findViewRecursive(rootView, id);
      if (itemContainer == null) {
        break missingId;
      }

      id = R.id.textView267;
      TextView textView267 = ViewFinder.findViewRecursive(rootView, id);
      if (textView267 == null) {
        break missingId;
      }

      id = R.id.textView274;
      TextView textView274 = ViewFinder.findViewRecursive(rootView, id);
      if (textView274 == null) {
        break missingId;
      }

      // The root cast runs last, so a root that is not a ConstraintLayout fails with
      // ClassCastException only after all eleven children are found.
      return new TwoValueEditorDialogBinding((ConstraintLayout) rootView, group1, group2, group3,
          imageView76, imageView85, item0, item1, item2, itemContainer, textView267, textView274);
    }
    // The id left by the failed step is resolved to its resource name for the exception text; this
    // call itself throws if the id is not in these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
