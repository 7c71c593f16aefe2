/*
 * Binds the fragment_a_e_template_explore layout, exposing its text field, image, ViewPager and
 * TabLayout as final fields. inflate creates the tree and passes its root to bind. bind resolves
 * each child by ID and stops at the first absent one, throwing with that ID's name. rootLayout and
 * root refer to the same root view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elrirel.R;

import androidx.viewbinding.ViewBinding;
import app.view2.ViewFinder;

public final class TemplateExploreBinding implements ViewBinding {
  public final EditText editTextPersonName;

  public final ConstraintLayout rootLayout;

  public final ImageView imageView50;

  public final ViewPager pager;

  public final TabLayout tabLayout;

  public final ConstraintLayout root;

  public TemplateExploreBinding(@NonNull ConstraintLayout root,
      @NonNull EditText editTextPersonName, @NonNull ConstraintLayout rootLayout,
      @NonNull ImageView imageView50, @NonNull ViewPager pager, @NonNull TabLayout tabLayout) {
    this.root = root;
    this.editTextPersonName = editTextPersonName;
    this.rootLayout = rootLayout;
    this.imageView50 = imageView50;
    this.pager = pager;
    this.tabLayout = tabLayout;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static TemplateExploreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the call returns the layout's root rather than parent. When
    // attachToParent is true, parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.fragment_a_e_template_explore, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TemplateExploreBinding bind(@NonNull View rootView) {
    // Set before each lookup, so that after a break it names the view that was not found.
    int id;
    missingId: {
      id = R.id.editTextTextPersonName;
      EditText editTextPersonName = ViewFinder.findViewRecursive(rootView, id);
      if (editTextPersonName == null) {
        break missingId;
      }

      // The root is taken by casting rather than by lookup, so id is unchanged here.
      // ClassCastException is thrown if rootView is not a ConstraintLayout.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.imageView50;
      ImageView imageView50 = ViewFinder.findViewRecursive(rootView, id);
      if (imageView50 == null) {
        break missingId;
      }

      id = R.id.pager;
      // The typed assignment requires the androidx ViewPager class. A view with this ID but
      // another class throws ClassCastException instead of counting as missing.
      ViewPager pager = ViewFinder.findViewRecursive(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewFinder.findViewRecursive(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      // root and rootLayout receive the same cast rootView, so both fields hold one object.
      return new TemplateExploreBinding((ConstraintLayout) rootView, editTextPersonName, rootLayout,
          imageView50, pager, tabLayout);
    }
    // Reached only by a break. It converts the numeric id into its resource name and throws before
    // any binding is constructed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
