/*
 * Wraps the fragment_publish_item_setting layout, exposing its root, a back image, a next text
 * view, a tab layout, a title text view and a view pager. bind casts the root once and passes it
 * as both rootView and container. It then resolves the four children by id in a fixed order and
 * throws with the first missing id's name. inflate, declared after bind, creates the tree,
 * attaches it only on request and then delegates to bind; getRoot returns the stored root.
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
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elrirel.R;

import viewsupport.LayoutBinding;
import app.view2.ViewFinder;

public final class PublishItemSettingBinding implements LayoutBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView backView;

  @NonNull
  public final ConstraintLayout container;

  /**
   * Bound from R.id.next; titleView below is bound from R.id.textView72.
   */
  @NonNull
  public final TextView nextView;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final ViewPager viewPager;

  public PublishItemSettingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView backView, @NonNull ConstraintLayout container,
      @NonNull TextView nextView, @NonNull TabLayout tabLayout, @NonNull TextView titleView,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.backView = backView;
    this.container = container;
    this.nextView = nextView;
    this.tabLayout = tabLayout;
    this.titleView = titleView;
    this.viewPager = viewPager;
  }

  @NonNull
  public static PublishItemSettingBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each step sets id before its lookup so the failing id survives the break; the order is back,
    // next, tabLayout, textView72, viewPager.
    missingId: {
      id = R.id.back;
      ImageView backView = ViewFinder.findViewRecursive(rootView, id);
      if (backView == null) {
        break missingId;
      }

      // The cast runs after back is found but before the other lookups, so a root that is not a
      // ConstraintLayout throws ClassCastException even when views further down are missing.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.next;
      TextView nextView = ViewFinder.findViewRecursive(rootView, id);
      if (nextView == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewFinder.findViewRecursive(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.textView72;
      TextView titleView = ViewFinder.findViewRecursive(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager viewPager = ViewFinder.findViewRecursive(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // container is passed twice, so rootView and container are always the same object; changing
      // one argument here would make them differ.
      return new PublishItemSettingBinding(container, backView, container,
          nextView, tabLayout, titleView, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static PublishItemSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching; a true attachToParent with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.fragment_publish_item_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
