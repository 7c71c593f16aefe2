/*
 * Binds fragment_textview_resource_list, whose LinearLayout root holds a single RecyclerView with
 * ID gridview; inflate inflates that layout and passes it to bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.elrirel.R;

import androidx.viewbinding.ViewBinding;
import app.view2.ViewFinder;

public final class TextResourceListBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final RecyclerView gridview;

  public TextResourceListBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView gridview) {
    this.rootView = rootView;
    this.gridview = gridview;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TextResourceListBinding bind(@NonNull View view) {
    // With one required child, the check needs no labeled block: a null lookup throws at once,
    // naming gridview through the resource name of its ID.
    int id = R.id.gridview;
    RecyclerView gridview = ViewFinder.findViewRecursive(view, id);
    if (gridview == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(view.getResources()
          .getResourceName(id)));
    }
    // The root must be a LinearLayout; any other root type fails this cast with ClassCastException
    // after gridview has been found.
    return new TextResourceListBinding((LinearLayout) view, gridview);
  }

  @NonNull
  public static TextResourceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_textview_resource_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
