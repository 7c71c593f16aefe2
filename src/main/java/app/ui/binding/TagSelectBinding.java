/*
 * Binds fragment_tag_select. bind resolves two RecyclerViews, a back ImageView, an EditText and
 * five text views under the root and passes them, with the root twice, to the constructor. inflate
 * inflates that layout, optionally attaches it and then binds it. No state is kept beyond the
 * final view fields set once in the constructor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elrirel.R;

import androidx.viewbinding.ViewBinding;
import app.view2.ViewFinder;

public final class TagSelectBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootCopy;

  @NonNull
  public final RecyclerView addedList;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final RecyclerView catagoryList;

  @NonNull
  public final EditText editText;

  /**
   * rootCopy2 is given the same root view as rootCopy, so the two fields hold one object; getRoot
   * returns rootCopy.
   */
  @NonNull
  public final ConstraintLayout rootCopy2;

  @NonNull
  public final TextView next;

  @NonNull
  public final TextView tagCount;

  @NonNull
  public final TextView textView80;

  @NonNull
  public final TextView textView87;

  @NonNull
  public final TextView textView88;

  public TagSelectBinding(@NonNull ConstraintLayout rootCopy, @NonNull RecyclerView addedList,
      @NonNull ImageView backButton, @NonNull RecyclerView catagoryList,
      @NonNull EditText editText, @NonNull ConstraintLayout rootCopy2, @NonNull TextView next,
      @NonNull TextView tagCount, @NonNull TextView textView80, @NonNull TextView textView87,
      @NonNull TextView textView88) {
    this.rootCopy = rootCopy;
    this.addedList = addedList;
    this.backButton = backButton;
    this.catagoryList = catagoryList;
    this.editText = editText;
    this.rootCopy2 = rootCopy2;
    this.next = next;
    this.tagCount = tagCount;
    this.textView80 = textView80;
    this.textView87 = textView87;
    this.textView88 = textView88;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootCopy;
  }

  @NonNull
  public static TagSelectBinding bind(@NonNull View view) {
    int id;
    missingId: {
      id = R.id.added_list;
      RecyclerView addedList = ViewFinder.findViewRecursive(view, id);
      if (addedList == null) {
        break missingId;
      }

      // Some fields differ from their IDs: backButton comes from R.id.back3, editText from
      // R.id.editText4 and next from R.id.next3. Renaming an ID in the layout means changing the
      // constant here, not the field.
      id = R.id.back3;
      ImageView backButton = ViewFinder.findViewRecursive(view, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.catagory_list;
      RecyclerView catagoryList = ViewFinder.findViewRecursive(view, id);
      if (catagoryList == null) {
        break missingId;
      }

      id = R.id.editText4;
      EditText editText = ViewFinder.findViewRecursive(view, id);
      if (editText == null) {
        break missingId;
      }

      // This cast sits after four lookups. If added_list, back3, catagory_list or editText4 is
      // absent, the missing-ID exception comes first; a non-ConstraintLayout root with all four
      // present throws ClassCastException here.
      ConstraintLayout rootCopy = (ConstraintLayout) view;

      id = R.id.next3;
      TextView next = ViewFinder.findViewRecursive(view, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.tag_count;
      TextView tagCount = ViewFinder.findViewRecursive(view, id);
      if (tagCount == null) {
        break missingId;
      }

      id = R.id.textView80;
      TextView textView80 = ViewFinder.findViewRecursive(view, id);
      if (textView80 == null) {
        break missingId;
      }

      id = R.id.textView87;
      TextView textView87 = ViewFinder.findViewRecursive(view, id);
      if (textView87 == null) {
        break missingId;
      }

      id = R.id.textView88;
      TextView textView88 = ViewFinder.findViewRecursive(view, id);
      if (textView88 == null) {
        break missingId;
      }

      // Argument order must match the constructor: the cast root fills rootCopy and the local
      // rootCopy fills rootCopy2, placed between editText and next.
      return new TagSelectBinding((ConstraintLayout) view, addedList, backButton, catagoryList,
          editText, rootCopy, next, tagCount, textView80, textView87, textView88);
    }
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static TagSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate never passes attachToParent to the inflater; it adds the view itself, which requires
    // a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_tag_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
