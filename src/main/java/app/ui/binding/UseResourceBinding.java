/*
 * Binds the use_resource_ui layout. inflate expands the resource and hands the root to bind, which
 * requires four children: a hide control, a shop label, a TabLayout and a ViewPager. The result is
 * an instance that exposes them as fields. Any missing child makes bind throw, naming that child's
 * id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elrirel.R;

import layout.common.SafeImageView;

public final class UseResourceBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Bound to layout id hide_bt2, which differs from this field's name.
   */
  @NonNull
  public final SafeImageView hideButton;

  @NonNull
  public final TextView shop;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ViewPager viewPager;

  public UseResourceBinding(@NonNull ConstraintLayout rootView, @NonNull SafeImageView hideButton,
      @NonNull TextView shop, @NonNull TabLayout tabLayout, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.hideButton = hideButton;
    this.shop = shop;
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UseResourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent for layout params only. Attachment happens below when requested,
    // and then requires a non-null parent.
    View root = inflater.inflate(R.layout.use_resource_ui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UseResourceBinding bind(@NonNull View rootView) {
    // Holds the id being searched, so a failed lookup leaves it naming the missing view for the
    // message below.
    int id;
    missingId: {
      id = R.id.hide_bt2;
      SafeImageView hideButton = (SafeImageView) ViewBindings.findChildViewById(rootView, id);
      if (hideButton == null) {
        break missingId;
      }

      id = R.id.shop;
      TextView shop = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (shop == null) {
        break missingId;
      }

      id = R.id.tablayout;
      // Only the two widgets are bound here; pairing the TabLayout with the ViewPager is not done
      // in this class.
      TabLayout tabLayout = (TabLayout) ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager viewPager = (ViewPager) ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new UseResourceBinding((ConstraintLayout) rootView, hideButton, shop, tabLayout,
          viewPager);
    }
    // Expands the numeric id to package:type/entry so the message identifies which of the four
    // children is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
