/*
 * Gives typed access to the fragment_clip layout, a LinearLayout root holding one K4LVideoTrimmer.
 * inflate builds the tree detached, adds it to parent when asked and passes it to bind. bind looks
 * the trimmer up by ID and throws a NullPointerException naming that ID if it is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import app.view2.ViewFinder;

import com.elrirel.R;
import com.videotrimmer.K4LVideoTrimmer;

public final class FragmentClipBinding implements ViewBinding {
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final K4LVideoTrimmer trimmer;

  public FragmentClipBinding(@NonNull LinearLayout root, @NonNull K4LVideoTrimmer trimmer) {
    this.root = root;
    this.trimmer = trimmer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentClipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so parent only supplies layout params; attaching is done by addView
    // below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_clip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentClipBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.timeLine;
      // The trimmer field comes from R.id.timeLine, not from an ID named trimmer.
      K4LVideoTrimmer trimmer = ViewFinder.findViewRecursive(rootView, id);
      if (trimmer == null) {
        break missingId;
      }

      return new FragmentClipBinding((LinearLayout) rootView, trimmer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
